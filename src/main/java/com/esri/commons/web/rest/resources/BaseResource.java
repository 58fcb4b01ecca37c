package com.esri.commons.web.rest.resources;

import com.esri.commons.web.data.security.User;
import com.esri.commons.web.data.util.WebUtil;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.HttpException;
import com.esri.commons.web.rest.JsonConverterException;
import com.esri.commons.web.rest.JsonUtil;
import com.esri.commons.web.rest.JspConstants;
import com.esri.commons.web.rest.JspObject;
import com.esri.commons.web.rest.NotAuthorizedException;
import com.esri.commons.web.rest.providers.BaseContext;
import com.sun.jersey.api.view.Viewable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

/**
 * This class represents the base resource object.
 */
public class BaseResource {

  private static final Logger COMMONS_LOGGER = Logger.getLogger(BaseResource.class.getName());

  @Context
  protected BaseContext baseContext = null;
  @Context
  protected Request request = null;
  @Context
  protected HttpServletRequest httpServletRequest = null;
  @Context
  protected HttpServletResponse httpServletResponse = null;

  /**
   * Retrieves a new NewCookie object with the specified auth token as the value with the specified
   * user assigned specified parameters.
   *
   * @param user                a user object
   * @param contextPath         the servlet context path
   * @param authToken an authenticated user token
   * @return a new NewCookie object
   */
  public static NewCookie getCookieForAdding(User user, String contextPath,
                                             String authToken) {
    String cookieFlags = ";";
    if (user != null) {
      if (user.isSecure()) {
        cookieFlags += "Secure;";
      }
      if (user.isHttpOnly()) {
        cookieFlags += "HttpOnly;";
      }
    }
    return new NewCookie(new Cookie(JspConstants.TOKEN_COOKIE_PARAM, authToken,
        WebUtil.isBlank(contextPath) ? "/" + cookieFlags : contextPath + cookieFlags, null),
        "Creating the Cookie", -1, true);
  }

  /**
   * Retrieves a new NewCookie object with the specified user assigned specified parameters.
   *
   * @param user        a user object
   * @param contextPath the servlet context path
   * @return a new NewCookie object
   */
  public static NewCookie getCookieForDeletion(User user, String contextPath) {
    String cookieFlags = ";";
    if (user != null) {
      if (user.isSecure()) {
        cookieFlags += "Secure;";
      }
      if (user.isHttpOnly()) {
        cookieFlags += "HttpOnly;";
      }
    }
    return new NewCookie(new Cookie(JspConstants.TOKEN_COOKIE_PARAM, null,
        WebUtil.isBlank(contextPath) ? "/" + cookieFlags : contextPath + cookieFlags, null),
        "Deleting the Cookie", -1, false);
  }

  /**
   * Evaluates the specified ETag value against the ETag values found in the HTTP server request
   * header.
   *
   * @param eTag a ETag value
   * @param mediaType the HTTP entity media type
   * @return a response builder if ETag match; otherwise null
   */
  private Response.ResponseBuilder evaluateETag(EntityTag eTag, MediaType mediaType) {
    Response.ResponseBuilder rb = null;
    if (request != null && eTag != null) {
      rb = request.evaluatePreconditions(eTag);
      if (rb != null) {
        if (COMMONS_LOGGER.isLoggable(Level.CONFIG)) {
          COMMONS_LOGGER.config("Sending Http code 304 Content not modified.");
        }
        if (mediaType != null) {
          rb.type(mediaType);
        }
      }
    }
    return rb;
  }

  /**
   * Retrieves a response builder for streaming an OK response.
   *
   * @param eTag        the ETag value
   * @param streamingOutput the output to write
   * @param mediaType   the HTTP entity media type
   * @return a response builder
   */
  protected Response.ResponseBuilder buildStreamResponse(EntityTag eTag,
      StreamingOutput streamingOutput, MediaType mediaType) {

    Response.ResponseBuilder rb = evaluateETag(eTag, mediaType);
    if (rb != null) {
      return rb;
    }

    rb = Response.ok();

    if (mediaType != null) {
      rb.type(mediaType);
    }
    if (streamingOutput != null) {
      rb.entity(streamingOutput);
    }
    if (eTag != null) {
      rb.tag(eTag);
    }
    return rb;
  }

