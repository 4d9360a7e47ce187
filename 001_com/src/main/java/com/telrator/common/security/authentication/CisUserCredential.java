package com.telrator.common.security.authentication;

/**
 * The user name, clear text password and domain a subject was authenticated with, kept among
 * its private credentials. A null domain stands for the composite domain.
 */
public class CisUserCredential {

  private final String userName;
  private final String password;
  private final String domainName;

  public CisUserCredential(String userName, String password, String domainName) {
    this.userName = userName;
    this.password = password;
    this.domainName = domainName;
  }

  public String getUserName() {
    return userName;
  }

  public String getPassword() {
    return password;
  }

  public String getDomainName() {
    return domainName;
  }
}
