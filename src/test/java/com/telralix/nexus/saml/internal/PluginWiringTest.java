/*
 * Checks that the plug-in's parts reach the host in two ways. A Spring context built from
 * HostConfiguration scans the plug-in, and the first test reads back the SamlFeature and the UI
 * descriptor. It also checks that the professional feature holds that one SamlFeature instance as
 * its only sub-feature. The second test builds a Guice injector from SamlModule alone and looks
 * the filter up by its key, so the Guice binding is covered without Spring.
 */
package com.telralix.nexus.saml.internal;

import javax.servlet.Filter;

import com.google.inject.Guice;
import com.telralix.nexus.bootstrap.host.HostConfiguration;
import com.telralix.nexus.licensing.ext.NexusProfessionalFeature;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.security.FilterProviderSupport;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The parts the host picks up: the licensing sub-feature, the UI descriptor and the Guice module.
 */
class PluginWiringTest
{
  @Test
  void hostRegistersFeatureAndReadsUiDescriptor() {
    // Try-with-resources closes the context at the end. Unless nexus.datastore.url is set, each
    // context opens its own in-memory H2 database, because the default URL carries a random UUID.
    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(HostConfiguration.class)) {
      SamlFeature feature = context.getBean(SamlFeature.class);
      assertEquals(1, context.getBean(NexusProfessionalFeature.class).getSubFeatures().size());
      // assertSame proves that the registered sub-feature is the SamlFeature bean itself and not a
      // second instance of it.
      assertSame(feature, context.getBean(NexusProfessionalFeature.class).getSubFeatures().get(0));
      assertEquals("saml", feature.getId());
      assertEquals("SAML", feature.getName());
      assertEquals("SAML", feature.getShortName());
      assertEquals("SAML Plugin", feature.getDescription());

      UiPluginDescriptorImpl descriptor = context.getBean(UiPluginDescriptorImpl.class);
      assertEquals("nexus-saml-plugin", descriptor.getPluginId());
      assertEquals("NX.saml", descriptor.getNamespace());
      assertEquals("NX.saml.app.PluginConfig", descriptor.getConfigClassName());
      // The descriptor declares no stylesheet for the UI.
      assertFalse(descriptor.hasStyle());
    }
  }

  @Test
  void guiceModuleBindsSamlFilterUnderItsName() {
    // The filter is looked up under the key FilterProviderSupport derives from SamlFilter.NAME, so
    // it must be bound under that exact name.
    Filter filter = Guice.createInjector(new SamlModule()).getInstance(FilterProviderSupport.filterKey(SamlFilter.NAME));

    assertInstanceOf(SamlFilter.class, filter);
  }
}
