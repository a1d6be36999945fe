/*
 * Checks m.g on a real SQLite database and the JSON file store: batch building, merging file
 * events in time order, handling server result codes, and cleanup at the attempt limit. Each test
 * inserts events e1, e3 and e5 at times 1, 3 and 5, out of order, to check ordering. tearDown
 * flushes f.d's static cache so the next test reads the file afresh.
 */
package com.facebook.ads.internal.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** m.g as m.b uses it, on a real database and a real file for the second store. */
@RunWith(RobolectricTestRunner.class)
public class EventBatchTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final com.facebook.ads.internal.e.d database =
            new com.facebook.ads.internal.e.d(context);
    private final g events = new g(context, database);
    private final File file = new File(context.getFilesDir(), com.facebook.ads.internal.f.d.FILE);
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        db = database.getWritableDatabase();
        // No event uses t3. The full batch still lists it, but the capped batch and the cleanup
        // leave it out.
        db.execSQL("INSERT INTO tokens VALUES ('t1', 'one'), ('t2', 'two'), ('t3', 'unused')");
        insert("e3", "t2", 3);
        insert("e1", "t1", 1);
        insert("e5", "t1", 5);
    }

    @After
    public void tearDown() {
        com.facebook.ads.internal.f.d.c(context); // ends the file store's in-memory copy
    }

    private void insert(String id, String token, double time) {
        db.execSQL("INSERT INTO events (id, token_id, type, time, session_time, session_id, data)"
                + " VALUES (?, ?, 'view', ?, 0.5, 's', '{\"k\":1}')",
                new Object[] {id, token, time});
    }

    /**
     * commit() stores the settings synchronously before g reads them. A maxEvents of 0 means no
     * limit.
     */
    private void settings(int maxEvents, boolean sendStored) {
        context.getSharedPreferences(com.facebook.ads.internal.l.a.FILE, 0).edit()
                .putInt("max_batch_events", maxEvents).putBoolean("send_stored_events", sendStored)
                .commit();
    }

    private void store(String json) throws Exception {
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    static String ids(JSONArray array) throws Exception {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            ids.append(array.getJSONObject(i).getString("id")).append(' ');
        }
        return ids.toString().trim();
    }

    /**
     * Returns the attempt column as text, or "deleted" when the row is gone, so one assertion
     * covers both outcomes.
     */
    private String attempt(String id) {
        String sql = "SELECT attempt FROM events WHERE id = ?";
        try (Cursor cursor = db.rawQuery(sql, new String[] {id})) {
            return cursor.moveToFirst() ? cursor.getString(0) : "deleted";
        }
    }

    @Test
    public void batchHoldsAllEventsOldestFirstWithTheirTokens() throws Exception {
        JSONObject batch = events.a();
        assertEquals("{\"t1\":\"one\",\"t2\":\"two\",\"t3\":\"unused\"}",
                batch.getString("tokens"));
        assertEquals("e1 e3 e5", ids(batch.getJSONArray("events")));
        // Times become three-decimal strings, so 1 becomes "1.000". data is nested as a JSON
        // object, not text, and attempt is a string.
        assertEquals("{\"id\":\"e1\",\"token_id\":\"t1\",\"type\":\"view\",\"time\":\"1.000\","
                + "\"session_time\":\"0.500\",\"session_id\":\"s\",\"data\":{\"k\":1},"
                + "\"attempt\":\"0\"}",
                batch.getJSONArray("events").getString(0));
        // With no cap every event fits in the batch, so c() reports nothing left waiting.
        assertFalse(events.c());
    }

    @Test
    public void cappedBatchMergesTheFileStoreInTimeOrder() throws Exception {
        // A cap of 3 with the file store on: the five events at times 1 to 5 interleave by time,
        // so the batch takes e1, f2 and e3.
        settings(3, true);
        store("[{\"id\":\"f2\",\"time\":\"2.000\"},{\"id\":\"f4\",\"time\":\"4.000\"}]");
        JSONObject batch = events.a();
        assertEquals("e1 f2 e3", ids(batch.getJSONArray("events")));
        // Only the batched events' tokens are sent, so t3 drops out.
        assertEquals("{\"t1\":\"one\",\"t2\":\"two\"}", batch.getString("tokens"));
        assertTrue(events.c());

        // Acknowledged: 2 of 5 are left, fewer than a batch, and they still count as waiting.
        assertTrue(events.a(new JSONArray("[{\"id\":\"e1\",\"code\":1},{\"id\":\"f2\",\"code\":1},"
                + "{\"id\":\"e3\",\"code\":1}]")));
        assertTrue(events.c());
        assertEquals("f4 e5", ids(events.a().getJSONArray("events")));
    }

    @Test
    public void serverCodesDeleteOrCountAttempts() throws Exception {
        settings(0, true);
        // With no cap the batch is f1 (0.5), e1, e3, e5, f2 (9).
        store("[{\"id\":\"f1\",\"time\":\"0.5\"},{\"id\":\"f2\",\"time\":\"9\"}]");
        events.a();
        // Code 1 deletes e1 and f1, and code 1500 keeps e3 with one more attempt. e5 and f2 have
        // no entry and stay unchanged.
        assertFalse(events.a(new JSONArray("[{\"id\":\"e1\",\"code\":1},"
                + "{\"id\":\"e3\",\"code\":1500},{\"id\":\"f1\",\"code\":1}]")));
        assertEquals("deleted", attempt("e1"));
        assertEquals("1", attempt("e3"));
        assertEquals("e3 e5 f2", ids(events.a().getJSONArray("events")));
        assertTrue(events.a(new JSONArray("[{\"id\":\"e5\",\"code\":2500}]")));
        assertEquals("deleted", attempt("e5"));
    }

    @Test
    public void failedEventsCountAttemptsAndCleanupDropsThoseAtTheLimit() throws Exception {
        int limit = com.facebook.ads.internal.e.d.MAX_ATTEMPTS;
        settings(0, true);
        // f1 and e1 start one attempt short of the limit, so b() on the whole batch brings them to
        // it. Cleanup then drops them and the unused t3.
        store("[{\"id\":\"f1\",\"time\":\"2\",\"attempt\":\"" + (limit - 1) + "\"},"
                + "{\"id\":\"f2\",\"time\":\"4\",\"attempt\":\"0\"}]");
        db.execSQL("UPDATE events SET attempt = ? WHERE id = 'e1'", new Object[] {limit - 1});
        events.b(events.a().getJSONArray("events"));
        events.b();
        assertEquals("deleted", attempt("e1"));
        assertEquals("1", attempt("e3"));
        assertEquals("{\"t1\":\"one\",\"t2\":\"two\"}", events.a().getString("tokens"));
        // The file is rewritten with f2 alone, its attempt raised from "0" to "1" and kept as a
        // string.
        assertEquals("[{\"id\":\"f2\",\"time\":\"4\",\"attempt\":\"1\"}]",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
