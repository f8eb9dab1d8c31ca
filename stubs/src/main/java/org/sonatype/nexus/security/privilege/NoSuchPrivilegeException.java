package org.sonatype.nexus.security.privilege;

/**
 * Stand-in for the host's missing-privilege failure.
 */
public class NoSuchPrivilegeException
    extends Exception
{
  public NoSuchPrivilegeException(final String id) {
    super("Privilege not found: " + id);
  }
}
