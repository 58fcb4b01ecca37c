package com.esri.commons.web.data.util;

import com.sun.jersey.core.util.ReaderWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Small helpers shared by the web tier: blank checks, log levels, resources and streams.
 */
public final class WebUtil {

  /**
   * The loggers whose level was set are kept here, because the LogManager holds loggers weakly
   * and a collected logger loses its level.
   */
  private static final Map<String, Logger> CONFIGURED_LOGGERS = new ConcurrentHashMap<String, Logger>();

  private WebUtil() {
  }

  public static boolean isBlank(String value) {
    return value == null || value.trim().isEmpty();
  }

  /**
   * Returns the java.util.logging level of that name, e.g. "FINE". A missing or unknown name
   * throws.
   */
  public static Level getLogLevel(String levelName) {
    if (isBlank(levelName)) {
      throw new IllegalArgumentException("Log level not specified.");
    }
    return Level.parse(levelName.trim());
  }

  /**
   * Sets the level on the package's logger, and lowers the root handlers to it so that its
   * records reach the log.
   */
  public static void setLogLevel(Level level, String packageName) {
    if (isBlank(packageName)) {
      throw new IllegalArgumentException("Package name not specified.");
    }
    Logger logger = Logger.getLogger(packageName.trim());
    logger.setLevel(level);
    CONFIGURED_LOGGERS.put(logger.getName(), logger);
    for (Handler handler : Logger.getLogger("").getHandlers()) {
      if (handler.getLevel().intValue() > level.intValue()) {
        handler.setLevel(level);
      }
    }
  }

  /**
   * Returns the URL of the classpath resource, or else of the existing file, at that path; null
   * when there is neither.
   */
  public static URL getResource(String path) {
    if (isBlank(path)) {
      return null;
    }
    URL url = WebUtil.class.getClassLoader().getResource(path);
    if (url == null) {
      File file = new File(path);
      if (file.isFile()) {
        try {
          url = file.toURI().toURL();
        } catch (MalformedURLException ignore) {
          // a file path always forms a URL
        }
      }
    }
    return url;
  }

  /**
   * Reads the whole stream and closes it.
   */
  public static byte[] readInputStream(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ReaderWriter.writeTo(in, out);
      return out.toByteArray();
    } finally {
      in.close();
    }
  }
}
