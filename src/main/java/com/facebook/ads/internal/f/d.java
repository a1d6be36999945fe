package com.facebook.ads.internal.f;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The second event store: events in m.g's JSON shape, oldest first, in the JSON file FILE in the
 * app's files folder. The file is read once and held in memory until c(Context) writes it back.
 */
public class d {
    public static final String FILE = "stored_events.json";
    /**
     * Null until first loaded and again after c(Context) writes the file; accessed only inside
     * synchronized methods.
     */
    private static JSONArray cache;

    private static File file(Context context) {
        return new File(context.getFilesDir(), FILE);
    }

    private static JSONArray load(Context context) {
        if (cache == null) {
            // Set before reading, so a missing or unparsable file leaves an empty store that is
            // not reread.
            cache = new JSONArray();
            try {
                byte[] json = Files.readAllBytes(file(context).toPath());
                cache = new JSONArray(new String(json, StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
            }
        }
        return cache;
    }

    // The index of the event with that id, or -1
    private static int indexOf(String id) {
        // Reads cache without loading it: before any load, or after a successful c(Context), no id
        // is found.
        for (int i = 0; cache != null && i < cache.length(); i++) {
            JSONObject event = cache.optJSONObject(i);
            if (event != null && id.equals(event.optString("id"))) {
                return i;
            }
        }
        return -1;
    }

    public static synchronized JSONArray a(Context context) {
        return a(context, Integer.MAX_VALUE);
    }

    /** The n oldest events. */
    public static synchronized JSONArray a(Context context, int n) {
        JSONArray events = load(context);
        JSONArray result = new JSONArray();
        for (int i = 0; i < events.length() && i < n; i++) {
            result.put(events.opt(i));
        }
        return result;
    }

    public static synchronized int b(Context context) {
        return load(context).length();
    }

    public static synchronized boolean c(String id) {
        return indexOf(id) >= 0;
    }

    /** Counts one failed upload of the event. */
    public static synchronized void a(String id) {
        int i = indexOf(id);
        if (i >= 0) {
            JSONObject event = cache.optJSONObject(i);
            try {
                // Kept as a string; optInt reads "9" back as 9 and a missing attempt as 0, so the
                // first failure stores "1".
                event.put("attempt", String.valueOf(event.optInt("attempt") + 1));
            } catch (JSONException e) {
            }
        }
    }

    public static synchronized void b(String id) {
        int i = indexOf(id);
        if (i >= 0) {
            cache.remove(i);
        }
    }

    /** Drops the events that reached e.d.MAX_ATTEMPTS and writes the rest back to the file. */
    public static synchronized void c(Context context) {
        JSONArray events = load(context);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event != null
                    && event.optInt("attempt") < com.facebook.ads.internal.e.d.MAX_ATTEMPTS) {
                kept.put(event);
            }
        }
        try {
            Files.write(file(context).toPath(), kept.toString().getBytes(StandardCharsets.UTF_8));
            // A successful write drops the copy so the next call rereads the file; a failed one
            // keeps the filtered copy in memory.
            cache = null;
        } catch (IOException e) {
            cache = kept;
        }
    }
}