  /**
   * Retrieves a response builder for streaming an OK response.
   *
   * @param eTag        the ETag value
   * @param inputStream the input stream
   * @param mediaType   the HTTP entity media type
   * @return a response builder
   */
  protected Response.ResponseBuilder buildStreamResponse(EntityTag eTag,
      InputStream inputStream, MediaType mediaType) {

    Response.ResponseBuilder rb = evaluateETag(eTag, mediaType);
    if (rb != null) {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException ignore) {
          // the stream is not needed for a not-modified response
        }
      }
      return rb;
    }

    rb = Response.ok();

    if (mediaType != null) {
      rb.type(mediaType);
    }
    if (inputStream != null) {
      StreamingOutput entity = buildStreamOutput(inputStream);
      rb.entity(entity);
    }
    if (eTag != null) {
      rb.tag(eTag);
    }
    return rb;
  }

  /**
   * Retrieves a response builder for an OK response.
   *
   * @param eTag      the ETag value
   * @param uri       the URI of the Web page
   * @param jspObject the object containing the result
   * @return a response builder
   */
  protected Response.ResponseBuilder buildResponse(EntityTag eTag, URI uri, JspObject jspObject) {
    return buildResponse(eTag, uri, null, jspObject);
  }

  /**
   * Retrieves a response builder for an OK response.
   *
   * @param eTag            the ETag value
   * @param uri             the URI of the Web page
   * @param responseString  a string to put in a response
   * @param jspObject       the object containing the result
   * @return a response builder
   */
  protected Response.ResponseBuilder buildResponse(EntityTag eTag, URI uri, String responseString,
                                                   JspObject jspObject) {

    if (jspObject == null) {
      throw new IllegalArgumentException(
          "Unable to build response since the specified JSP Object argument is null.");
    }

    baseContext.setJspObject(jspObject);
    Format format = baseContext.getFormat();

    Response.ResponseBuilder rb = null;
    MediaType mediaType = MediaType.TEXT_HTML_TYPE;
    if (format.equals(Format.JSON) || format.equals(Format.GEOJSON) || (format.equals(Format.TJSON))) {
      if (JspConstants.ACTUAL_JSON_CONTENT_TYPE || format.equals(Format.TJSON)) {
        if (WebUtil.isBlank(baseContext.getCallbackFunctionName())) {
          mediaType = MediaType.APPLICATION_JSON_TYPE;
        } else {
          mediaType = new MediaType("application", "javascript");
        }
      } else {
        mediaType = MediaType.TEXT_PLAIN_TYPE;
      }
    } else if (format.equals(Format.XML)) {
      mediaType = MediaType.APPLICATION_XML_TYPE;
    } else if (format.equals(Format.PJSON)) {
      if (WebUtil.isBlank(baseContext.getCallbackFunctionName())) {
        mediaType = MediaType.TEXT_PLAIN_TYPE;
      } else {
        mediaType = new MediaType("application", "javascript");
      }
    }

    if (request != null && eTag != null) {
      rb = request.evaluatePreconditions(eTag);
      if (rb != null) {
        if (COMMONS_LOGGER.isLoggable(Level.CONFIG)) {
          COMMONS_LOGGER.config("Sending Http code 304 Content not modified.");
        }
        rb.type(mediaType);
        return rb;
      }
    }

    rb = Response.ok();

    rb.type(mediaType);

    if (format.equals(Format.JSON) || format.equals(Format.PJSON) || format.equals(Format.TJSON)
        || format.equals(Format.GEOJSON)) {
      String result = null;
      try {
        result = generateJsonString(jspObject);
      } catch (JsonConverterException e) {
        result = "";
      }
      rb.entity(result);
    } else if (format.equals(Format.XML)) {
      rb.entity(jspObject.getObject());
    } else {
      if (uri != null) {
        rb.entity(new Viewable(uri.toString(), jspObject));
      } else {
        rb.entity(responseString);
      }
    }

    if (eTag != null) {
      rb.tag(eTag);
    }

    return rb;
  }

  /**
   * Retrieves a response builder for an error response.
   *
   * @param jspObject the object containing the exception
   * @return a response builder
   */
  protected Response.ResponseBuilder buildErrorResponse(JspObject jspObject) {

    if (jspObject == null) {
      if (COMMONS_LOGGER.isLoggable(Level.INFO)) {
        COMMONS_LOGGER.info(
            "Unable to build error response since the specified JSP Object argument is null.");
      }
      throw new IllegalArgumentException(
          "Unable to build error response since the specified JSP Object argument is null.");
    }

    baseContext.setJspObject(jspObject);
    HttpException httpException = null;

    Object object = jspObject.getObject();
    if (object instanceof NotAuthorizedException) {
      NotAuthorizedException nexs = (NotAuthorizedException) object;
      httpException = new HttpException(nexs.getErrorCode(), nexs.getMessage(), nexs);
    } else if (object instanceof HttpException) {
      httpException = (HttpException) object;
    } else if (object instanceof Exception) {
      Exception ex = (Exception) object;
      httpException = new HttpException(
          Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
          ex.getMessage(),
          ex,
          (String[]) null);
    } else {
      httpException = new HttpException(
          Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
          "Internal Error",
          null,
          (String[]) null);
    }
    if (httpException != null) {
      COMMONS_LOGGER.log(Level.SEVERE, httpException.getMessage(), httpException);
    }
    if (!baseContext.getFormat().equals(Format.JSON) && !baseContext.getFormat()
        .equals(Format.PJSON) && !baseContext.getFormat().equals(Format.TJSON) && !baseContext
        .getFormat().equals(Format.GEOJSON)) {

      jspObject.setObject(httpException);
      return buildHtmlErrorResponse(jspObject);
    } else {
      return buildJsonErrorResponse(httpException);
    }
  }

  /**
   * Retrieves a response builder for data archive download.
   *
   * @param eTag              the ETag value
   * @param streamingOutput   the streaming output
   * @param dataFormatLabel   the file name of the download
   * @param mediaType         the HTTP entity media type
   * @return a response builder
   */
  protected Response.ResponseBuilder downloadData(EntityTag eTag, StreamingOutput streamingOutput,
      String dataFormatLabel, MediaType mediaType) {

    Response.ResponseBuilder rb = null;
    if (request != null && eTag != null) {
      rb = request.evaluatePreconditions(eTag);
      if (rb != null) {
        if (COMMONS_LOGGER.isLoggable(Level.CONFIG)) {
          COMMONS_LOGGER.config("Sending Http code 304 Content not modified.");
        }
        rb.type(mediaType);
        return rb;
      }
    }

    rb = Response.ok();

    if (streamingOutput != null) {
      rb.entity(streamingOutput);

      String charset = "UTF-8";
      if (!WebUtil.isBlank(httpServletRequest.getCharacterEncoding())) {
        charset = httpServletRequest.getCharacterEncoding();
      }

      String fileName = dataFormatLabel;

      try {
        fileName = URLEncoder.encode(dataFormatLabel, charset).replace("+", "%20");
      } catch (Exception e) {
      }
      String userAgent = httpServletRequest.getHeader("User-Agent");
      if (userAgent != null && userAgent.contains("Firefox")) {
        rb.header("Content-Disposition",
            new StringBuilder("attachment; filename*=").append(charset).append("''")
                .append(fileName).append(";").toString());
      } else {
        rb.header("Content-Disposition",
            new StringBuilder("attachment; filename=").append(fileName).append(";").toString());
      }
    }

    rb.type(mediaType);

    if (eTag != null) {
      rb.tag(eTag);
    }

    return rb;
  }

  /**
   * Retrieves a JSON object string from the specified template object.
   *
   * @param jspObject the object containing the result
   * @return a JSON object
   * @throws JsonConverterException if an unrecoverable exception occurs
   */
  protected String generateJsonString(JspObject jspObject) throws JsonConverterException {
    if (jspObject.getObject() instanceof HttpException) {
      com.esri.commons.web.rest.Error error =
          JsonUtil.generateJsonErrorFromException((HttpException) jspObject.getObject());
      return JsonUtil
          .generateObjectToJsonString(baseContext.getFormat(), error,
              baseContext.getCallbackFunctionName());
    } else {
      return JsonUtil
          .generateObjectToJsonString(baseContext.getFormat(), jspObject.getObject(),
              baseContext.getCallbackFunctionName());
    }
  }

  /**
   * Retrieves a hash code that will used for the unique identifier.
   *
   * @param id        A id value
   * @param value     A key value
   * @param extensionVal An extension value
   * @return a hash code
   */
  protected static String getHashCode(Object id, String value, String extensionVal) {

    final int prime = 31;
    int mHashCode = 1;

    mHashCode = prime * mHashCode + ((id == null) ? 0 : id.hashCode());
    mHashCode = prime * mHashCode + ((value == null) ? 0 : value.hashCode());
    mHashCode = prime * mHashCode + ((extensionVal == null) ? 0 : extensionVal.hashCode());

    return Integer.toString(mHashCode);
  }

  /**
   * Retrieves the application's base URL.
   *
   * @param hrequest an HTTP servlet request
   * @return the base URL
   */
  public static String getBaseUrl(HttpServletRequest hrequest) {
    if (!WebUtil.isBlank(JspConstants.APP_BASE_URL)) {
      return JspConstants.APP_BASE_URL;
    }
    String rurl = getReverseProxyRequestUrl(hrequest);
    String ctx = hrequest.getContextPath();
    rurl = rurl.substring(0, rurl.indexOf("/", rurl.indexOf("://") + 3)) + ctx;
    return rurl;
  }

  private StreamingOutput buildStreamOutput(final InputStream inputStream) {
    return new StreamingOutput() {
      @Override
      public void write(final OutputStream outputStream)
          throws IOException, WebApplicationException {
        try {
          int n;
          for (byte[] b = new byte[8192]; (n = inputStream.read(b)) > 0; ) {
            outputStream.write(b, 0, n);
          }
        } finally {
          if (inputStream != null) {
            inputStream.close();
          }
          if (outputStream != null) {
            outputStream.close();
          }
        }
      }
    };
  }

  private Response.ResponseBuilder buildHtmlErrorResponse(final JspObject jspObject) {

    Object object = jspObject.getObject();
    int errorCode = Response.Status.OK.getStatusCode();
    int code = errorCode;

    if (object instanceof HttpException) {
      HttpException httpException = (HttpException) object;
      code = httpException.getErrorCode();
      if (COMMONS_LOGGER.isLoggable(Level.INFO)) {
        COMMONS_LOGGER.info(httpException.getMessage());
      }
    }
    if (JspConstants.ERROR_RESPONSE_TYPE == 2) {
      errorCode = code;
    } else if (JspConstants.ERROR_RESPONSE_TYPE == 3
        && WebUtil.isBlank(baseContext.getCallbackFunctionName())) {
      errorCode = code;
    }
    return Response.status(errorCode).entity(new Viewable("/www/commons/error.jsp", jspObject))
        .type(MediaType.TEXT_HTML_TYPE);
  }

  private Response.ResponseBuilder buildJsonErrorResponse(final HttpException httpException) {

    int errorCode = Response.Status.OK.getStatusCode();

    if (JspConstants.ERROR_RESPONSE_TYPE == 2) {
      errorCode = httpException.getErrorCode();
    } else if (JspConstants.ERROR_RESPONSE_TYPE == 3
        && WebUtil.isBlank(baseContext.getCallbackFunctionName())) {
      errorCode = httpException.getErrorCode();
    }
    if (COMMONS_LOGGER.isLoggable(Level.INFO)) {
      COMMONS_LOGGER.info(httpException.getMessage());
    }

    JspObject jspObject = new JspObject();
    jspObject.setObject(httpException);

    String result = null;
    try {
      result = generateJsonString(jspObject);
    } catch (JsonConverterException json) {
      result = "";
    }
    MediaType mediaType = MediaType.TEXT_PLAIN_TYPE;
    if (baseContext.getFormat().equals(Format.TJSON) || JspConstants.ACTUAL_JSON_CONTENT_TYPE) {
      if (WebUtil.isBlank(baseContext.getCallbackFunctionName())) {
        if (!baseContext.getFormat().equals(Format.PJSON)) {
          mediaType = MediaType.APPLICATION_JSON_TYPE;
        }
      } else {
        mediaType = new MediaType("application", "javascript");
      }
    }
    return Response.status(errorCode).entity(result).type(mediaType);
  }

  private static String getReverseProxyRequestUrl(final HttpServletRequest hrequest) {

    String rurl = hrequest.getRequestURL().toString();
    String host = hrequest.getServerName();
    String xfhost = hrequest.getHeader("x-forwarded-host");
    if (!WebUtil.isBlank(xfhost)) {
      rurl = rurl
          .replaceFirst("(://" + host + "/)|(://" + host + ":" + hrequest.getServerPort() + "/)",
              "://" + xfhost + "/");
    } else {
      int port = hrequest.getServerPort();
      if (rurl.contains("://" + host + ":" + port + "/")) {
        String scheme = hrequest.getScheme().toLowerCase(Locale.getDefault());
        if (port == 80 && "http".equals(scheme) || port == 443 && "https".equals(scheme)) {
          rurl = rurl.replaceFirst("://" + host + ":" + port + "/", "://" + host + "/");
        }
      }
    }
    return rurl;
  }

}
