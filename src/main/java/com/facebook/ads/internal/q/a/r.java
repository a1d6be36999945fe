package com.facebook.ads.internal.q.a;

import java.util.Locale;

public class r {
    /** A time in seconds, rounded to ms, in plain decimal notation whatever the locale. */
    public static String a(double seconds) {
        return String.format(Locale.US, "%.3f", seconds);
    }
}
