package org.sonatype.nexus.crypto.secrets;

import java.util.Map;

/**
 * Stand-in for the host's stored secret: an id whose value the {@link SecretsService} keeps.
 */
public final class Secret
{
  private final String id;

  private final Map<String, char[]> values;

  Secret(final String id, final Map<String, char[]> values) {
    this.id = id;
    this.values = values;
  }

  public String getId() {
    return id;
  }

  public char[] decrypt() {
    char[] value = values.get(id);
    if (value == null) {
      throw new IllegalStateException("No secret with id " + id);
    }
    return value.clone();
  }
}
