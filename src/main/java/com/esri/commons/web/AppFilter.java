package com.esri.commons.web;

import com.esri.commons.web.data.util.WebUtil;
import com.esri.commons.web.rest.HttpHeader;
import com.esri.commons.web.rest.JspConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * AppFilter.
 */
public class AppFilter implements Filter {
    private static final Logger COMMONS_LOGGER = Logger.getLogger(AppFilter.class.getName());

    private ServletContext context = null;

    /* Initialization Parameters.  */
    public static final String CHARACTER_ENCODING = "characterEncoding";
    public static final String DEFAULT_CHARACTER_ENCODING = "UTF-8";
    public static final int DEFAULT_BUFFER_SIZE = 8192;
    public static final String RECORDS_DELIMITER = ";";

    public static final String BUFFER_SIZE_INIT_PARAM_NAME = "bufferSize";
    public static final String APPLY_URI_ENCODING_INIT_PARAM_NAME = "applyUriEncoding";
    public static final String TRACE_LEVEL_INIT_PARAM_NAME = "traceLevel";
    public static final String LOG_TIME_INIT_PARAM_NAME = "logTime";
    public static final String CONTENT_GZIP_INIT_PARAM_NAME = "contentGZipped";
    public static final String CONTENT_TRIM_INIT_PARAM_NAME = "contentTrimmed";
    public static final String ERROR_HTTP_CODES_INIT_PARAM_NAME = "errorHttpCodes";

    public static final String DISABLED_FORMATS_PARAM_NAME = "disabledFormats";
    public static final String CORS_ENABLE_PARAM_NAME = "corsEnable";

    /* Internal instance variables that holds the filter configuration parameters after doing the defaulting.  */
    private String characterEncoding = DEFAULT_CHARACTER_ENCODING;
    /**
     * Each default below stays in effect when its init parameter is blank or fails to parse.
     */
    private int bufferSize = DEFAULT_BUFFER_SIZE;
    private boolean applyUriEncoding = false;
    /**
     * -1 disables tracing. 0 logs the remote address, 1 adds the URI and query, 2 adds parameters,
     * 3 adds the session id, and 4 or more adds headers.
     */
    private int traceLevel = -1;
    private boolean logTime = false;
    private boolean contentGZipped = true;
    private boolean contentTrimmed = true;
    /**
     * null means no custom error pages. init never leaves this as an empty list.
     */
    private List<Integer> errorHttpCodes = null;

