/*
 * Collects parameters in insertion order and encodes them for a.b as a UTF-8 form body, for
 * example key=a+b&x=1.
 */
package com.facebook.ads.internal.p.a;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Request parameters, sent as a form-encoded body. */
public class p {
    /**
     * A LinkedHashMap keeps the order of insertion; setting a key again replaces its value in
     * place.
     */
    private final Map<String, String> a = new LinkedHashMap<>();

    public void a(String key, String value) {
        this.a.put(key, value);
    }

    byte[] a() {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : this.a.entrySet()) {
            // The '&' goes only between pairs, so an empty map gives an empty body.
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }
}
