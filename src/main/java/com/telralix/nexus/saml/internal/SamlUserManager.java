/*
 * Exposes SAML users persisted in SamlUserStore through the Nexus UserManager API, under source
 * "SAML" for realm "SamlRealm". supportsWrite reports false, and updateUser(User) and
 * changePassword throw. SamlRealm instead calls the principal-based addUser and updateUser, which
 * build or refresh stored users from assertion attributes using the SAML mapping loaded per call.
 * Lookups convert stored SamlUser entities into User objects, and a missing entity surfaces as
 * UserNotFoundException.
 */
package com.telralix.nexus.saml.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.persist.SamlConfigurationManager;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;
import com.telralix.nexus.saml.persist.entity.SamlUser;
import com.telralix.nexus.saml.persist.internal.SamlUserStore;
import com.telralix.nexus.saml.persist.internal.SamlUserUtil;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Set;
import java.util.stream.Collectors;

import org.keycloak.adapters.saml.SamlPrincipal;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.security.config.SecurityConfigurationSource;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserManager;
import org.sonatype.nexus.security.user.UserNotFoundException;
import org.sonatype.nexus.security.user.UserSearchCriteria;
import org.sonatype.nexus.security.user.UserStatus;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * UserManager for SAML using {@link SamlUserStore} for persistence.
 */
@Singleton
@Component
@Qualifier("SAML")
@ConditionalOnEdition(pro = true)
public class SamlUserManager
    extends ComponentSupport
    implements UserManager
{
  SecurityConfigurationSource securityConfigurationSource;

  private final SamlConfigurationManager samlConfigurationManager;

  private final SamlUserStore samlUserStore;

  @Inject
  public SamlUserManager(
      final SamlConfigurationManager samlConfigurationManager,
      final SamlUserStore samlUserStore,
      final SecurityConfigurationSource securityConfigurationSource)
  {
    this.samlConfigurationManager = Preconditions.checkNotNull(samlConfigurationManager);
    this.samlUserStore = Preconditions.checkNotNull(samlUserStore);
    this.securityConfigurationSource = Preconditions.checkNotNull(securityConfigurationSource);
  }

  @Override
  public String getSource() {
    // This source must stay equal to the one used for RoleIdentifiers in SamlRealm and for
    // removing role mappings in deleteUser.
    return "SAML";
  }

  @Override
  public String getAuthenticationRealmName() {
    // Must equal the name SamlRealm sets on itself.
    return "SamlRealm";
  }

  @Override
  public boolean supportsWrite() {
    return false;
  }

  @Override
  public Set<User> listUsers() {
    return samlUserStore.list().stream().map(SamlUser::toUser).collect(Collectors.toSet());
  }

  @Override
  public Set<String> listUserIds() {
    return samlUserStore.listUserIds();
  }

  @Override
  public User addUser(final User user, final String password) {
    // Adding is idempotent by user ID: an existing user is returned as stored and the given fields
    // are ignored.
    SamlUser foundSamlUser = samlUserStore.getUser(user.getUserId());
    if (foundSamlUser != null) {
      log.debug("User already exists with user ID: {}. Not adding.", foundSamlUser.getId());
      return foundSamlUser.toUser();
    }
    // The password argument is never used; only User fields are copied into a fresh entity.
    SamlUser newSamlUser = SamlUserUtil.userToSamlUser(user, samlUserStore.newEntity());
    samlUserStore.create(newSamlUser);
    log.debug("Created new user with user ID {}", user.getUserId());
    // Returns the argument, not a copy read back from the store.
    return user;
  }

  @Override
  public User updateUser(final User user) {
    throw new UnsupportedOperationException();
  }

  // Updates the stored user from the SAML principal's attributes, keeping the given user's roles
  public User updateUser(final SamlPrincipal samlPrincipal, User user) {
    // The mapping is loaded on each call, so configuration changes apply at the next login.
    final SamlConfiguration configuration = samlConfigurationManager.loadConfiguration();
    log.info("Update: {}", user.getUserId());
    SamlUser samlUser = samlUserStore.getUser(user.getUserId());
    log.info("Update--: {}", samlUser.getId());
    // Mapped attributes from the principal overwrite the stored values on the entity before
    // conversion.
    SamlPrincipalUtil.mapAttributes(
        samlPrincipal,
        configuration.getMapping(), samlUser
    );
    User updateUser = samlUser.toUser();
    // Roles come from the caller's user, not from the stored entity, so roles set by
    // SamlRealm.requireUser win.
    updateUser.setRoles(user.getRoles());
    samlUserStore.update(updateUser);
    return updateUser;
  }

  @Override
  public void deleteUser(final String userId) throws UserNotFoundException {
    // The user's "SAML" role mapping is removed from the security configuration before the stored
    // user is deleted.
    securityConfigurationSource.getConfiguration().removeUserRoleMapping(userId, "SAML");
    samlUserStore.deleteUser(userId);
  }

  @Override
  public Set<User> searchUsers(final UserSearchCriteria criteria) {
    return samlUserStore.searchUsers(criteria);
  }

  @Override
  public User getUser(final String userId) throws UserNotFoundException {
    SamlUser samlUser = samlUserStore.getUser(userId);
    // A null lookup becomes UserNotFoundException, which SamlRealm.requireUser relies on to decide
    // to create the user.
    if (samlUser == null) {
      throw new UserNotFoundException(userId);
    }

    return samlUser.toUser();
  }

  @Override
  public User getUser(final String userId, final Set<String> roleIds) throws UserNotFoundException {
    // The requested role IDs are ignored; all stored roles are returned.
    return getUser(userId);
  }

  @Override
  public void changePassword(final String userId, final String newPassword) {
    throw new UnsupportedOperationException("SAML users can't change passwords");
  }

  @Override
  public boolean isConfigured() {
    return samlConfigurationManager.isConfigured();
  }

  public User addUser(final SamlPrincipal samlPrincipal) {
    final SamlConfiguration configuration = samlConfigurationManager.loadConfiguration();
    SamlUser samlUser = SamlPrincipalUtil.toNewSamlUser(
        samlPrincipal,
        configuration.getMapping(),
        samlUserStore.newEntity()
    );
    // New users always start active.
    samlUser.setStatus(UserStatus.active.name());

    // Roles are stored as the raw group IDs extracted with the current mapping.
    samlUser.setRoles(SamlPrincipalUtil.extractGroups(samlPrincipal, configuration.getMapping()));

    samlUserStore.create(samlUser);

    return samlUser.toUser();
  }
}
