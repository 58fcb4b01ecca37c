package com.esri.commons.web.rest;

import com.esri.commons.web.data.Cryptographer;
import com.esri.commons.web.data.Token;
import com.esri.commons.web.data.util.WebUtil;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.CacheControl;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * This class contains some useful methods and constants.
 *
 */
public final class RestUtil
{
    private static final Logger COMMONS_LOGGER = Logger.getLogger(RestUtil.class.getName());

    private RestUtil()
    {
    }

    /**
     * The key is random for each class load, so tokens encrypted with it decrypt only in the same
     * running instance. This must stay above the static block at the end, because static fields
     * are initialized in textual order and getKey reads DEFAULT_KEY.
     */
    private static final String DEFAULT_KEY = "com.esri." + new SecureRandom().nextInt();

    /**
     * Assigned only in the static block at the end of the class, from getKey().
     */
    private static final Cryptographer crypt;

    /**
     * Decrypt the encrypted token.
     *
     * @param strToken encrypted token
     *
     * @return token
     */
    public static Token decryptTokenString(String strToken)
    {
        // A missing token is reported the same way as one that fails to decrypt.
        if ( strToken == null )
        {
            // Throws one shared exception instance, not a new one per call.
            throw NotAuthorizedException.TOKEN_INVALID_EXCEPTION;
        }

        try
        {
            // Any failure inside decryption is turned into the same TOKEN_INVALID_EXCEPTION, so
            // callers cannot tell a malformed token from one encrypted with another key.
            return Token.decrypt(strToken, crypt);
        }
        catch ( Exception e )
        {
            COMMONS_LOGGER.severe(e.getMessage());
            if ( COMMONS_LOGGER.isLoggable(Level.FINE) )
            {
                e.printStackTrace();
            }
            throw NotAuthorizedException.TOKEN_INVALID_EXCEPTION;
        }
    }

    /**
     * Encrypt the token.
     *
     * @param token token
     *
     * @return encrypted token
     */
    public static String encryptToken(Token token)
    {
        if ( token == null )
        {
            throw new IllegalArgumentException("Token cannot be null");
        }

        try
        {
            // An encryption failure is reported as an authorization error, not as
            // IllegalArgumentException.
            return token.encrypt(crypt);
        }
        catch ( Exception e )
        {
            COMMONS_LOGGER.severe(e.getMessage());
            if ( COMMONS_LOGGER.isLoggable(Level.FINE) )
            {
                e.printStackTrace();
            }
            throw NotAuthorizedException.TOKEN_INVALID_EXCEPTION;
        }
    }

    /**
     * A configured non-blank SECURITY_TOKEN_KEY wins; otherwise the random per-load DEFAULT_KEY is
     * used.
     */
    private static String getKey()
    {
        final String propkey = JspConstants.SECURITY_TOKEN_KEY;

        if ( !WebUtil.isBlank(propkey) )
        {
            return propkey;
        }

        return DEFAULT_KEY;
    }

