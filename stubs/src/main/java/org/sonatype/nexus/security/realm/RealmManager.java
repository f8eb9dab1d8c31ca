package org.sonatype.nexus.security.realm;

/**
 * Stand-in for the host's realm manager.
 */
public interface RealmManager
{
  boolean isRealmEnabled(String realmName);
}
