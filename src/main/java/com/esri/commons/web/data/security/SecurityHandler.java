package com.esri.commons.web.data.security;

import com.esri.commons.web.data.AppConfig;
import com.esri.commons.web.data.Token;
import com.esri.commons.web.data.util.WebUtil;
import com.esri.commons.web.rest.JspConstants;
import com.esri.commons.web.rest.RestUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Checks the tokens of requests and, through a subclass, the credentials of users.
 */
public abstract class SecurityHandler {

  /**
   * Returns an instance of the class named by the config key "security.handler.impl.class", or
   * null when none is named.
   */
  public static SecurityHandler newInstance() {
    String className = AppConfig.getProperty(JspConstants.SECURITY_HANDLER_DEFAULT_IMPL);
    if (WebUtil.isBlank(className)) {
      return null;
    }
    try {
      return (SecurityHandler) Class.forName(className.trim()).newInstance();
    } catch (Exception e) {
      throw new IllegalStateException("Unable to create the security handler " + className + ".", e);
    }
  }

  /**
   * Returns the user that the encrypted token stands for, or null when the user carries no token.
   * A forged, mismatched or expired token throws.
   */
  public User validate(User user, HttpServletRequest request, HttpServletResponse response) {
    String encryptedToken = user.getEncryptedToken();
    if (WebUtil.isBlank(encryptedToken)) {
      return null;
    }
    Token token = RestUtil.decryptTokenString(encryptedToken);
    token.validateToken(request, null, JspConstants.APPLICATION_ID);

    User validUser = new User(token.getUserName());
    validUser.setRoleNames(token.getRoles());
    validUser.setEncryptedToken(encryptedToken);
    return validUser;
  }

  public List<String> getRolesForUser(User user) {
    return RestUtil.getRoles(user.getRoleNames());
  }

  /**
   * Every validated user is let in.
   */
  public boolean authorize(List<String> roles, HttpServletRequest request, HttpServletResponse response) {
    return true;
  }

  public boolean isShowLink() {
    return true;
  }

  /**
   * Checks the user's name and password against the user store, and returns the user with its
   * roles, or null.
   */
  public abstract User authenticate(User user, HttpServletRequest request, HttpServletResponse response);
}
