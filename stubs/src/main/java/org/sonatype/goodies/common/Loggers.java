package org.sonatype.goodies.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host's logger factory.
 */
public final class Loggers
{
  private Loggers() {}

  public static Logger getLogger(final Class<?> type) {
    return LoggerFactory.getLogger(type);
  }
}
