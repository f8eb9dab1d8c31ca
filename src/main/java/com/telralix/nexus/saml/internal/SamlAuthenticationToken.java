/*
 * Shiro authentication token that carries a SAML principal as its identity. The principal also
 * holds every SAML attribute. The token has no credential, so getCredentials returns null.
 */
package com.telralix.nexus.saml.internal;

import java.util.Objects;

import org.apache.shiro.authc.AuthenticationToken;
import org.keycloak.adapters.saml.SamlPrincipal;

/**
 * Holds all SAML attributes through the {@link SamlPrincipal} object.
 */
public class SamlAuthenticationToken
  implements AuthenticationToken
{
  private final SamlPrincipal principal;

  public SamlAuthenticationToken(final SamlPrincipal principal) {
    // Rejecting null here means getPrincipal and getSamlPrincipal never return null.
    this.principal = Objects.requireNonNull(principal);
  }

  public SamlPrincipal getSamlPrincipal() {
    return principal;
  }

  @Override
  public Object getPrincipal() {
    return principal;
  }

  @Override
  public Object getCredentials() {
    return null;
  }

  @Override
  public String toString() {
    return getClass().getName() + " - " + getPrincipal();
  }
}
