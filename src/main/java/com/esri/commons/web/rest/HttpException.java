/*
 * Carries an HTTP error code, a message, optional detail lines and an optional custom error object
 * through JAX-RS as a WebApplicationException. Every shorter constructor delegates to the varargs
 * one, which normalizes the code and the details. JsonUtil reads these getters to build the JSON
 * error body, and uses the custom object instead when it is set.
 */
package com.esri.commons.web.rest;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.WebApplicationException;

import org.codehaus.jackson.annotate.JsonIgnore;

public class HttpException extends WebApplicationException {
	private static final long serialVersionUID = 1L;
	protected int         errorCode = 500; 
	protected List<String>  details = null;
	protected String        message = null;
	protected Object customErrorObject = null;
	
	/**
	 * One shared instance, so setting its custom error object affects every use.
	 */
	public static final HttpException METHOD_NOT_ALLOWED = new HttpException(405, "'GET' method not supported.", null);

	public HttpException() {
		this(500, null, null, (String[])null);
	}

	public HttpException(String message) {
		this(500, message, null, (String[])null);
	}

	public HttpException(Throwable e) {
		this(500, ((e != null) ? e.getMessage() : null), e, (String[])null);
	}

	public HttpException(String message, Throwable e) {
		this(500, message, e, (String[])null);
	}

	public HttpException(int errorCode, String message, Throwable e) {
		this(errorCode, message, e, (String[])null);
	}

	public HttpException(int errorCode, String message, Throwable e, String... details) {
		super(e);

		// A code of zero or less keeps the default 500.
		if (errorCode > 0) {
			this.errorCode = errorCode;
		}

		List<String> lDetails = null;
		if ((details != null) && (details.length > 0)) {
			lDetails = new ArrayList<String>(details.length);
			for (String detail : details) {
				if (detail != null) {
					lDetails.add(detail);
				}
			}
		}

		// Null entries are dropped, and an empty result leaves details null, so ("a", null) gives
		// ["a"] and (null) gives null.
		if ((lDetails != null) && (!lDetails.isEmpty())) {
			this.details = lDetails;
		}

		this.message = message;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public List<String> getDetails() {
		return details;
	}

	/**
	 * Returns the stored message rather than the cause's message.
	 */
	@Override
	public String getMessage() {
		return message;
	}
	
	@JsonIgnore
	public Object getCustomErrorObject() {
		return this.customErrorObject;
	}
	
	@JsonIgnore
	public void setCustomErrorObject(Object customErrorObject) {
		this.customErrorObject = customErrorObject;
	}
}
