package com.telralix.nexus.saml.persist.entity;

import java.util.Set;

import org.sonatype.nexus.security.user.User;

/**
 * A user that signed in through SAML. Status is the name of a
 * {@link org.sonatype.nexus.security.user.UserStatus}; roles are role ids of source "SAML".
 */
public interface SamlUser
{
  String getId();

  void setId(String id);

  String getFirstName();

  void setFirstName(String firstName);

  String getLastName();

  void setLastName(String lastName);

  String getEmail();

  void setEmail(String email);

  String getStatus();

  void setStatus(String status);

  Set<String> getRoles();

  void setRoles(Set<String> roles);

  User toUser();
}
