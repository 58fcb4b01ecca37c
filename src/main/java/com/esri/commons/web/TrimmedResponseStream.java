/*
 * Writes bytes through to another stream but collapses runs of whitespace (space, tab, CR, LF) to
 * their first byte. Two exceptions keep a byte: an LF directly after a CR that was written, so
 * CRLF pairs survive, and a space while inside braces.
 */
package com.esri.commons.web;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

/**
 * TrimmedResponseStream.
 */
class TrimmedResponseStream extends ServletOutputStream {

    private OutputStream origStream = null;
    /**
     * Starts true, so whitespace at the very start of the output is dropped.
     */
    private boolean previousWasSpace = true;
    /**
     * Counts '{' minus '}' across all bytes written; unbalanced input can drive it negative.
     */
    private int numParentheses = 0;
    private boolean previousCarriageReturnWasWritten = false;

    /**
     * @param origStream
     *            - the original stream to delete whitespace before writing to.
     */
    public TrimmedResponseStream(OutputStream origStream) {
        this.origStream = origStream;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public void write(int b) throws IOException {
        final int NEWLINE = '\n';
        final int CARRIAGE_RETURN = '\r';
        final int SPACE = ' ';
        final int TAB = '\t';

        boolean currentIsSpace = (b == NEWLINE || b == CARRIAGE_RETURN || b == SPACE || b == TAB);

        if (b == '{') {
            numParentheses++;
        } else if (b == '}') {
            numParentheses--;
        }

        // Example: "a  \t b" writes 'a', then the first space; the next space, the tab and the
        // last space are dropped, giving "a b". Inside "{a  b}" both spaces are kept.
        if (!currentIsSpace || !previousWasSpace
            || (previousCarriageReturnWasWritten && b == NEWLINE) || (numParentheses > 0 && b == SPACE)) {

            previousCarriageReturnWasWritten = (b == CARRIAGE_RETURN);

            origStream.write(b);
        } else {
            // A dropped byte breaks a CR-LF pair, so a later LF is not kept on that basis.
            previousCarriageReturnWasWritten = false;
        }

        previousWasSpace = currentIsSpace;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.OutputStream#close()
     */
    @Override
    public void close() throws IOException {
        // Closing also closes the wrapped stream.
        origStream.close();
        super.close();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.OutputStream#flush()
     */
    @Override
    public void flush() throws IOException {
        origStream.flush();
        super.flush();
    }
}
