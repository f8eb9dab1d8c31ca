/*
 * Swaps the parent SAML module's wiring for a JWT-aware variant, enabled by the nexus.jwt.enabled
 * feature flag. The nx-saml-auth filter key resolves to JwtSamlFilter. JwtSecurityFilter runs
 * ahead of it on /saml, and a logout filter is attached to the session endpoint.
 */
package com.telralix.nexus.saml.internal;

import com.google.inject.Module;
import com.google.inject.servlet.ServletModule;

import javax.inject.Named;

import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.security.FilterChainModule;
import org.sonatype.nexus.security.FilterProviderSupport;
import org.sonatype.nexus.security.JwtSecurityFilter;

@Named
@FeatureFlag(name = "nexus.jwt.enabled")
public class JwtSamlModule extends SamlModule
{
  @Override
  protected void bindSamlFilter() {
    // Other chains that refer to nx-saml-auth by key get the JWT-aware filter without further
    // changes.
    bind(FilterProviderSupport.filterKey("nx-saml-auth")).to(JwtSamlFilter.class);
  }

  @Override
  protected ServletModule configureServletModule() {
    return new ServletModule()
    {
      @Override
      protected void configureServlets()
      {
        // ensure JWT filter executes before SAML
        filter("/saml").through(JwtSecurityFilter.class);
        filter("/saml").through(JwtSamlFilter.class);
        filter("/service/rapture/session").through(JwtSamlLogoutFilter.class);
      }
    };
  }

  @Override
  protected Module configureFilterChainModule() {
    return new FilterChainModule()
    {
      @Override
      protected void configure() {
        // Chain order mirrors the servlet order above: nx-jwt must run before nx-saml-auth.
        addFilterChain("/saml", "nx-jwt", "nx-saml-auth");
      }
    };
  }
}
