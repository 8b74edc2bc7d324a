package com.ralnenor;

import okhttp3.MediaType;
import okhttp3.internal.Util;
import okio.BufferedSink;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * A request body to be sent.
 */
public abstract class RequestBody {

    /** Returns the content-type for the request */
    public abstract MediaType contentType();

    /**
     * Return the number of bytes that will be written on {@code sink} in a call to {@link #writeTo},
     * or -1 if that count is unknown.
     */
    public long contentLength() throws IOException {
        return -1;
    }

    /** Writes the request to the recipient destination */
    public abstract void writeTo(BufferedSink sink) throws IOException;


    /**
     * A content type without a charset gets UTF-8, and its header is rewritten with ";
     * charset=utf-8" so that it matches the bytes. A null content type means UTF-8 and no content
     * type.
     */
    public static RequestBody create(MediaType contentType, String content) {
        Charset charset = Util.UTF_8;
        if (contentType != null) {
            charset = contentType.charset();
            if (charset == null) {
                charset = Util.UTF_8;
                contentType = MediaType.parse(contentType + "; charset=utf-8");
            }
        }
        byte[] bytes = content.getBytes(charset);
        return create(contentType, bytes);
    }

    public static RequestBody create(final MediaType contentType, byte[] content) {
        return create(contentType, content, 0, content.length);
    }

    /**
     * Offset and count are checked here, when the body is built, before any write. The array is
     * held by reference, so changes made before writeTo are sent.
     */
    public static RequestBody create(final MediaType contentType, final byte[] content, final int offset, final int byteCount) {
        if (content == null) throw new NullPointerException("content == null");
        Util.checkOffsetAndCount(content.length, offset, byteCount);
        return new RequestBody() {
            @Override public MediaType contentType() {
                return contentType;
            }

            @Override public long contentLength() {
                // This is exact, because writeTo writes exactly byteCount bytes.
                return byteCount;
            }

            @Override public void writeTo(BufferedSink sink) throws IOException {
                sink.write(content, offset, byteCount);
            }
        };
    }
}
