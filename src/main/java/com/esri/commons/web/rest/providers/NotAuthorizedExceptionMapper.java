/*
 * Turns a NotAuthorizedException into an HTTP response shaped by the BaseContext stored on the
 * request. It first prepares deletion of any token cookie, then picks the status from
 * JspConstants.ERROR_RESPONSE_TYPE. JSON-family formats and XML get a serialized error body and
 * return at once. When XML serialization yields null, or the format is anything else, control
 * falls through to a JSP view: either the shared login page, fed a positional list, or the
 * exception's own page.
 */
package com.esri.commons.web.rest.providers;

import com.esri.commons.web.data.Token;
import com.esri.commons.web.data.util.WebUtil;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.HttpException;
import com.esri.commons.web.rest.HttpHeader;
import com.esri.commons.web.rest.JsonUtil;
import com.esri.commons.web.rest.JspConstants;
import com.esri.commons.web.rest.NotAuthorizedException;
import com.esri.commons.web.rest.RestUtil;
import com.esri.commons.web.rest.resources.BaseResource;
import com.sun.jersey.api.view.Viewable;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Provides mapping when {@link NotAuthorizedException} occurs during execution.
 */
@Provider
public class NotAuthorizedExceptionMapper implements ExceptionMapper<NotAuthorizedException> {

  /**
   * Logger for this class.
   */
  private final static Logger COMMONS_LOGGER = Logger.getLogger(
    NotAuthorizedExceptionMapper.class.getName());

  /**
   * The HttpServletRequest.
   */
  @Context
  protected HttpServletRequest httpServletRequest;

  /**
   * Instantiates a new NotAuthorizedExceptionMapper.
   */
  public NotAuthorizedExceptionMapper() {
  }
  
