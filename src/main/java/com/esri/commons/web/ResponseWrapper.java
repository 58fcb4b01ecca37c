package com.esri.commons.web;

import com.esri.commons.web.data.util.WebUtil;
import com.esri.commons.web.rest.HttpException;
import com.esri.commons.web.rest.JspConstants;
import com.esri.commons.web.rest.JspObject;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * ResponseWrapper.
 */
public class ResponseWrapper extends HttpServletResponseWrapper {

    private HttpServletRequest origReq = null;
    private HttpServletResponse origRes = null;
    /**
     * At most one of stream and writer is handed out. The writer either wraps stream (compressed
     * case) or is the container's own writer, in which case stream stays null.
     */
    private ServletOutputStream stream = null;
    private PrintWriter writer = null;
    private List<Integer> errorHttpCodes = null;
    private ServletContext context = null;
    private boolean contentGZipped = true;
    private boolean contentTrimmed = true;

    /**
     * Constructor.
     *
     * @param context
     *            ServletContext
     * @param origReq
     *            HttpServletRequest
     * @param origRes
     *            HttpServletResponse
     */
    public ResponseWrapper(ServletContext context, HttpServletRequest origReq, HttpServletResponse origRes) {
        super(origRes);
        this.origReq = origReq;
        this.origRes = origRes;
        this.context = context;
    }

