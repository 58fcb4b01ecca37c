/*
 * Wraps a request so that parameter values can be decoded again with the request's character
 * encoding. The constructor does all the work once: when URI re-decoding is requested, the request
 * is a GET and an encoding is known, it builds a private map of re-decoded values. The three
 * parameter getters then read from that map, or fall back to the wrapped request when no map was
 * built. AppFilter sets the request encoding before it creates this wrapper, so that encoding is
 * normally available here.
 */
package com.esri.commons.web;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class RequestWrapper extends HttpServletRequestWrapper {
    private static final Logger COMMONS_LOGGER = Logger.getLogger(RequestWrapper.class.getName());

    private HttpServletRequest origReq = null;

    /**
     * Stays null when no re-decoding took place; every getter treats null as "use the wrapped
     * request".
     */
    private HashMap<String, String[]> params = null;

    /**
     * Constructor.
     *
     * @param origReq
     *            HttpServletRequest
     * @param applyUriEncoding
     *            apply URI encoding or not
     */
    public RequestWrapper(HttpServletRequest origReq, boolean applyUriEncoding) {
        super(origReq);
        this.origReq = origReq;
        applyUriEncoding(applyUriEncoding);
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.ServletRequestWrapper#getParameter(java.lang.String)
     */
    @Override
    public String getParameter(String name) {
        if (params == null) {
            return origReq.getParameter(name);
        }
        String[] values = params.get(name);
        // Returns the first value only; a missing name or an empty array gives null.
        return values != null && values.length > 0 ? values[0] : null;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.ServletRequestWrapper#getParameterMap()
     */
    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Map getParameterMap() {
        return params == null ? origReq.getParameterMap() : (Map)params;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * javax.servlet.ServletRequestWrapper#getParameterValues(java.lang.String)
     */
    @Override
    public String[] getParameterValues(String name) {
        return params == null ? origReq.getParameterValues(name) : params.get(name);
    }

    /**
     * Apply URI based encoding.
     *
     * @param applyUriEncoding
     *            apply URI encoding
     */
    @SuppressWarnings("unchecked")
    private void applyUriEncoding(boolean applyUriEncoding) {
        String encoding = origReq.getCharacterEncoding();
        String method = origReq.getMethod();
        // The issue is only related to GET requests
        if (applyUriEncoding && encoding != null && "get".equalsIgnoreCase(method)) {
            String iso8859 = "ISO-8859-1";
            // Works on a copy, so the wrapped request's map is never written. Replacing a value
            // for a key that already exists during the keySet loop does not change the map's
            // structure, so the iteration stays valid.
            params = new HashMap<>(origReq.getParameterMap());
            for (String param : params.keySet()) {
                String[] oldValues = params.get(param);
                int len = 0;
                if (oldValues != null && (len = oldValues.length) > 0) {
                    String[] encodedValues = new String[len];
                    for (int i = 0; i < len; i++) {
                        try {
                            // Recovers the raw bytes and decodes them again. For example, "é" sent
                            // as UTF-8 bytes C3 A9 but read as ISO-8859-1 becomes "Ã©";
                            // getBytes("ISO-8859-1") gives back C3 A9, and decoding those as UTF-8
                            // yields "é".
                            encodedValues[i] = new String(oldValues[i].getBytes(iso8859), encoding);
                        } catch (Exception e) {
                            COMMONS_LOGGER.log(Level.SEVERE, new StringBuilder().append("Unable to decode '")
                                               .append(oldValues[i]).append("' from ").append(iso8859)
                                               .append(" to ").append(encoding).toString(), e);
                            // If the encoding name is not supported, the undecoded value is kept,
                            // so the parameter is never lost.
                            encodedValues[i] = oldValues[i];
                        }
                    }
                    params.put(param, encodedValues);
                }
            }
        }
    }
}
