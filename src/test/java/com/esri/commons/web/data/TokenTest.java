/*
 * Checks that tokens survive RestUtil encryption whole, and that validateToken accepts or refuses
 * callers by client id, expiry, application id and roles. Every refusal goes through
 * assertRefused, which pins both the 498 code and the exact message, so a token refused for the
 * wrong reason still fails the test. Two kinds of client id appear: "ip." binds a caller address,
 * and "ref." lists allowed referer hosts separated by semicolons.
 */
package com.esri.commons.web.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.esri.commons.web.rest.NotAuthorizedException;
import com.esri.commons.web.rest.RestUtil;

import java.util.Arrays;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class TokenTest {

  /**
   * Demands a NotAuthorizedException from the call, not just any exception, and only then compares
   * its code and message.
   */
  private static void assertRefused(String message, ThrowingRunnable check) {
    NotAuthorizedException e = assertThrows(NotAuthorizedException.class, check);
    assertEquals(498, e.getErrorCode());
    assertEquals(message, e.getMessage());
  }

  @Test
  public void encryptedTokenComesBackWhole() {
    Token token = new Token("jsmith", "admin,user", "ref.http://app.example", null).setExpires(1234567890123L);
    Token back = RestUtil.decryptTokenString(RestUtil.encryptToken(token));
    assertEquals("jsmith", back.getUserName());
    assertEquals("admin,user", back.getRoles());
    assertEquals("ref.http://app.example", back.getClientId());
    assertEquals(1234567890123L, back.getExpires());
    assertNull(back.getApplicationId());

    Token app = RestUtil.decryptTokenString(RestUtil.encryptToken(new Token("jsmith", null, "ip.10.0.0.1", "app")));
    assertRefused("Token invalid, application id does not match.", () -> app.validateToken("10.0.0.1", null, null, "other"));
  }

  @Test
  public void validateTokenChecksClientExpiryApplicationAndRoles() {
    Token ipToken = new Token("jsmith", "user,editor", "ip.10.0.0.1", "app");
    // The token holds "user,editor" and the request needs "admin,editor"; sharing just "editor" is
    // enough to pass.
    assertTrue(ipToken.validateToken("10.0.0.1", null, "admin,editor", "app"));
    assertRefused("Invalid Token.", () -> ipToken.validateToken("10.0.0.2", null, null, "app"));
    assertRefused("Token invalid, application id does not match.", () -> ipToken.validateToken("10.0.0.1", null, null, "other"));
    assertRefused("Token invalid role(s) does not match.", () -> ipToken.validateToken("10.0.0.1", null, "admin", "app"));
    // "edit" is refused against "editor", so role names must match whole, not as substrings.
    assertRefused("Token invalid role(s) does not match.", () -> ipToken.validateToken("10.0.0.1", null, "edit", "app"));
    Token joinedRoles = new Token("jsmith", RestUtil.getRoles(Arrays.asList("admin", "user")), "ip.10.0.0.1", null);
    assertEquals(Arrays.asList("admin", "user"), RestUtil.getRoles(joinedRoles.getRoles()));

    Token refToken = new Token("jsmith", null, "ref.app.example;portal.example", null);
    assertTrue(refToken.validateToken("10.0.0.9", "https://portal.example/page", "admin", "any"));
    assertRefused("Invalid Token.", () -> refToken.validateToken("10.0.0.9", "https://other.example/", null, null));
    // The allowed host inside the query string does not count; the referer's own host must match.
    assertRefused("Invalid Token.", () -> refToken.validateToken("10.0.0.9", "https://other.example/?from=portal.example", null, null));
    assertRefused("Invalid Token.", () -> refToken.validateToken("10.0.0.9", null, null, null));

    Token expired = new Token("jsmith", null, "ip.10.0.0.1", null).setExpires(System.currentTimeMillis() - 1000);
    assertRefused("Token expired.", () -> expired.validateToken("10.0.0.1", null, null, null));
  }

  @Test
  public void tokenEncryptedUnderAnotherKeyIsRefused() throws Exception {
    // A Cryptographer built from a different key makes the string undecryptable, and RestUtil
    // reports that failure as the same 498 refusal.
    String foreign = new Token("jsmith", null, "ip.127.0.0.1", null).encrypt(new Cryptographer("another key"));
    assertRefused("Invalid Token.", () -> RestUtil.decryptTokenString(foreign));
  }
}