    /**
     * Done method -- CLEAN up. Closes the output stream so that it can
     * completely finish.
     * <p>
     * This method needs to be called after the processing of the response is
     * finished and the output stream needs to be closed before any cleanup is
     * done.
     * </p>
     */
    public void done() {
        try {
            // Closing the writer also closes any stream it wraps, which finishes compressed
            // output. The stream is closed directly only when no writer was handed out.
            if (writer != null)
                writer.close();
            else if (stream != null)
                stream.close();
        } catch (IOException ignore) {
            // this is not a fatal exception, just ignore it.
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.ServletResponseWrapper#flushBuffer()
     */
    @Override
    public void flushBuffer() throws IOException {
        // When only the container's writer is in use, stream is null and flushing goes to the
        // wrapped response.
        if (stream == null) {
            super.flushBuffer();
            return;
        }
        stream.flush();
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.ServletResponseWrapper#getOutputStream()
     */
    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        if (writer != null) {
            // getWriter() was called before this method
            throw new IllegalStateException("getOutputStream() has already been called");
        }
        if (stream == null) {
            stream = createOutputStream(false);
        }
        return stream;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.ServletResponseWrapper#getWriter()
     */
    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer != null) {
            return writer;
        }

        if (stream != null) {
            // getOutputStream() was called before this method
            throw new IllegalStateException("getWriter() has already been called");
        }

        // A null result means no compression applies. The container's own writer is used instead,
        // so the container keeps its own character encoding.
        stream = createOutputStream(true);

        // Without a compressing stream the original writer is used. The compressing writer encodes
        // in the charset that the response declares.
        writer = stream == null ? origRes.getWriter()
                : new PrintWriter(new OutputStreamWriter(stream, origRes.getCharacterEncoding()));
        return writer;
    }

    /**
     * Create either GZpped or plain output stream.
     *
     * @param forWriter
     *            writer to write or not
     * @return ServletOutputStream
     * @throws IOException
     *             exception
     */
    private ServletOutputStream createOutputStream(boolean forWriter) throws IOException {
        String ae = origReq.getHeader("Accept-Encoding");
        // Compression needs the filter flag and an Accept-Encoding header containing "gzip"
        // anywhere, in any case.
        if (contentGZipped && ae != null && ae.matches("(?i).*gzip.*")) {
            String ctype = origRes.getContentType();

            // Apply gzip compression only for textual content and only if the response has
            // no content length set yet.
            if (ctype != null && ctype.matches("(?i).*(^|\\W)(text|amf)($|\\W).*")
                && !origRes.containsHeader("Content-Length")) {
                // The header is set before any compressed byte is written.
                origRes.setHeader("Content-Encoding", "gzip");
                // Whitespace trimming is applied only to HTML content types, and only on top of
                // compression.
                if (contentTrimmed && ctype.matches("(?i).*(^|\\W)(html)($|\\W).*")) {
                    return new TrimmedResponseStream(new GZipResponseStream(origRes.getOutputStream(), origRes
                                                                            .getBufferSize()));
                } else {
                    return new GZipResponseStream(origRes.getOutputStream(), origRes.getBufferSize());
                }
            }
        }
        // No need to compress, either client doesn't support it or content is not suitable.
        // Returns null if No GZipping is needed for a writer, since it is not
        // guaranteed that getOutputStream will be called
        return forWriter ? null : origRes.getOutputStream();
    }

    /**
     * Handle custom error.
     *
     * @param errorCode
     *            errorCode
     * @param message
     *            errorMessage
     * @return status true or false
     */
    public boolean handleCustomError(int errorCode, String message) {
        // Only codes listed in errorHttpCodes are forwarded to the error page. Any exception while
        // doing so returns false, and sendError then falls back to the container's handling.
        if (errorHttpCodes != null && errorHttpCodes.contains(errorCode)) {
            try {
                JspObject jspObject = new JspObject();
                jspObject.getResources().put("titlebar", JspConstants.APPLICATION_TITLE_BAR);
                jspObject.getResources().put("headerLeft", JspConstants.APPLICATION_TITLE);
                jspObject.getResources().put("cssFile", "/static/esri-rest.css");
                jspObject.getBreadcrumbs().put(context.getContextPath() + JspConstants.DEFAULT_PAGE,
                        JspConstants.APPLICATION_HOME_LABEL);

                HttpException exception = new HttpException(errorCode, message, null,
                                                            "Please check the URL for validity.");
                jspObject.setObject(exception);

                origReq.setAttribute("it", jspObject);
                // The status is set before the forward, so the error page is served with the
                // original error code.
                origRes.setStatus(errorCode);
                origReq.getRequestDispatcher("/www/commons/generic-error.jsp").forward(origReq, origRes);
                return true;
            } catch (Exception ignore) {
                // this is not a fatal exception, just return failure
                return false;
            }
        }
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.http.HttpServletResponseWrapper#sendError(int)
     */
    @Override
    public void sendError(int errorCode) throws IOException {
        boolean status = handleCustomError(errorCode, null);
        // The container's sendError runs only when no custom page was forwarded.
        if (!status) {
            super.sendError(errorCode);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.http.HttpServletResponseWrapper#sendError(int,
     * java.lang.String)
     */
    @Override
    public void sendError(int errorCode, String errorMessage) throws IOException {
        boolean status = handleCustomError(errorCode, errorMessage);
        if (!status) {
            super.sendError(errorCode, errorMessage);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.http.HttpServletResponseWrapper#addHeader(java.lang.String,
     * java.lang.String)
     */
    @Override
    public void addHeader(String name, String value) {
        String updatedValue = value;
        // A charset taken from the request encoding is appended when none is given. For example,
        // with UTF-8, "text/html" and "text/html;" both become "text/html; charset=UTF-8".
        if (!WebUtil.isBlank(name) && name.equalsIgnoreCase("Content-Type") && !WebUtil.isBlank(value)
                && value.indexOf("charset=") < 0) {
            updatedValue = new StringBuilder().append(value).append(value.endsWith(";") ? "" : ";")
                    .append(" charset=").append(origReq.getCharacterEncoding()).toString();
        }
        super.addHeader(name, updatedValue);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * javax.servlet.http.HttpServletResponseWrapper#setCharacterEncoding(java.lang
     * .String)
     */
    @Override
    public void setCharacterEncoding(String charset) {
        super.setCharacterEncoding(charset);
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.http.HttpServletResponseWrapper#setContentType(java.lang
     * .String)
     */
    @Override
    public void setContentType(String type) {
        String contentTypeValue = type;
        if (!WebUtil.isBlank(type)) {
            // setContentType applies the same charset rule as addHeader for Content-Type.
            if (type.indexOf("charset=") < 0) {
                contentTypeValue = new StringBuilder().append(type).append(type.endsWith(";") ? "" : ";")
                        .append(" charset=").append(origReq.getCharacterEncoding()).toString();
            }
        }
        super.setContentType(contentTypeValue);
    }

    /**
     * Sets the error http codes.
     *
     * @param errorHttpCodes the new error http codes
     */
    public void setErrorHttpCodes(List<Integer> errorHttpCodes) {
        this.errorHttpCodes = errorHttpCodes;
    }

    /**
     * Sets the content gzipped.
     *
     * @param contentGZipped
     *            the new content gzipped
     */
    public void setContentGZipped(boolean contentGZipped) {
        this.contentGZipped = contentGZipped;
    }

    /**
     * Sets the content trimmed.
     *
     * @param contentTrimmed
     *            the new content trimmed
     */
    public void setContentTrimmed(boolean contentTrimmed) {
        this.contentTrimmed = contentTrimmed;
    }
}