    private String disabledFormats = null;
    private boolean corsEnable = false;

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    @Override
    public void init(FilterConfig config) throws ServletException {
        context = config.getServletContext();

        String paramValue = config.getInitParameter(CHARACTER_ENCODING);
        if (!WebUtil.isBlank(paramValue)) {
            characterEncoding = paramValue.trim();
        }

        paramValue = config.getInitParameter(APPLY_URI_ENCODING_INIT_PARAM_NAME);
        if (!WebUtil.isBlank(paramValue)) {
            try {
                // parseBoolean never throws. Any value other than "true" (ignoring case) gives
                // false.
                applyUriEncoding = Boolean.parseBoolean(paramValue.trim());
            } catch (Exception ignore) {
                // this is not a fatal exception, ignore it
            }
        } else {
            // No value was specified Auto-configuration mode
            // Try to determine the server and set uriDecode flag for servers that do not handle encoding of params properly.
            paramValue = config.getServletContext().getServerInfo();
            // Only a server info string containing "tomcat" turns this on. Any other server keeps
            // false.
            if (!WebUtil.isBlank(paramValue)) {
                paramValue = paramValue.trim().toLowerCase(Locale.getDefault());
                if (paramValue.contains("tomcat")) {
                    applyUriEncoding = true;
                } else if (paramValue.contains("weblogic") || paramValue.contains("websphere")) {
                    applyUriEncoding = false;
                }
            }
        }

        // trace.level
        paramValue = config.getInitParameter(TRACE_LEVEL_INIT_PARAM_NAME);
        if (!WebUtil.isBlank(paramValue)) {
            try {
                traceLevel = Integer.parseInt(paramValue.trim());
            } catch (Exception ignore) {
                // this is not a fatal exception, ignore it
            }
        }
        // logTime
        paramValue = config.getInitParameter(LOG_TIME_INIT_PARAM_NAME);
        if (!WebUtil.isBlank(paramValue)) {
            try {
                logTime = Boolean.parseBoolean(paramValue.trim());
            } catch (Exception ignore) {
                // this is not a fatal exception, ignore it
            }
        }
        // isContentGZip
        paramValue = config.getInitParameter(CONTENT_GZIP_INIT_PARAM_NAME);
        if (!WebUtil.isBlank(paramValue)) {
            try {
                contentGZipped = Boolean.parseBoolean(paramValue.trim());
            } catch (Exception ignore) {
                // this is not a fatal exception, ignore it
            }
        }
        // isContentTrimmed
        paramValue = config.getInitParameter(CONTENT_TRIM_INIT_PARAM_NAME);
        if (!WebUtil.isBlank(paramValue)) {
            try {
                contentTrimmed = Boolean.parseBoolean(paramValue.trim());
            } catch (Exception ignore) {
                // this is not a fatal exception, ignore it
            }
        }
        // bufferSize
        paramValue = config.getInitParameter(BUFFER_SIZE_INIT_PARAM_NAME);
        if (!WebUtil.isBlank(paramValue)) {
            try {
                // Any integer is accepted here. This value also caps the ".buf" request parameter
                // in doFilter.
                bufferSize = Integer.parseInt(paramValue.trim());
            } catch (Exception ignore) {
                // this is not a fatal exception, ignore it
            }
        }
        // errorHttpCodes
        paramValue = config.getInitParameter(ERROR_HTTP_CODES_INIT_PARAM_NAME);
        if (!WebUtil.isBlank(paramValue)) {
            // Tokens are not trimmed, and bad ones are skipped. For example, "404;500;abc" gives
            // [404, 500], "404; 500" gives only [404], and "abc" alone leaves null.
            StringTokenizer st = new StringTokenizer(paramValue.trim(), RECORDS_DELIMITER);
            errorHttpCodes = new ArrayList<>();
            while (st.hasMoreTokens()) {
                try {
                    errorHttpCodes.add(Integer.valueOf(st.nextToken()));
                } catch (Exception ignore) {
                    // this is not a fatal exception, skip the code; there is no default value.
                }
            }
            if (errorHttpCodes != null && errorHttpCodes.isEmpty()) {
                errorHttpCodes = null;
            }
        }

        // Feed Disable Format
        paramValue = config.getInitParameter(DISABLED_FORMATS_PARAM_NAME);
        if (!WebUtil.isBlank(paramValue)) {
            try {
                disabledFormats = paramValue.trim();
            } catch (Exception ignore) {
                // this is not a fatal exception, ignore it
            }
        }
        // Feed CORS Enable Flag
        paramValue = config.getInitParameter(CORS_ENABLE_PARAM_NAME);
        if (!WebUtil.isBlank(paramValue)) {
            try {
                corsEnable = Boolean.parseBoolean(paramValue.trim());
            } catch (Exception ignore) {
                // this is not a fatal exception, ignore it
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.Filter#destroy()
     */
    @Override
    public void destroy() { }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
     * javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpServRequest = (HttpServletRequest)request;
        HttpServletResponse httpServResponse = (HttpServletResponse)response;

        // timestamp checking
        long start = -1;
        if (logTime) {
            // start is only meaningful when logTime is set, which is also the only case where it
            // is read.
            start = System.currentTimeMillis();
        }

        try {
            String ce = httpServRequest.getCharacterEncoding();
            // The default applies only when the client sent no encoding. It is set before the
            // ".buf" parameter is read, because the encoding has no effect once parameters have
            // been parsed.
            if (ce == null || ce.length() <= 0) {
                httpServRequest.setCharacterEncoding(characterEncoding);
            }

            // Set the output buffer size for the response.
            int bsize = bufferSize;
            String buf = httpServRequest.getParameter(".buf");
            if (buf != null) {
                try {
                    // In case some one set the .buf paramter, honor it within the configured buffer size.
                    int requested = Integer.parseInt(buf.trim());
                    // The requested size is honoured only within 1..bufferSize. With bufferSize
                    // 8192, ".buf=4096" gives 4096, while 20000, 0 or "x" give 8192.
                    if (requested > 0 && requested <= bufferSize) {
                        bsize = requested;
                    }
                } catch (Exception ignore) {
                    // this is not a fatal exception.
                }
            }

            // Reset the response and set its buffer size
            httpServResponse.reset();
            // setBufferSize has to follow the reset and precede any content. Every header below is
            // added after the reset, so the reset does not clear it.
            httpServResponse.setBufferSize(bsize);

            // If disabled formats are to be disallowed, set it in the request
            if (!WebUtil.isBlank(disabledFormats)) {
                httpServRequest.setAttribute(DISABLED_FORMATS_PARAM_NAME, disabledFormats);
            }

            // See if the CORS Enabling response header is to be set.
            if (corsEnable) {
                // The CORS header is sent only for requests that carry an Origin header.
                if (httpServRequest.getHeader("Origin") != null) {
                    httpServResponse.addHeader(HttpHeader.CORS.getName(), HttpHeader.CORS.getValue());
                }
            }

            // tell the reverse proxy to vary the cache by domain
            httpServResponse.addHeader(HttpHeader.VARYORIGIN.getName(), HttpHeader.VARYORIGIN.getValue());

            // Ensure common headers are always present.
            if (JspConstants.COMMON_HEADERS != null && !JspConstants.COMMON_HEADERS.isEmpty()) {
                for (Map.Entry<String, String> entry : JspConstants.COMMON_HEADERS.entrySet()) {
                    httpServResponse.addHeader(entry.getKey(), entry.getValue());
                }
            }

            // The wrappers are built per request. The filter-wide flags and error codes are passed
            // to the response wrapper before the chain runs, because it reads them when the
            // servlet first asks for output.
            RequestWrapper reqWrapper = new RequestWrapper(httpServRequest, applyUriEncoding);
            ResponseWrapper resWrapper = new ResponseWrapper(context, reqWrapper, httpServResponse);
            resWrapper.setContentGZipped(contentGZipped);
            resWrapper.setContentTrimmed(contentTrimmed);
            resWrapper.setErrorHttpCodes(errorHttpCodes);

            trace(reqWrapper);

            chain.doFilter(reqWrapper, resWrapper);

            trace(resWrapper);

            // Not only let the servlet finish, it must flush it's work.
            resWrapper.done();

            // The measured time includes the chain and the closing of the wrapper's output.
            if (logTime && COMMONS_LOGGER.isLoggable(Level.FINE)) {
                COMMONS_LOGGER.fine("Time (ms): " + (System.currentTimeMillis() - start));
            }
        } catch (Throwable e) {
            // Any failure while handling the request resets the response and goes on to the
            // container's error handling.
            try {
                // reset discards buffered output. If the response is already committed, reset
                // throws and the failure is ignored.
                httpServResponse.reset();
            } catch (Exception ignore) {
                // this is not a fatal exception, ignore it.
            }
            throw new ServletException(e);
        }
    }

    /**
     * Trace the request if logging is enabled.
     *
     * @param request
     *            HttpServletRequest
     */
    private void trace(HttpServletRequest request) {
        // A negative traceLevel turns off tracing of both requests and responses.
        if (traceLevel < 0) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("---- Remote addr=" + request.getRemoteAddr());
        if (traceLevel > 0) {
            sb.append("\nRequest URI: " + request.getRequestURI() + " Query String: "
                      + request.getQueryString());
            if (traceLevel > 1) {
                sb.append("\nParameters: ");
                Enumeration<String> names = request.getParameterNames();
                while (names.hasMoreElements()) {
                    String name = names.nextElement();
                    // Parameter names containing "password" in any case are logged with a
                    // placeholder instead of their value.
                    sb.append("[" + name + ": "
                              + (name.matches("(?i).*password.*") ? "<passwords never logged>" : request.getParameter(name))
                              + "] ");
                }
                if (traceLevel > 2) {
                    sb.append("\nSession ID (SHOULD ALWAYS BE NULL): " + request.getRequestedSessionId());
                    if (traceLevel > 3) {
                        sb.append("\nHeaders: ");
                        Enumeration<String> names1 = request.getHeaderNames();
                        while (names1.hasMoreElements()) {
                            String name = names1.nextElement();
                            sb.append("[" + name + ": " + request.getHeader(name) + "] ");
                        }
                    }
                }
            }
        }
        if (COMMONS_LOGGER.isLoggable(Level.FINE)) {
            COMMONS_LOGGER.fine(sb.toString());
        }
    }

    private void trace(HttpServletResponse response) {

        if (traceLevel < 0) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("--------- Response Information ---------------");
        sb.append("\n\t Character Encoding :");
        sb.append(response.getCharacterEncoding());
        sb.append("\n\t Content Type :");
        sb.append(response.getContentType());
        sb.append("\n\t Locale :");
        sb.append(response.getLocale());

        if (COMMONS_LOGGER.isLoggable(Level.FINE)) {
            COMMONS_LOGGER.fine(sb.toString());
        }
    }
}
