/*
 * Runs whole upload cycles of m.b over m.g against the local EventServer, driving the main looper
 * through UploadExample.runUpload. It checks what the server received and what the database keeps.
 * Each test starts connected, with status 200 and events e1 to e3 at times 1 to 3 under token t1.
 * The server is one per JVM, so setUp clears its received list and resets its status.
 */
package com.facebook.ads.internal.m;

import static com.facebook.ads.internal.m.EventBatchTest.ids;
import static com.facebook.ads.internal.m.UploadExample.count;
import static com.facebook.ads.internal.m.UploadExample.runUpload;
import static com.facebook.ads.internal.m.UploadExample.setConnected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.EventServer;

/** Upload cycles of m.b and m.g joined as in UploadExample, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UploadCycleTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read before any test writes settings, so this is the default of 1000 ms; runUpload advances
     * the clock by it.
     */
    private final long delay = com.facebook.ads.internal.l.a.f(context);
    private EventServer server;
    private com.facebook.ads.internal.e.d database;
    private b uploader;

    @Before
    public void setUp() throws Exception {
        server = EventServer.start();
        server.received.clear();
        server.status = 200;
        setConnected(context, true);
        database = new com.facebook.ads.internal.e.d(context);
        SQLiteDatabase db = database.getWritableDatabase();
        db.execSQL("INSERT INTO tokens VALUES ('t1', 'one')");
        for (int i = 1; i <= 3; i++) {
            db.execSQL("INSERT INTO events (id, token_id, type, time) VALUES (?, 't1', 'view', ?)",
                    new Object[] {"e" + i, i});
        }
        uploader = new b(context, new g(context, database));
    }

    private JSONArray events(int upload) throws Exception {
        return server.received.get(upload).getJSONArray("events");
    }

    private JSONObject data(int upload) throws Exception {
        return server.received.get(upload).getJSONObject("data");
    }

    @Test
    public void acknowledgedBatchEmptiesTheDatabase() throws Exception {
        // Stores a client response, which the test expects to be sent inside data and then
        // cleared.
        context.getSharedPreferences(com.facebook.ads.internal.o.e.FILE, 0).edit()
                .putString(com.facebook.ads.internal.o.e.KEY, "seen").commit();
        uploader.a();
        runUpload(delay);
        assertEquals(1, server.received.size());
        assertEquals("{\"t1\":\"one\"}", server.received.get(0).getString("tokens"));
        assertEquals("e1 e2 e3", ids(events(0)));
        // data carries the attempt number, 1 on the first upload, together with the stored client
        // response.
        assertEquals("{\"attempt\":\"1\",\"client_response\":\"seen\"}", data(0).toString());
        assertEquals("", new com.facebook.ads.internal.o.e(context).b());
        assertEquals(0, count(database));
    }

    @Test
    public void errorStatusCountsAttemptsAndRetriesAfterBackoff() throws Exception {
        server.status = 500;
        uploader.a();
        runUpload(delay);
        try (Cursor cursor = database.e()) {
            while (cursor.moveToNext()) {
                // The 500 reply counted one failed attempt on every event; the column index comes
                // from e.c.i.
                assertEquals(1, cursor.getInt(com.facebook.ads.internal.e.c.i.a));
            }
        }
        long start = System.nanoTime();
        // The retry must take at least 2 s of wall time, measured around runUpload, and must
        // report attempt 2.
        runUpload(delay);
        assertTrue(System.nanoTime() - start >= 2_000_000_000L);
        assertEquals("2", data(1).getString("attempt"));
    }

    @Test
    public void noConnectionSendsNothingAndTriesAgainAfterTheRetryDelay() throws Exception {
        setConnected(context, false);
        uploader.a();
        runUpload(delay);
        assertTrue(server.received.isEmpty());
        // With no connection nothing is sent, and the next scheduled task is exactly the retry
        // delay from l.a.g after the current uptime.
        long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
        assertEquals(com.facebook.ads.internal.l.a.g(context), next - SystemClock.uptimeMillis());
    }

    @Test
    public void cappedBatchSendsTheRestInAFollowingUpload() throws Exception {
        // With a cap of two, the first upload sends e1 and e2, the next scheduled one sends e3,
        // and the database ends empty.
        context.getSharedPreferences(com.facebook.ads.internal.l.a.FILE, 0).edit()
                .putInt("max_batch_events", 2).commit();
        uploader.a();
        runUpload(delay);
        runUpload(delay);
        assertEquals(2, server.received.size());
        assertEquals("e1 e2", ids(events(0)));
        assertEquals("e3", ids(events(1)));
        assertEquals(0, count(database));
    }
}
