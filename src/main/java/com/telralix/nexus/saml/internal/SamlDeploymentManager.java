/*
 * Builds a Keycloak SAML deployment from the stored configuration and keeps the latest one for
 * request threads to read. updateFromConfiguration parses the IdP metadata through
 * SamlMetadataTool and picks the single sign-on and logout endpoints with their bindings. It takes
 * this service's key pair from the configuration's loaded key store and the IdP's signature keys
 * from the metadata, and assigns the finished deployment only at the end. clearSamlDeployment
 * drops it, after which getSamlDeployment returns null until the next update. The configuration's
 * key store must already be loaded when an update runs, since keyPair reads it.
 */
package com.telralix.nexus.saml.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.persist.SamlConfigurationException;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.xml.crypto.dsig.CanonicalizationMethod;

import org.keycloak.adapters.saml.DefaultSamlDeployment;
import org.keycloak.adapters.saml.SamlDeployment;
import org.keycloak.adapters.saml.SamlDeployment.Binding;
import org.keycloak.common.enums.SslRequired;
import org.keycloak.dom.saml.v2.metadata.EndpointType;
import org.keycloak.dom.saml.v2.metadata.EntityDescriptorType;
import org.keycloak.dom.saml.v2.metadata.IDPSSODescriptorType;
import org.keycloak.dom.saml.v2.metadata.KeyDescriptorType;
import org.keycloak.dom.saml.v2.metadata.KeyTypes;
import org.keycloak.saml.SignatureAlgorithm;
import org.keycloak.saml.common.constants.JBossSAMLURIConstants;
import org.keycloak.saml.processing.core.saml.v2.util.SAMLMetadataUtil;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Holds the Keycloak SAML deployment built from the stored configuration; none until one is
 * configured.
 */
