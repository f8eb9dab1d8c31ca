package com.telralix.nexus.saml.persist;

/**
 * A SAML configuration that can't be stored, updated or used as asked.
 */
public class SamlConfigurationException
    extends RuntimeException
{
  public SamlConfigurationException(final String message) {
    super(message);
  }

  public SamlConfigurationException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
