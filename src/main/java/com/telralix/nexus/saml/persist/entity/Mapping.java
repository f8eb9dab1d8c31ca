/*
 * Names which SAML assertion attributes supply a user's username, first name, last name, email and
 * groups. It is kept inside a SamlConfiguration and checked with bean validation there. Only the
 * username attribute name is required; the others may be null.
 */
package com.telralix.nexus.saml.persist.entity;

import javax.validation.constraints.NotNull;

/**
 * Names of the SAML attributes that give a user's fields.
 */
public class Mapping
{
  @NotNull
  private String usernameAttributeName;

  private String firstNameAttributeName;

  private String lastNameAttributeName;

  private String emailAttributeName;

  private String groupsAttributeName;

  public String getUsernameAttributeName() {
    return usernameAttributeName;
  }

  public void setUsernameAttributeName(final String usernameAttributeName) {
    this.usernameAttributeName = usernameAttributeName;
  }

  public String getFirstNameAttributeName() {
    return firstNameAttributeName;
  }

  public void setFirstNameAttributeName(final String firstNameAttributeName) {
    this.firstNameAttributeName = firstNameAttributeName;
  }

  public String getLastNameAttributeName() {
    return lastNameAttributeName;
  }

  public void setLastNameAttributeName(final String lastNameAttributeName) {
    this.lastNameAttributeName = lastNameAttributeName;
  }

  public String getEmailAttributeName() {
    return emailAttributeName;
  }

  public void setEmailAttributeName(final String emailAttributeName) {
    this.emailAttributeName = emailAttributeName;
  }

  public String getGroupsAttributeName() {
    return groupsAttributeName;
  }

  public void setGroupsAttributeName(final String groupsAttributeName) {
    this.groupsAttributeName = groupsAttributeName;
  }
}
