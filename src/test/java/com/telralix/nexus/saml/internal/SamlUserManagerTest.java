/*
 * Exercises the SAML user source, role source and realm as wired by HostConfiguration, each test
 * on a new context. Before each test, a Shiro security manager holding SamlRealm is installed, and
 * three users with the SAML role dev are added. The tests then cover listing, prefix search,
 * lookup and deletion of users, role checks through the realm, and the read-only roles the
 * authorization manager hands out.
 */
package com.telralix.nexus.saml.internal;

import java.util.Set;
import java.util.stream.Collectors;

import com.telralix.nexus.bootstrap.host.HostConfiguration;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.security.config.SecurityConfiguration;
import org.sonatype.nexus.security.config.SecurityConfigurationSource;
import org.sonatype.nexus.security.role.Role;
import org.sonatype.nexus.security.role.RoleIdentifier;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserNotFoundException;
import org.sonatype.nexus.security.user.UserSearchCriteria;
import org.sonatype.nexus.security.user.UserStatus;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SAML user source, role source and realm authorization, through the host's wiring.
 */
class SamlUserManagerTest
{
  private AnnotationConfigApplicationContext context;

  private SamlUserManager userManager;

  @BeforeEach
  void start() {
    context = new AnnotationConfigApplicationContext(HostConfiguration.class);
    // The host's RealmManager treats SamlRealm as enabled only while the active security manager
    // holds it.
    SecurityUtils.setSecurityManager(new DefaultSecurityManager(context.getBean(SamlRealm.class)));
    userManager = context.getBean(SamlUserManager.class);
    for (String id : new String[]{"Alice", "alan", "bob"}) {
      // The second argument is the password, which no test reads back.
      userManager.addUser(user(id, "first-" + id), "ignored");
    }
  }

  @AfterEach
  void stop() {
    context.close();
  }

  @Test
  void userSourceListsSearchesAndGets() throws Exception {
    assertEquals(Set.of("Alice", "alan", "bob"), userManager.listUserIds());
    assertEquals(3, userManager.listUsers().size());
    // Prefix search ignores case: "aL" matches Alice and alan but not bob.
    assertEquals(Set.of("Alice", "alan"), search("aL"));
    // A blank prefix matches all three users.
    assertEquals(Set.of("Alice", "alan", "bob"), search(" "));

    User bob = userManager.getUser("bob");
    assertEquals("first-bob", bob.getFirstName());
    assertEquals("SAML", bob.getSource());
    assertEquals(Set.of(new RoleIdentifier("SAML", "dev")), bob.getRoles());
    assertThrows(UserNotFoundException.class, () -> userManager.getUser("nobody"));

    // Adding an id that already exists keeps the stored record. Both the returned user and a fresh
    // lookup still give "first-bob", not "other".
    assertEquals("first-bob", userManager.addUser(user("bob", "other"), "ignored").getFirstName());
    assertEquals("first-bob", userManager.getUser("bob").getFirstName());

    // Updates and password changes are refused. Users are stored but no SAML configuration has
    // been created, and isConfigured still reports false.
    assertThrows(UnsupportedOperationException.class, () -> userManager.updateUser(bob));
    assertThrows(UnsupportedOperationException.class, () -> userManager.changePassword("bob", "secret"));
    assertFalse(userManager.isConfigured());
  }

  @Test
  void deleteDropsUserAndItsSamlRoleMapping() throws Exception {
    SecurityConfiguration securityConfiguration = context.getBean(SecurityConfigurationSource.class).getConfiguration();
    // bob gets a role mapping in both the SAML source and the default source, so the test can show
    // that deletion touches only the SAML one.
    securityConfiguration.setUserRoleMapping("bob", "SAML", Set.of("admin"));
    securityConfiguration.setUserRoleMapping("bob", "default", Set.of("admin"));

    userManager.deleteUser("bob");

    assertThrows(UserNotFoundException.class, () -> userManager.getUser("bob"));
    assertNull(securityConfiguration.getUserRoleMapping("bob", "SAML"));
    assertEquals(Set.of("admin"), securityConfiguration.getUserRoleMapping("bob", "default"));
  }

  @Test
  void realmAuthorizesOnlyItsOwnStoredUsers() {
    SamlRealm realm = context.getBean(SamlRealm.class);

    // Roles come from the stored user only when the principal belongs to the realm name
    // "SamlRealm". A principal from another realm gets false, and an unknown user throws instead
    // of returning false.
    assertTrue(realm.hasRole(new SimplePrincipalCollection("alan", "SamlRealm"), "dev"));
    assertFalse(realm.hasRole(new SimplePrincipalCollection("alan", "SamlRealm"), "admin"));
    assertFalse(realm.hasRole(new SimplePrincipalCollection("alan", "other"), "dev"));
    assertThrows(AuthorizationException.class,
        () -> realm.hasRole(new SimplePrincipalCollection("nobody", "SamlRealm"), "dev"));
  }

  @Test
  void roleSourceGivesAnyRoleReadOnly() {
    SamlAuthorizationManager authorizationManager = context.getBean(SamlAuthorizationManager.class);

    // Any role id yields a role whose id and name are both that id, from source SAML and
    // read-only, while listRoles stays empty.
    Role role = authorizationManager.getRole("ops");

    assertEquals("ops", role.getRoleId());
    assertEquals("ops", role.getName());
    assertEquals("SAML", role.getSource());
    assertTrue(role.isReadOnly());
    assertTrue(authorizationManager.listRoles().isEmpty());
  }

  private Set<String> search(final String prefix) {
    UserSearchCriteria criteria = new UserSearchCriteria();
    criteria.setUserId(prefix);
    // Returns only the user ids found, so the checks can compare plain sets.
    return userManager.searchUsers(criteria).stream().map(User::getUserId).collect(Collectors.toSet());
  }

  /**
   * Builds an active user whose only role is dev from the SAML source.
   */
  private static User user(final String id, final String firstName) {
    User user = new User();
    user.setUserId(id);
    user.setFirstName(firstName);
    user.setStatus(UserStatus.active);
    user.setRoles(Set.of(new RoleIdentifier("SAML", "dev")));
    return user;
  }
}
