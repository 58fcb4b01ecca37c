/*
 * Starts three embedded servers that differ only in filter settings and checks, from the client
 * side, what the filter does to each response. The first server uses the defaults. The second has
 * gzip off and decodes parameters as ISO-8859-1. The third leaves HTML untrimmed, enables CORS,
 * tracing and time logging, and logs at FINE. The checks cover gzip, whitespace folding, headers,
 * error pages, parameter encoding, buffering and request logging. A handler on the filter's logger
 * copies each message into a shared list, which the tracing test clears and polls. The
 * request-wrapper test drives the wrapper directly with a proxy request instead.
 */
package com.esri.commons.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.commons.web.WebAppServer.Reply;
import com.esri.commons.web.data.util.WebUtil;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** AppFilter's jobs on every response of the deployed app. */
public class AppFilterTest {

  private static final Logger FILTER_LOGGER = Logger.getLogger(AppFilter.class.getName());
  /**
   * Synchronized because records arrive from server request threads while the test thread reads
   * the list.
   */
  private static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());
  /**
   * Holds a header name despite the constant's name, and is always sent with the value gzip.
   */
  private static final String GZIP = "Accept-Encoding";
  private static WebAppServer app;
  private static WebAppServer tuned;
  private static WebAppServer unzipped;

  @BeforeClass
  public static void start() throws Exception {
    // Keeps only the raw message text of each record, without its level or parameters.
    FILTER_LOGGER.addHandler(new Handler() {
      @Override
      public void publish(LogRecord record) {
        LOG.add(record.getMessage());
      }

      @Override
      public void flush() { }

      @Override
      public void close() { }
    });
    app = new WebAppServer(null);
    // The baseline for uncompressed responses; its ISO-8859-1 setting makes the form test see two
    // characters where the default server sees one.
    unzipped = new WebAppServer(WebAppServer.filterParams("contentGZipped", "false", "characterEncoding", "ISO-8859-1"));
    // started last, since its log level is the one that stays in force
    tuned = new WebAppServer(WebAppServer.filterParams("contentTrimmed", "false", "corsEnable", "true",
        "traceLevel", "4", "logTime", "true")
        + "<context-param><param-name>com.esri.app.LOG_LEVEL</param-name><param-value>FINE</param-value></context-param>");
  }

  @AfterClass
  public static void stop() throws Exception {
    app.close();
    tuned.close();
    unzipped.close();
  }

  /**
   * Fails unless the reply declares gzip, then inflates the body and reads it as UTF-8 so it can
   * be compared with an uncompressed reply.
   */
  private static String gunzip(Reply reply) throws Exception {
    assertEquals("gzip", reply.header("Content-Encoding"));
    return new String(WebUtil.readInputStream(new GZIPInputStream(new ByteArrayInputStream(reply.bytes))),
        StandardCharsets.UTF_8);
  }

  @Test
  public void textIsGzippedForClientsThatAcceptIt() throws Exception {
    Reply css = app.get("/static/esri-rest.css", GZIP, "gzip");
    // The compressed stylesheet must inflate to the file exactly, so compression leaves static
    // content byte for byte intact.
    assertEquals(new String(Files.readAllBytes(Paths.get("src/main/webapp/www/css/esri-rest.css")), StandardCharsets.UTF_8),
        gunzip(css));
    Reply plainError = app.get("/login?f=pjson", GZIP, "gzip");
    // A text/plain error is compressed too, and inflates to the same body that an uncompressed
    // request gets.
    assertTrue(plainError.header("Content-Type").startsWith("text/plain"));
    assertEquals(app.get("/login?f=pjson").body(), gunzip(plainError));

    // No Accept-Encoding means no compression, and contentGZipped=false turns compression off even
    // when the client asks for it.
    assertNull(app.get("/static/esri-rest.css").header("Content-Encoding"));
    assertNull(unzipped.get("/static/esri-rest.css", GZIP, "gzip").header("Content-Encoding"));
  }

  @Test
  public void gzippedHtmlIsTrimmed() throws Exception {
    String page = app.get("/login").body();
    // The uncompressed page must contain a blank line, so the trimming has something to remove.
    assertTrue(page.contains("\n\n"));
    // Mirrors the expected trimming: leading whitespace is dropped and each run of spaces, tabs
    // and newlines shrinks to its first character, so a space, two newlines and a space become one
    // space.
    String folded = page.replaceAll("^\\s+", "").replaceAll("([ \t\n])[ \t\n]+", "$1");
    assertEquals(folded, gunzip(app.get("/login", GZIP, "gzip")));
    // The tuned server has contentTrimmed=false, so its compressed page equals the untouched page.
    assertEquals(page, gunzip(tuned.get("/login", GZIP, "gzip")));
  }

  @Test
  public void headersAreOnEveryResponse() throws Exception {
    // A page, a static file and a 404 all carry the headers, whichever path produces the answer.
    for (Reply reply : new Reply[] {app.get("/login"), app.get("/static/esri-rest.css"), app.get("/nosuch")}) {
      assertTrue(reply.header("Vary").contains("Origin"));
      assertEquals("same-origin", reply.header("Referrer-Policy"));
    }
    // CORS is off by default, so even a request with Origin gets no allow header.
    assertNull(app.get("/login", "Origin", "http://app.example").header("Access-Control-Allow-Origin"));
    assertNull(tuned.get("/login").header("Access-Control-Allow-Origin"));
    // With corsEnable=true the allow header appears only when the request sends Origin.
    assertEquals("*", tuned.get("/login", "Origin", "http://app.example").header("Access-Control-Allow-Origin"));
  }

  @Test
  public void listedErrorCodeGetsTheCustomErrorPage() throws Exception {
    Reply notFound = app.get("/nosuch/page");
    assertEquals(404, notFound.status);
    assertTrue(notFound.body(), notFound.body().contains("<h2>Error: 404</h2>"));
    assertTrue(notFound.body().contains("Please check the URL for validity."));
    // a query the container cannot decode fails in the chain and gets the container's answer
    assertEquals(400, app.get("/login?q=100%").status);
  }

  @Test
  public void parametersAreReadInTheFilterEncoding() throws Exception {
    // The percent escapes carry two UTF-8 bytes of one non-ASCII letter: one character under
    // UTF-8, two under ISO-8859-1.
    byte[] form = "username=J%C3%BCrgen&password=x".getBytes(StandardCharsets.US_ASCII);
    Reply utf8 = app.send("POST", "/login", "application/x-www-form-urlencoded", form);
    assertTrue(utf8.body().contains("name=\"username\" value=\"J\u00fcrgen\""));
    Reply iso = unzipped.send("POST", "/login", "application/x-www-form-urlencoded", form);
    // The ISO-8859-1 server gives each byte its own character, so the echoed username shows two.
    assertTrue(iso.body().contains("name=\"username\" value=\"J\u00c3\u00bcrgen\""));
  }

  @Test
  public void requestWrapperRedecodesIsoGetParameters() {
    // Builds the string a container yields when it decodes UTF-8 bytes as ISO-8859-1.
    String isoRead = new String("J\u00fcrgen".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    assertEquals("J\u00fcrgen", new RequestWrapper(request("GET", isoRead), true).getParameter("username"));
    assertEquals("J\u00fcrgen", new RequestWrapper(request("GET", isoRead), true).getParameterValues("username")[0]);
    // With the flag off, or for a POST, the value stays as the container read it.
    assertEquals(isoRead, new RequestWrapper(request("GET", isoRead), false).getParameter("username"));
    assertEquals(isoRead, new RequestWrapper(request("POST", isoRead), true).getParameter("username"));
  }

  /**
   * Proxy request giving the method, UTF-8 as encoding and one username parameter through the map,
   * single and array getters; every other call returns null.
   */
  private static HttpServletRequest request(String method, String username) {
    return (HttpServletRequest) Proxy.newProxyInstance(AppFilterTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
        (proxy, called, args) -> {
          switch (called.getName()) {
            case "getMethod":
              return method;
            case "getCharacterEncoding":
              return "UTF-8";
            case "getParameterMap":
              return Collections.singletonMap("username", new String[] {username});
            case "getParameter":
              return username;
            case "getParameterValues":
              return new String[] {username};
            default:
              return null;
          }
        });
  }

  @Test
  public void bufferParameterIsHonouredWithinBufferSize() throws Exception {
    Reply small = app.get("/login?.buf=64");
    assertEquals("chunked", small.header("Transfer-Encoding"));
    assertNull(small.header("Content-Length"));
    // A buffer size over the limit is ignored: the reply is not chunked and is byte-identical to
    // one without the parameter.
    Reply tooLarge = app.get("/login?.buf=100000");
    assertNull(tooLarge.header("Transfer-Encoding"));
    assertArrayEquals(app.get("/login").bytes, tooLarge.bytes);
  }

  @Test
  public void requestsAreTracedWithPasswordsMasked() throws Exception {
    // The filter logger is shared by all three servers, so messages from earlier requests must be
    // cleared first.
    LOG.clear();
    tuned.post("/login", "username=bob&password=secret123");
    // the filter logs the response after the client may already have it
    for (int i = 0; i < 50 && !String.join("\n", LOG).contains("Time (ms): "); i++) {
      Thread.sleep(100);
    }
    String log = String.join("\n", LOG);
    assertTrue(log, log.contains("---- Remote addr=127.0.0.1\nRequest URI: /login"));
    assertTrue(log.contains("[password: <passwords never logged>]"));
    assertTrue(log.contains("[username: bob]"));
    assertTrue(log.contains("\nHeaders: "));
    assertTrue(log.contains("Response Information"));
    assertTrue(log.contains("Time (ms): "));
    // Only the mask may appear; the password's value must be absent from the whole log.
    assertFalse(log.contains("secret123"));
  }
}
