/*
 * Unlike the host's Role, this stub keeps no sets of contained role or privilege ids, only plain
 * properties.
 */
package org.sonatype.nexus.security.role;

/**
 * Stand-in for the host's role.
 */
public class Role
{
  private String roleId;

  private String name;

  private String description;

  private String source;

  private boolean readOnly;

  public String getRoleId() {
    return roleId;
  }

  public void setRoleId(final String roleId) {
    this.roleId = roleId;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(final String description) {
    this.description = description;
  }

  public String getSource() {
    return source;
  }

  public void setSource(final String source) {
    this.source = source;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public void setReadOnly(final boolean readOnly) {
    this.readOnly = readOnly;
  }
}
