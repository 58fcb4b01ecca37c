/*
 * Runs the app from the source webapp folder in an embedded Jetty on loopback at a free port,
 * optionally layering an override descriptor over web.xml. It also offers a minimal
 * HttpURLConnection client for tests. Each request opens its own connection and never follows
 * redirects. The client collects the status, the headers in a case-insensitive map and the whole
 * body into a Reply.
 */
package com.esri.commons.web;

import com.esri.commons.web.data.util.WebUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web app of src/main/webapp, with its web.xml, in an embedded Jetty on 127.0.0.1 and a free
 * port; plus a small HTTP client for it.
 */
public final class WebAppServer implements AutoCloseable {

  static {
    // lets the client send the Origin header
    System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
  }

  private final Server server = new Server();
  /**
   * Scheme, host and bound port; request paths are appended to it.
   */
  private final String base;

  /**
   * @param overrides web.xml elements that override the shipped ones (filter init params,
   *                  context params), or null
   */
  public WebAppServer(String overrides) throws Exception {
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    // Port 0 lets the operating system pick a free port, read back after start.
    connector.setPort(0);
    server.addConnector(connector);

    WebAppContext context = new WebAppContext("src/main/webapp", "/");
    if (overrides != null) {
      // The overrides go to a temporary file, deleted when the JVM exits, because the context
      // takes descriptor paths.
      Path file = Files.createTempFile("override-web", ".xml");
      file.toFile().deleteOnExit();
      // Wrapped in a web-app root with the Java EE namespace so the fragment parses as a
      // descriptor.
      Files.write(file, ("<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\">" + overrides
          + "</web-app>").getBytes(StandardCharsets.UTF_8));
      context.addOverrideDescriptor(file.toString());
    }
    // Only jars named like jstl-*.jar on the container classpath are scanned for tag library
    // descriptors.
    context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/jstl-[^/]*\\.jar$");
    // Jasper looks up an instance manager under this attribute; a simple one is supplied.
    context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
    // Initializes Jasper as the JSP engine when the context starts.
    context.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
    server.setHandler(context);
    server.start();
    // Read only after start, when the connector holds the port actually bound.
    base = "http://127.0.0.1:" + connector.getLocalPort();
  }

  /** The override of AppFilter's init params: name, value, name, value... */
  public static String filterParams(String... namesAndValues) {
    // The filter name must match web.xml's so these params merge into that filter instead of
    // declaring another.
    StringBuilder filter = new StringBuilder("<filter><filter-name>AppFilter</filter-name>");
    // Reads arguments in pairs, so an odd count throws on the last name.
    for (int i = 0; i < namesAndValues.length; i += 2) {
      filter.append("<init-param><param-name>").append(namesAndValues[i]).append("</param-name><param-value>")
          .append(namesAndValues[i + 1]).append("</param-value></init-param>");
    }
    return filter.append("</filter>").toString();
  }

  @Override
  public void close() throws Exception {
    server.stop();
  }

  public Reply get(String path, String... headers) throws Exception {
    return send("GET", path, null, null, headers);
  }

  public Reply post(String path, String form, String... headers) throws Exception {
    return send("POST", path, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8), headers);
  }

  /**
   * @param headers name, value, name, value...
   */
  public Reply send(String method, String path, String contentType, byte[] body, String... headers) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
    // Redirects are returned as they are, so tests can read the 303 status and Location.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod(method);
    for (int i = 0; i < headers.length; i += 2) {
      connection.setRequestProperty(headers[i], headers[i + 1]);
    }
    if (body != null) {
      // Marks the request as having a body; the content type is set before the stream opens, since
      // headers cannot change after.
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", contentType);
      connection.getOutputStream().write(body);
    }
    // Asking for the code sends the request and waits for the response.
    int status = connection.getResponseCode();
    Map<String, List<String>> replyHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
      // The status line comes back under a null key and is left out.
      if (header.getKey() != null) {
        replyHeaders.put(header.getKey(), header.getValue());
      }
    }
    // getInputStream throws for 400 and above, so those bodies come from the error stream, which
    // may be null.
    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
    byte[] bytes = in == null ? new byte[0] : WebUtil.readInputStream(in);
    return new Reply(status, replyHeaders, bytes);
  }

  /** A response: status, headers (any case) and body bytes. */
  public static final class Reply {
    public final int status;
    public final Map<String, List<String>> headers;
    public final byte[] bytes;

    Reply(int status, Map<String, List<String>> headers, byte[] bytes) {
      this.status = status;
      this.headers = headers;
      this.bytes = bytes;
    }

    public String header(String name) {
      List<String> values = headers.get(name);
      // Repeated headers are joined with a comma and a space; returns null when the header is
      // absent.
      return values == null ? null : String.join(", ", values);
    }

    public String body() {
      // Always decoded as UTF-8; tests that check other encodings compare the raw bytes.
      return new String(bytes, StandardCharsets.UTF_8);
    }
  }
}
