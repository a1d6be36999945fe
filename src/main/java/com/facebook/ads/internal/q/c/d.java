package com.facebook.ads.internal.q.c;

import android.content.Context;

public class d {
    /** The HTTP client that the uploader sends with. */
    public static com.facebook.ads.internal.p.a.a b(Context context) {
        // A new client per call; the client keeps no state.
        return new com.facebook.ads.internal.p.a.a();
    }
}
