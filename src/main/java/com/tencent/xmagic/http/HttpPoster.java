/*
 * Sends one JSON body by HTTP POST and returns the reply text, turning every failure into a logged
 * null.
 */
package com.tencent.xmagic.http;

import com.tencent.xmagic.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.light.utils.LightLogUtil;

public class HttpPoster {
    private static final String TAG = "com.tencent.xmagic.http.HttpPoster";

    /**
     * Posts the body as JSON and returns the response body on HTTP 200, or null on any failure.
     */
    public static String post(String url, JSONObject body) {
        // Declared outside the try so the finally block can disconnect whichever later step fails.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // Ten seconds to connect and thirty per read; a timeout is thrown, caught below and
            // ends in null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Only 200 counts as success, so a 201 or 204 reply also returns null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LightLogUtil.e(TAG, "post failed, code " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // The whole reply is buffered in memory and then decoded as UTF-8.
                FileUtil.copyStream(in, buffer);
                return buffer.toString(StandardCharsets.UTF_8.name());
            }
        } catch (Exception e) {
            // Covers a malformed URL, a non-HTTP URL (ClassCastException from the cast above) and
            // any I/O error.
            LightLogUtil.e(TAG, "post failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
