package org.sonatype.nexus.common.text;

/**
 * Stand-in for the host's string helpers.
 */
public final class Strings2
{
  private Strings2() {}

  public static boolean isBlank(final String value) {
    return value == null || value.isBlank();
  }
}
