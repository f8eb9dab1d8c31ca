package org.sonatype.nexus.common.event;

/**
 * Stand-in for the host's event subscriber marker; the host registers these with its event bus.
 */
public interface EventAware
{
  interface Asynchronous
  {
  }
}
