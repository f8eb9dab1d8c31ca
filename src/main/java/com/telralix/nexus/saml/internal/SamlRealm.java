/*
 * Authenticates SAML tokens through Shiro and authorizes users by the role IDs stored on their
 * SAML user records. Login resolves a username from the principal using the configured attribute
 * mapping. It then either refreshes the existing stored user, replacing its roles with the
 * assertion's groups, or creates a new one. The license feature is checked next, and the returned
 * info carries the user ID as principal. Authorization reads the roles back through
 * SamlUserManager, but only for principal collections issued under this realm's name.
 */
package com.telralix.nexus.saml.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.persist.SamlConfigurationManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.keycloak.adapters.saml.SamlPrincipal;
import org.slf4j.Logger;
import org.sonatype.goodies.common.Loggers;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.nexus.common.Description;
import org.sonatype.nexus.security.role.RoleIdentifier;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserNotFoundException;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Realm for authenticating SAML users.
 */
@Component
@Qualifier("SamlRealm")
@Singleton
@Description("SAML Realm")
@ConditionalOnEdition(pro = true)
public class SamlRealm
    extends AuthorizingRealm
{
  private final Logger log = Loggers.getLogger(this.getClass());

  private final SamlUserManager userManager;

  private final SamlConfigurationManager configurationManager;

  private final LicenseFeatureVerifier licenseVerifier;

  private final SamlFeature samlFeature;

  @Inject
  public SamlRealm(
      SamlUserManager userManager,
      SamlConfigurationManager configurationManager,
      LicenseFeatureVerifier licenseVerifier,
      SamlFeature samlFeature)
  {
    this.userManager = Preconditions.checkNotNull(userManager);
    this.configurationManager = Preconditions.checkNotNull(configurationManager);
    this.licenseVerifier = Preconditions.checkNotNull(licenseVerifier);
    this.samlFeature = Preconditions.checkNotNull(samlFeature);

    // The name must match SamlUserManager.getAuthenticationRealmName and is the value checked
    // against principal realm names in doGetAuthorizationInfo.
    setName("SamlRealm");
    // Credentials are never compared, so authentication rests on the token's SAML principal and
    // the license check.
    setCredentialsMatcher(new AllowAllCredentialsMatcher());
    // Shiro's supports() then accepts only SamlAuthenticationToken instances, including
    // subclasses, and every other token gets a null result.
    setAuthenticationTokenClass(SamlAuthenticationToken.class);
  }

  @Nullable
  @Override
  protected AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken token) throws AuthenticationException {
    if (supports(token)) {
      // The user is created or updated before the license check, so a login refused for licensing
      // still leaves the stored user changed.
      SamlUserPrincipal userPrincipal = getSamlUserPrincipal((SamlAuthenticationToken) token);

      try {
        licenseVerifier.verifyLicenseAndFeature(samlFeature);
      }
      catch (LicensingException e) {
        log.error("Unable to login \"{}\" due to license limitation", userPrincipal);
        // A null result reports no account to Shiro instead of throwing.
        return null;
      }

      // Null credentials are acceptable because the allow-all matcher ignores them; the username
      // here is the stored user ID.
      return new SimpleAuthenticationInfo(userPrincipal.getUsername(), null, getName());
    }

    return null;
  }

  @Nullable
  @Override
  protected AuthorizationInfo doGetAuthorizationInfo(final PrincipalCollection principals) throws AuthorizationException {
    if (Objects.isNull(principals)) {
      throw new AuthorizationException("Cannot authorize with no principals.");
    }
    // Principals from other realms get null, leaving their authorization to those realms.
    if (principals.getRealmNames().contains(getName())) {
      // The primary principal is the user ID placed in SimpleAuthenticationInfo during login.
      String userId = principals.getPrimaryPrincipal().toString();
      try {
        User user = userManager.getUser(userId);
        // Only role names are granted and no permissions; a user with no roles gets an empty set.
        return new SimpleAuthorizationInfo(
            user.getRoles().stream().map(RoleIdentifier::getRoleId).collect(Collectors.toSet()));
      }
      catch (UserNotFoundException e) {
        // A user deleted since login fails authorization here rather than silently getting no
        // roles.
        throw new AuthorizationException(String.format("User: %s could not be authorized.", userId), e);
      }
    }
    return null;
  }

  private SamlUserPrincipal getSamlUserPrincipal(final SamlAuthenticationToken token) {
    SamlPrincipal principal = token.getSamlPrincipal();

    User user = requireUser(principal);
    log.debug("Authenticated SAML principal {} with attributes {} and friendly attributes {}", principal.getName(),
        principal.getAttributes(), SamlPrincipalUtil.extractFriendlyAttributes(principal));

    // These are the roles just set in requireUser, so they reflect this assertion's groups.
    Set<String> roles = user.getRoles().stream().map(RoleIdentifier::getRoleId).collect(Collectors.toSet());

    return new SamlUserPrincipal(user.getUserId(), toDisplayName(user), roles);
  }

  /**
   * For an existing user, roles are replaced wholesale: groups "dev" and "ops" become two
   * RoleIdentifiers with source "SAML", and any earlier role is dropped.
   */
  private User requireUser(final SamlPrincipal principal) throws AuthenticationException {
    String username = requireUserName(principal);

    try {
      User user = userManager.getUser(username);
      Set<RoleIdentifier> roles =
          SamlPrincipalUtil.extractGroups(principal, configurationManager.loadConfiguration().getMapping()).stream()
              .map(roleId -> new RoleIdentifier("SAML", roleId))
              .collect(Collectors.toSet());
      user.setRoles(roles);
      // The updated user is returned so the principal is built from freshly mapped attributes.
      return userManager.updateUser(principal, user);
    }
    catch (UserNotFoundException e) {
      // UserNotFoundException from getUser is the only path to creating a user; addUser takes its
      // roles from the same groups.
      return userManager.addUser(principal);
    }
  }

  private String requireUserName(final SamlPrincipal principal) throws AuthenticationException {
    String userName = SamlPrincipalUtil.getUserName(principal, configurationManager
        .loadConfiguration().getMapping());
    // A null, empty or whitespace-only name fails the login with AuthenticationException.
    if (StringUtils.isNotBlank(userName)) {
      return userName;
    }

    String error = String.format(
        "A username is required either from a %s attribute or a SAML NameID.", "username");
    log.error(error);
    throw new AuthenticationException(error);
  }

  private String toDisplayName(final User user) {
    // "Jane" and "Doe" give "Jane Doe". A missing part is left out, so a null last name gives "Jane".
    return Stream.of(user.getFirstName(), user.getLastName()).filter(Objects::nonNull).collect(Collectors.joining(" "));
  }
}
