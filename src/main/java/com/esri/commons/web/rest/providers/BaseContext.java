package com.esri.commons.web.rest.providers;

import com.esri.commons.web.data.security.SecurityHandler;
import com.esri.commons.web.data.security.User;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.io.Serializable;

/**
 * This class holds the base/common context attributes.
 *
 */
public class BaseContext implements Serializable
{
    /**
     * Request-scoped values read by BaseProvider. This is also the object HttpExceptionMapper
     * reads back to choose the error format.
     */
    private static final long serialVersionUID = 1L;

    // output format
    private final Format format;

    // js callback function name
    private final String callbackFunctionName;

    // input parameter token
    private final String token;

    // token taken from the token cookie
    private final String tokenAsCookie;

    // jsp object
    private JspObject jspObject = null;

    // security handler
    private SecurityHandler securityHandler = null;

    // user
    private User user = null;

    /**
     * Constructor
     *
     * @param format output format
     * @param callbackFunctionName js callback function name
     * @param token input parameter token
     * @param tokenAsCookie token attribute
     */
    public BaseContext(Format format, String callbackFunctionName, String token, String tokenAsCookie)
    {
        // The four values taken from the request are fixed here. The JSP object, security handler
        // and user start as null and are set by BaseProvider after construction.
        this.format = format;
        this.callbackFunctionName = callbackFunctionName;
        this.token = token;
        this.tokenAsCookie = tokenAsCookie;
    }

    /**
     * Returns the output format.
     *
     * @return Format, output format
     */
    public Format getFormat()
    {
        return format;
    }

    /**
     * Return js callback function name.
     *
     * @return String, js callback function name
     */
    public String getCallbackFunctionName()
    {
        return callbackFunctionName;
    }

    /**
     * Return the input parameter token
     *
     * @return String, input parameter token
     */
    public String getToken()
    {
        return token;
    }

    /**
     * Return the token attribute
     *
     * @return String, token attribute
     */
    public String getTokenAsCookie()
    {
        return tokenAsCookie;
    }

    /**
     * Return JspObject associated with this request.
     *
     * @return JspObject, instance associated with this request
     */
    public JspObject getJspObject()
    {
        return jspObject;
    }

    /**
     * Set the JspObject associated with this request.
     *
     * @param jspObject instance associated with this request
     */
    public void setJspObject(JspObject jspObject)
    {
        this.jspObject = jspObject;
    }

    /**
     * Returns SecurityHandler instance associated with this request.
     *
     * @return SecurityHandler instance
     */
    public SecurityHandler getSecurityHandler()
    {
        return securityHandler;
    }

    /**
     * Set the SecurityHandler instance associated with this request.
     *
     * @param security SecurityHandler instance
     */
    public void setSecurityHandler(SecurityHandler security)
    {
        this.securityHandler = security;
    }

    /**
     * Returns User instance associated with this request
     *
     * @return User
     */
    public User getUser()
    {
        return user;
    }

    /**
     * Set the User instance associated with this request
     *
     * @param user User
     */
    public void setUser(User user)
    {
        this.user = user;
    }

    /**
     * A present token prints as ***, and an absent one as null. Logs show only whether each token
     * was supplied.
     */
    @Override
    public String toString()
    {
        // tokens are masked so they never end up in logs
        return "[Format: " + format + ";CallbackFunctionName: " + callbackFunctionName + ";Token: " +
               ( token != null ? "***" : null ) + ";TokenAsCookie: " + ( tokenAsCookie != null ? "***" : null ) + "]";
    }
}
