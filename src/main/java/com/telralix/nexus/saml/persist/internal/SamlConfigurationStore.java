package com.telralix.nexus.saml.persist.internal;

import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

import javax.annotation.Nullable;

/**
 * Store of the SAML configuration; it holds one at the most.
 */
public interface SamlConfigurationStore
{
  @Nullable
  SamlConfiguration load();

  void create(SamlConfiguration configuration);

  void update(SamlConfiguration configuration);

  void delete(String id);

  SamlConfiguration newEntity();
}
