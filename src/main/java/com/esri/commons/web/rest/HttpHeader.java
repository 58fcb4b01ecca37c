/*
 * Pairs each response header name with the fixed value to send for it, both read through the
 * getters.
 */
package com.esri.commons.web.rest;

/**
 * Response headers with their values.
 */
public enum HttpHeader {
	CORS                      ("Access-Control-Allow-Origin", "*"),
	/**
	 * VARYORIGIN and VARY share the Vary name with different values, so both reach a response only
	 * when the header is added twice rather than replaced.
	 */
	VARYORIGIN                ("Vary", "Origin"),
	VARY                      ("Vary", "Accept-Encoding"),
	X_FRAME_OPTIONS           ("X-Frame-Options", "SAMEORIGIN"),
	X_XSS_PROTECTION          ("X-XSS-Protection", "1; mode=block"),
	X_CONTENT_TYPE_OPTIONS    ("X-Content-Type-Options", "nosniff"),
	STRICT_TRANSPORT_SECURITY ("Strict-Transport-Security", "max-age=31536000");

	private final String name;
	private final String value;

	private HttpHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