@Component
@Singleton
@ConditionalOnEdition(pro = true)
public class SamlDeploymentManager
    extends ComponentSupport
{
  private final SamlMetadataTool samlMetadataTool;

  /**
   * Volatile so that a deployment assigned on one thread is seen by others. A new deployment is
   * assigned only after all its parts are set, so readers get either the old deployment or the
   * complete new one.
   */
  private volatile SamlDeployment samlDeployment;

  @Inject
  public SamlDeploymentManager(final SamlMetadataTool samlMetadataTool) {
    this.samlMetadataTool = checkNotNull(samlMetadataTool);
  }

  @Nullable
  public SamlDeployment getSamlDeployment() {
    return samlDeployment;
  }

  public void clearSamlDeployment() {
    samlDeployment = null;
  }

  public void updateFromConfiguration(final SamlConfiguration configuration) {
    // Throws IllegalArgumentException when the metadata can't be parsed or has no
    // IDPSSODescriptor, so findIdpDescriptor on the next line finds one.
    EntityDescriptorType entityDescriptor = samlMetadataTool.parseEntityDescriptor(configuration.getIdpMetadata());
    IDPSSODescriptorType idpDescriptor = SamlMetadataTool.findIdpDescriptor(entityDescriptor);
    // The metadata's WantAuthnRequestsSigned flag may be absent, and null counts as false. The
    // same flag decides signing of SSO requests and of logout requests and responses.
    boolean signRequests = Boolean.TRUE.equals(idpDescriptor.isWantAuthnRequestsSigned());

    DefaultSamlDeployment deployment = new DefaultSamlDeployment();
    deployment.setConfigured(true);
    deployment.setEntityID(configuration.getEntityId());
    deployment.setSslRequired(SslRequired.NONE);
    deployment.setNameIDPolicyFormat(JBossSAMLURIConstants.NAMEID_FORMAT_UNSPECIFIED.get());
    deployment.setRoleAttributeNames(Collections.emptySet());
    deployment.setSignatureAlgorithm(SignatureAlgorithm.RSA_SHA256);
    deployment.setSignatureCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE);
    // One key pair serves both roles: it signs outgoing messages, and its private key is the
    // decryption key for encrypted content.
    KeyPair keyPair = keyPair(configuration);
    deployment.setSigningKeyPair(keyPair);
    deployment.setDecryptionKey(keyPair.getPrivate());

    DefaultSamlDeployment.DefaultIDP idp = new DefaultSamlDeployment.DefaultIDP();
    idp.setEntityID(entityDescriptor.getEntityID());

    DefaultSamlDeployment.DefaultSingleSignOnService sso = new DefaultSamlDeployment.DefaultSingleSignOnService();
    // With the test metadata's POST endpoint listed first and its Redirect endpoint second, the
    // Redirect one is chosen, so requests use its binding and Location.
    EndpointType ssoEndpoint = preferredEndpoint(idpDescriptor.getSingleSignOnService());
    sso.setRequestBinding(binding(ssoEndpoint));
    sso.setRequestBindingUrl(ssoEndpoint.getLocation().toString());
    // Responses always arrive by POST at /saml under the base URL read from BaseUrlHolder now, so
    // a later base URL change needs another update to take effect.
    sso.setResponseBinding(Binding.POST);
    sso.setAssertionConsumerServiceUrl(URI.create(BaseUrlHolder.get() + "/saml"));
    sso.setSignRequest(signRequests);
    // Null signature-check flags in the configuration count as false, so the check is off.
    sso.setValidateResponseSignature(Boolean.TRUE.equals(configuration.getValidateResponseSignature()));
    sso.setValidateAssertionSignature(Boolean.TRUE.equals(configuration.getValidateAssertionSignature()));
    idp.setSingleSignOnService(sso);

    DefaultSamlDeployment.DefaultSingleLogoutService slo = new DefaultSamlDeployment.DefaultSingleLogoutService();
    EndpointType sloEndpoint = preferredEndpoint(idpDescriptor.getSingleLogoutService());
    // When the metadata lists no logout endpoint, the service's bindings and URLs stay unset and
    // only its signing flags are set.
    if (sloEndpoint != null) {
      slo.setRequestBinding(binding(sloEndpoint));
      slo.setResponseBinding(binding(sloEndpoint));
      slo.setRequestBindingUrl(sloEndpoint.getLocation().toString());
      URI responseLocation = sloEndpoint.getResponseLocation();
      // An endpoint without a ResponseLocation gets its responses at its Location.
      slo.setResponseBindingUrl((responseLocation != null ? responseLocation : sloEndpoint.getLocation()).toString());
    }
    slo.setSignRequest(signRequests);
    slo.setSignResponse(signRequests);
    idp.setSingleLogoutService(slo);

    // Only the metadata's signing keys are used; without any, Keycloak's locator would fetch them
    // over the network, so it is left empty and a required signature fails.
    boolean signingKeys = false;
    for (KeyDescriptorType keyDescriptor : idpDescriptor.getKeyDescriptor()) {
      // A KeyDescriptor with no use attribute counts as a signing key, and encryption-only keys
      // are skipped.
      if (keyDescriptor.getUse() == null || keyDescriptor.getUse() == KeyTypes.SIGNING) {
        idp.addSignatureValidationKey(certificate(keyDescriptor).getPublicKey());
        signingKeys = true;
      }
    }
    if (signingKeys) {
      idp.refreshKeyLocatorConfiguration();
    }

    deployment.setIdp(idp);
    samlDeployment = deployment;
    log.debug("SAML deployment updated for IdP {}", entityDescriptor.getEntityID());
  }

  /**
   * HTTP-Redirect when the IdP offers it, else its first endpoint (HTTP-POST); null for none.
   */
  @Nullable
  private static EndpointType preferredEndpoint(final List<EndpointType> endpoints) {
    // Examples: [POST a, Redirect b] gives b, [POST a, POST b] gives a, and an empty list gives
    // null.
    return endpoints.stream()
        .filter(endpoint -> binding(endpoint) == Binding.REDIRECT)
        .findFirst()
        .orElse(endpoints.isEmpty() ? null : endpoints.get(0));
  }

  private static Binding binding(final EndpointType endpoint) {
    // Any binding URI other than HTTP-Redirect, including a missing one, maps to POST.
    return JBossSAMLURIConstants.SAML_HTTP_REDIRECT_BINDING.getUri().equals(endpoint.getBinding())
        ? Binding.REDIRECT : Binding.POST;
  }

  private static X509Certificate certificate(final KeyDescriptorType keyDescriptor) {
    try {
      // Any failure reading the certificate becomes a SamlConfigurationException, so callers catch
      // one type.
      return SAMLMetadataUtil.getCertificate(keyDescriptor);
    }
    catch (Exception e) {
      throw new SamlConfigurationException("Unable to read an IdP certificate from the metadata", e);
    }
  }

  private static KeyPair keyPair(final SamlConfiguration configuration) {
    try {
      // Only the first alias that is a key entry is used, and certificate-only entries are
      // skipped. The decrypted store password also opens that key. A store made by
      // SamlSecurityHelper has one key entry.
      KeyStore keyStore = configuration.getKeyStore();
      char[] password = configuration.getKeyStorePassword().decrypt();
      for (String alias : Collections.list(keyStore.aliases())) {
        if (keyStore.isKeyEntry(alias)) {
          return new KeyPair(keyStore.getCertificate(alias).getPublicKey(), (PrivateKey) keyStore.getKey(alias, password));
        }
      }
    }
    catch (GeneralSecurityException e) {
      throw new SamlConfigurationException("Unable to read the SAML key store", e);
    }
    // Reached when no alias is a key entry, an empty store included.
    throw new SamlConfigurationException("The SAML key store holds no key");
  }
}
