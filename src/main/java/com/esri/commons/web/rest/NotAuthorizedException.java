/*
 * HttpException variant for authentication and permission failures. Its constructors default the
 * code to 401, it can carry an HTML page string, and it offers four prebuilt shared instances for
 * missing or invalid tokens, forbidden access and required SSL.
 */
package com.esri.commons.web.rest;

import com.esri.commons.web.data.Token;

import java.util.ArrayList;
import java.util.List;

public class NotAuthorizedException extends HttpException {
	private static final long serialVersionUID = 1L;
	
	private String htmlPage = null;

	/**
	 * These are shared instances, so calling setHtmlPage or setCustomErrorObject on one changes it
	 * for every later thrower.
	 */
	public static final NotAuthorizedException TOKEN_REQUIRED_EXCEPTION = new NotAuthorizedException(Token.TOKEN_REQUIRED_ERROR_CODE, "Token Required.", null);
	/**
	 * Carries two detail lines that tell the caller how to recover.
	 */
	public static final NotAuthorizedException TOKEN_INVALID_EXCEPTION  = new NotAuthorizedException(Token.TOKEN_INVALID_ERROR_CODE, "Invalid Token.", null, "Token would have expired, regenerate token and send the request again.", "If the token is generated based on the referrer make sure the referrer information is available with every request in header.");
	public static final NotAuthorizedException FORBIDDEN_EXCEPTION  = new NotAuthorizedException(403, "You do not have permissions to use this resource.", null);
	public static final NotAuthorizedException SSL_REQUIRED_EXCEPTION  = new NotAuthorizedException(403, "SSL Required." , null);
	
	public NotAuthorizedException() {
		this(401, "You are not authorized to use this resource.", null, (String[])null);
	}

	public NotAuthorizedException(String message) {
		this(401, message, null, (String[])null);
	}

	public NotAuthorizedException(Throwable e) {
		this(401, ((e != null) ? e.getMessage() : null), e, (String[])null);
	}

	public NotAuthorizedException(String message, Throwable e) {
		this(401, message, e, (String[])null);
	}

	public NotAuthorizedException(int errorCode, String message, Throwable e) {
		this(errorCode, message, e, (String[])null);
	}

	public NotAuthorizedException(int errorCode, String message, Throwable e, String... details) {
		// super(e) first sets code 500 and the cause's message; the lines below then overwrite
		// both.
		super(e);

		// Unlike the parent, a non-positive code becomes 401, so (0, "x", null) yields 401 rather
		// than 500.
		if (errorCode > 0) {
			this.errorCode = errorCode;
		} else {
			this.errorCode = 401;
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

		// Null entries are dropped; if none remain, details stays null.
		if ((lDetails != null) && (!lDetails.isEmpty())) {
			this.details = lDetails;
		}

		this.message = message;
	}
	
	public String getHtmlPage(){
		return this.htmlPage;
	}
	
	public void setHtmlPage(String htmlPage){
		this.htmlPage = htmlPage;
	}
}
