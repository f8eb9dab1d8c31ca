/*
 * Mutable bean for a user who signed in through SAML. It keeps the status as text and the roles as
 * bare ids. toUser converts it into the security User model with source "SAML".
 */
package com.telralix.nexus.saml.persist.internal;

import com.telralix.nexus.saml.persist.entity.SamlUser;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.sonatype.nexus.security.role.RoleIdentifier;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserStatus;

/**
 * {@link SamlUser} data.
 */
public class SamlUserData
    implements SamlUser
{
  private String id;

  private String firstName;

  private String lastName;

  private String email;

  private String status;

  /**
   * Starts empty, so a new user has no roles. toUser streams this set, so it must not be null when
   * converting.
   */
  private Set<String> roles = new HashSet<>();

  @Override
  public String getId() {
    return id;
  }

  @Override
  public void setId(final String id) {
    this.id = id;
  }

  @Override
  public String getFirstName() {
    return firstName;
  }

  @Override
  public void setFirstName(final String firstName) {
    this.firstName = firstName;
  }

  @Override
  public String getLastName() {
    return lastName;
  }

  @Override
  public void setLastName(final String lastName) {
    this.lastName = lastName;
  }

  @Override
  public String getEmail() {
    return email;
  }

  @Override
  public void setEmail(final String email) {
    this.email = email;
  }

  @Override
  public String getStatus() {
    return status;
  }

  @Override
  public void setStatus(final String status) {
    this.status = status;
  }

  @Override
  public Set<String> getRoles() {
    return roles;
  }

  @Override
  public void setRoles(final Set<String> roles) {
    this.roles = roles;
  }

  @Override
  public User toUser() {
    User user = new User();
    user.setUserId(id);
    user.setFirstName(firstName);
    user.setLastName(lastName);
    user.setEmailAddress(email);
    user.setSource("SAML");
    // The status must be the exact name of a UserStatus constant. Enum.valueOf throws
    // IllegalArgumentException for other text and NullPointerException for null.
    user.setStatus(UserStatus.valueOf(status));
    // Each id is paired with source "SAML"; for example, role "devs" becomes
    // RoleIdentifier("SAML", "devs").
    user.setRoles(roles.stream().map(role -> new RoleIdentifier("SAML", role)).collect(Collectors.toSet()));
    return user;
  }
}
