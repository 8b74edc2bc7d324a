/*
 * Checks the package's own RequestBody and ResponseBody, built on okhttp3's MediaType and okio's
 * Buffer, for charset handling, and checks CardType's lookup from a card number's leading digits.
 */
package com.ralnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralnenor.util.CardType;

import org.junit.Test;

import java.io.IOException;

import okhttp3.MediaType;
import okio.Buffer;
import okio.BufferedSource;

public class HttpBodyTest {

    /**
     * A ResponseBody over fixed bytes. Its content type may be null and its declared length may
     * differ from the bytes, so string() can be handed a short body.
     */
    private static ResponseBody body(final String contentType, final long length, final byte[] bytes) {
        return new ResponseBody() {
            private final Buffer buffer = new Buffer().write(bytes);

            @Override public MediaType contentType() {
                return contentType == null ? null : MediaType.parse(contentType);
            }

            @Override public long contentLength() {
                return length;
            }

            @Override public BufferedSource source() {
                return buffer;
            }
        };
    }

    @Test
    public void requestBodyIsWrittenInItsCharset() throws IOException {
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), "caf\u00e9");
        Buffer sink = new Buffer();
        body.writeTo(sink);

        // text/plain names no charset, so create adds utf-8; the four characters take five bytes
        // because é encodes as two.
        assertEquals("text/plain; charset=utf-8", body.contentType().toString());
        assertEquals(5, body.contentLength());
        assertEquals("caf\u00e9", sink.readUtf8());
    }

    @Test
    public void responseBodyStringUsesTheContentTypeCharset() throws IOException {
        assertEquals("caf\u00e9", body("text/plain; charset=iso-8859-1", 4, new byte[]{'c', 'a', 'f', (byte) 0xE9}).string());
        // With no content type the bytes decode as UTF-8; -1 marks an unknown length.
        assertEquals("caf\u00e9", body(null, -1, "caf\u00e9".getBytes("UTF-8")).string());
        try {
            // Nine bytes are declared and one is present, so string() must throw IOException.
            body(null, 9, new byte[]{'a'}).string();
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void cardTypeFromLeadingDigits() {
        // Only the leading digits count, so the six-digit 476173 gives VISA just as a two-digit
        // prefix would; empty input gives UNKNOWN_CARD.
        assertEquals(CardType.VISA, CardType.fromFirstTwo("476173"));
        assertEquals(CardType.MASTERCARD, CardType.fromFirstTwo("54"));
        assertEquals(CardType.AMERICAN_EXPRESS, CardType.fromFirstTwo("37"));
        assertEquals(CardType.UNKNOWN_CARD, CardType.fromFirstTwo(""));
    }
}
