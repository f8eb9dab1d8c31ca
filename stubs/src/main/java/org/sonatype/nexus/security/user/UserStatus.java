package org.sonatype.nexus.security.user;

/**
 * Stand-in for the host's user status.
 */
public enum UserStatus
{
  active, disabled
}
