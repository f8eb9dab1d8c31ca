/*
 * Guice module that binds the filter key for SamlFilter.NAME to SamlFilter, so the filter can be
 * found by that name through FilterProviderSupport. Spring creates it as a prototype component
 * only when nexus.spring.only is false and nexus.session.enabled is true. Both properties default
 * to true.
 */
package com.telralix.nexus.saml.internal;

import com.google.inject.AbstractModule;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.security.FilterProviderSupport;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Deprecated(since = "4/1/2025", forRemoval = true)
@ConditionalOnExpression("!${nexus.spring.only:true} and ${nexus.session.enabled:true}")
@Component
@ConditionalOnEdition(pro = true)
@FeatureFlag(name = "nexus.session.enabled")
@Scope("prototype")
public class SamlModule
  extends AbstractModule
{
  protected static final String MOUNT_POINT = "/saml";

  @Override
  protected void configure() {
    bindSamlFilter();
  }

  /**
   * Subclasses can override this to bind a different filter class under the same key.
   */
  protected void bindSamlFilter() {
    bind(FilterProviderSupport.filterKey(SamlFilter.NAME)).to(SamlFilter.class);
  }
}
