package org.tortator.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

/*
 * A simple output stream collecting byte data. The implementation is a simple proxy to a ByteArrayOutputStream.
 */
class XoeServletOutputStream extends ServletOutputStream {
    /**
     * Every byte stays in memory until reset(); size() and getBuffer() show everything written
     * since the last reset.
     */
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public void write(int b) throws IOException {
        buffer.write(b);
    }

    public void write(byte[] array, int off, int len) throws IOException {
        buffer.write(array, off, len);
    }

    ByteArrayOutputStream getBuffer() {
        return buffer;
    }

    void reset() {
        buffer.reset();
    }

    int size() {
        return buffer.size();
    }
}
