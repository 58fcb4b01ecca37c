/*
 * Drives login, logout and token generation over HTTP against one default server. It reads tokens
 * back from the Set-Cookie header or, with regular expressions, from JSON. Tokens are decrypted
 * with the app's utility to check their client binding, roles and expiry. Crafted tokens are
 * encrypted the same way to provoke the 498 error. Each test that needs a token logs in for
 * itself, so no test relies on another having run.
 */
package com.esri.commons.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.commons.web.WebAppServer.Reply;
import com.esri.commons.web.data.Token;
import com.esri.commons.web.rest.RestUtil;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Login, logout and tokens through the deployed app, with the stand-in user store. */
public class LoginTokenTest {

  /**
   * Credentials the user store accepts; the JSON test shows this user carries the roles admin and
   * user.
   */
  private static final String CREDENTIALS = "username=admin&password=admin-password";
  /**
   * Markup expected only on a page for a signed-in user, used to tell whether a token was
   * recognised.
   */
  private static final String SIGNED_IN = "<span class=\"user\">admin</span>";
  /**
   * Milliseconds in a minute, since expiries and their tolerances are in milliseconds.
   */
  private static final long MINUTE = 60000;
  private static WebAppServer app;

  @BeforeClass
  public static void start() throws Exception {
    app = new WebAppServer(null);
  }

  @AfterClass
  public static void stop() throws Exception {
    app.close();
  }

  /**
   * Extracts a quoted JSON value and fails the test if it is absent; expires is read this way too,
   * so it must arrive quoted.
   */
  private static String field(String json, String name) {
    Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
    assertTrue(json, m.find());
    return m.group(1);
  }

  private static String cookieToken(Reply reply) {
    // Takes the cookie value up to the first semicolon, so the header must carry attributes after
    // it.
    Matcher m = Pattern.compile("commons_token=([^;]*);").matcher(reply.header("Set-Cookie"));
    assertTrue(m.find());
    return m.group(1);
  }

  private static String login() throws Exception {
    return cookieToken(app.post("/login", CREDENTIALS));
  }

  @Test
  public void loginSetsTheTokenCookieAndRedirects() throws Exception {
    Reply login = app.post("/login", CREDENTIALS);
    // A successful login answers 303; the Location defaults to the login page, and a redirect
    // parameter overrides it.
    assertEquals(303, login.status);
    assertTrue(login.header("Location").endsWith("/login"));
    // Only a length check, since the encrypted token is opaque to the test.
    assertTrue(cookieToken(login).length() > 20);

    Reply redirected = app.post("/login", CREDENTIALS + "&redirect=/generateToken");
    assertEquals(303, redirected.status);
    assertTrue(redirected.header("Location").endsWith("/generateToken"));

    Reply wrong = app.post("/login", "username=admin&password=wrong");
    // A wrong password answers 200 with the form again, the error shown and the username kept.
    assertEquals(200, wrong.status);
    assertTrue(wrong.body().contains("Invalid username or password."));
    assertTrue(wrong.body().contains("name=\"username\" value=\"admin\""));
  }

  @Test
  public void tokenIsRecognisedWhereverItComes() throws Exception {
    String token = login();
    // The same token is accepted from a cookie, the query, a form field and a multipart field.
    assertTrue(app.get("/generateToken", "Cookie", "commons_token=" + token).body().contains(SIGNED_IN));
    assertTrue(app.get("/login?token=" + token).body().contains(SIGNED_IN));
    assertTrue(app.post("/login", "token=" + token).body().contains(SIGNED_IN));
    // Hand-built multipart body with boundary XyZ and one token part, using CRLF line ends as the
    // format requires.
    String multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n" + token + "\r\n--XyZ--\r\n";
    assertTrue(app.send("POST", "/login", "multipart/form-data; boundary=XyZ", multipart.getBytes(StandardCharsets.UTF_8))
        .body().contains(SIGNED_IN));

    String generated = field(app.post("/generateToken", CREDENTIALS + "&client=requestip&f=json").body(), "token");
    // A generated token is also accepted as a Bearer value in the authorization header named here.
    assertTrue(app.get("/generateToken", "X-Esri-Authorization", "Bearer " + generated).body().contains(SIGNED_IN));
  }

  @Test
  public void loginTokenIsBoundToTheClientIp() throws Exception {
    // A login token is bound to the caller's address with the ip. prefix, here the loopback
    // address.
    assertEquals("ip.127.0.0.1", RestUtil.decryptTokenString(login()).getClientId());
  }

