/*
 * Extends the SAML endpoint authenticator so that a successful SAML login also sets a JWT cookie.
 * authenticate delegates to the parent first. It adds the cookie only when the outcome is
 * AUTHENTICATED and the current Shiro subject is authenticated. Every outcome is returned
 * unchanged.
 */
package com.telralix.nexus.saml.internal;

import com.google.common.base.Preconditions;

import javax.servlet.http.Cookie;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.keycloak.adapters.saml.SamlDeployment;
import org.keycloak.adapters.saml.SamlSessionStore;
import org.keycloak.adapters.spi.AuthOutcome;
import org.keycloak.adapters.spi.HttpFacade;
import org.sonatype.nexus.security.JwtHelper;

public class JwtSamlAuthenticatorForSamlEndpoint
    extends SamlAuthenticatorForSamlEndpoint
{
  /**
   * Kept here so authenticate can reach the request and the response after the parent has
   * finished.
   */
  private final HttpFacade httpFacade;

  private final JwtHelper jwtHelper;

  public JwtSamlAuthenticatorForSamlEndpoint(final HttpFacade facade,
                                             final SamlDeployment deployment,
                                             final SamlSessionStore sessionStore,
                                             final JwtHelper jwtHelper) {
    super(facade, deployment, sessionStore);
    this.httpFacade = Preconditions.checkNotNull(facade);
    this.jwtHelper = Preconditions.checkNotNull(jwtHelper);
  }

  @Override
  public AuthOutcome authenticate() {
    AuthOutcome outcome = super.authenticate();
    // Other outcomes, such as FAILED or NOT_ATTEMPTED, pass through without a cookie.
    if (AuthOutcome.AUTHENTICATED.equals(outcome)) {
      Subject subject = SecurityUtils.getSubject();
      if (subject.isAuthenticated()) {
        // The cookie's secure flag follows whether this request arrived over a secure connection.
        Cookie jwtCookie = jwtHelper.createJwtCookie(subject, httpFacade.getRequest().isSecure());
        // The Keycloak response takes the cookie fields one by one rather than a servlet Cookie,
        // so each field is copied across.
        httpFacade.getResponse().setCookie(jwtCookie.getName(), jwtCookie.getValue(), jwtCookie.getPath(),
            jwtCookie.getDomain(), jwtCookie.getMaxAge(), jwtCookie.getSecure(), jwtCookie.isHttpOnly());
      }
    }
    return outcome;
  }
}
