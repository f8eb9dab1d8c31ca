/*
 * Contract for SAML users: create, list, look up, update, delete and search them, the last two in
 * terms of the security User model. getUser may return null.
 */
package com.telralix.nexus.saml.persist.internal;

import com.telralix.nexus.saml.persist.entity.SamlUser;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserSearchCriteria;

/**
 * Store of SAML users.
 */
public interface SamlUserStore
{
  void create(SamlUser samlUser);

  List<SamlUser> list();

  void deleteUser(String userId);

  Set<String> listUserIds();

  SamlUser newEntity();

  @Nullable
  SamlUser getUser(String userId);

  void update(User user);

  Set<User> searchUsers(UserSearchCriteria criteria);
}
