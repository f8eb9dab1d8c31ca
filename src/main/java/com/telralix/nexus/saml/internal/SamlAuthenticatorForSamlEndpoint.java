package com.telralix.nexus.saml.internal;

import org.apache.shiro.SecurityUtils;
import org.keycloak.adapters.saml.SamlAuthenticator;
import org.keycloak.adapters.saml.SamlDeployment;
import org.keycloak.adapters.saml.SamlSession;
import org.keycloak.adapters.saml.SamlSessionStore;
import org.keycloak.adapters.spi.HttpFacade;

/**
 * Keycloak's web-browser SSO authenticator for the /saml endpoint: a completed SAML session logs
 * the current Shiro subject in. A refused login is thrown on, so the SAML outcome fails.
 */
public class SamlAuthenticatorForSamlEndpoint
    extends SamlAuthenticator
{
  public SamlAuthenticatorForSamlEndpoint(final HttpFacade facade,
                                          final SamlDeployment deployment,
                                          final SamlSessionStore sessionStore) {
    super(facade, deployment, sessionStore);
  }

  @Override
  protected void completeAuthentication(final SamlSession samlSession) {
    SecurityUtils.getSubject().login(new SamlAuthenticationToken(samlSession.getPrincipal()));
  }
}
