package com.telralix.nexus.saml.internal;

import javax.servlet.http.HttpServletRequest;

import org.keycloak.adapters.saml.SamlDeployment;
import org.keycloak.adapters.saml.servlet.FilterSamlSessionStore;
import org.keycloak.adapters.spi.HttpFacade;
import org.keycloak.adapters.spi.SessionIdMapper;

/**
 * Session store whose saved page, the one a login comes back to, is the referring page (or the
 * context root) rather than the /saml endpoint itself.
 */
public class SamlSessionStoreForRedirect
    extends FilterSamlSessionStore
{
  public SamlSessionStoreForRedirect(final HttpServletRequest request,
                                     final HttpFacade facade,
                                     final int maxBuffer,
                                     final SessionIdMapper idMapper,
                                     final SamlDeployment deployment) {
    super(request, facade, maxBuffer, idMapper, deployment);
  }

  @Override
  public void saveRequest() {
    super.saveRequest();
    request.getSession().setAttribute(REDIRECT_URI, SamlFilter.getDestinationOrDefault(request));
  }
}
