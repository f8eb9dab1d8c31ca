package org.sonatype.nexus.security.role;

import java.util.Objects;

/**
 * Stand-in for the host's role reference: a role id within a source.
 */
public class RoleIdentifier
{
  private final String source;

  private final String roleId;

  public RoleIdentifier(final String source, final String roleId) {
    this.source = source;
    this.roleId = roleId;
  }

  public String getSource() {
    return source;
  }

  public String getRoleId() {
    return roleId;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof RoleIdentifier)) {
      return false;
    }
    RoleIdentifier that = (RoleIdentifier) o;
    return Objects.equals(source, that.source) && Objects.equals(roleId, that.roleId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(source, roleId);
  }

  @Override
  public String toString() {
    return source + ":" + roleId;
  }
}
