package com.facebook.ads.internal.p.a;

/** An HTTP response: a() its status code, e() its body. */
public class n {
    private final int a;
    private final String b;

    /**
     * Package-private: only this package's client builds responses.
     */
    n(int status, String body) {
        this.a = status;
        this.b = body;
    }

    public int a() {
        return this.a;
    }

    public String e() {
        return this.b;
    }
}
