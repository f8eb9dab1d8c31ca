package org.sonatype.nexus.security;

import javax.servlet.Filter;

import com.google.inject.Key;
import com.google.inject.name.Names;

/**
 * Stand-in for the host's filter binding helper: filters are bound under a named key.
 */
public final class FilterProviderSupport
{
  private FilterProviderSupport() {}

  public static Key<Filter> filterKey(final String name) {
    return Key.get(Filter.class, Names.named(name));
  }
}
