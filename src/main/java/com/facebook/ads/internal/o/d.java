package com.facebook.ads.internal.o;

public class d {
    /** The event server's URL, from the system property event.server.url. */
    public static String b() {
        // Read on each call, so a property set later takes effect.
        return System.getProperty("event.server.url", "http://127.0.0.1:8080/events");
    }
}
