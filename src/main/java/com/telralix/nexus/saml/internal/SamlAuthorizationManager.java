/*
 * Read-only Shiro authorization source named "SAML" that stores no roles or privileges. listRoles
 * is empty. getRole builds a read-only role for whatever id it is asked for, so any role name that
 * SAML sends can resolve.
 */
package com.telralix.nexus.saml.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.sonatype.nexus.security.authz.AbstractReadOnlyAuthorizationManager;
import org.sonatype.nexus.security.privilege.NoSuchPrivilegeException;
import org.sonatype.nexus.security.privilege.Privilege;
import org.sonatype.nexus.security.role.Role;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Read-only authorization manager for the SAML source.
 */
@Component
@ConditionalOnEdition(pro = true)
@Qualifier("SAML")
@Singleton
public class SamlAuthorizationManager
    extends AbstractReadOnlyAuthorizationManager
{
  @Override
  public String getSource() {
    // The same string is stamped as the source of every role from getRole, and SamlPrincipalUtil
    // uses it to build role identifiers.
    return "SAML";
  }

  @Override
  public Set<Role> listRoles() {
    return Collections.emptySet();
  }

  @Override
  public Role getRole(final String id) {
    // No actual authorization is done here; any requested role is returned as a read-only role of this source.
    Role role = new Role();
    // For example, getRole("devs") gives a role whose id, name and description are all "devs",
    // with read-only set and source "SAML".
    role.setRoleId(id);
    role.setName(id);
    role.setDescription(id);
    role.setReadOnly(true);
    role.setSource(getSource());
    return role;
  }

  @Override
  public Set<Privilege> listPrivileges() {
    return null;
  }

  @Override
  public Privilege getPrivilege(final String id) throws NoSuchPrivilegeException {
    return null;
  }

  @Override
  public Privilege getPrivilegeByName(final String name) throws NoSuchPrivilegeException {
    return null;
  }

  @Override
  public List<Privilege> getPrivileges(final Set<String> ids) {
    // Returns an empty list for any set of ids, including an empty one.
    return Collections.emptyList();
  }

  @Override
  public String getRealmName() {
    // SamlFilter looks for exactly this name among the active realms before it allows a SAML
    // login.
    return "SamlRealm";
  }
}
