/*
 * Sets up application-wide state once, when the web application starts. It applies a log level
 * from the context init parameters to both the application's base package and the commons package,
 * then builds the application configuration from the configured file. Finally it stores the
 * container's temp directory path in that configuration. Each step reports its own failure and
 * startup continues, so a bad log level or a missing temp directory never stops deployment.
 */
package com.esri.commons.web;

import com.esri.commons.web.data.AppConfig;
import com.esri.commons.web.data.util.WebUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class AppContextListener implements ServletContextListener {
    private static final Logger COMMONS_LOGGER = Logger.getLogger(AppContextListener.class.getName());
    private static final String COMMONS_BASE_PACKAGE = "com.esri.commons.web";
    public static final String LOG_LEVEL_PARAM = "com.esri.app.LOG_LEVEL";
    public static final String BASE_PACKAGE_PARAM = "com.esri.app.BASE_PACKAGE";
    public static final String CONFIG_FILE_PARAM = "com.esri.app.CONFIG_FILE";

    /*
     * (non-Javadoc)
     *
     * @see
     * javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.
     * ServletContextEvent)
     */
    @Override
    public void contextDestroyed(ServletContextEvent event) { }

    /*
     * (non-Javadoc)
     *
     * @see
     * javax.servlet.ServletContextListener#contextInitialized(javax.servlet.
     * ServletContextEvent)
     */
    @Override
    public void contextInitialized(ServletContextEvent event) {
        ServletContext context = event.getServletContext();

        // set the log level only if specified and valid
        try {
            // Any exception while reading, parsing or applying the level is caught below,
            // including when the parameter is absent.
            Level level = WebUtil.getLogLevel(context.getInitParameter(LOG_LEVEL_PARAM));
            WebUtil.setLogLevel(level, context.getInitParameter(BASE_PACKAGE_PARAM));
            // The same level is also applied to this library's own package, so its logs follow the
            // application's setting.
            WebUtil.setLogLevel(level, COMMONS_BASE_PACKAGE);
            if (COMMONS_LOGGER.isLoggable(Level.INFO)) {
                COMMONS_LOGGER.info("Setting Log Level to \"" + level.getName() + "\".");
            }
        } catch (Exception ignore) {
            // this is not a fatal exception, log it and ignore it
            COMMONS_LOGGER.severe("Error in setting log level.");
        }

        // initialize the application specific configuration
        String configFile = context.getInitParameter(CONFIG_FILE_PARAM);
        if (COMMONS_LOGGER.isLoggable(Level.INFO)) {
            COMMONS_LOGGER.info("Intializing the Application specific configuration(\"" + configFile + "\").");
        }
        // Runs even when the config file parameter is absent, in which case configFile is null.
        AppConfig.newInstance(configFile);

        // initialize the temp directory
        File tempDir = (File)context.getAttribute( "javax.servlet.context.tempdir" );
        if (tempDir == null || !tempDir.exists()){
            COMMONS_LOGGER.severe("Temp Directory not available.");
        } else {
            try {
                // getCanonicalPath can throw an IOException; the catch below turns it into a
                // logged error, so the key is simply left unset.
                AppConfig.setProperty(AppConfig.SERVLET_TEMP_DIR_KEY, tempDir.getCanonicalPath());
                COMMONS_LOGGER.info("Temp Directory : " + AppConfig.getProperty(AppConfig.SERVLET_TEMP_DIR_KEY));
            } catch (Exception e){
                COMMONS_LOGGER.severe("Temp Directory not available.");
            }
        }
    }
}
