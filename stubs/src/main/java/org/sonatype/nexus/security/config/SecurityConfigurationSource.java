package org.sonatype.nexus.security.config;

/**
 * Stand-in for the host's source of the security configuration, held in memory.
 */
public class SecurityConfigurationSource
{
  private final SecurityConfiguration configuration = new SecurityConfiguration();

  public SecurityConfiguration getConfiguration() {
    return configuration;
  }
}
