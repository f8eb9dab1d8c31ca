/*
 * Contract for the one stored SAML configuration: create, load, update, delete and an
 * is-configured check. loadConfiguration may return null.
 */
package com.telralix.nexus.saml.persist;

import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

import javax.annotation.Nullable;

/**
 * Manages the single stored SAML configuration.
 */
public interface SamlConfigurationManager
{
  SamlConfiguration newConfiguration();

  @Nullable
  SamlConfiguration loadConfiguration();

  SamlConfiguration create(SamlConfiguration configuration);

  SamlConfiguration update(SamlConfiguration configuration);

  void delete();

  boolean isConfigured();
}
