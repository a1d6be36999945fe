package com.facebook.ads.internal.e;

/** A table column: a is its index in the table's SELECT * rows. */
public class b {
    public final int a;

    /**
     * Package-private, so only this package defines columns.
     */
    b(int index) {
        this.a = index;
    }
}