  @Test
  public void badTokensGetThe498Error() throws Exception {
    // Each bad token differs from a good one in one way: an unparseable string, another IP, a
    // referrer that does not match the Referer sent, or expiry a minute ago.
    String otherIp = RestUtil.encryptToken(new Token("admin", null, "ip.10.9.9.9", null));
    String otherReferrer = RestUtil.encryptToken(new Token("admin", null, "ref.app.example", null));
    String expired = RestUtil.encryptToken(
        new Token("admin", null, "ip.127.0.0.1", null).setExpires(System.currentTimeMillis() - MINUTE));
    for (String token : new String[] {"forged", otherIp, otherReferrer, expired}) {
      Reply json = app.get("/login?f=json&token=" + token, "Referer", "http://other.example/");
      assertEquals(498, json.status);
      assertTrue(json.body(), json.body().startsWith("{\"code\":498,"));
    }

    Reply xml = app.get("/login?f=xml&token=forged");
    assertEquals(498, xml.status);
    assertTrue(xml.body(), xml.body().contains("<error><code>498</code>"));

    // In HTML the 498 shows the login form with the reason and clears the cookie by setting it
    // empty.
    Reply html = app.get("/generateToken", "Cookie", "commons_token=" + expired);
    assertEquals(498, html.status);
    assertTrue(html.body().contains("<form method=\"post\" action=\"/login\">"));
    assertTrue(html.body().contains("Token expired."));
    assertTrue(html.header("Set-Cookie").startsWith("commons_token=;"));
  }

  @Test
  public void logoutDeletesTheCookieAndRedirects() throws Exception {
    Reply logout = app.get("/logout");
    assertEquals(303, logout.status);
    assertTrue(logout.header("Location").endsWith("/login"));
    assertTrue(logout.header("Set-Cookie").startsWith("commons_token=;"));

    assertTrue(app.get("/logout?redirect=/generateToken").header("Location").endsWith("/generateToken"));
    // A plain GET logs out, but with f=json it is refused with 405; the exact string fixes field
    // order and null details.
    assertEquals("{\"code\":405,\"message\":\"'GET' method not supported.\",\"details\":null}",
        app.get("/logout?f=json").body());
  }

  @Test
  public void generateTokenGetShowsTheFormOrActsAsPost() throws Exception {
    assertTrue(app.get("/generateToken").body().contains("<form method=\"post\" action=\"/generateToken\">"));
    // GET with credentials acts as a POST, and client=ip binds the token to the ip parameter, not
    // to the caller.
    String token = field(app.get("/generateToken?" + CREDENTIALS + "&client=ip&ip=10.1.2.3&f=json").body(), "token");
    assertEquals("ip.10.1.2.3", RestUtil.decryptTokenString(token).getClientId());
  }

  @Test
  public void generateTokenPostReturnsTheTokenAndItsExpiry() throws Exception {
    Reply html = app.post("/generateToken", CREDENTIALS + "&client=requestip");
    assertTrue(html.body().contains("<span class=\"token\">"));

    long now = System.currentTimeMillis();
    String json = app.post("/generateToken", CREDENTIALS + "&client=requestip&f=json").body();
    Token token = RestUtil.decryptTokenString(field(json, "token"));
    assertEquals("ip.127.0.0.1", token.getClientId());
    assertEquals("admin,user", token.getRoles());
    // The JSON expires equals the token's own expiry.
    assertEquals(token.getExpires(), Long.parseLong(field(json, "expires")));
    // The default lifetime is 60 minutes, allowing half a minute of drift for request time.
    assertEquals(now + 60 * MINUTE, token.getExpires(), MINUTE / 2);

    json = app.post("/generateToken", CREDENTIALS + "&client=referer&referer=http://app.example&expiration=5&f=json").body();
    assertEquals("ref.http://app.example", RestUtil.decryptTokenString(field(json, "token")).getClientId());
    // expiration is in minutes: 5 gives now plus five minutes.
    assertEquals(now + 5 * MINUTE, Long.parseLong(field(json, "expires")), MINUTE / 2);

    json = app.post("/generateToken", CREDENTIALS + "&client=requestip&expiration=999999&f=json").body();
    // An expiration of 999999 minutes is capped, so expiry lands 525600 minutes out.
    assertEquals(now + 525600 * MINUTE, Long.parseLong(field(json, "expires")), MINUTE / 2);
  }

  @Test
  public void generateTokenRefusesMissingOrWrongInput() throws Exception {
    // Each missing input gives its own message, matched exactly, leading apostrophe included.
    assertEquals("Password not specified.", field(app.post("/generateToken", "username=admin&f=json").body(), "message"));
    assertEquals("'IP Address must be specified.",
        field(app.post("/generateToken", CREDENTIALS + "&client=ip&f=json").body(), "message"));
    // With no client given, a web app URL is what is demanded.
    assertEquals("'Webapp URL must be specified.", field(app.post("/generateToken", CREDENTIALS + "&f=json").body(), "message"));
    Reply wrong = app.post("/generateToken", "username=admin&password=wrong&client=requestip&f=json");
    // Wrong credentials give 401, with a JSON error code that matches the status.
    assertEquals(401, wrong.status);
    assertTrue(wrong.body().startsWith("{\"code\":401,"));
  }
}
