package com.telrator.common.security;

/**
 * Who a request was authenticated as: user name, domain, password and user id.
 */
public class UserInfo {

  private final String userName;
  private final String domainName;
  private final String password;
  private final int userId;

  public UserInfo(String userName, String domainName, String password, int userId) {
    this.userName = userName;
    this.domainName = domainName;
    this.password = password;
    this.userId = userId;
  }

  public String getUserName() {
    return userName;
  }

  public String getDomainName() {
    return domainName;
  }

  public String getPassword() {
    return password;
  }

  public int getUserId() {
    return userId;
  }
}
