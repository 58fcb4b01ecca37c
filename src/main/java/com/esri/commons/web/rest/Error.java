/*
 * Holds a numeric code, a message and an optional list of detail lines for one error. The public
 * no-argument constructor and the setter pairs let the JAXB binding named by the root element
 * create and fill instances.
 */
package com.esri.commons.web.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An error as it is sent to clients, in JSON or XML.
 */
@XmlRootElement(name = "error")
public class Error {
	private int code;
	private String message;
	private List<String> details;

	public Error() {
	}

	public Error(int code, String message, List<String> details) {
		this.code = code;
		this.message = message;
		this.details = details;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<String> getDetails() {
		return details;
	}

	public void setDetails(List<String> details) {
		this.details = details;
	}
}