  /** 
   * Processes exception. 
   * Returns properly formatted object for failed request.
   * 
   * @param ex The exception thrown during request processing
   * @return Response returns properly formatted object for failed request
   */
  @Override
  public Response toResponse(NotAuthorizedException ex) {
    // The context is dereferenced without a null check, so this attribute must already be set on
    // the request before this mapper runs.
    BaseContext baseContext =
      (BaseContext) httpServletRequest.getAttribute(BaseProvider.BASE_CONTEXT_REQUEST_ATTR_NAME);
    
    // Delete cookie if a token cookie exists
    NewCookie cookieToDelete = null;
    String token = baseContext.getTokenAsCookie();
    
    // A non-blank token cookie leads to a deletion cookie for the current user and context path,
    // which is attached to the builder before the format decision and so goes out on every branch.
    if (!WebUtil.isBlank(token)) {
      if (COMMONS_LOGGER.isLoggable(Level.INFO)) {
        COMMONS_LOGGER.info("Invalid cookie deleting from request.");
      }
      // Get cookie to delete
      cookieToDelete = BaseResource.getCookieForDeletion(
        baseContext.getUser(), 
        httpServletRequest.getContextPath());
    }
    
    // Determine status code to return
    int errorCode = 200;
    // Status rule: type 2 always uses the exception's code, type 3 uses it only when no JSONP
    // callback is given, and any other value keeps 200; for example type 3 with callback "cb"
    // answers 200 with the error in the body.
    if (JspConstants.ERROR_RESPONSE_TYPE == 2) {
      // Return error code within exception
      errorCode = ex.getErrorCode();
    } else if (JspConstants.ERROR_RESPONSE_TYPE == 3 && 
             WebUtil.isBlank(baseContext.getCallbackFunctionName())) {
      errorCode = ex.getErrorCode();
    }
    // else return 200 error code
        
    Response.ResponseBuilder builder = Response.status(errorCode);
    builder.cookie(new NewCookie[]{cookieToDelete});
    builder.cacheControl(JspConstants.RESPONSE_NO_CACHE);
    
    if (baseContext.getFormat().equals(Format.JSON) || 
        baseContext.getFormat().equals(Format.PJSON) || 
        baseContext.getFormat().equals(Format.TJSON) 
        || baseContext.getFormat().equals(Format.GEOJSON)) {
      // Return JSON
      String jsonStr = JsonUtil.generateObjectToJsonString(
        baseContext.getFormat(), ex, baseContext.getCallbackFunctionName());
      
      // TJSON ignores ACTUAL_JSON_CONTENT_TYPE and is application/json without a callback or
      // application/javascript with one, while the other JSON formats fall back to text/plain when
      // that flag is off.
      if (baseContext.getFormat().equals(Format.TJSON)) {
        if (WebUtil.isBlank(baseContext.getCallbackFunctionName())) {
          builder.type(MediaType.APPLICATION_JSON_TYPE);
        } else {
          builder.type(new MediaType("application", "javascript"));
        }
      } else {
        if (JspConstants.ACTUAL_JSON_CONTENT_TYPE) {
          if (WebUtil.isBlank(baseContext.getCallbackFunctionName())) {
            builder.type(MediaType.APPLICATION_JSON_TYPE);
          } else {
            builder.type(new MediaType("application", "javascript"));
          }
        } else {
          builder.type(MediaType.TEXT_PLAIN_TYPE);
        }
      }
      builder.entity(jsonStr);      
      return builder.build();
    } else if(baseContext.getFormat().equals(Format.XML)) {
      builder.type(MediaType.APPLICATION_XML_TYPE);
      // Details stay null for a null or empty list; rebuilding as an HttpException lets the shared
      // JSON error generator build the structure that RestUtil turns into XML.
      String[] details = null;
      // Copy details to append to HttpException
      if (ex.getDetails() != null && !ex.getDetails().isEmpty()) {
        details = ex.getDetails().toArray(new String[0]);
      }
      HttpException he = new HttpException(ex.getErrorCode(),ex.getMessage(), ex.getCause(), details);

      String exXmlStr =
        RestUtil.toXml(JsonUtil.generateJsonErrorFromException(he));
      if (exXmlStr != null) {
        builder.entity(exXmlStr);
        return builder.build();
      }
      // A null XML string falls through to the HTML view below, with the content type switched to
      // text/html.
      builder.type(MediaType.TEXT_HTML_TYPE);
    }
    
    String genericMessage = ex.getMessage();

    // Show login page
    if (WebUtil.isBlank(ex.getHtmlPage())) {
      if (COMMONS_LOGGER.isLoggable(Level.INFO)) {
        COMMONS_LOGGER.info("Redirecting to Login page.");
      }
      // The list is positional: index 0 the redirect path, index 1 the message or null, index 2
      // the headerRight resource text.
      List<String> values = new ArrayList<String>();

      try {
        // The path is decoded with the request's charset, or UTF-8 when none is set, and the
        // context path is removed; for example /app/rest/admin with context /app becomes
        // /rest/admin, and any decoding failure stores null instead.
        String urlStr = URLDecoder.decode(
          httpServletRequest.getRequestURI(), 
          httpServletRequest.getCharacterEncoding() == null ? "UTF-8" : httpServletRequest.getCharacterEncoding());
        // Subtract context from login redirect (add on login)
        urlStr = urlStr.replace(httpServletRequest.getContextPath(), "");
        values.add(urlStr);
      } catch (Exception ee) {
        // Use a null redirect URL if decoding fails
        values.add(null);
      } 
      
      // Only add message if the error code is not 499
      if (ex.getErrorCode() == Token.TOKEN_REQUIRED_ERROR_CODE || WebUtil.isBlank(genericMessage)) {
        // A blank message or the token-required code leaves the message slot null, keeping the
        // list three entries long.
        values.add(null);
      } else {
        values.add(genericMessage);
      }
    
      String header = baseContext.getJspObject().getResources().get("headerRight");
      values.add(header);
      baseContext.getJspObject().setObject(values);
    
      builder.entity(new Viewable("/www/commons/login.jsp", baseContext.getJspObject()));
  
    } else { 
      // Show the exception's own html page
      NotAuthorizedException nae =
        new NotAuthorizedException(ex.getErrorCode(), genericMessage, null);
      baseContext.getJspObject().setObject(nae);
      builder.entity(new Viewable(ex.getHtmlPage(), baseContext.getJspObject()));
    }
    // Only the HTML paths reach these headers, because the JSON and successful XML branches have
    // already returned.
    builder.header(
      HttpHeader.X_FRAME_OPTIONS.getName(), 
      HttpHeader.X_FRAME_OPTIONS.getValue());  
    builder.header(
      HttpHeader.X_XSS_PROTECTION.getName(), 
      HttpHeader.X_XSS_PROTECTION.getValue());
    builder.header(
      HttpHeader.X_CONTENT_TYPE_OPTIONS.getName(), 
      HttpHeader.X_CONTENT_TYPE_OPTIONS.getValue());
    return builder.build();
  }
}
