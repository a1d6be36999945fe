package com.facebook.ads.internal.m;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import server.EventServer;

/**
 * Runs the uploader on Robolectric as its host app would, against the stand-in event server:
 * mvn -B -ntp -q test -Dtest=UploadExample
 */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {
    @Test
    public void run() throws Exception {
        EventServer server = EventServer.start();
        Context context = RuntimeEnvironment.getApplication();
        setConnected(context, true);
        com.facebook.ads.internal.e.d database = new com.facebook.ads.internal.e.d(context);
        SQLiteDatabase db = database.getWritableDatabase();
        db.execSQL("INSERT INTO tokens VALUES ('t1', 'token-one')");
        db.execSQL("INSERT INTO events (id, token_id, type, time, session_time, session_id, data)"
                + " VALUES ('e1', 't1', 'impression', 1700000000.5, 1.25, 's1', '{\"ad\":\"a1\"}'),"
                + " ('e2', 't1', 'click', 1700000003.0, 3.75, 's1', NULL)");

        b uploader = new b(context, new g(context, database));
        uploader.a();
        // Advances by the configured upload delay, upload_delay_ms or 1000 ms by default, so
        // exactly that upload is due.
        runUpload(com.facebook.ads.internal.l.a.f(context));

        System.out.println("The server received: " + server.received);
        System.out.println("Events left: " + count(database));
        database.close();
    }

    static void setConnected(Context context, boolean connected) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // A null active network reads as no connection; the CONNECTED Wi-Fi info reads as
        // connected.
        shadowOf(manager).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /**
     * Moves the clock on by delayMs and runs the upload then due, alone: the looper must not yet
     * run what the worker posts back, or the wait below would miss it. Then waits (10 s at most)
     * for the upload to finish on the worker and runs what it posted back.
     */
    static void runUpload(long delayMs) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ShadowSystemClock.advanceBy(Duration.ofMillis(delayMs));
        // An idle looper after the advance means nothing was scheduled within delayMs.
        if (looper.isIdle()) {
            throw new AssertionError("No upload was due after " + delayMs + " ms");
        }
        looper.runOneTask();
        // Polls every 10 ms while nothing is queued; 1000 polls make the 10 s limit.
        for (int i = 0; looper.isIdle(); i++) {
            if (i == 1000) {
                throw new AssertionError("The upload didn't finish in 10 s");
            }
            Thread.sleep(10);
        }
        // Runs everything now due, including what the worker posted back.
        looper.idle();
    }

    static int count(com.facebook.ads.internal.e.d database) {
        try (android.database.Cursor cursor = database.d()) {
            // count(*) always gives exactly one row, even for an empty table, so moveToFirst needs
            // no check.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
