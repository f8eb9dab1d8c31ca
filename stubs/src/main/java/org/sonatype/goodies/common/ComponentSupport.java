package org.sonatype.goodies.common;

import org.slf4j.Logger;

/**
 * Stand-in for the host's component base class: gives a {@code log}.
 */
public class ComponentSupport
{
  protected final Logger log = Loggers.getLogger(getClass());
}
