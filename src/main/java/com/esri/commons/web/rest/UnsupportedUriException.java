package com.esri.commons.web.rest;

/**
 * This is a sub class of HttpException that indicates requested resource is not available.
 *
 */
public class UnsupportedUriException extends HttpException
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates a 404 exception with the default message.
     */
    public UnsupportedUriException()
    {
        // Always status 404. The cast makes null the whole details array rather than a one-element
        // array holding null.
        super(404, "Requested URL is invalid.", null, (String[])null);
    }

    public UnsupportedUriException(String message)
    {
        super(404, message, null, (String[])null);
    }

    public UnsupportedUriException(Throwable e)
    {
        // The message comes from the cause, or is null when there is no cause.
        super(404, (e != null) ? e.getMessage() : null, e, (String[])null);
    }

    public UnsupportedUriException(String message, Throwable e, String... details)
    {
        super(404, message, e, details);
    }
}
