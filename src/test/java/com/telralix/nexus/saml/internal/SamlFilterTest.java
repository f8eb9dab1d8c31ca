/*
 * Drives the /saml endpoint end to end with a real HTTP client, against a host started by
 * SamlHost.start with the sample configuration or with none. Requests go to the BaseUrlHolder base
 * URL plus /saml: plain GETs, and form POSTs carrying SAML messages built by the SamlMessages
 * helpers. With the host's default realms, a login stores or updates the user and then still ends
 * in a 500 with MSG_SAML_FAILURE. Tests change that outcome by replacing the realms in the Shiro
 * security manager. Each test starts its own host, and stop() closes it.
 */
package com.telralix.nexus.saml.internal;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.auth0.jwt.JWT;
import com.telralix.nexus.bootstrap.host.SamlHost;
import com.telralix.nexus.saml.persist.SamlConfigurationManager;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.AuthenticatingRealm;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.security.JwtHelper;
import org.sonatype.nexus.security.role.RoleIdentifier;
import org.sonatype.nexus.security.user.User;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static com.telralix.nexus.saml.SamlMessages.logoutResponse;
import static com.telralix.nexus.saml.SamlMessages.redirectedRequest;
import static com.telralix.nexus.saml.SamlMessages.response;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The /saml flows over HTTP, through the host stand-in started as the README starts it.
 */
class SamlFilterTest
{
  /**
   * The path is relative to the working directory; it names the configuration directory passed to
   * SamlHost.start.
   */
  private static final File SAMPLE = new File("stubs/sample-configuration");

  /**
   * The CookieManager keeps the cookies a response sets and sends them on later requests of the
   * same test. JUnit makes a new instance for each test, so cookies do not carry over between
   * tests.
   */
  private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

  private AnnotationConfigApplicationContext context;

  /**
   * Clears the two properties the JWT test sets, so they cannot reach a host started by a later
   * test.
   */
  @AfterEach
  void stop() {
    context.close();
    System.clearProperty("nexus.jwt.enabled");
    System.clearProperty("nexus.session.enabled");
  }

  @Test
  void loginStartsWithAuthnRequestToIdp() throws Exception {
    // Port 0 lets the host choose a free port; the tests then find it only through BaseUrlHolder,
    // in destination().
    context = SamlHost.start(0, SAMPLE);

    // An empty query gives a plain GET of /saml with no session, which starts a login.
    HttpResponse<String> answer = get("");

    assertEquals(302, answer.statusCode());
    String location = answer.headers().firstValue("Location").orElseThrow();
    assertTrue(location.startsWith("http://localhost:8180/idp/sso?SAMLRequest="), location);
    // redirectedRequest turns the SAMLRequest parameter of the redirect URL back into XML, so the
    // request can be checked as text.
    String authnRequest = redirectedRequest(location);
    // The issuer is the entity id fixed by the sample configuration, on port 8081. The consumer
    // URL, by contrast, follows the running host's base URL.
    assertTrue(authnRequest.contains(">http://localhost:8081/service/rest/v1/security/saml/metadata</"));
    assertTrue(authnRequest.contains("AssertionConsumerServiceURL=\"" + BaseUrlHolder.get() + "/saml\""));
  }

  @Test
  void assertionStoresUserThenLicenceRefuses() throws Exception {
    context = SamlHost.start(0, SAMPLE);

    // Attributes are name and value pairs, and "groups" given twice becomes one attribute with two
    // values, dev and ops, which the checks below read back as role ids. The login itself fails,
    // yet the user is already stored.
    assertFailure(postResponse("alice", "firstName", "Alice", "lastName", "Liddell", "email", "alice@example.org",
        "groups", "dev", "groups", "ops"));
    User alice = userManager().getUser("alice");
    assertEquals("Alice", alice.getFirstName());
    assertEquals("Liddell", alice.getLastName());
    assertEquals("alice@example.org", alice.getEmailAddress());
    assertEquals(Set.of("dev", "ops"), roleIds(alice));

    // The second response carries only firstName and one group. The first name and the roles are
    // replaced, while the last name stays from the earlier login because this response omits it.
    assertFailure(postResponse("alice", "firstName", "Alicia", "groups", "dev"));
    alice = userManager().getUser("alice");
    assertEquals("Alicia", alice.getFirstName());
    assertEquals("Liddell", alice.getLastName());
    assertEquals(Set.of("dev"), roleIds(alice));
  }

