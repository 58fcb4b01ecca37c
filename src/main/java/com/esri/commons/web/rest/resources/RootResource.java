package com.esri.commons.web.rest.resources;

import com.esri.commons.web.data.Token;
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

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

/**
 * JAX-RS resource used to process HTTP request for static files and management
 * pages.<br>
 * <ul>
 * <li>Processes requests for static content (e.g., GIF, ICO, JPG).</li>
 * <li>Processes requests for HTML management pages (e.g., Login, Logout).</li>
 * <li>This resource also generates encrypted tokens (see
 * {@link #generateTokenPost(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String) }).</li>
 * </ul>
 *
 */
@Path("/")
public class RootResource extends BaseResource {

    /**
     * Commons logger.
     */
    private static final Logger LOGGER = Logger.getLogger(RootResource.class.getName());

    /**
     * Processes a HTTP GET request for a static file (e.g., Favicon, GIF, ICO,
     * JPG, XML).
     *
     * <p>
     * This method will <strong>not</strong> return a JSP view.
     *
     * <pre>
     * GET /favicon.ico
     * GET /crossdomain.xml
     * </pre>
     *
     *
     * @param context Servlet context.
     * @param fileName File name.
     * @return Response will contain the file stream as a binary large object in
     * the HTTP entity.
     */
    @GET
    @Path("/static/{fileName: [a-zA-Z0-9-]*\\.[a-zA-Z]*}")
    public Response getStaticFile(
            @Context final ServletContext context,
            @PathParam("fileName") final String fileName) {

        try {
            // Look up the file in the configured static directories.
            URL fileUrl = null;
            List<String> dirs = RestUtil.getStaticDirs();
            for (String dir : dirs) {
                fileUrl = context.getResource(dir + '/' + fileName);
                if (fileUrl != null) {
                    break;
                }
            }
            if (fileUrl == null) {
                throw new UnsupportedUriException("File \"" + fileName + "\" "
                        + "not available under the following directories " + dirs + " .");
            }

            // Extract file content and create an ETag to validate cache
            byte[] content = WebUtil.readInputStream(fileUrl.openStream());
            EntityTag eTag = new EntityTag(Integer.toString(new String(content).hashCode()), true);

            if (request != null && eTag != null) {
                Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);
                if (builder != null) {
                    // The client's cached content is still current.
                    if (LOGGER.isLoggable(Level.FINEST)) {
                        LOGGER.log(Level.FINEST, "Sending Http code 304 Content not modified, ETag value is \"" + eTag.getValue() + "\".");
                    }
                    return builder.build();
                }
            }

            // Determine the file extension to pick the appropriate content type.
            String extension = fileName.substring(fileName.indexOf(".") + 1).toLowerCase();
            MediaType mediaType = new MediaType("text", "plain");
            if ("css".equals(extension)) {
                mediaType = new MediaType("text", extension);
            } else if ("ico".equals(extension) || "gif".equals(extension) || "jpeg".equals(extension)
                    || "jpg".equals(extension) || "png".equals(extension)) {
                mediaType = new MediaType("image", extension);
            } else if ("xml".equals(extension)) {
                mediaType = new MediaType("application", extension);
            }

            // Construct and return the file response.
            Response.ResponseBuilder builder = buildStreamResponse(eTag, new ByteArrayInputStream(content), mediaType);
            builder.cacheControl(JspConstants.RESPONSE_PUBLIC_CACHE);
            builder.header(HttpHeader.VARY.getName(), HttpHeader.VARY.getValue());
            return builder.build();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Resource (\"" + fileName + "\") not found.", e);
            return Response.noContent().status(404).build();
        }
    }

    /**
     * Processes a HTTP GET request for a Cross Domain File
     * ("/crossdomain.xml").
     *
     * <p>
     * This method will <strong>not</strong> return a JSP view.
     *
     *
     * @param context Servlet context.
     * @return Response will contain the file stream as a binary large object in
     * the HTTP entity.
     */
    @GET
    @Path("crossdomain.xml")
    @Produces(MediaType.APPLICATION_XML)
    public Response getCrossDomainFile(@Context final ServletContext context) {

        JspObject jspObject = baseContext.getJspObject();
        try {
            return getStaticFile(context, "crossdomain.xml");
        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Processes a HTTP GET request for a FavIcon File ("/favicon.ico").
     *
     * <p>
     * This method will <strong>not</strong> return a JSP view.
     *
     *
     * @param context Servlet context.
     * @return Response will contain the file stream as a binary large object in
     * the HTTP entity.
     */
    @GET
    @Path("favicon.ico")
    @Produces("image/ico")
    public Response getFavIconFile(@Context final ServletContext context) {

        JspObject jspObject = baseContext.getJspObject();
        try {
            return getStaticFile(context, "favicon.ico");
        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Processes the HTML management page for logging into the application.
     *
     * <pre>
     * GET /login
     * GET /login?redirect=...
     * </pre>
     *
     * <p>
     * This method will use JSP template "/www/commons/login.jsp" to
     * display the HTML results.
     *
     *
     * @param redirect Web tier redirect.  Where to redirect the user after the
     * user logs in.
     * @param username username for prompt
     * @param password Must not be present; a request carrying it is rejected.
     * @param message Message to pass to the javascript layer to display login
     * exceptions.
     * @return Response will contain the HTML page in the HTTP entity.
     *
     */
    @GET
    @Path("login")
    @Produces({MediaType.TEXT_HTML, MediaType.TEXT_PLAIN})
    public Response loginGet(
            @QueryParam("redirect") final String redirect,
            @QueryParam("username") final String username,
            @QueryParam("password") final String password,
            @QueryParam("message") final String message) {

        JspObject jspObject = baseContext.getJspObject();
        jspObject.getResources().put("titlebar", JspConstants.APPLICATION_LOGIN_LABEL);
        try {
            // Do not support login with a password in the query or with a JSON "{format}" extension
            if (password != null || baseContext.getFormat().equals(Format.PJSON) || baseContext.getFormat().equals(Format.JSON) || baseContext.getFormat().equals(Format.TJSON)) {
                String errorMsg = "Requested URL(\"" + httpServletRequest.getRequestURL().toString() + "\") does not support HTTP GET method.";
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.info(errorMsg);
                }
                throw HttpException.METHOD_NOT_ALLOWED;
            }

            List<String> values = new ArrayList<String>();
            if (!WebUtil.isBlank(redirect)) {
                values.add(redirect);
            } else {
                values.add(null);
            }
            if (!WebUtil.isBlank(message)) {
                values.add(message);
            } else {
                values.add(null);
            }
            if (!WebUtil.isBlank(username)) {
                values.add(username);
            } else {
                values.add(null);
            }

            jspObject.setObject(values);
            URI uri = new URI("/www/commons/login.jsp");
            Response.ResponseBuilder builder = buildResponse(null, uri, jspObject);
            builder.header(HttpHeader.X_FRAME_OPTIONS.getName(), HttpHeader.X_FRAME_OPTIONS.getValue());
            builder.cacheControl(JspConstants.RESPONSE_NO_CACHE);
            return builder.build();
        } catch (Exception e) {
            NotAuthorizedException nae = null;
            if (e instanceof NotAuthorizedException) {
                nae = (NotAuthorizedException) e;
            } else {
                nae = new NotAuthorizedException();
            }

            // Display HTML exception page.
            jspObject.setObject(nae);
            Response.ResponseBuilder builder = buildErrorResponse(jspObject);
            builder.header(HttpHeader.X_FRAME_OPTIONS.getName(), HttpHeader.X_FRAME_OPTIONS.getValue());
            builder.cacheControl(JspConstants.RESPONSE_NO_CACHE);
            return builder.build();
        }
    }

    /**
     * Processes the HTTP POST request for submitting credentials to login into
     * the application.
     *
     * <pre>
     * POST /login
     * </pre>
     *
     * <p>
     * On success this method redirects either to the page
     * configured in constant {@link JspConstants#DEFAULT_PAGE} or to the
     * requested redirect path; on failure the login page is shown again.
     *
     *
     * @param userName User name.
     * @param password Password.
     * @param redirect Web tier redirect.  Where to redirect the user after the
     * user logs in.
     * @return A redirect to either the page configured in constant
     * {@link JspConstants#DEFAULT_PAGE} or the requested redirect path.
     */
    @POST
    @Path("login")
    @Produces({MediaType.TEXT_HTML, MediaType.TEXT_PLAIN})
    public Response loginPost(
            @FormParam("username") final String userName,
            @FormParam("password") final String password,
            @FormParam("redirect") final String redirect) {

        try {
            // Authenticate the user against the security store.
            SecurityHandler securityStore = baseContext.getSecurityHandler();
            User user = new User(userName);
            user.setPassword(password);
            user = securityStore.authenticate(user, this.httpServletRequest, this.httpServletResponse);

            if (user == null) {
                throw new NotAuthorizedException("Invalid username or password.");
            }

            String encryptedToken = null;
            if (WebUtil.isBlank(user.getEncryptedToken())) {
                String[] values = null;
                if (JspConstants.DEFAULT_TOKEN_GENERATION_CLIENT) {
                    values = generateToken(
                            this.httpServletRequest,
                            userName,
                            password,
                            user.getRoleNames(),
                            "ip." + this.httpServletRequest.getRemoteAddr(),
                            -1,
                            JspConstants.APPLICATION_ID);
                } else {
                    values = generateToken(
                            this.httpServletRequest,
                            userName,
                            password,
                            user.getRoleNames(),
                            "ref." + BaseResource.getBaseUrl(this.httpServletRequest),
                            -1,
                            JspConstants.APPLICATION_ID);
                }
                if (values == null || values.length < 1) {
                    throw new NotAuthorizedException("Invalid username or password.");
                }
                encryptedToken = values[0];
            } else {
                encryptedToken = user.getEncryptedToken();
            }

            // Add cookie to keep the user authenticated
            NewCookie cookie = BaseResource.getCookieForAdding(
                    user,
                    this.httpServletRequest.getContextPath(), encryptedToken);

            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.info("Valid credentials setting cookie.");
            }

            if (!WebUtil.isBlank(redirect)) {
                // Redirect to the page the user requested.
                URI uri = new URI(redirect);
                String path = uri.getPath().replace(this.httpServletRequest.getContextPath(), "");
                if (isLocalPath(path)) {
                    if (LOGGER.isLoggable(Level.INFO)) {
                        LOGGER.info("Redirecting to the page(\"" + path + "\") it came from.");
                    }
                    return Response.seeOther(new URI(path)).cookie(cookie).build();
                }
            }

            // Redirect to the default web page.
            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.info("Redirecting to the default page (\"" + JspConstants.DEFAULT_PAGE + "\").");
            }
            return Response.seeOther(new URI(JspConstants.DEFAULT_PAGE)).cookie(cookie).build();
        } catch (Exception e) {
            NotAuthorizedException nae = null;
            if (e instanceof NotAuthorizedException) {
                nae = (NotAuthorizedException) e;
            } else {
                nae = new NotAuthorizedException();
            }

            // Redirect back to the login screen.
            LOGGER.log(Level.SEVERE, nae.getMessage(), nae);
            return loginGet(redirect, userName, null, nae.getMessage());
        }
    }

    /**
     * Processes the HTML management page for logging the user out of the
     * application.
     *
     * <pre>
     * GET /logout
     * GET /logout?redirect=/logged/out/page.jsp
     * </pre>
     *
     *
     * @param redirect Path to redirect to after logout; defaults to "/login".
     * @return Response will contain the HTML page in the HTTP entity.
     *
     */
    @GET
    @Path("logout")
    @Produces({MediaType.TEXT_HTML, MediaType.TEXT_PLAIN})
    public Response logout(
            @QueryParam("redirect") final String redirect) {

        try {
            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.info("Logout page is invoked.");
            }

            // Do not support logout with "{format}" extension
            if (baseContext.getFormat().equals(Format.PJSON) || baseContext.getFormat().equals(Format.JSON) || baseContext.getFormat().equals(Format.TJSON)) {
                String errorMsg = "Requested URL(\"" + this.httpServletRequest.getRequestURL().toString() + "\") does not support HTTP GET method.";
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.info(errorMsg);
                }
                throw HttpException.METHOD_NOT_ALLOWED;
            }

            Response.ResponseBuilder builder = null;
            if (!WebUtil.isBlank(redirect)) {
                // Redirect to the page the user requested.
                URI uri = new URI(redirect);
                String path = uri.getPath().replace(this.httpServletRequest.getContextPath(), "");
                if (isLocalPath(path)) {
                    builder = Response.seeOther(new URI(path));
                }
            }
            if (builder == null) {
                builder = Response.seeOther(new URI("/login"));
            }
            builder.header(HttpHeader.X_FRAME_OPTIONS.getName(), HttpHeader.X_FRAME_OPTIONS.getValue());

            // Manually deleting cookie
            builder.cookie(BaseResource.getCookieForDeletion(baseContext.getUser(), this.httpServletRequest.getContextPath()));
            builder.cacheControl(JspConstants.RESPONSE_NO_CACHE);

            return builder.build();
        } catch (Exception e) {
            // Display HTML exception page.
            JspObject jspObject = baseContext.getJspObject();
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Processes the HTML management page for generating an encrypted token for
     * a user.
     *
     * <pre>
     * GET /generateToken
     * GET /generateToken?username=jsmith&password=secret
     * GET /generateToken?username=jsmith&password=secret&client=ip&ip=127.0.0.1
     * GET /generateToken?username=jsmith&password=secret&client=referer&referer=http://localhost:8080/${pageContext.request.contextPath}
     * </pre>
     *
     * <p>
     * This method is only available when the constant
     * {@link JspConstants#GENERATE_TOKEN_PAGE_ENABLE} is <code>true</code>.
     *
     *
     * @param userName User name.
     * @param password Password.
     * @param client Client requesting a token. Valid values are "ip",
     * "requestip" and "referer"; any other value is treated as "referer".
     * @param ip (Optional) IP address that uses the generated token.
     * @param referrer A valid referrer of the page that makes calls to the REST
     * service.
     * @param expiration Expiration of the token as a number between 1 and
     * 525600 minutes. Default value is 60.
     * @return Response will contain the HTML page in the HTTP entity.
     */
    @GET
    @Path("generateToken")
    @Produces({MediaType.TEXT_HTML, MediaType.TEXT_PLAIN})
    public Response generateTokenGet(
            @QueryParam("username") final String userName,
            @QueryParam("password") final String password,
            @QueryParam("client") final String client,
            @QueryParam("ip") final String ip,
            @QueryParam("referer") final String referrer,
            @QueryParam("expiration") final String expiration) {

        JspObject jspObject = baseContext.getJspObject();
        try {
            // Check if generate token page is enabled
            if (!JspConstants.GENERATE_TOKEN_PAGE_ENABLE) {
                throw new UnsupportedUriException("Resource not supported.");
            }

            jspObject.getResources().put("titlebar", JspConstants.GENERATE_TOKEN_LABEL);

            // If enough information is available then handle as if it is a POST
            if (userName != null && password != null && (ip != null || referrer != null || client != null)) {
                return generateTokenPost(userName, password, client, ip, referrer, expiration);
            } else if (!baseContext.getFormat().equals(Format.HTML)) {
                String errorMsg = "Requested URL(\"" + this.httpServletRequest.getRequestURL().toString() + "\") does not support this format(\"" + baseContext.getFormat() + "\").";
                throw new UnsupportedUriException(errorMsg, null, (String[]) null);
            }

            URI uri = new URI("/www/commons/generate-token.jsp");
            return buildResponse(null, uri, jspObject).build();
        } catch (Exception e) {
            // Display HTML exception page.
            jspObject.setObject(e);
            Response.ResponseBuilder builder = buildErrorResponse(jspObject);
            builder.header(HttpHeader.X_FRAME_OPTIONS.getName(), HttpHeader.X_FRAME_OPTIONS.getValue());
            builder.cacheControl(JspConstants.RESPONSE_NO_CACHE);
            return builder.build();
        }
    }

    /**
     * Processes the HTTP POST request for creating an encrypted token for a
     * user.
     *
     * <pre>
     * POST /generateToken
     * </pre>
     *
     * <p>
     * This method is only available when the constant
     * {@link JspConstants#GENERATE_TOKEN_PAGE_ENABLE} is <code>true</code>.
     *
     *
     * @param userName User name.
     * @param password Password.
     * @param client Client requesting a token. Valid values are "ip",
     * "requestip" and "referer"; any other value is treated as "referer".
     * @param ip (Optional) IP address that uses the generated token.
     * @param referrer A valid referrer of the page that makes calls to the REST
     * service.
     * @param expiration Expiration of the token as a number between 1 and
     * 525600 minutes. Default value is 60.
     * @return Response will contain the HTML page in the HTTP entity.
     */
    @POST
    @Path("generateToken")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({MediaType.TEXT_HTML, MediaType.TEXT_PLAIN})
    public Response generateTokenPost(
            @FormParam("username") final String userName,
            @FormParam("password") final String password,
            @FormParam("client") final String client,
            @FormParam("ip") final String ip,
            @FormParam("referer") final String referrer,
            @FormParam("expiration") final String expiration) {

        Response.ResponseBuilder builder = null;
        JspObject jspObject = baseContext.getJspObject();
        URI uri = null;
        try {
            // Check if generate token page is enabled
            if (!JspConstants.GENERATE_TOKEN_PAGE_ENABLE) {
                throw new UnsupportedUriException("Resource not supported.");
            }

            uri = new URI("/www/commons/generate-token.jsp");

            if (WebUtil.isBlank(userName)) {
                throw new UnsupportedUriException("Username not specified.", null, (String[]) null);
            }
            if (WebUtil.isBlank(password)) {
                throw new UnsupportedUriException("Password not specified.", null, (String[]) null);
            }

            String lClient = null;
            if (WebUtil.isBlank(client) == false && (client.equalsIgnoreCase("ip")
                    || client.equalsIgnoreCase("requestip")
                    || client.equalsIgnoreCase("referer"))) {
                lClient = client;
            } else {
                lClient = "referer";
            }

            if ("ip".equalsIgnoreCase(lClient)) {
                if (WebUtil.isBlank(ip)) {
                    throw new UnsupportedUriException("'IP Address must be specified.", null, (String[]) null);
                }
                lClient = "ip." + ip;
            } else if ("requestip".equalsIgnoreCase(lClient)) {
                lClient = "ip." + this.httpServletRequest.getRemoteAddr();
            } else {
                if (WebUtil.isBlank(referrer)) {
                    throw new UnsupportedUriException("'Webapp URL must be specified.", null, (String[]) null);
                }
                lClient = "ref." + referrer;
            }

            int lExpiration = -1;
            if (!WebUtil.isBlank(expiration)) {
                try {
                    lExpiration = Integer.valueOf(expiration);
                } catch (Exception e) {
                    // An unparsable expiration falls back to the default.
                }
            }

            // Authenticate the user against the security store.
            SecurityHandler securityStore = baseContext.getSecurityHandler();
            User user = new User(userName);
            user.setPassword(password);
            user = securityStore.authenticate(user, this.httpServletRequest, this.httpServletResponse);

            if (user == null) {
                throw new NotAuthorizedException();
            }

            String[] tokenStrs = generateToken(this.httpServletRequest,
                    userName,
                    password,
                    user.getRoleNames(),
                    lClient,
                    lExpiration,
                    JspConstants.APPLICATION_ID);

            if (tokenStrs == null || tokenStrs.length < 2) {
                throw new NotAuthorizedException();
            }

            Map<String, String> result = new LinkedHashMap<String, String>(2);
            result.put("token", tokenStrs[0]);
            result.put("expires", tokenStrs[1]);
            jspObject.setObject(result);
            builder = buildResponse(null, uri, jspObject);
            builder.header(HttpHeader.X_FRAME_OPTIONS.getName(), HttpHeader.X_FRAME_OPTIONS.getValue());
            builder.cacheControl(JspConstants.RESPONSE_NO_CACHE);
        } catch (Exception e) {
            jspObject.setObject(e);
            builder = buildErrorResponse(jspObject);
            builder.header(HttpHeader.X_FRAME_OPTIONS.getName(), HttpHeader.X_FRAME_OPTIONS.getValue());
            builder.cacheControl(JspConstants.RESPONSE_NO_CACHE);
        }

        return builder.build();
    }

    /**
     * Tells whether a redirect path stays within this application, i.e. it
     * does not name another host as a network-path reference.
     */
    private static boolean isLocalPath(final String path) {
        return path != null && !path.startsWith("//");
    }

    /**
     * Generates an encrypted token for the given user, roles, client and
     * application.
     *
     * @return the encrypted token and its expiration time in milliseconds.
     * @throws NotAuthorizedException if the token cannot be created.
     */
    protected static String[] generateToken(
            final HttpServletRequest request,
            final String userName,
            final String password,
            final String info,
            final String client,
            int expiration,
            final String applicationId) {

        try {

            // -> Values below 1 minute default to 60 minutes; cap at 365 days
            expiration = (expiration < Token.MIN_TOKEN_EXPIRATION_MINUTES) ? Token.DEFAULT_TOKEN_EXPIRATION_MINUTES
                    : ((expiration > Token.MAX_TOKEN_EXPIRATION_MINUTES) ? Token.MAX_TOKEN_EXPIRATION_MINUTES : expiration);

            // -> Create date value which equals now + expiration
            GregorianCalendar now = new GregorianCalendar();
            now.add(Calendar.MINUTE, expiration);

            Token token = new Token(userName, info, client, applicationId);
            token.setExpires(now.getTimeInMillis());

            return new String[]{RestUtil.encryptToken(token), String.valueOf(token.getExpires())};
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        throw new NotAuthorizedException("Invalid username or password.");
    }
}
