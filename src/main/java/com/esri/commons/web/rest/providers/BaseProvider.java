/*
 * Builds the per-request BaseContext that resource methods receive through @Context injection.
 * getInjectable offers this object only for the BaseContext type, and getValue assembles the
 * context from query, form and multipart parameters, the authorization header and the token
 * cookie. The first call in a request stores the context as a request attribute, and later calls
 * and HttpExceptionMapper read it back from there. Along the way it buffers multipart bodies so
 * they can be read again, rejects disabled output formats with a 403, adds response headers and,
 * when a security handler is present, validates the token and checks the user's roles.
 */
package com.esri.commons.web.rest.providers;

import com.esri.commons.web.data.security.SecurityHandler;
import com.esri.commons.web.data.security.User;
import com.esri.commons.web.data.util.WebUtil;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.HttpException;
import com.esri.commons.web.rest.HttpHeader;
import com.esri.commons.web.rest.JspConstants;
import com.esri.commons.web.rest.JspObject;
import com.esri.commons.web.rest.NotAuthorizedException;
import com.esri.commons.web.rest.RestUtil;
import com.esri.commons.web.rest.UnsupportedUriException;
import com.sun.jersey.api.container.ContainerException;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.representation.Form;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.core.util.ReaderWriter;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.server.impl.inject.AbstractHttpContextInjectable;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

/**
 * This is the base provider class.
 *
 */
