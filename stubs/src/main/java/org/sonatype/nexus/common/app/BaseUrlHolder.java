package org.sonatype.nexus.common.app;

/**
 * Stand-in for the host's base URL holder; the host sets it at start.
 */
public final class BaseUrlHolder
{
  private static volatile String baseUrl;

  private BaseUrlHolder() {}

  public static String get() {
    return baseUrl;
  }

  public static void set(final String url) {
    baseUrl = url;
  }
}
