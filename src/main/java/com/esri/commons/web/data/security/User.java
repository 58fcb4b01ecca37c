package com.esri.commons.web.data.security;

import java.io.Serializable;

/**
 * A user as the security handler sees it: name, password, encrypted token and comma-joined roles.
 */
public class User implements Serializable {

  private static final long serialVersionUID = 1L;
  private final String userName;
  private String password = null;
  private String encryptedToken = null;
  private String roleNames = null;
  private boolean secure = false;
  private boolean httpOnly = false;

  public User(String userName) {
    this.userName = userName;
  }

  public String getUserName() {
    return userName;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getEncryptedToken() {
    return encryptedToken;
  }

  public void setEncryptedToken(String encryptedToken) {
    this.encryptedToken = encryptedToken;
  }

  public String getRoleNames() {
    return roleNames;
  }

  public void setRoleNames(String roleNames) {
    this.roleNames = roleNames;
  }

  /**
   * Whether the token cookie is marked Secure.
   */
  public boolean isSecure() {
    return secure;
  }

  /**
   * Whether the token cookie is marked HttpOnly.
   */
  public boolean isHttpOnly() {
    return httpOnly;
  }
}