@Provider
public class BaseProvider extends AbstractHttpContextInjectable<BaseContext>
    implements InjectableProvider<Context, Type>
{
    private static final Logger COMMONS_LOGGER = Logger.getLogger(BaseProvider.class.getName());

    /**
     * Request attribute key under which getValue caches the context; HttpExceptionMapper in this
     * package reads the same key, hence the package visibility.
     */
    static final String BASE_CONTEXT_REQUEST_ATTR_NAME = "arcgis-base-context";

    /**
     * Injected by the container; getValue reads attributes, headers and the character encoding
     * from it and stores the finished context on it.
     */
    @Context
    protected HttpServletRequest httpRequest = null;

    /**
     * Receives the headers added in getValue and is passed to the handler's validate and authorize
     * calls.
     */
    @Context
    protected HttpServletResponse httpResponse = null;

    @Context
    protected UriInfo uriInfo = null;

    // Security handler
    protected SecurityHandler handler = null;

    // Disabled formats
    protected String disabledFormats = null;

    /**
     * Return instance of BaseContext that contain output format configured, request parameter token, js callback
     * function name and other base information such as user, jsp content, etc.
     */
    @Override
    public BaseContext getValue(HttpContext httpContext)
    {
        // Any exception below ends in the catch, which passes NotAuthorizedException and
        // UnsupportedUriException through and wraps everything else in HttpException.
        try
        {
            // are we in a cycle of a single HTTP request
            Object bContextObj = httpRequest.getAttribute(BASE_CONTEXT_REQUEST_ATTR_NAME);
            // Returning the stored context keeps one context per request, so the user, format and
            // JspObject set on the first call are shared by every later injection; the instanceof
            // test alone already rejects null.
            if ( bContextObj != null && bContextObj instanceof BaseContext )
            {
                return (BaseContext) bContextObj;
            }
            // If no in a single HTTP request then create a new BaseContext

            // JspObject
            JspObject jspObject = new JspObject();
            // Page resources for the HTML views; the breadcrumb key is the context path plus the
            // default page, labelled with the home label.
            jspObject.getResources().put("titlebar", JspConstants.APPLICATION_TITLE_BAR);
            jspObject.getResources().put("headerLeft", JspConstants.APPLICATION_TITLE);
            jspObject.getResources().put("cssFile", "/static/esri-rest.css");
            jspObject.getBreadcrumbs().put(httpRequest.getContextPath() + JspConstants.DEFAULT_PAGE,
                                           JspConstants.APPLICATION_HOME_LABEL);

            // security handler
            if ( handler == null )
            {
                // Created on the first call that finds no handler and kept in the field, so later
                // calls on this provider reuse it unless setSecurityHandler replaces it.
                handler = SecurityHandler.newInstance();
            }
            // to access headers, query parameters, form parameters, etc.
            ContainerRequest cRequest = ( (ContainerRequest) httpContext.getRequest() );

            // Both stay null unless the body is multipart/form-data; every multipart lookup below
            // checks multipartData for null first.
            FormDataMultiPart multipartData = null;
            InputStream multipartStream = null;
            // Only type and subtype are compared, so parameters such as a boundary on the media
            // type do not prevent the match.
            if ( cRequest.getMediaType() != null &&
                 "multipart/form-data".equals(cRequest.getMediaType().getType() + "/" + cRequest.getMediaType()
                                                                                                 .getSubtype()) )
            {
                // work-around to get around with uploaded file, this is ran through multiple providers and the caveat
                // is InputStream can't be read more than once
                multipartStream = cRequest.getEntityInputStream();
                // A stream that is already a ByteArrayInputStream is left alone; any other stream
                // is copied whole into memory and set back on the request, so the entity can be
                // parsed here and read again later.
                if ( multipartStream.getClass() != ByteArrayInputStream.class )
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    try
                    {
                        ReaderWriter.writeTo(multipartStream, baos);
                    }

                    catch ( IOException ex )
                    {
                        // A read failure becomes a ContainerException, which the catch below then
                        // wraps in HttpException.
                        throw new ContainerException(ex);
                    }

                    multipartStream = new ByteArrayInputStream(baos.toByteArray());
                    cRequest.setEntityInputStream(multipartStream);
                }

                // Parsing reads the buffered stream to its end, which is why the reset further
                // down is needed.
                multipartData = cRequest.getEntity(FormDataMultiPart.class);
            }
            // query parameters ?.
            MultivaluedMap<String, String> queryParams = cRequest.getQueryParameters();

            // cookies
            MultivaluedMap<String, String> cookies = cRequest.getCookieNameValueMap();

            // form parameters
            Form formParams = httpContext.getRequest().getFormParameters();
            // When the request carries no form parameters, the first Form value found among the
            // HttpContext properties is used instead; if there is none, formParams keeps its
            // earlier value, possibly null.
            if ( formParams == null || formParams.isEmpty() )
            {
                Map<String, Object> props = httpContext.getProperties();
                Iterator<Map.Entry<String, Object>> iterator = props.entrySet().iterator();
                Map.Entry<String, Object> entry;
                while ( iterator.hasNext() )
                {
                    entry = iterator.next();
                    if ( entry != null && entry.getValue() instanceof Form )
                    {
                        formParams = (Form) entry.getValue();
                        break;
                    }
                }
            }

            // temp values
            Format format = Format.getDefaultFormat();
            boolean pretty = false;
            String callback = null;
            String token = null;
            String tokenAsCookie = null;
            String value;

            // f is set?
            value = queryParams.getFirst("f");
            // Each parameter is read from the query string, then the form, then the multipart
            // fields, and each non-blank value overwrites the previous one, so the last source
            // wins: with f in both the query string and a form field, the form field decides the
            // format.
            if ( !WebUtil.isBlank(value) )
            {
                format = Format.getFormat(value);
            }
            value = ( formParams != null ) ? formParams.getFirst("f") : null;
            if ( !WebUtil.isBlank(value) )
            {
                format = Format.getFormat(value);
            }
            value = ( multipartData != null && multipartData.getField("f") != null ) ? multipartData.getField("f")
                                                                                                    .getValue() : null;
            if ( !WebUtil.isBlank(value) )
            {
                format = Format.getFormat(value);
            }

            // pretty is set?
            value = queryParams.getFirst("pretty");
            if ( !WebUtil.isBlank(value) )
            {
                // Boolean.parseBoolean is true only for "true" in any letter case, so pretty=yes
                // counts as false and, being non-blank, still overrides an earlier true.
                pretty = Boolean.parseBoolean(value);
            }
            value = ( formParams != null ) ? formParams.getFirst("pretty") : null;
            if ( !WebUtil.isBlank(value) )
            {
                pretty = Boolean.parseBoolean(value);
            }
            value = ( multipartData != null && multipartData.getField("pretty") != null ) ? multipartData
                .getField("pretty").getValue() : null;
            if ( !WebUtil.isBlank(value) )
            {
                pretty = Boolean.parseBoolean(value);
            }
            // Pretty printing only upgrades plain JSON: f=json with pretty=true gives PJSON, while
            // pretty with any other format leaves it unchanged.
            if ( pretty && format.equals(Format.JSON) )
            {
                format = Format.PJSON;
            }

            // callback is set?
            value = queryParams.getFirst("callback");
            if ( !WebUtil.isBlank(value) )
            {
                callback = value;
            }
            value = ( formParams != null ) ? formParams.getFirst("callback") : null;
            if ( !WebUtil.isBlank(value) )
            {
                callback = value;
            }
            value = ( multipartData != null && multipartData.getField("callback") != null ) ? multipartData
                .getField("callback").getValue() : null;
            if ( !WebUtil.isBlank(value) )
            {
                callback = value;
            }

            // token parameter is set?
            value = queryParams.getFirst("token");
            if ( !WebUtil.isBlank(value) )
            {
                token = value;
            }
            value = ( formParams != null ) ? formParams.getFirst("token") : null;
            if ( !WebUtil.isBlank(value) )
            {
                token = value;
            }
            value = ( multipartData != null && multipartData.getField("token") != null ) ? multipartData
                .getField("token").getValue() : null;
            if ( !WebUtil.isBlank(value) )
            {
                token = value;
            }
            // The header is checked after all token parameters and so overrides them; a value
            // starting with "Bearer" loses that prefix and is trimmed, so "Bearer abc" becomes
            // "abc", while any other value is used as is.
            value = httpRequest.getHeader("X-Esri-Authorization");
            if ( !WebUtil.isBlank(value) )
            {
                if ( value.startsWith("Bearer") )
                {
                    token = value.substring("Bearer".length()).trim();
                }
                else
                {
                    token = value;
                }
            }

            // token attribute is set?
            value = cookies.getFirst(JspConstants.TOKEN_COOKIE_PARAM);
            // The cookie token is kept apart from the parameter token; the security step below
            // uses it only when no parameter or header token was found.
            if ( !WebUtil.isBlank(value) )
            {
                tokenAsCookie = value;
            }

            // multipartData is non-null only after multipartStream was made a ByteArrayInputStream
            // above, so the cast holds.
            if ( multipartData != null )
            {
                // reset multipart data
                // Rewinds to the start so resource methods can read the multipart body again.
                ( (ByteArrayInputStream) multipartStream ).reset();
            }

            // Now, check if requested output format is supported or not
            boolean disabledFormat = false;
            // A disabled-format list set on the provider takes precedence; only when it is blank
            // is the disabledFormats request attribute used.
            String dFormats = disabledFormats;
            if ( WebUtil.isBlank(dFormats) )
            {
                dFormats = (String) httpRequest.getAttribute("disabledFormats");
            }
            if ( !WebUtil.isBlank(dFormats) )
            {
                // Each comma-separated entry is mapped through Format.getFormat and compared to
                // the chosen format; any match marks the request as disabled.
                StringTokenizer formatsToken = new StringTokenizer(dFormats, ",");
                while ( formatsToken.hasMoreTokens() )
                {
                    if ( Format.getFormat(formatsToken.nextToken()).equals(format) )
                    {
                        disabledFormat = true;
                    }
                }
            }

            // Now, time to build our BaseContext and store as request attribute
            BaseContext obj = new BaseContext(disabledFormat ? Format.PJSON : format, ( WebUtil.isBlank(callback) ) ?
                                                                                      null : URLEncoder.encode(
                                                                                          callback,
                                                                                          httpRequest.getCharacterEncoding() == null ? "UTF-8"
                                                                                              : httpRequest.getCharacterEncoding()),
                                              token, tokenAsCookie);
            // The callback was URL-encoded with the request's character encoding, or UTF-8 when
            // none is set, so "my cb" is stored as "my+cb". The context is stored before the
            // disabled-format check throws, so HttpExceptionMapper can still find it, and since
            // its format was forced to PJSON the 403 goes through the mapper's JSON branch.
            obj.setJspObject(jspObject);
            httpRequest.setAttribute(BASE_CONTEXT_REQUEST_ATTR_NAME, obj);

            obj.setSecurityHandler(handler);

            if ( disabledFormat )
            {
                // Logs the whole disabled list rather than the single matching format, then fails
                // with 403.
                COMMONS_LOGGER.severe("Unsupported output format(s) requested : " + dFormats);
                throw new NotAuthorizedException(403, "Unable to process this request.", null);
            }

            // Guarded so the concatenated trace string is only built when FINER logging is on.
            if ( COMMONS_LOGGER.isLoggable(Level.FINER) )
            {
                COMMONS_LOGGER.finer("Base Provider : " + this + " | Security Handler : " + handler +
                                     " | Base Context : " + obj);
            }

            // set extra headers
            httpResponse.addHeader(HttpHeader.X_XSS_PROTECTION.getName(), HttpHeader.X_XSS_PROTECTION.getValue());
            // These two headers reach every response that passes the checks above, whether or not
            // a handler is present.
            httpResponse.addHeader(HttpHeader.X_CONTENT_TYPE_OPTIONS.getName(),
                                   HttpHeader.X_CONTENT_TYPE_OPTIONS.getValue());

            // Now that we have BaseContext, check if we have token parameter
            // if we found a token then we need an authenticated request, otherwise authorized request
            if ( handler != null )
            {
                // We support both anonymous and authenticated requests
                if ( handler.isShowLink() )
                {
                    // show security link - lock image
                    jspObject.getResources().put("security", "ENABLED");
                }

                // A parameter or header token wins over the cookie token; when both are blank,
                // value stays null and the handler is still asked to validate a user with no
                // token.
                value = null;
                if ( !WebUtil.isBlank(token) )
                {
                    value = token;
                }
                else if ( !WebUtil.isBlank(tokenAsCookie) )
                {
                    value = tokenAsCookie;
                    // indicate that token was specified as a cookie
                    httpRequest.setAttribute("tokenFromCookie", true);
                }

                // The handler gets a placeholder user carrying the encrypted token and returns the
                // validated user, or null, in which case the request goes on with no user on the
                // context.
                User validateUser = new User("Token");
                validateUser.setEncryptedToken(value);

                User user = handler.validate(validateUser, httpRequest, httpResponse);
                if ( user != null )
                {
                    // add authenticated user to header right
                    jspObject.getResources().put("headerRight", user.getUserName());

                    // Validate role access
                    List<String> roles;
                    // Roles are looked up for the validated user and handed to authorize; a
                    // refusal ends the request with the shared forbidden exception.
                    if ( !handler.authorize(( roles = handler.getRolesForUser(user) ), httpRequest, httpResponse) )
                    {
                        throw NotAuthorizedException.FORBIDDEN_EXCEPTION;
                    }
                    // Stored comma-joined, as in "admin,user", or null when the list is null or
                    // empty.
                    user.setRoleNames(RestUtil.getRoles(roles));
                    obj.setUser(user);

                    // The Strict-Transport-Security header is added only for users the handler
                    // marks as secure.
                    if ( user.isSecure() )
                    {
                        // set https/secure header
                        httpResponse.addHeader(HttpHeader.STRICT_TRANSPORT_SECURITY.getName(),
                                               HttpHeader.STRICT_TRANSPORT_SECURITY.getValue());
                    }
                }
            }
            return obj;
        }
        catch ( Exception e )
        {
            // Only the message is logged, without the stack trace, before the exception is
            // rethrown or wrapped.
            COMMONS_LOGGER.log(Level.SEVERE, e.getMessage());
            if ( e instanceof NotAuthorizedException )
            {
                throw (NotAuthorizedException) e;
            }
            else if ( e instanceof UnsupportedUriException )
            {
                throw (UnsupportedUriException) e;
            }
            // Any other failure, including the ContainerException from buffering, becomes a
            // generic HttpException, which HttpExceptionMapper renders.
            throw new HttpException(e);
        }
    }

    /**
     * Returns this injectable for the BaseContext type.
     */
    @Override
    public Injectable<BaseContext> getInjectable(ComponentContext compCtx, Context ctx, Type typ)
    {
        // Only BaseContext injection points get this provider; returning null for any other type
        // leaves them to other providers.
        if ( typ.equals(BaseContext.class) )
        {
            return this;
        }
        return null;
    }

    public ComponentScope getScope()
    {
        // Declares the injectable per-request, in line with getValue building one context for each
        // HTTP request.
        return ComponentScope.PerRequest;
    }

    public void setSecurityHandler(SecurityHandler security)
    {
        // A handler set here is used as is; when none is set, getValue creates one with
        // SecurityHandler.newInstance.
        this.handler = security;
    }

    public void setDisabledFormats(String disabledFormats)
    {
        // Comma-separated format names; when blank, getValue falls back to the disabledFormats
        // request attribute.
        this.disabledFormats = disabledFormats;
    }
}
