package com.facebook.ads.internal.e;

/** The columns of the events table, in the order that d creates them. */
public class c {
    /**
     * Must follow d's CREATE TABLE order; in d.a(int) rows add 2 for the token columns.
     */
    public static final b a = new b(0); // id
    public static final b b = new b(1); // token_id
    public static final b d = new b(2); // type
    public static final b e = new b(3); // time
    public static final b f = new b(4); // session_time
    public static final b g = new b(5); // session_id
    public static final b h = new b(6); // data
    public static final b i = new b(7); // attempt
}