  @Test
  void usernameComesFromMappedAttributeElseNameId() throws Exception {
    context = SamlHost.start(0, SAMPLE);

    // The mapped "username" attribute wins over the name id "name-id", so bob is stored. carol has
    // no such attribute, so her name id is used. A blank name id stores no user, as the final set
    // shows.
    assertFailure(postResponse("name-id", "username", "bob"));
    assertFailure(postResponse("carol"));
    assertFailure(postResponse(" "));

    assertEquals(Set.of("bob", "carol"), userManager().listUserIds());
  }

  @Test
  void failedResponsesStoreNothing() throws Exception {
    context = SamlHost.start(0, SAMPLE);

    // The destination on port 1 does not match the consumer URL, so the response is refused with
    // the failure page.
    assertFailure(post("SAMLResponse", response("alice", "http://localhost:1/saml", Duration.ZERO)));

    // This response is built with a time offset of minus one hour. It does not get the failure
    // page; instead a 302 sends the browser back to the IdP to sign in again.
    HttpResponse<String> expired = post("SAMLResponse", response("alice", destination(), Duration.ofHours(-1)));
    assertEquals(302, expired.statusCode());
    assertTrue(expired.headers().firstValue("Location").orElseThrow().startsWith("http://localhost:8180/idp/sso?"));

    SamlConfigurationManager configurationManager = context.getBean(SamlConfigurationManager.class);
    SamlConfiguration configuration = configurationManager.loadConfiguration();
    // Response-signature validation is switched on through the manager's update. The next response
    // then fails before any user is stored, which the final assertion confirms.
    configuration.setValidateResponseSignature(true);
    configurationManager.update(configuration);
    assertFailure(postResponse("alice"));

    // None of the three refused responses above stored a user.
    assertEquals(Set.of(), userManager().listUserIds());
  }

  @Test
  void disabledRealmRefusesEveryRequest() throws Exception {
    context = SamlHost.start(0, SAMPLE);
    ((RealmSecurityManager) SecurityUtils.getSecurityManager()).setRealms(List.of(new TestRealm()));

    HttpResponse<String> answer = get("");

    assertEquals(500, answer.statusCode());
    assertEquals(SamlFilter.MSG_SAML_DISABLED, answer.body());
  }

  @Test
  void withoutConfigurationRequestPassesOn() throws Exception {
    // With no configuration, the filter passes the request on. Nothing else serves /saml, so the
    // answer is 404.
    context = SamlHost.start(0, null);

    assertEquals(404, get("").statusCode());
  }

  @Test
  void logoutSendsLogoutRequestThenGoesHome() throws Exception {
    context = SamlHost.start(0, SAMPLE);
    assertFailure(postResponse("alice"));

    // GLO=true starts a global logout: a redirect carrying a LogoutRequest to the IdP's
    // single-logout endpoint.
    HttpResponse<String> logout = get("?GLO=true");
    assertEquals(302, logout.statusCode());
    String location = logout.headers().firstValue("Location").orElseThrow();
    assertTrue(location.startsWith("http://localhost:8180/idp/slo?SAMLRequest="), location);
    assertTrue(redirectedRequest(location).contains("LogoutRequest"));

    // RelayState "logout" comes with the IdP's logout response, and the filter then redirects to
    // the base URL plus "/".
    HttpResponse<String> done = post("SAMLResponse", logoutResponse(destination()), "RelayState", "logout");
    assertEquals(302, done.statusCode());
    assertEquals(BaseUrlHolder.get() + "/", done.headers().firstValue("Location").orElseThrow());
  }

