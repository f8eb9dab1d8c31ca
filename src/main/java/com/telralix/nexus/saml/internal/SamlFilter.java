/*
 * Servlet filter that runs a Keycloak SAML exchange on each request it handles. onPreHandle first
 * requires a realm named "SamlRealm" among the Shiro security manager's realms. Otherwise it
 * writes a 500 plain-text message. When no SAML deployment is configured, it lets the request
 * through. In all other cases it builds a facade, a session store and an authenticator for the
 * request, runs authenticate, and maps the outcome to a redirect, a pass-through, a logout, a 500
 * message or an identity-provider challenge. Subclasses swap the authenticator through
 * newSamlAuthenticator.
 */
package com.telralix.nexus.saml.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.DefaultSubjectContext;
import org.apache.shiro.web.filter.authc.AuthenticationFilter;
import org.keycloak.adapters.saml.SamlAuthenticator;
import org.keycloak.adapters.saml.SamlDeployment;
import org.keycloak.adapters.saml.SamlSessionStore;
import org.keycloak.adapters.servlet.ServletHttpFacade;
import org.keycloak.adapters.spi.AuthChallenge;
import org.keycloak.adapters.spi.AuthOutcome;
import org.keycloak.adapters.spi.HttpFacade;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Spring registers the filter when nexus.session.enabled is "true" or not set at all.
 */
