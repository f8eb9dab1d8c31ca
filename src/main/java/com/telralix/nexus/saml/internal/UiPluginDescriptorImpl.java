/*
 * Registers the SAML UI plugin with the web resource manager, naming its plugin ID, its NX.saml
 * namespace and its config class.
 */
package com.telralix.nexus.saml.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.eclipse.sisu.Priority;
import org.sonatype.nexus.rapture.UiPluginDescriptorSupport;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Provides details about UI plugin to web resource manager.
 */
@Singleton
@Component
@ConditionalOnEdition(pro = true)
@Priority(Integer.MAX_VALUE - 300)
@Order(Integer.MIN_VALUE + 300)
public class UiPluginDescriptorImpl
    extends UiPluginDescriptorSupport
{
  @Inject
  public UiPluginDescriptorImpl() {
    super("nexus-saml-plugin");
    // No stylesheet is offered for this plugin.
    setHasStyle(false);
    setNamespace("NX.saml");
    setConfigClassName("NX.saml.app.PluginConfig");
  }
}
