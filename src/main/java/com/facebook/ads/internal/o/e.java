/*
 * Holds one client response string in a private SharedPreferences file: b() reads it and returns
 * an empty string when none is stored, and a() removes it with apply(), which writes
 * asynchronously.
 */
package com.facebook.ads.internal.o;

import android.content.Context;
import android.content.SharedPreferences;

/** The stored client response, sent with the next upload. */
public class e {
    public static final String FILE = "event_client_response";
    public static final String KEY = "client_response";
    private final SharedPreferences a;

    public e(Context context) {
        this.a = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public String b() {
        return this.a.getString(KEY, "");
    }

    public void a() {
        this.a.edit().remove(KEY).apply();
    }
}
