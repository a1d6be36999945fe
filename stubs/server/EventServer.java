package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the event server, for the tests and the example: an HTTP server on a free
 * loopback port. It keeps each form field "payload" that it receives and answers a JSON array
 * with {"id": ..., "code": 1} for each event in payload.events, or, when a test sets status to
 * another value, that status with an empty body.
 */
public class EventServer {
    private static EventServer instance;

    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    public volatile int status = 200;

    /** Starts the one server of this JVM and points o.d's property event.server.url at it. */
    public static synchronized EventServer start() throws IOException {
        if (instance == null) {
            instance = new EventServer();
            InetAddress loopback = InetAddress.getLoopbackAddress();
            HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = exchange.getRequestBody().readAllBytes();
                String answer = instance.answer(new String(body, StandardCharsets.UTF_8));
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(instance.status, bytes.length > 0 ? bytes.length : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
            System.setProperty(
                    "event.server.url",
                    "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort()
                            + "/events");
        }
        return instance;
    }

    private String answer(String form) {
        JSONArray result = new JSONArray();
        try {
            for (String field : form.split("&")) {
                if (field.startsWith("payload=")) {
                    String json = URLDecoder.decode(field.substring(8), StandardCharsets.UTF_8);
                    JSONObject payload = new JSONObject(json);
                    this.received.add(payload);
                    JSONArray events = payload.optJSONArray("events");
                    for (int i = 0; events != null && i < events.length(); i++) {
                        String id = events.getJSONObject(i).getString("id");
                        result.put(new JSONObject().put("id", id).put("code", 1));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this.status == 200 ? result.toString() : "";
    }
}
