/*
 * Sends one form-encoded POST with HttpURLConnection and wraps the status and body in an n. An
 * IOException from connecting, writing or reading returns null, so callers can tell a missing
 * response from an error status.
 */
package com.facebook.ads.internal.p.a;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The HTTP client. */
public class a {
    /**
     * POSTs the parameters to url. An error status comes back with its body; null means that no
     * response came at all.
     */
    public n b(String url, p params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.a());
            }
            int status = connection.getResponseCode();
            // From status 400 up the body is read from the error stream, which may be null when
            // the server sent no body; the body then stays empty.
            InputStream in =
                    status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = "";
            if (in != null) {
                try (InputStream stream = in) {
                    body = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return new n(status, body);
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on success and failure alike and releases the connection. It is null only when
            // the URL or openConnection threw before a connection existed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
