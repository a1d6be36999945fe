package com.facebook.ads.internal.e;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The event database: the tokens table and the events table, whose columns c lists. */
public class d extends SQLiteOpenHelper {
    /** g() deletes the events that have failed this many uploads. */
    public static final int MAX_ATTEMPTS = 10;

    public d(Context context) {
        // Database file events.db, version 1; onCreate runs only when that file does not exist
        // yet.
        super(context, "events.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No foreign key: events.token_id may name a missing token, and such events drop out of
        // a(int)'s join.
        db.execSQL("CREATE TABLE tokens (id TEXT PRIMARY KEY, token TEXT)");
        db.execSQL(
                "CREATE TABLE events (id TEXT PRIMARY KEY, token_id TEXT, type TEXT, time REAL,"
                        + " session_time REAL, session_id TEXT, data TEXT,"
                        + " attempt INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    private Cursor query(String sql, String... args) {
        return getReadableDatabase().rawQuery(sql, args);
    }

    /** All tokens. */
    public Cursor f() {
        return query("SELECT * FROM tokens");
    }

    /** All events, oldest first. */
    public Cursor e() {
        return query("SELECT * FROM events ORDER BY time");
    }

    /** One row: the number of events. */
    public Cursor d() {
        return query("SELECT count(*) FROM events");
    }

    /** The n oldest events joined with their tokens, the token columns first. */
    public Cursor a(int n) {
        // LIMIT ? binds n as text, which SQLite converts; a negative n returns every row, 0 none.
        // Tokens are columns 0-1, so events.time is at 2 + c.e.a = 5.
        return query(
                "SELECT tokens.*, events.* FROM events JOIN tokens ON events.token_id = tokens.id"
                        + " ORDER BY events.time LIMIT ?",
                String.valueOf(n));
    }

    /** Counts one failed upload of the event. */
    public void a(String id) {
        getWritableDatabase()
                .execSQL("UPDATE events SET attempt = attempt + 1 WHERE id = ?", new Object[] {id});
    }

    /** Deletes the event and tells whether a row went. */
    public boolean b(String id) {
        return getWritableDatabase().delete("events", "id = ?", new String[] {id}) > 0;
    }

    /** Deletes the events that reached MAX_ATTEMPTS. */
    public void g() {
        // Uses >= so rows past the limit go too, e.g. attempt 10 or 11 with MAX_ATTEMPTS 10.
        getWritableDatabase()
                .execSQL("DELETE FROM events WHERE attempt >= ?", new Object[] {MAX_ATTEMPTS});
    }

    /** Deletes the tokens that no event uses. */
    public void b() {
        // Tokens become unused only once their events are deleted, so this belongs after b(String)
        // and g().
        getWritableDatabase()
                .execSQL(
                        "DELETE FROM tokens WHERE NOT EXISTS"
                                + " (SELECT 1 FROM events WHERE events.token_id = tokens.id)");
    }
}
