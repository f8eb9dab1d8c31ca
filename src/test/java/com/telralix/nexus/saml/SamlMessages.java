/*
 * Builds test SAML data as an IdP would send it, by string formatting. It covers metadata with two
 * sign-on bindings, base64 Responses and LogoutResponses, and decoding of Redirect-bound requests
 * sent to the IdP. configure fills a configuration with this service's entity id, the given
 * metadata and a fixed attribute mapping. Responses built with the same attribute names then map
 * onto user fields. None of the messages are signed, and the metadata has no KeyDescriptor.
 */
package com.telralix.nexus.saml;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.Inflater;

import com.telralix.nexus.saml.persist.entity.Mapping;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

/**
 * SAML messages and metadata as an IdP would send them, made by the tests.
 */
public final class SamlMessages
{
  /**
   * Every Response's Audience carries this value, which matches the entity id that configure sets.
   */
  public static final String ENTITY_ID = "http://localhost:8081/service/rest/v1/security/saml/metadata";

  /**
   * Lists the POST endpoint before the Redirect one, so SamlDeploymentManager's endpoint choice
   * must pass over the first. It declares no logout service.
   */
  public static final String IDP_METADATA =
      "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"http://localhost:8180/idp\">"
          + "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
          + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\""
          + " Location=\"http://localhost:8180/idp/post\"/>"
          + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\""
          + " Location=\"http://localhost:8180/idp/sso\"/>"
          + "</md:IDPSSODescriptor></md:EntityDescriptor>";

  private static final String NAMESPACES = " xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
      + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" Version=\"2.0\"";

  private static final String STATUS = "<saml:Issuer>http://localhost:8180/idp</saml:Issuer><samlp:Status>"
      + "<samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>";

  private SamlMessages() {}

  /**
   * These attribute names are the ones to pass as names to response, so its values map onto
   * username, name, email and groups.
   */
  public static SamlConfiguration configure(final SamlConfiguration configuration, final String metadata) {
    Mapping mapping = new Mapping();
    mapping.setUsernameAttributeName("username");
    mapping.setFirstNameAttributeName("firstName");
    mapping.setLastNameAttributeName("lastName");
    mapping.setEmailAttributeName("email");
    mapping.setGroupsAttributeName("groups");
    configuration.setEntityId(ENTITY_ID);
    configuration.setIdpMetadata(metadata);
    configuration.setMapping(mapping);
    return configuration;
  }

  /**
   * A base64 Response for the NameID with attributes given as name, value pairs; its assertion is
   * valid for five minutes around now plus the shift.
   */
  public static String response(final String nameId, final String destination, final Duration shift,
                                final String... attributes)
  {
    // The shift moves every timestamp. For example, a shift of minus ten minutes puts NotOnOrAfter
    // five minutes in the past, so the assertion has already expired.
    Instant now = Instant.now().plus(shift);
    StringBuilder statement = new StringBuilder();
    // Arguments are read as name, value pairs. For example, ("username", "user1", "groups",
    // "devs") gives two Attribute elements. An odd count throws ArrayIndexOutOfBoundsException on
    // the last name.
    for (int i = 0; i < attributes.length; i += 2) {
      statement.append(String.format("<saml:Attribute Name=\"%s\"><saml:AttributeValue>%s</saml:AttributeValue>"
          + "</saml:Attribute>", attributes[i], attributes[i + 1]));
    }
    // IDs get a leading underscore because a SAML ID must be an XML NCName, which can't start with
    // a digit as a UUID may. Values are inserted without XML escaping.
    return base64(String.format("<samlp:Response%s ID=\"_%s\" IssueInstant=\"%s\" Destination=\"%s\">%s"
            + "<saml:Assertion Version=\"2.0\" ID=\"_%s\" IssueInstant=\"%s\"><saml:Issuer>http://localhost:8180/idp"
            + "</saml:Issuer><saml:Subject><saml:NameID>%s</saml:NameID></saml:Subject>"
            + "<saml:Conditions NotBefore=\"%s\" NotOnOrAfter=\"%s\"><saml:AudienceRestriction><saml:Audience>%s"
            + "</saml:Audience></saml:AudienceRestriction></saml:Conditions><saml:AuthnStatement AuthnInstant=\"%s\""
            + " SessionIndex=\"_%s\"/><saml:AttributeStatement>%s</saml:AttributeStatement></saml:Assertion>"
            + "</samlp:Response>", NAMESPACES, UUID.randomUUID(), now, destination, STATUS, UUID.randomUUID(), now,
        nameId, now.minusSeconds(300), now.plusSeconds(300), ENTITY_ID, now, UUID.randomUUID(), statement));
  }

  public static String logoutResponse(final String destination) {
    // Carries the same Issuer and Success status as a Response, but no assertion.
    return base64(String.format("<samlp:LogoutResponse%s ID=\"_%s\" IssueInstant=\"%s\" Destination=\"%s\">%s"
        + "</samlp:LogoutResponse>", NAMESPACES, UUID.randomUUID(), Instant.now(), destination, STATUS));
  }

  /**
   * The XML of an HTTP-Redirect binding's SAMLRequest in the given URL.
   */
  public static String redirectedRequest(final String location) throws Exception {
    // Takes the SAMLRequest query value. Without one, replaceFirst returns the whole location, and
    // the decoding below then fails.
    String encoded = location.replaceFirst(".*[?&]SAMLRequest=([^&]*).*", "$1");
    // Nowrap mode reads raw DEFLATE with no zlib header, the form the HTTP-Redirect binding uses.
    // Steps run in reverse of encoding: URL-decode, base64-decode, then inflate.
    Inflater inflater = new Inflater(true);
    inflater.setInput(Base64.getDecoder().decode(URLDecoder.decode(encoded, StandardCharsets.UTF_8)));
    ByteArrayOutputStream xml = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    // Inflates into a reused 4096-byte buffer until the end of the stream.
    while (!inflater.finished()) {
      xml.write(buffer, 0, inflater.inflate(buffer));
    }
    return xml.toString(StandardCharsets.UTF_8);
  }

  private static String base64(final String xml) {
    // Plain base64 of UTF-8 bytes with no deflate, the HTTP-POST binding form.
    return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
  }
}
