/*
 * Exercises one server that has the tjson format disabled. It checks the login form, a static file
 * with caching, and two files served from WEB-INF. It also checks errors rendered as JSON, pretty
 * JSON, JSONP and HTML, and the refusal of the disabled format. Bodies are compared exactly where
 * the output is compact, and after folding whitespace where it is pretty-printed.
 */
package com.esri.commons.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.esri.commons.web.WebAppServer.Reply;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The deployed app: login form, static files, and errors in the requested format. */
public class WebAppTest {

  /**
   * Compact JSON error for a generateToken request without a username, which several formats are
   * checked against.
   */
  private static final String NO_USERNAME_ERROR = "{\"code\":404,\"message\":\"Username not specified.\",\"details\":null}";
  private static WebAppServer app;

  @BeforeClass
  public static void start() throws Exception {
    // Disabling tjson is what makes the last test's request refused.
    app = new WebAppServer(WebAppServer.filterParams("disabledFormats", "tjson"));
  }

  @AfterClass
  public static void stop() throws Exception {
    app.close();
  }

  @Test
  public void loginShowsTheFormFilledInFromTheQuery() throws Exception {
    // Query values prefill the redirect and username fields, and the message is shown with +
    // decoded as a space.
    Reply form = app.get("/login?redirect=/generateToken&username=bob&message=Please+sign+in");
    assertEquals(200, form.status);
    assertTrue(form.body(), form.body().contains("<form method=\"post\" action=\"/login\">"));
    assertTrue(form.body().contains("name=\"redirect\" value=\"/generateToken\""));
    assertTrue(form.body().contains("name=\"username\" value=\"bob\""));
    assertTrue(form.body().contains("Please sign in"));

    // A GET with a password in the query is rejected with 401 and no form at all.
    Reply withPassword = app.get("/login?password=secret");
    assertEquals(401, withPassword.status);
    assertFalse(withPassword.body().contains("<form"));
    assertTrue(withPassword.body().contains("Error: 401"));

    Reply json = app.get("/login?f=json");
    assertEquals("{\"code\":401,\"message\":\"You are not authorized to use this resource.\",\"details\":null}", json.body());
  }

  @Test
  public void staticFileIsCachedByETag() throws Exception {
    Reply css = app.get("/static/esri-rest.css");
    assertEquals(200, css.status);
    assertTrue(css.header("Content-Type").startsWith("text/css"));
    // no-transform may precede max-age, so it is removed before the cache lifetime is compared.
    assertEquals("max-age=3600", css.header("Cache-Control").replace("no-transform, ", ""));
    assertArrayEquals(Files.readAllBytes(Paths.get("src/main/webapp/www/css/esri-rest.css")), css.bytes);
    String eTag = css.header("ETag");
    assertNotNull(eTag);

    // Sending the ETag back yields 304 Not Modified.
    assertEquals(304, app.get("/static/esri-rest.css", "If-None-Match", eTag).status);
    assertEquals(404, app.get("/static/nosuch.css").status);
  }

  @Test
  public void crossDomainPolicyAndFavIconAreServed() throws Exception {
    // The files live under WEB-INF, which the servlet container never serves by itself, yet they
    // come back byte for byte.
    Reply policy = app.get("/crossdomain.xml");
    assertTrue(policy.header("Content-Type").startsWith("application/xml"));
    assertArrayEquals(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/crossdomain.xml")), policy.bytes);
    Reply icon = app.get("/favicon.ico");
    assertTrue(icon.header("Content-Type").startsWith("image/ico"));
    assertArrayEquals(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/favicon.ico")), icon.bytes);
  }

  @Test
  public void errorsComeInTheRequestedFormat() throws Exception {
    Reply json = app.post("/generateToken", "password=x&f=json");
    assertEquals(404, json.status);
    assertEquals(NO_USERNAME_ERROR, json.body());

    Reply pretty = app.post("/generateToken", "password=x&f=pjson");
    assertEquals(404, pretty.status);
    // Folds newlines, indentation and spaced colons back to compact form, to compare the pretty
    // output with the plain error.
    assertEquals(NO_USERNAME_ERROR, pretty.body().replaceAll("\\s*\n\\s*", "").replace(" : ", ":"));
    // Pretty JSON indents fields by two spaces, with a space on each side of the colon.
    assertTrue(pretty.body().contains("\n  \"code\" : 404"));

    // errors to a JSONP callback are sent with 200, as http.status.code.errorresponse=3 says
    Reply callback = app.post("/generateToken", "password=x&f=json&callback=cb");
    assertEquals(200, callback.status);
    // JSONP wraps the error in a call to the callback, ending with a semicolon.
    assertEquals("cb(" + NO_USERNAME_ERROR + ");", callback.body());

    Reply badCallback = app.post("/generateToken", "password=x&f=json&callback=alert(1)");
    // A callback that is not a bare function name is refused with a 400 error instead of being
    // echoed.
    assertEquals("{\"code\":400,\"message\":\"Invalid callback function name.\",\"details\":null}", badCallback.body());

    Reply html = app.post("/generateToken", "password=x&f=html");
    assertEquals(404, html.status);
    // f=html turns the same error into an HTML page and keeps the status.
    assertTrue(html.header("Content-Type").startsWith("text/html"));
    assertTrue(html.body(), html.body().contains("<h2>Error: 404</h2>"));
    assertTrue(html.body().contains("Username not specified."));
  }

  @Test
  public void disabledFormatIsRefused() throws Exception {
    Reply refused = app.get("/login?f=tjson");
    // The refusal is a 403 with a JSON error whose layout may be pretty, hence the folding.
    assertEquals(403, refused.status);
    assertEquals("{\"code\":403,\"message\":\"Unable to process this request.\",\"details\":null}",
        refused.body().replaceAll("\\s*\n\\s*", "").replace(" : ", ":"));
  }
}
