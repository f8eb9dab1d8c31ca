/*
 * Variant of SamlFilter that is registered under the same filter name. Spring creates it only when
 * nexus.jwt.enabled is "true" and the pro edition is active. It overrides only the authenticator
 * factory, so every onPreHandle run builds a JwtSamlAuthenticatorForSamlEndpoint, and a successful
 * login also sets a JWT cookie.
 */
package com.telralix.nexus.saml.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import javax.servlet.annotation.WebFilter;

import org.keycloak.adapters.saml.SamlAuthenticator;
import org.keycloak.adapters.saml.SamlDeployment;
import org.keycloak.adapters.saml.SamlSessionStore;
import org.keycloak.adapters.servlet.ServletHttpFacade;
import org.sonatype.nexus.security.JwtHelper;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@WebFilter(filterName = SamlFilter.NAME)
@ConditionalOnProperty(name = "nexus.jwt.enabled", havingValue = "true")
@Component
@ConditionalOnEdition(pro = true)
@Singleton
public class JwtSamlFilter extends SamlFilter {
  private final JwtHelper jwtHelper;

  @Inject
  public JwtSamlFilter(final SamlDeploymentManager samlDeploymentManager,
      final SamlSessionManager samlSessionManager,
      final JwtHelper jwtHelper) {
    super(samlDeploymentManager, samlSessionManager);
    this.jwtHelper = Preconditions.checkNotNull(jwtHelper);
  }

  @Override
  protected SamlAuthenticator newSamlAuthenticator(
      final ServletHttpFacade httpFacade,
      final SamlDeployment samlDeployment,
      final SamlSessionStore samlSessionStore) {
    // Each request gets a new authenticator, and all of them share the one injected JwtHelper.
    return new JwtSamlAuthenticatorForSamlEndpoint(httpFacade, samlDeployment, samlSessionStore, jwtHelper);
  }
}
