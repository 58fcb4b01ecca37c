package com.esri.commons.web.rest;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The model that a JSP view receives as "it": page resources, breadcrumbs (link to label, in
 * order) and the object to show.
 */
public class JspObject {
	private final Map<String, String> resources = new HashMap<String, String>();
	private final Map<String, String> breadcrumbs = new LinkedHashMap<String, String>();
	private Object object = null;

	public Map<String, String> getResources() {
		return resources;
	}

	public Map<String, String> getBreadcrumbs() {
		return breadcrumbs;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}
}
