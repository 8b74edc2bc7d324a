package com.ralnenor;

import okhttp3.MediaType;
import okhttp3.internal.Util;
import okio.BufferedSource;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * The body of an Http response
 */
public abstract class ResponseBody implements Closeable {

    /** Content-Type for this body */
    public abstract MediaType contentType();

    /**
     * Returns the number of bytes in that stream, or -1 if it not known.
     */
    public abstract long contentLength();

    public abstract BufferedSource source();

    /**
     * Returns the entire response body as a byte array.
     */
    public final byte[] bytes() throws IOException {
        // A declared length over Integer.MAX_VALUE cannot fit in a byte array, so it is refused
        // before reading.
        long contentLength = contentLength();
        if (contentLength > Integer.MAX_VALUE) {
            throw new IOException("Cannot buffer entire body for content length: " + contentLength);
        }

        BufferedSource source = source();
        byte[] bytes;
        try {
            // This reads the whole source, and the source is closed even if reading fails. That
            // means bytes() or string() can be used only once per body.
            bytes = source.readByteArray();
        } finally {
            Util.closeQuietly(source);
        }
        // The check is made only when the length is known; -1 means unknown.
        if (contentLength != -1 && contentLength != bytes.length) {
            throw new IOException("Content-Length and stream length disagree");
        }
        return bytes;
    }

    /**
     * Returns the entire response body as a string.
     */
    public final String string() throws IOException {
        return new String(bytes(), charset().name());
    }

    /** Return the charset from contentType, if possible */
    private Charset charset() {
        MediaType contentType = contentType();
        // UTF-8 is used when there is no content type or it names no charset.
        return contentType != null ? contentType.charset(Util.UTF_8) : Util.UTF_8;
    }

    /** clean up resources */
    @Override
    public void close() {
        Util.closeQuietly(source());
    }
}