    /**
     * Unmarshall the xml string into an Object.
     *
     * @param <T> Object type.
     * @param xmlStr xml string
     * @param expectedType expected type
     *
     * @return object instance
     */
    public static <T> T fromXml(String xmlStr, Class<T> expectedType)
    {
        try
        {
            JAXBContext context = JAXBContext.newInstance(expectedType);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            // Passing null turns off schema validation, so only JAXB binding rules apply.
            unmarshaller.setSchema(null);

            // parse without DTDs or external entities
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            // Unmarshalling goes through this stream reader rather than the StringReader directly,
            // so the factory settings above actually apply.
            XMLStreamReader streamReader = inputFactory.createXMLStreamReader(new StringReader(xmlStr));

            // A null input, a parse error or a root of another type all end in the catch block, so
            // every failure returns null.
            return expectedType.cast(unmarshaller.unmarshal(streamReader));
        }
        catch ( Exception e )
        {
            COMMONS_LOGGER.severe(e.getMessage());
            if ( COMMONS_LOGGER.isLoggable(Level.FINE) )
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Marshall the object into a xml string.
     *
     * @param <T> Object type.
     * @param obj object
     *
     * @return xml string
     */
    public static <T> String toXml(T obj)
    {
        try
        {
            // A null obj throws here and is caught, so the result is null. A new JAXBContext is
            // built on every call.
            JAXBContext context = JAXBContext.newInstance(obj.getClass());
            Marshaller marshaller = context.createMarshaller();
            StringWriter writer = new StringWriter();
            marshaller.marshal(obj, writer);
            return writer.toString();
        }
        catch ( Exception e )
        {
            COMMONS_LOGGER.severe(e.getMessage());
            if ( COMMONS_LOGGER.isLoggable(Level.FINE) )
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Return the CacheControl
     *
     * @return CacheControl
     */
    public static CacheControl getCacheControl()
    {
        final String expirationTime = JspConstants.CACHE_EXPIRATION_TIME;
        CacheControl cc = null;

        // A blank setting returns null, meaning no CacheControl at all.
        if ( !WebUtil.isBlank(expirationTime) )
        {
            try
            {
                cc = new CacheControl();
                // For example "3600" gives a max-age of 3600 seconds. The instance is created
                // before parsing, but a bad value still ends in the rethrow below.
                cc.setMaxAge(Integer.parseInt(expirationTime));
            }
            catch ( NumberFormatException e )
            {
                // Rethrown with the offending config value in the message.
                throw new NumberFormatException(
                    "The specified expiration time in the config file is not a valid number(" + expirationTime + ").");
            }
        }
        return cc;
    }

    /**
     * Parse the specified roles and return List of roles.
     *
     * @param roles coma separated roles
     *
     * @return List of roles
     */
    public static List<String> getRoles(final String roles)
    {
        if ( !WebUtil.isBlank(roles) )
        {
            // StringTokenizer skips empty tokens and does not trim, so "a,,b" gives [a, b] and "a,
            // b" gives [a, " b"].
            StringTokenizer rolesToken = new StringTokenizer(roles, ",");
            List<String> lRoles = new ArrayList<String>(rolesToken.countTokens());
            while ( rolesToken.hasMoreTokens() )
            {
                lRoles.add(rolesToken.nextToken());
            }

            return lRoles;
        }
        // A blank input gives null, not an empty list.
        return null;
    }

    /**
     * Return comma separated roles from the specified list of roles.
     *
     * @param roles List of roles
     *
     * @return comma separated roles
     */
    public static String getRoles(final List<String> roles)
    {
        if ( roles != null && !roles.isEmpty() )
        {
            // [admin, user] becomes "admin,user", which getRoles(String) parses back.
            return String.join(",", roles);
        }
        return null;
    }

    /**
     * Capitalize the first letter and returns the new string.
     *
     * @param value string value
     *
     * @return string value with first letter capitalized
     */
    public static String getProperCase(final String value)
    {
        if ( WebUtil.isBlank(value) )
        {
            return null;
        }
        // "abc" becomes "Abc". The upper-casing uses the default locale.
        return value.substring(0, 1).toUpperCase() + value.substring(1);
    }

    private static List<String> dirs = null;

    /**
     * Returns directories that may contain static content.
     *
     * @return List of directories
     */
    public static synchronized List<String> getStaticDirs()
    {
        // Computed once and cached in a static field. Later calls return the same list instance,
        // so STATIC_PAGE_DIRS is read only on the first call.
        if ( dirs == null )
        {
            String strDirs = JspConstants.STATIC_PAGE_DIRS;

            if ( !WebUtil.isBlank(strDirs) )
            {
                // Entries are split on ';'. For example "/a;/b" ends up as [/a, /b, /www/css,
                // /WEB-INF].
                StringTokenizer st = new StringTokenizer(strDirs, ";");
                dirs = new ArrayList<String>(st.countTokens());
                while ( st.hasMoreTokens() )
                {
                    dirs.add(st.nextToken());
                }
            }
            if ( dirs == null )
            {
                dirs = new ArrayList<String>();
            }
            // always add the root static directory
            if ( !dirs.contains("/www/css") )
            {
                dirs.add("/www/css");
            }
            if ( !dirs.contains("/WEB-INF") )
            {
                dirs.add("/WEB-INF");
            }
        }

        return dirs;
    }

    static
    {
        Cryptographer lcrypt = null;
        try
        {
            lcrypt = new Cryptographer(getKey());
        }
        catch ( Exception e )
        {
            COMMONS_LOGGER.log(Level.SEVERE, "Unable to create the token cryptographer.", e);
        }
        crypt = lcrypt;
    }
}
