package org.sonatype.nexus.security.config;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's security configuration: an in-memory table of user role mappings, one a
 * user id and source.
 */
public class SecurityConfiguration
{
  private final Map<String, Set<String>> userRoleMappings = new ConcurrentHashMap<>();

  public Set<String> getUserRoleMapping(final String userId, final String source) {
    return userRoleMappings.get(key(userId, source));
  }

  public void setUserRoleMapping(final String userId, final String source, final Set<String> roleIds) {
    userRoleMappings.put(key(userId, source), roleIds);
  }

  public boolean removeUserRoleMapping(final String userId, final String source) {
    return userRoleMappings.remove(key(userId, source)) != null;
  }

  private static String key(final String userId, final String source) {
    return source + "\n" + userId;
  }
}
