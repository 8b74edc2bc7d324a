/*
 * Offers two ways to consume a response body: read it as JSON text, or save its bytes to a file
 * and describe that file as JSON.
 */
package com.ralnenor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns an OkHttp response body into JSON. Every failure, reading included, is a
 * ResponseParseException, so ApiClient reports it through onException.
 */
public class ResponseParser {

    /** The body read as a JSON object. */
    public static JSONObject parse(ResponseBody body) throws ResponseParseException {
        try {
            // string() reads the whole body into memory and can be called only once; a JSON array
            // or plain text fails here.
            return new JSONObject(body.string());
        } catch (IOException | JSONException e) {
            throw new ResponseParseException("Response is not a JSON object: " + e.getMessage());
        }
    }

    /** Writes the body to the file and returns {"file": its path, "length": bytes written}. */
    public static JSONObject parse(ResponseBody body, File file) throws ResponseParseException {
        // Opening the stream creates or truncates the file before the body is read, so a failed
        // read leaves the file empty; the try closes the stream on every path.
        try (OutputStream out = new FileOutputStream(file)) {
            // bytes() holds the whole download in memory before the write.
            byte[] bytes = body.bytes();
            out.write(bytes);
            return new JSONObject().put("file", file.getPath()).put("length", bytes.length);
        } catch (IOException | JSONException e) {
            throw new ResponseParseException("Download failed: " + e.getMessage());
        }
    }
}