  @Test
  void jwtFilterSetsCookieOnlyAfterAuthenticatedLogin() throws Exception {
    // Both properties are set before SamlHost.start so the host sees them. With JWT on and
    // sessions off, the SamlFilter bean is a JwtSamlFilter.
    System.setProperty("nexus.jwt.enabled", "true");
    System.setProperty("nexus.session.enabled", "false");
    context = SamlHost.start(0, SAMPLE);
    assertInstanceOf(JwtSamlFilter.class, context.getBean(SamlFilter.class));
    assertEquals(302, get("").statusCode());

    HttpResponse<String> refused = postResponse("alice");
    assertFailure(refused);
    // A refused login must not set the JWT cookie.
    assertTrue(jwtCookies(refused).isEmpty());

    // the licence check stays in force: the login passes through a realm of the test
    ((RealmSecurityManager) SecurityUtils.getSecurityManager()).setRealms(
        List.of(context.getBean(SamlRealm.class), new TestRealm()));
    // SamlRealm stays in the list, so the realm-enabled check still passes. TestRealm accepts any
    // SAML token, so under Shiro's default at-least-one-successful strategy the login succeeds
    // with a 302.
    HttpResponse<String> loggedIn = postResponse("alice");

    assertEquals(302, loggedIn.statusCode());
    List<String> cookies = jwtCookies(loggedIn);
    assertEquals(1, cookies.size());
    // The regex keeps the text between the first '=' and the first ';' of the header. For example,
    // "name=abc.def.ghi; Path=/" gives "abc.def.ghi", the token whose subject must be the user
    // name.
    assertEquals("alice", JWT.decode(cookies.get(0).replaceFirst("^[^=]*=([^;]*).*", "$1")).getSubject());
    // The base URL here is plain http, and the cookie must carry no Secure attribute.
    assertTrue(!cookies.get(0).contains("Secure"));
  }

  /**
   * Accepts any SamlAuthenticationToken: the principal is the SAML principal's name, and the
   * credentials are null, which AllowAllCredentialsMatcher lets through.
   */
  private static class TestRealm
      extends AuthenticatingRealm
  {
    TestRealm() {
      setName("test");
      // Shiro offers this realm only tokens of this class, through supports().
      setAuthenticationTokenClass(SamlAuthenticationToken.class);
      setCredentialsMatcher(new AllowAllCredentialsMatcher());
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken token) {
      return new SimpleAuthenticationInfo(((SamlAuthenticationToken) token).getSamlPrincipal().getName(), null,
          getName());
    }
  }

  private SamlUserManager userManager() {
    return context.getBean(SamlUserManager.class);
  }

  private static Set<String> roleIds(final User user) {
    return user.getRoles().stream().map(RoleIdentifier::getRoleId).collect(Collectors.toSet());
  }

  /**
   * Matches the cookie name followed by '=', so another cookie whose name merely starts with the
   * same text is not counted.
   */
  private static List<String> jwtCookies(final HttpResponse<String> answer) {
    return answer.headers().allValues("Set-Cookie").stream()
        .filter(cookie -> cookie.startsWith(JwtHelper.JWT_COOKIE_NAME + "="))
        .collect(Collectors.toList());
  }

  /**
   * This is the filter's failure page: a 500 whose body is exactly MSG_SAML_FAILURE.
   */
  private static void assertFailure(final HttpResponse<String> answer) {
    assertEquals(500, answer.statusCode());
    assertEquals(SamlFilter.MSG_SAML_FAILURE, answer.body());
  }

  private static String destination() {
    return BaseUrlHolder.get() + "/saml";
  }

  /**
   * Uses the valid destination and a zero time offset, so only the name id and the attributes vary
   * between calls.
   */
  private HttpResponse<String> postResponse(final String nameId, final String... attributes) throws Exception {
    return post("SAMLResponse", response(nameId, destination(), Duration.ZERO, attributes));
  }

  private HttpResponse<String> get(final String query) throws Exception {
    return http.send(HttpRequest.newBuilder(URI.create(destination() + query)).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  /**
   * The arguments alternate between name and value, and only values are URL-encoded. For example,
   * post("SAMLResponse", x, "RelayState", "logout") sends "SAMLResponse=<encoded
   * x>&RelayState=logout". An odd count fails at form[i + 1].
   */
  private HttpResponse<String> post(final String... form) throws Exception {
    StringBuilder body = new StringBuilder();
    for (int i = 0; i < form.length; i += 2) {
      body.append(i == 0 ? "" : "&").append(form[i]).append('=')
          .append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
    }
    return http.send(HttpRequest.newBuilder(URI.create(destination()))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
  }
}
