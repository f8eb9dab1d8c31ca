package com.telralix.nexus.saml.internal;

import java.util.Set;

/**
 * A SAML user as the realm knows it after the login: username, display name and role ids.
 */
public class SamlUserPrincipal
{
  private final String username;

  private final String displayName;

  private final Set<String> roles;

  public SamlUserPrincipal(final String username, final String displayName, final Set<String> roles) {
    this.username = username;
    this.displayName = displayName;
    this.roles = roles;
  }

  public String getUsername() {
    return username;
  }

  @Override
  public String toString() {
    return "SamlUserPrincipal{username=" + username + ", displayName=" + displayName + ", roles=" + roles + "}";
  }
}
