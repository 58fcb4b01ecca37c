/*
 * Checked exception that carries an HTTP-style error code and optional detail lines alongside the
 * message and cause.
 */
package com.esri.commons.web.rest;

import java.util.ArrayList;
import java.util.List;

public class JsonConverterException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int errorCode;
	private final List<String> details;

	public JsonConverterException(int errorCode, String message, Throwable e,
			String... details) {
		super(message, e);

		// Non-positive codes become 500, so 0 or -1 gives 500.
		int code = 500;
		if (errorCode > 0) {
			code = errorCode;
		}

		this.errorCode = code;

		List<String> lDetails = null;
		if (details != null && details.length > 0) {
			lDetails = new ArrayList<String>(details.length);
			for (String detail : details) {
				if (detail != null) {
					lDetails.add(detail);
				}
			}
		}

		// Null detail entries are skipped; if none remain, details is null rather than an empty
		// list.
		if (lDetails != null && !lDetails.isEmpty()) {
			this.details = lDetails;
		} else {
			this.details = null;
		}
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	public List<String> getDetails() {
		return this.details;
	}
}
