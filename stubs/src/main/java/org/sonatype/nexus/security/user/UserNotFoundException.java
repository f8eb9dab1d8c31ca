package org.sonatype.nexus.security.user;

/**
 * Stand-in for the host's missing-user failure.
 */
public class UserNotFoundException
    extends Exception
{
  public UserNotFoundException(final String userId) {
    super("User not found: " + userId);
  }
}
