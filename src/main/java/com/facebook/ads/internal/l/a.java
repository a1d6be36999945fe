package com.facebook.ads.internal.l;

import android.content.Context;
import android.content.SharedPreferences;

/** The uploader's settings, read from the SharedPreferences file FILE. */
public class a {
    public static final String FILE = "event_upload_settings";

    private static SharedPreferences preferences(Context context) {
        // Read afresh on each call, so values committed to FILE apply at the next read.
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** Whether the file store's events are sent too. */
    public static boolean e(Context context) {
        return preferences(context).getBoolean("send_stored_events", false);
    }

    /** The delay in ms before an upload that m.b.a() schedules. */
    public static long f(Context context) {
        // Default 1000 ms.
        return preferences(context).getLong("upload_delay_ms", 1000);
    }

    /** The delay in ms before an upload that m.b.b() or a missing connection schedules. */
    public static long g(Context context) {
        // Default 300000 ms is 5 minutes.
        return preferences(context).getLong("retry_delay_ms", 300000);
    }

    /** The most events in one batch; 0 or less for no limit. */
    public static int h(Context context) {
        return preferences(context).getInt("max_batch_events", 0);
    }
}
