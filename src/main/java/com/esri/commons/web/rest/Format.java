/*
 * Maps a request format name to one of seven enum constants, falling back to HTML, and prints each
 * constant as its lowercase name.
 */
package com.esri.commons.web.rest;

import com.esri.commons.web.data.util.WebUtil;

import java.util.Locale;

public enum Format {
	JSON    ("json"),
	PJSON   ("pjson"),
	TJSON   ("tjson"),
	XML     ("xml"),
	HTML    ("html"),
	JSAPI   ("jsapi"),
	GEOJSON ("geojson");
	
	private String description = null;
	private Format(String description) {
		this.description = description;
	}
	
	public static Format getDefaultFormat() {
		return HTML;
	}
	
	/**
	 * Matching ignores case, so "PJson" gives PJSON; null, blank or unknown names such as "csv"
	 * give HTML.
	 */
	public static Format getFormat(String strFormat) {
		if (WebUtil.isBlank(strFormat)) {
			return Format.HTML;
		}

		try {
			return Format.valueOf(strFormat.toUpperCase(Locale.ROOT));
		} catch (Exception ignore) {
		}

		return Format.HTML;
	}
	
	@Override
	public String toString() {
		return description;
	}
}
