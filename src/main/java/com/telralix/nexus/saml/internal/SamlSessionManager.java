/*
 * Holds one in-memory Keycloak session ID mapper, shared by every component that injects this
 * singleton.
 */
package com.telralix.nexus.saml.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import org.keycloak.adapters.spi.InMemorySessionIdMapper;
import org.springframework.stereotype.Component;

@Component
@Singleton
@ConditionalOnEdition(pro = true)
public class SamlSessionManager
{
  private final InMemorySessionIdMapper idMapper = new InMemorySessionIdMapper();

  public InMemorySessionIdMapper getIdMapper() {
    return idMapper;
  }
}