@WebFilter(filterName = SamlFilter.NAME)
@Order(0)
@ConditionalOnProperty(value = "nexus.session.enabled", havingValue = "true", matchIfMissing = true)
@Component
@ConditionalOnEdition(pro = true)
@Singleton
public class SamlFilter
    extends AuthenticationFilter
{
  /**
   * JwtSamlFilter shares this name, and SamlModule uses it as the filter binding key.
   */
  public static final String NAME = "nx-saml-auth";

  private static final Logger log = LoggerFactory.getLogger(SamlFilter.class);

  /**
   * Written as the 500 body when authenticate returns FAILED or throws.
   */
  static final String MSG_SAML_FAILURE = "Authentication failed due to SAML error. Please contact your IT administrator.";

  static final String MSG_SAML_DISABLED = "The SAML security realm must be enabled to log in via SAML.";

  public static final String TEXT_PLAIN_CHARSET_UTF_8 = "text/plain;charset=UTF-8";

  /**
   * Supplies the deployment that is read on every request.
   */
  private final SamlDeploymentManager samlDeploymentManager;

  /**
   * Supplies the session id mapper that each new session store uses.
   */
  private final SamlSessionManager samlSessionManager;

  @Inject
  public SamlFilter(final SamlDeploymentManager samlDeploymentManager, final SamlSessionManager samlSessionManager) {
    this.samlDeploymentManager = Preconditions.checkNotNull(samlDeploymentManager);
    this.samlSessionManager = Preconditions.checkNotNull(samlSessionManager);
  }

  /**
   * Returning false ends the filter chain, so every branch that returns false must already have
   * written a response or a redirect.
   */
  @Override
  public boolean onPreHandle(final ServletRequest request, final ServletResponse response, final Object mappedValue)
      throws Exception
  {
    var httpRequest = (HttpServletRequest) request;
    var httpResponse = (HttpServletResponse) response;

    // The cast assumes the installed Shiro security manager is a RealmSecurityManager. Any other
    // type throws ClassCastException.
    RealmSecurityManager realmSecurityManager = (RealmSecurityManager) SecurityUtils.getSecurityManager();
    List<String> activeSecurityRealms = realmSecurityManager.getRealms().stream()
        .map(Realm::getName)
        .collect(Collectors.toList());

    // logging in via SAML requires the SAML realm to be active
    if (!activeSecurityRealms.contains("SamlRealm")) {
      log.debug("SAML Realm is disabled, do not redirect to the configured saml system");
      handleDisabled(httpResponse);
      // The 500 message is already written, so the chain stops here.
      return false;
    }

    SamlDeployment samlDeployment = samlDeploymentManager.getSamlDeployment();
    // With no deployment configured, the filter does nothing and the request continues.
    if (samlDeployment == null) {
      return true;
    }

    // The facade, the store and the authenticator are built for each request and are never reused.
    ServletHttpFacade httpFacade = new ServletHttpFacade(httpRequest, httpResponse);
    SamlSessionStore samlSessionStore = newSamlSessionStore(httpRequest, httpFacade, samlDeployment);
    SamlAuthenticator samlAuthenticator = newSamlAuthenticator(httpFacade, samlDeployment, samlSessionStore);
    AuthOutcome outcome;
    try {
      outcome = samlAuthenticator.authenticate();
    }
    catch (Exception e) {
      // Any exception, including a runtime one, becomes FAILED, so the user gets the failure
      // message instead of an error propagating up the chain.
      log.error("SAML authentication failed: {}", e.getMessage(), e);
      outcome = AuthOutcome.FAILED;
    }

    if (outcome == AuthOutcome.AUTHENTICATED) {
      // After a successful login the browser goes to the base URL from BaseUrlHolder, not back to
      // the SAML endpoint.
      httpResponse.sendRedirect(BaseUrlHolder.get());
      return false;
    }
    else if (outcome == AuthOutcome.NOT_ATTEMPTED && isAccessAllowed(request, response, mappedValue)) {
      // In this case samlAuthenticator did NOT handle a SAML request, so let's just let the requestor through.
      return true;
    }
    else if (outcome == AuthOutcome.LOGGED_OUT) {
      // The LOGGED_OUT outcome from the authenticator ends both the SAML session and the Shiro
      // session.
      handleLogout(request, response, httpRequest, httpResponse, samlSessionStore);
    }
    else if (outcome == AuthOutcome.FAILED) {
      handleFailure(httpResponse);
    }
    else {
      // This branch catches NOT_ATTEMPTED when access is not allowed, plus any outcome not handled
      // above.
      handleChallenge(request, httpFacade, samlAuthenticator);
    }
    return false;
  }

  private void handleChallenge(final ServletRequest request, final ServletHttpFacade httpFacade,
                               final SamlAuthenticator samlAuthenticator) {
    AuthChallenge challenge = samlAuthenticator.getChallenge();
    // When the authenticator offers no challenge, nothing is written to the response.
    if (challenge != null) {
      // Drops any per-request flag that would turn off Shiro session creation before the challenge
      // is sent.
      request.removeAttribute(DefaultSubjectContext.SESSION_CREATION_ENABLED);
      log.debug("Initiating SAML authentication via identity provider");
      challenge.challenge(httpFacade);
    }
  }

  /**
   * Matches handleFailure apart from the message and the log text. The writer is closed by
   * try-with-resources, and a write failure is logged instead of thrown.
   */
  private void handleDisabled(final HttpServletResponse httpResponse) {
    httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    httpResponse.setContentType(TEXT_PLAIN_CHARSET_UTF_8);
    try (PrintWriter writer = httpResponse.getWriter()) {
      writer.print(MSG_SAML_DISABLED);
    }
    catch (IOException ioe) {
      log.warn("Failed to write SAML disabled message to the response", ioe);
    }
  }

  private void handleFailure(final HttpServletResponse httpResponse) {
    httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    httpResponse.setContentType(TEXT_PLAIN_CHARSET_UTF_8);
    try (PrintWriter writer = httpResponse.getWriter()) {
      writer.print(MSG_SAML_FAILURE);
    }
    catch (IOException ioe) {
      log.warn("Failed to write reason for failed authorization", ioe);
    }
  }

  /**
   * The SAML session store is cleared first, then the Shiro subject is logged out, then the
   * browser is redirected.
   */
  private void handleLogout(ServletRequest request, ServletResponse response, HttpServletRequest httpRequest,
                            HttpServletResponse httpResponse, final SamlSessionStore samlSessionStore)
      throws IOException
  {
    samlSessionStore.logoutAccount();
    Subject subject = getSubject(request, response);
    subject.logout();
    // For example, context path "" becomes "/", "/repo" becomes "/repo/", and "/repo/" stays as it
    // is.
    String homePage = httpRequest.getContextPath();
    if (!homePage.endsWith("/")) {
      homePage = homePage + "/";
    }
    httpResponse.sendRedirect(homePage);
  }

  @VisibleForTesting
  static String getDestinationOrDefault(final HttpServletRequest httpServletRequest) {
    String referer = httpServletRequest.getHeader("Referer");
    if (referer == null) {
      return httpServletRequest.getRequestURL().substring(0,
          httpServletRequest.getRequestURL().length() - httpServletRequest.getRequestURI().length()) + "/";
    }
    return referer;
  }

  @VisibleForTesting
  SamlSessionStore newSamlSessionStore(
      final HttpServletRequest httpRequest,
      final HttpFacade httpFacade,
      final SamlDeployment samlDeployment)
  {
    // The id mapper comes from the injected session manager and is passed into each new store.
    var sessionIdMapper = samlSessionManager.getIdMapper();
    return new SamlSessionStoreForRedirect(httpRequest, httpFacade, 0, sessionIdMapper, samlDeployment);
  }

  /**
   * Hook that JwtSamlFilter overrides to add JWT cookie creation.
   */
  protected SamlAuthenticator newSamlAuthenticator(
      final ServletHttpFacade httpFacade,
      final SamlDeployment samlDeployment,
      final SamlSessionStore samlSessionStore)
  {
    return new SamlAuthenticatorForSamlEndpoint(httpFacade, samlDeployment, samlSessionStore);
  }

  @Override
  protected boolean onAccessDenied(final ServletRequest request, final ServletResponse response) {
    // onPreHandle is overridden and never calls this method.
    throw new IllegalStateException();
  }
}
