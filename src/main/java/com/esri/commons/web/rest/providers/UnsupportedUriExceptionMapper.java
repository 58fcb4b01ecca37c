/*
 * Turns an UnsupportedUriException into an HTTP response shaped by the BaseContext stored on the
 * request. The exception is placed on the context's JspObject up front, the status follows the
 * same ERROR_RESPONSE_TYPE rule as NotAuthorizedExceptionMapper, and the format then selects a
 * JSON-family body, an XML body, or the shared error.jsp view. No branch returns early; every path
 * converges on one build call after two headers are added.
 */
package com.esri.commons.web.rest.providers;

import com.esri.commons.web.data.util.WebUtil;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.HttpHeader;
import com.esri.commons.web.rest.JsonUtil;
import com.esri.commons.web.rest.JspConstants;
import com.esri.commons.web.rest.JspObject;
import com.esri.commons.web.rest.RestUtil;
import com.esri.commons.web.rest.UnsupportedUriException;
import com.sun.jersey.api.view.Viewable;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Provides response mapping when {@link UnsupportedUriException} occurs during
 * execution.
 */
@Provider
public class UnsupportedUriExceptionMapper implements ExceptionMapper<UnsupportedUriException> {

  /**
   * The HttpServletRequest.
   */
  @Context
  protected HttpServletRequest httpServletRequest;

  /**
   * Instantiates a new UnsupportedUriExceptionMapper.
   */
  public UnsupportedUriExceptionMapper() {

  }

  /**
   * Processes exception. Returns properly formatted object for failed request.
   *
   * @param ex The exception thrown during request processing
   * @return Response returns properly formatted object for failed request
   */
  @Override
  public Response toResponse(UnsupportedUriException ex) {
    BaseContext baseContext
      = (BaseContext) httpServletRequest.getAttribute(BaseProvider.BASE_CONTEXT_REQUEST_ATTR_NAME);

    JspObject jspObject = baseContext.getJspObject();
    // Set before branching so both error.jsp views below, the XML fallback and the default, render
    // this exception.
    jspObject.setObject(ex);

    // Determine status code to return
    int errorCode = 200;

    // Type 2 always returns the exception's code, type 3 only when no JSONP callback is present,
    // and anything else answers 200 with the error carried in the body.
    if (JspConstants.ERROR_RESPONSE_TYPE == 2) {
      // Return error code within exception
      errorCode = ex.getErrorCode();
    } else if (JspConstants.ERROR_RESPONSE_TYPE == 3
      && WebUtil.isBlank(baseContext.getCallbackFunctionName())) {
      errorCode = ex.getErrorCode();
    }

    Response.ResponseBuilder builder = Response.status(errorCode);

    if (baseContext.getFormat().equals(Format.JSON)
      || baseContext.getFormat().equals(Format.PJSON)
      || baseContext.getFormat().equals(Format.TJSON)
      || baseContext.getFormat().equals(Format.GEOJSON)) {
      // The exception is first converted by generateJsonErrorFromException, so the JSON and XML
      // branches serialize the same error structure.
      String jsonStr = JsonUtil.generateObjectToJsonString(
        baseContext.getFormat(),
        JsonUtil.generateJsonErrorFromException(ex),
        baseContext.getCallbackFunctionName());

      // TJSON picks its type from the callback alone; the other JSON formats use text/plain unless
      // ACTUAL_JSON_CONTENT_TYPE is set.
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
    } else {
      if (baseContext.getFormat().equals(Format.XML)) {
        builder.type(MediaType.APPLICATION_XML_TYPE);

        String exXmlStr
          = RestUtil.toXml(JsonUtil.generateJsonErrorFromException(ex));

        // When XML conversion returns null the response switches to text/html and renders
        // error.jsp, matching the non-XML default branch.
        if (exXmlStr != null) {
          builder.entity(exXmlStr);
        } else {
          // Fall back to the html error page
          builder.type(MediaType.TEXT_HTML_TYPE);
          builder.entity(new Viewable("/www/commons/error.jsp", jspObject));
        }
      } else {
        builder.type(MediaType.TEXT_HTML_TYPE);
        builder.entity(new Viewable("/www/commons/error.jsp", jspObject));
      }
    }
    // Because no branch returns early, these headers are added for every format.
    builder.header(
      HttpHeader.X_XSS_PROTECTION.getName(),
      HttpHeader.X_XSS_PROTECTION.getValue());
    builder.header(
      HttpHeader.X_CONTENT_TYPE_OPTIONS.getName(),
      HttpHeader.X_CONTENT_TYPE_OPTIONS.getValue());
    return builder.build();
  }
}
