package org.sonatype.nexus.security.user;

/**
 * Stand-in for the host's user search criteria.
 */
public class UserSearchCriteria
{
  private String userId;

  public String getUserId() {
    return userId;
  }

  public void setUserId(final String userId) {
    this.userId = userId;
  }
}
