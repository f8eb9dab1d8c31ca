package org.sonatype.nexus.crypto.secrets;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's secrets service: keeps the secrets in memory, under random ids.
 */
public class SecretsService
{
  private final Map<String, char[]> values = new ConcurrentHashMap<>();

  public Secret encrypt(final char[] secret) {
    String id = UUID.randomUUID().toString();
    values.put(id, secret.clone());
    return new Secret(id, values);
  }

  public Secret from(final String id) {
    return new Secret(id, values);
  }

  public void remove(final Secret secret) {
    values.remove(secret.getId());
  }
}
