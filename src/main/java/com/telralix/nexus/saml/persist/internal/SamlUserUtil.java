/*
 * Static helpers that copy a platform User's fields into a SamlUser entity and filter stored SAML
 * users by a user-id prefix, returning matches as platform Users. The store calls userToSamlUser
 * when updating and filterUsers when searching.
 */
package com.telralix.nexus.saml.persist.internal;

import com.telralix.nexus.saml.persist.entity.SamlUser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.sonatype.nexus.common.text.Strings2;
import org.sonatype.nexus.security.role.RoleIdentifier;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserSearchCriteria;

public class SamlUserUtil {
  private SamlUserUtil() {
    throw new IllegalStateException("Utility class");
  }

  public static SamlUser userToSamlUser(User user, SamlUser samlUser) {
    samlUser.setId(user.getUserId());
    samlUser.setStatus(user.getStatus().toString());
    samlUser.setEmail(user.getEmailAddress());
    samlUser.setFirstName(user.getFirstName());
    samlUser.setLastName(user.getLastName());
    // Only role ids are kept; each RoleIdentifier's other data is dropped.
    samlUser.setRoles(
        user.getRoles().stream().map(RoleIdentifier::getRoleId).collect(Collectors.toSet()));
    return samlUser;
  }

  public static Set<User> filterUsers(UserSearchCriteria criteria, List<SamlUser> samlUsers) {
    Set<User> filteredUsers = new HashSet<>();

    // A blank criteria user id applies no filter, so every stored user is converted and returned.
    if (Strings2.isBlank(criteria.getUserId())) {
      filteredUsers.addAll(samlUsers.stream().map(SamlUser::toUser).collect(Collectors.toList()));
    } else {
      // Case-insensitive prefix match: a criteria id of "Ad" keeps "admin" and "ADMIN2" but not
      // "sysadmin".
      filteredUsers.addAll(
          samlUsers.stream()
              .filter(
                  samlUser ->
                      samlUser
                          .getId()
                          .toLowerCase()
                          .startsWith(criteria.getUserId().toLowerCase()))
              .map(SamlUser::toUser)
              .collect(Collectors.toList()));
    }
    // The result is a HashSet, so the order of the input list is not kept.
    return filteredUsers;
  }
}
