package com.esri.commons.web;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;

/**
 * Gzips what is written to it into the wrapped stream. Closing finishes the gzip data and closes
 * the wrapped stream.
 */
class GZipResponseStream extends ServletOutputStream {

    private final GZIPOutputStream gzipStream;

    public GZipResponseStream(OutputStream origStream, int bufferSize) throws IOException {
        this.gzipStream = new GZIPOutputStream(origStream, bufferSize);
    }

    @Override
    public void write(int b) throws IOException {
        gzipStream.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        gzipStream.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        gzipStream.flush();
    }

    @Override
    public void close() throws IOException {
        gzipStream.close();
    }
}
