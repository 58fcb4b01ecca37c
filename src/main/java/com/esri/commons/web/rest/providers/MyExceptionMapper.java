/*
 * Maps every MyException to an empty 200 OK response, whatever the exception holds.
 */
package com.esri.commons.web.rest.providers;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class MyExceptionMapper implements ExceptionMapper<MyException>
{
    @Override
    public Response toResponse(MyException ex)
    {
        return Response.ok().build();
    }
}
