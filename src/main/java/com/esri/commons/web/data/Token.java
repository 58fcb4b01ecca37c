/*
 * Token carries a user name, optional roles, a client id, an optional application id and an expiry
 * time in epoch milliseconds. encrypt joins these fields with colons and hands the string to a
 * Cryptographer, and decrypt splits the decrypted text back into at most five parts to rebuild the
 * token with its stored expiry. validateToken checks a caller against the token in a fixed order:
 * client id (IP or referer host), then expiry, then application id, then roles. Every rejection
 * throws NotAuthorizedException.
 */
package com.esri.commons.web.data;

import com.esri.commons.web.data.util.WebUtil;
import com.esri.commons.web.rest.NotAuthorizedException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The <code>Token</code> class holds the data that either needs encryption or represents 
 * the decrypted token.
 */
public final class Token {

  private static final Logger COMMONS_LOGGER = Logger.getLogger(Token.class.getName());
  public static final int TOKEN_INVALID_ERROR_CODE = 498;
  public static final int TOKEN_REQUIRED_ERROR_CODE = 499;
  public static final int DEFAULT_TOKEN_EXPIRATION_MINUTES = 60;
  public static final int MIN_TOKEN_EXPIRATION_MINUTES = 1;
  public static final int MAX_TOKEN_EXPIRATION_MINUTES = 525600;
  public static final String ROLES_DELIMITER = ",";
  private final String tUserName;
  private final String tRoles;
  private final String tClientId;
  /**
   * The constructor always overwrites this initial value with an absolute time in epoch
   * milliseconds.
   */
  private long tExpires = 60;
  private String tApplicationId = null;

  /**
   * User name and client id must be non-blank, while roles and application id may be null. The
   * default expiry is one hour after construction: a token built at time T ms expires at T +
   * 3,600,000 ms.
   */
  public Token(String userName, String roles, String clientId, String applicationId) {
    if (WebUtil.isBlank(userName)) {
      throw new IllegalArgumentException("User Name cannot be null or empty string.");
    }
    this.tUserName = userName;
    if (WebUtil.isBlank(clientId)) {
      throw new IllegalArgumentException("Client Id cannot be null or empty string.");
    }
    this.tClientId = clientId;
    this.tRoles = roles;
    this.tApplicationId = applicationId;
    GregorianCalendar now = new GregorianCalendar();
    now.add(Calendar.MINUTE, DEFAULT_TOKEN_EXPIRATION_MINUTES);
    tExpires = now.getTimeInMillis();
  }

  public Token setApplicationId(String applicationId) {
    this.tApplicationId = applicationId;
    return this;
  }

  /**
   * Takes an absolute epoch-millisecond time, not a duration, because validateToken compares it
   * directly with System.currentTimeMillis().
   */
  public Token setExpires(long expires) {
    this.tExpires = expires;
    return this;
  }

  public String getUserName() {
    return tUserName;
  }

  public String getRoles() {
    return tRoles;
  }

  public String getClientId() {
    return tClientId;
  }

  public String getApplicationId() {
    return tApplicationId;
  }

  public long getExpires() {
    return tExpires;
  }

  /**
   * Validates against the request's remote address and its Referer header.
   */
  public boolean validateToken(HttpServletRequest request, String roles, String applicationId) throws SecurityException {
    return validateToken(request.getRemoteAddr(), request.getHeader("Referer"),roles,applicationId);
  }

  public boolean validateToken(String remoteAddr, String referer, String roles, String applicationId) throws SecurityException {

    if (tClientId == null) {
      COMMONS_LOGGER.severe(TOKEN_INVALID_ERROR_CODE + ": No client ID found in token.");
      throw NotAuthorizedException.TOKEN_INVALID_EXCEPTION;
    }

    // if the client id has referer, check against the request referer
    // else check the request IP against the client ip.
    boolean check = false;

    // For an "ip." client id, the rest of the id must equal the remote address exactly as a
    // string.
    if (tClientId.startsWith("ip.")) {
    	
      String cip = tClientId.substring("ip.".length());
      if (!cip.equals(remoteAddr)) {
        COMMONS_LOGGER.severe(TOKEN_INVALID_ERROR_CODE + ": Client IP mismatch in token. (Token IP: "
                + cip + ", Client IP: " + remoteAddr + ")");
        throw NotAuthorizedException.TOKEN_INVALID_EXCEPTION;
      } else {
        check = true;
      }
    } // end IP validation.

    else if (tClientId.startsWith("ref.")) {
      String cref = tClientId.substring("ref.".length());
      String[] crefs = cref.split(";");
      if (!WebUtil.isBlank(referer)) {
        String host = hostOf(referer);
        for (String r : crefs) {
          // the referer's host is the token's host or one of its subdomains
          String rhost = hostOf(r);
          // Entries that yield no host are skipped, so an unparsable referer, whose host is also
          // empty, cannot match them.
          if (!rhost.isEmpty() && (host.equals(rhost) || host.endsWith("." + rhost))) {
            check = true;
            break;
          }
        }
      }
      if (!check) {
        COMMONS_LOGGER.severe(TOKEN_INVALID_ERROR_CODE + ": Referrer mismatch in token. (Token Referrer: "
                + cref + ", Client Referrer: " + referer + ")");
        throw NotAuthorizedException.TOKEN_INVALID_EXCEPTION;
      }
    }

    // A client id with neither prefix leaves check false and is rejected here.
    if (!check) {
      COMMONS_LOGGER.severe(TOKEN_INVALID_ERROR_CODE + ": Invalid client ID: " + tClientId);
      throw NotAuthorizedException.TOKEN_INVALID_EXCEPTION;
    }

    // check for expiration time
    check = true;
    try {
      // Only a current time strictly after the expiry counts as expired, so a token is still valid
      // at its exact expiry millisecond.
      check = System.currentTimeMillis() > this.tExpires;
    } catch (Exception e) {
      // ignore
    }

    if (check) {
      throw new NotAuthorizedException(TOKEN_INVALID_ERROR_CODE, "Token expired.", null);
    }
    // The application id is checked only when the token carries one, so a token without one
    // accepts any requested id.
    if (tApplicationId!=null && !tApplicationId.equals(applicationId)) {
    	throw new NotAuthorizedException(TOKEN_INVALID_ERROR_CODE, "Token invalid, application id does not match.", null);
    }
    check = false;
    // The role check is skipped when either side has no roles.
    if (WebUtil.isBlank(this.tRoles) || WebUtil.isBlank(roles)) {
    	return true;
    }
    // Roles are split on commas without trimming and compared exactly. One shared role is enough
    // to pass.
    String[] lRoles = roles.split(ROLES_DELIMITER);
    List<String> tokenRoles = Arrays.asList(this.tRoles.split(ROLES_DELIMITER));
    for (String role : lRoles) {
	  	if (tokenRoles.contains(role)) {
		  	check = true;
			break;
    	}
    }
    if (!check) {
	  	throw new NotAuthorizedException(TOKEN_INVALID_ERROR_CODE, "Token invalid role(s) does not match.", null);
	} 
    return true;
  }

