package org.sonatype.nexus.security.authz;

import java.util.List;
import java.util.Set;

import org.sonatype.nexus.security.privilege.NoSuchPrivilegeException;
import org.sonatype.nexus.security.privilege.Privilege;
import org.sonatype.nexus.security.role.Role;

/**
 * Stand-in for the host's base class of a role source that can't be written.
 */
public abstract class AbstractReadOnlyAuthorizationManager
{
  public abstract String getSource();

  public abstract String getRealmName();

  public abstract Set<Role> listRoles();

  public abstract Role getRole(String id);

  public abstract Set<Privilege> listPrivileges();

  public abstract Privilege getPrivilege(String id) throws NoSuchPrivilegeException;

  public abstract Privilege getPrivilegeByName(String name) throws NoSuchPrivilegeException;

  public abstract List<Privilege> getPrivileges(Set<String> ids);
}
