package com.esri.commons.web.data;

import com.esri.commons.web.data.util.WebUtil;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The <code>AppConfig</code> singleton class allows configuring the applications using application 
 * specific configuration file.<p/>
 * The configuration is set once; see <code>newInstance()</code> for more information.
 */
public final class AppConfig implements Serializable {

  private static final long serialVersionUID = 1L;
  private static final Logger COMMONS_LOGGER = Logger.getLogger(AppConfig.class.getName());

  // Singleton Design Pattern for Properties instance
  private static Properties prop = null;
  private static String cfgFileName = null;

  public static final String DEFAULT_CONFIG_FILE = "app-config.properties"; //DO NOT CHANGE
  public static final String SERVLET_TEMP_DIR_KEY = "javax.servlet.context.tempdir";

  private AppConfig() {

  }

  /**
   * Creates a new application configuration singleton instance of the application' configuration 
   * properties based on the specified configuration resource path.
   * If the config resource path cannot be found, then the default config file named 
   * "app-config.properties" will be loaded. <b>Note</b>: The configuration is set once on the first
   * successful call of this api and all subsequent calls are null (nop) API calls.
   *
   * @param resourcePath configuration file resource path
   */
  public static synchronized void newInstance(String resourcePath) {
	  String lResourcePath = resourcePath;
    if (prop == null) {
      URL url = WebUtil.getResource(lResourcePath);
      if (url == null) {
        if (COMMONS_LOGGER.isLoggable(Level.CONFIG)) {
          COMMONS_LOGGER.config("Specified config file not available (" + lResourcePath + ").");
        }

        // Now get the default config file
        lResourcePath = DEFAULT_CONFIG_FILE;
        url = WebUtil.getResource(lResourcePath);
        if (url == null) {
          COMMONS_LOGGER.severe("Unable to load the default config file ("
                  + lResourcePath + ").");
          return;
        }
      }

      try (InputStream in = url.openStream()) {
        prop = new Properties();
        prop.load(in);
        cfgFileName = lResourcePath;
        if (COMMONS_LOGGER.isLoggable(Level.CONFIG)) {
          COMMONS_LOGGER.config("Loading the config file(" + lResourcePath + ").");
        }
      } catch (Exception e) {
        prop = null;
        COMMONS_LOGGER.severe("Unable to load the config file ("
                + lResourcePath + ").");
      }
    }
  }

  /**
   * Get the config file name (the path name or the resource path used to load the config file).
   *
   * @return the config file resource name.
   */
  public static String getConfigFileName() {
    return cfgFileName;
  }

  /**
   * Gets the property specified by the key.
   *
   * @param key the name of the property
   * @return the value of the property
   */
  public static String getProperty(String key) {
    if (prop == null) {
			if(!defaultConfigTried) {
				if (COMMONS_LOGGER.isLoggable(Level.CONFIG)) {
				   COMMONS_LOGGER.config("Creating the Config instance with Default config file.");
				}
			     newInstance(DEFAULT_CONFIG_FILE);
			     defaultConfigTried = true;
			     return getProperty(key);
			}
			return null;
    }
    else {
		return prop.getProperty(key);
	}  	
  }
  
  private static boolean defaultConfigTried = false;

  /**
   * Sets the property specified by the key.
   *
   * @param key the name of the property
   * @param value the value of the property
   */
  public static void setProperty(String key, String value) {
	  if (WebUtil.isBlank(key)) {
		  throw new IllegalArgumentException("Key cannot be null or an empty string.");
	  }
	  if (WebUtil.isBlank(value)) {
		  throw new IllegalArgumentException("Value cannot be null or an empty string.");
	  }
	  if (prop != null) {
		  prop.setProperty(key, value);
	  }
	  else {
		  if(!defaultConfigTried) {
			if (COMMONS_LOGGER.isLoggable(Level.CONFIG)) {
			   COMMONS_LOGGER.config("Creating the Config instance with Default config file.");
			}
		     newInstance(DEFAULT_CONFIG_FILE);
		     defaultConfigTried = true;
		     // the default config file may be unavailable
		     if (prop != null) {
		       prop.setProperty(key, value);
		     }
		  }
	  }  	
  }
}