  /**
   * The host of a URL or of a bare host name such as "portal.example", in lower case; empty when
   * there is none.
   */
  private static String hostOf(String url) {
    try {
      // A bare host is prefixed with "//" so URI parses it as the authority. For example,
      // "b.example" becomes "//b.example" with host b.example.
      String host = new URI(url.contains("//") ? url : "//" + url).getHost();
      return host == null ? "" : host.toLowerCase(Locale.ROOT);
    } catch (URISyntaxException e) {
      return "";
    }
  }

  public String encrypt(Cryptographer crypto) {
    try {
      // Fields are written in the order user:expiry:roles:applicationId:clientId, and blank ones
      // become the literal "null". For example, user u with expiry 1000, no roles, no application
      // id and client "ip.10.0.0.1" gives "u:1000:null:null:ip.10.0.0.1".
      String tstr = (WebUtil.isBlank(tUserName) ? "null:" : tUserName + ":")
              + Long.toString(tExpires) + (WebUtil.isBlank(tRoles) ? ":null" : ":" + tRoles)
              + (WebUtil.isBlank(tApplicationId) ? ":null" : ":" + tApplicationId)
              + (WebUtil.isBlank(this.tClientId) ? ":null" : ":" + this.tClientId);

      return crypto.encrypt(tstr);

    } catch (Exception e) {
      COMMONS_LOGGER.severe(e.getMessage());
      if (COMMONS_LOGGER.isLoggable(Level.FINE)) {
        e.printStackTrace();
      }
      throw new SecurityException("Unable to encrypt token.", e);
    }
  }

  public static Token decrypt(String strToken, Cryptographer crypto) {

    String strDecryptTkn = null;
    try {
      strDecryptTkn = crypto.decrypt(strToken);
      COMMONS_LOGGER.fine("Decrypted Token : " + strDecryptTkn);
      // The limit of 5 keeps any colons inside the trailing client id, such as in an IPv6 address.
      String[] vals = strDecryptTkn.split(":", 5);
		if (COMMONS_LOGGER.isLoggable(Level.FINE)) {
		  System.out.print("Token : ");	
		  for (int i = 0; i < vals.length; i++) {
			System.out.print("   " +vals[i]);
		  }
		  System.out.println();
		}
      String roles = null;
      if (vals.length > 2 && !WebUtil.isBlank(vals[2]) && !"null".equals(vals[2])) {
        roles = vals[2];
      }
      // Indexes 3 and 4 require all five parts. Shorter text throws an index exception, which the
      // catch below wraps.
      final String appId = "null".equals(vals[3]) ? null : vals[3];
      Token token = new Token(vals[0], roles, vals[4], appId);
      // The parsed expiry replaces the default one-hour expiry that the constructor set.
      token.tExpires = Long.parseLong(vals[1]);
      if (COMMONS_LOGGER.isLoggable(Level.FINE)) {
        COMMONS_LOGGER.fine("Token : " + token);
      }
      return token;

    } catch (Exception e) {
      COMMONS_LOGGER.severe(e.getMessage());
      if (COMMONS_LOGGER.isLoggable(Level.FINE)) {
        e.printStackTrace();
      }
      // Any failure, whether decryption, a missing part or a non-numeric expiry, reaches the
      // caller as a SecurityException.
      throw new SecurityException("Unable to decrypt token: " + strToken, e);
    }
  }

  @Override
  public String toString() {
    return "[User Name: " + tUserName + "; Expires By: " + new Date(tExpires).toString()
            + "; Role name: " + tRoles + "; Client Id: " + tClientId
    		+ "; Application Id: " + tApplicationId + "]";
  }

  /**
   * Builds a referer token and validates it against a subdomain referer, printing true.
   */
  public static void main(String args[]) {
    Token tkn = new Token("test", null, "ref.portal.example",null);
    System.out.println(tkn.validateToken(null, "http://qa.portal.example", null, null));
  }
}
