/*
 * A WebApplicationException that offers only the no-argument constructor.
 */
package com.esri.commons.web.rest.providers;

import javax.ws.rs.WebApplicationException;

public class MyException extends WebApplicationException
{
    private static final long serialVersionUID = 1L;

    public MyException()
    {
        super();
    }
}
