package com.telralix.nexus.saml.events;

/**
 * Tells that the stored SAML configuration changed, on this node (local) or on another.
 */
public class SamlConfigurationChangedEvent
{
  private final boolean local;

  public SamlConfigurationChangedEvent(final boolean local) {
    this.local = local;
  }

  public boolean isLocal() {
    return local;
  }
}
