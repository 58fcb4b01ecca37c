/*
 * Turns an HttpException into the status and body for the failed request, using the BaseContext
 * that BaseProvider stored on the request to pick the output format and callback. JSON-family
 * formats get a JSON error string from JsonUtil, XML gets the same error object marshalled by
 * RestUtil.toXml, and every other format gets the error JSP view, with the exception placed on the
 * request's JspObject.
 */
package com.esri.commons.web.rest.providers;

import com.esri.commons.web.data.util.WebUtil;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.HttpException;
import com.esri.commons.web.rest.HttpHeader;
import com.esri.commons.web.rest.JsonUtil;
import com.esri.commons.web.rest.JspConstants;
import com.esri.commons.web.rest.JspObject;
import com.esri.commons.web.rest.RestUtil;
import com.sun.jersey.api.view.Viewable;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * This is a HttpException mapper class.
 *
 */
@Provider
public class HttpExceptionMapper implements ExceptionMapper<HttpException>
{
    @Context
    protected HttpServletRequest httpServletRequest;

    /**
     * Convert the specified HttpException into appropriate representation depending on f request parameter.
     */
    @Override
    public Response toResponse(HttpException ex)
    {
        // Reads the context by BaseProvider's attribute key, so this mapper relies on getValue
        // having run for the request.
        BaseContext baseContext = (BaseContext) httpServletRequest.getAttribute(
            BaseProvider.BASE_CONTEXT_REQUEST_ATTR_NAME);
        JspObject jspObject = baseContext.getJspObject();
        // The exception is set on the JspObject so the error JSP can show it when the HTML view is
        // chosen.
        jspObject.setObject(ex);

        // Status stays 200 unless the error response type is 2, which always uses the exception's
        // code, or 3, which uses it only without a callback: with type 3, a callback and a 404
        // exception, the response is still 200.
        int errorCode = 200;
        if ( JspConstants.ERROR_RESPONSE_TYPE == 2 )
        {
            errorCode = ex.getErrorCode();
        }
        else if ( JspConstants.ERROR_RESPONSE_TYPE == 3 &&
                  WebUtil.isBlank(baseContext.getCallbackFunctionName()) )
        {
            errorCode = ex.getErrorCode();
        }

        Response.ResponseBuilder builder = Response.status(errorCode);

        if ( !baseContext.getFormat().equals(Format.JSON) && !baseContext.getFormat().equals(Format.PJSON) &&
             !baseContext.getFormat().equals(Format.TJSON) && !baseContext.getFormat().equals(Format.GEOJSON) )
        {
            if ( baseContext.getFormat().equals(Format.XML) )
            {
                builder.type(MediaType.APPLICATION_XML_TYPE);
                // RestUtil.toXml logs and returns null when marshalling fails, and the else branch
                // then falls back to the HTML error page.
                String exXmlStr = RestUtil.toXml(JsonUtil.generateJsonErrorFromException(ex));
                if ( exXmlStr != null )
                {
                    builder.entity(exXmlStr);
                }
                else
                {
                    builder.type(MediaType.TEXT_HTML_TYPE);
                    builder.entity(new Viewable("/www/commons/error.jsp", jspObject));
                }
            }
            else
            {
                builder.type(MediaType.TEXT_HTML_TYPE);
                builder.entity(new Viewable("/www/commons/error.jsp", jspObject));
            }
        }
        else
        {
            String jsonStr = JsonUtil.generateObjectToJsonString(baseContext.getFormat(),
                    JsonUtil.generateJsonErrorFromException(ex),
                    baseContext.getCallbackFunctionName());

            // TJSON picks its media type from the callback alone: application/json without one,
            // application/javascript with one.
            if ( baseContext.getFormat().equals(Format.TJSON) )
            {
                if ( WebUtil.isBlank(baseContext.getCallbackFunctionName()) )
                {
                    builder.type(MediaType.APPLICATION_JSON_TYPE);
                }
                else
                {
                    builder.type(new MediaType("application", "javascript"));
                }
            }
            else
            {
                // Other JSON formats follow the same callback rule only when the actual-JSON
                // content type setting is on; otherwise they are sent as text/plain.
                if ( JspConstants.ACTUAL_JSON_CONTENT_TYPE )
                {
                    if ( WebUtil.isBlank(baseContext.getCallbackFunctionName()) )
                    {
                        builder.type(MediaType.APPLICATION_JSON_TYPE);
                    }
                    else
                    {
                        builder.type(new MediaType("application", "javascript"));
                    }
                }
                else
                {
                    builder.type(MediaType.TEXT_PLAIN_TYPE);
                }
            }
            builder.entity(jsonStr);
        }

        // add extra headers
        builder.header(HttpHeader.X_XSS_PROTECTION.getName(), HttpHeader.X_XSS_PROTECTION.getValue());
        // Added to every error response, matching the headers BaseProvider adds to requests that
        // pass its checks.
        builder.header(HttpHeader.X_CONTENT_TYPE_OPTIONS.getName(), HttpHeader.X_CONTENT_TYPE_OPTIONS.getValue());

        return builder.build();
    }
}
