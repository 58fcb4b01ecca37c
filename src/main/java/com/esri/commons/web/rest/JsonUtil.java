/*
 * Converts between JSON and Java objects using four Jackson mappers that differ only in null-field
 * inclusion and indentation. Reading uses the compact mapper that includes nulls, and returns null
 * on any failure after logging. Writing substitutes an error object for null inputs or an
 * HttpException, chooses a mapper from the format and the includeNull flag, serializes the value,
 * and can wrap the result in a validated JSONP callback.
 */
package com.esri.commons.web.rest;

import com.esri.commons.web.data.util.WebUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public final class JsonUtil {
	private static final Logger COMMONS_LOGGER = Logger.getLogger(JsonUtil.class.getName());
	private static final ObjectMapper MAPPER_NON_NULL_INDENT = new ObjectMapper();
	private static final ObjectMapper MAPPER_NON_NULL_NOINDENT = new ObjectMapper();
	private static final ObjectMapper MAPPER_NULL_INDENT = new ObjectMapper();
	private static final ObjectMapper MAPPER_NULL_NOINDENT = new ObjectMapper();
	public static final String SUCCESS = "success";
	public static final String FAILURE = "failure";
	/**
	 * Accepts a JavaScript identifier followed by .name or [digits] segments: "cb" and
	 * "app.handlers[2]" match, while "alert(1)" and "a b" do not.
	 */
	private static final Pattern CALLBACK_NAME_PATTERN = Pattern.compile("^[A-Za-z_$][\\w$]*(?:\\.[A-Za-z_$][\\w$]*|\\[\\d+\\])*$");

	static {
		MAPPER_NON_NULL_INDENT.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
		MAPPER_NON_NULL_INDENT.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
		
		MAPPER_NON_NULL_NOINDENT.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
		MAPPER_NON_NULL_NOINDENT.configure(SerializationConfig.Feature.INDENT_OUTPUT, false);
		
		MAPPER_NULL_INDENT.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
		
		MAPPER_NULL_NOINDENT.configure(SerializationConfig.Feature.INDENT_OUTPUT, false);
	}

	private JsonUtil() {
	}

	/**
	 * The finally block always closes the stream, whether reading succeeds or fails.
	 */
	public static <T> T fromJsonStream(InputStream jsonStream, Class<T> expectedType) {
		if (jsonStream == null) {
			return null;
		}

		T result = null;
		try {
			result = MAPPER_NULL_NOINDENT.readValue(jsonStream, expectedType);
		} catch (Exception e) {
			COMMONS_LOGGER.severe(e.getMessage());

			if (COMMONS_LOGGER.isLoggable(Level.FINE)) {
				e.printStackTrace();
			}
		} finally {
			try {
				jsonStream.close();
			} catch (IOException e) {
			}
		}

		return result;
	}

	public static <T> T fromJson(String jsonStr, Class<T> expectedType) {
		try {
			// A parse failure and the JSON literal null both yield null.
			return MAPPER_NULL_NOINDENT.readValue(jsonStr, expectedType);
		} catch (Exception e) {
			COMMONS_LOGGER.severe(e.getMessage());

			if (COMMONS_LOGGER.isLoggable(Level.FINE)) {
				e.printStackTrace();
			}
		}

		return null;
	}

	public static String generateObjectToJsonString(Format format, Object objToConvert, String callbackFunctionName) {
		return generateObjectToJsonString(format, objToConvert, callbackFunctionName, true);
	}

	public static <T> String generateObjectToJsonString(Format format, T objToConvert, String callbackFunctionName, boolean includeNull) {
		ObjectMapper mapper = null;

		Object lObjToConvert = null;

		// A null format or a null object is replaced by an Error body with code 500.
		if (format == null) {
			lObjToConvert = JsonUtil.generateJsonErrorFromException(new HttpException("Format not specified."));
		} else if (objToConvert == null) {
			lObjToConvert = JsonUtil.generateJsonErrorFromException(new HttpException("Object to convert JSON not specified."));
		} else {
			lObjToConvert = objToConvert;
		}
		// This check runs after the null checks, so an HttpException input is rendered as its
		// custom error object if one is set, otherwise as an Error built from its code, message
		// and details.
		if (objToConvert instanceof HttpException) {
			HttpException he = (HttpException) objToConvert;
			if ((lObjToConvert = he.getCustomErrorObject()) == null) {
				lObjToConvert = JsonUtil.generateJsonErrorFromException(he);
			}
		}

		// PJSON and TJSON are indented; every other format, including null, is compact, and
		// includeNull false omits null properties.
		if (includeNull) {
			if ((format == Format.PJSON) || (format == Format.TJSON)) {
				mapper = MAPPER_NULL_INDENT;
			} else {
				mapper = MAPPER_NULL_NOINDENT;
			}
		} else if ((format == Format.PJSON) || (format == Format.TJSON)) {
			mapper = MAPPER_NON_NULL_INDENT;
		} else {
			mapper = MAPPER_NON_NULL_NOINDENT;
		}

		String jsonStr = null;
		try {
			jsonStr = mapper.writeValueAsString(lObjToConvert);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure, the exception's message is serialized as an error instead; if that also
			// fails, jsonStr stays null.
			try {
				jsonStr = mapper.writeValueAsString(JsonUtil.generateJsonErrorFromException(new HttpException(e.getMessage(), e.getCause())));
			} catch (Exception ex) {
				COMMONS_LOGGER.severe(e.getMessage());

				if (COMMONS_LOGGER.isLoggable(Level.FINE)) {
					e.printStackTrace();
				}
			}
		}

		if (!WebUtil.isBlank(callbackFunctionName)) {
			// A name that fails the pattern discards jsonStr and returns an unwrapped 400 error
			// body.
			if (!CALLBACK_NAME_PATTERN.matcher(callbackFunctionName).matches()) {
				try {
					return mapper.writeValueAsString(JsonUtil.generateJsonErrorFromException(new HttpException(400, "Invalid callback function name.", null)));
				} catch (Exception e) {
					COMMONS_LOGGER.severe(e.getMessage());
					return null;
				}
			}
			// For example, callback "cb" with jsonStr {"a":1} gives cb({"a":1});
			return callbackFunctionName + "(" + jsonStr + ");";
		}

		return jsonStr;
	}

	public static Error generateJsonErrorFromException(HttpException e) {
		return new Error(e.getErrorCode(), e.getMessage(), e.getDetails());
	}

	/**
	 * Builds a new mutable map on each call, so callers may alter it without affecting other
	 * callers.
	 */
	public static Map<String, String> getSuccessObject() {
		Map<String, String> success = new HashMap<String, String>(1);
		success.put("status", "success");

		return success;
	}
}
