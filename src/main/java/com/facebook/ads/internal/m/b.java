/*
 * Uploads queued events in the background with retries and backoff. a() or b() post the runnable k
 * on the main looper after a delay; k hands a task to a one-thread executor, and that task sleeps
 * for the current backoff and then runs d(). d() asks the listener for a payload, posts it to URL
 * and, depending on the result, calls c() to retry or e() to end the cycle. The attempt count m
 * and the backoff n are changed on the executor thread, while l marks that a run of k is waiting
 * to start.
 */
package com.facebook.ads.internal.m;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.facebook.ads.internal.p.a.n;
import com.facebook.ads.internal.p.a.p;

import java.net.HttpURLConnection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class b {
    private static final String TAG = b.class.getSimpleName();
    /**
     * Attempts made in the current cycle; raised before each upload and set back to 0 by e().
     */
    private int m;
    /**
     * Milliseconds the next task sleeps before uploading; 0 means no sleep.
     */
    private long n;
    private final ConnectivityManager e;

    private final com.facebook.ads.internal.o.e j;
    private final a c;
    private final ThreadPoolExecutor executor;
    private final Handler g;
    private final com.facebook.ads.internal.p.a.a f;
    /**
     * Set by a() and b() and cleared when k runs; volatile because c() writes it through a() on
     * the executor thread while k clears it on the main thread.
     */
    private volatile boolean l;
    /**
     * Delays in ms read from settings: h is used by a(), i by b() and by the offline path in d().
     */
    private final long h;
    private final long i;
    private static final String URL = com.facebook.ads.internal.o.d.b();

    private final Runnable k =
            new Runnable() {
                @Override
                public void run() {
                    // Clearing l first lets b() schedule again once this run has started.
                    l = false;
                    // Skips the run when a task is already waiting in the executor queue, so
                    // repeated posts don't stack uploads; the running task itself is not in the
                    // queue.
                    if (b.this.executor.getQueue().isEmpty()) {
                        new AsyncTask<Void, Void, Void>() {
                            protected Void doInBackground(Void... params) {
                                b.this.m++;
                                // Back off before retrying a failed upload
                                if (b.this.n > 0) {
                                    try {
                                        Thread.sleep(b.this.n);
                                    } catch (InterruptedException e) {
                                    }
                                }
                                b.this.d();
                                return null;
                            }
                        }.executeOnExecutor(b.this.executor);
                    }
                }
            };

    b(Context context, a listener) {
        this.c = listener;
        this.executor =
                new ThreadPoolExecutor(
                        1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        this.e =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.f = com.facebook.ads.internal.q.c.d.b(context);
        // Posting through the main looper makes k run on the main thread whatever thread scheduled
        // it.
        this.g = new Handler(Looper.getMainLooper());
        this.h = com.facebook.ads.internal.l.a.f(context);
        this.i = com.facebook.ads.internal.l.a.g(context);
        this.j = new com.facebook.ads.internal.o.e(context);
    }

    private void a(long delay) {
        this.g.postDelayed(this.k, delay);
    }

    // Retries with exponential backoff, giving up after five attempts
    private void c() {
        if (this.m >= 5) {
            e();
            b();
        } else {
            // The backoff starts at 2000 ms and doubles, so attempts 1 to 4 give 2000, 4000, 8000
            // and 16000 ms; at m = 5 the cycle resets and b() takes over.
            if (this.m == 1) {
                this.n = 2000;
            } else {
                this.n *= 2;
            }
            // a() posts k after h, and the sleep of n happens inside the next task, so the wait
            // before the retry is h plus n.
            a();
        }
    }

    /**
     * Runs one upload on the executor thread; when offline it only reposts k after i and leaves n
     * alone, although m was already raised for this attempt.
     */
    @WorkerThread
    private void d() {
        try {
            NetworkInfo networkInfo = this.e.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                JSONObject payload = this.c.a();
                // A null payload means there is nothing to send, so the cycle ends here.
                if (payload == null) {
                    e();
                    return;
                }
                JSONObject dataJson = new JSONObject();
                dataJson.put("attempt", String.valueOf(this.m));

                if (!TextUtils.isEmpty(this.j.b())) {
                    dataJson.put("client_response", this.j.b());
                    this.j.a();
                }
                payload.put("data", dataJson);

                p requestParams = new p();
                requestParams.a("payload", payload.toString());

                n response = this.f.b(URL, requestParams);
                String responseJson = response != null ? response.e() : null;

                // A null response leaves responseJson null, so this check also keeps response.a()
                // below from being reached with null.
                if (TextUtils.isEmpty(responseJson)) {
                    if (payload.has("events")) {
                        // The events of a failed post go back to the listener through b(JSONArray)
                        // before the retry.
                        this.c.b(payload.getJSONArray("events"));
                    }
                    c();
                    return;
                }
                if (response.a() != HttpURLConnection.HTTP_OK) {
                    if (payload.has("events")) {
                        this.c.b(payload.getJSONArray("events"));
                    }
                    c();
                    return;
                }
                // False means the response reported failed events; true followed by c() returning
                // true means events remain. In both cases c() schedules another upload, and only
                // when neither holds does e() end the cycle.
                if (!this.c.a(new JSONArray(responseJson))) {
                    c();
                } else if (this.c.c()) {
                    c();
                } else {
                    e();
                }
            } else {
                a(this.i);
            }
        } catch (Exception e) {
            c();
        }
    }

    /**
     * The listener's end-of-cycle b() runs only when no upload task is waiting, so it never runs
     * ahead of a queued upload.
     */
    private void e() {
        this.m = 0;
        this.n = 0;
        if (this.executor.getQueue().size() == 0) {
            this.c.b();
        }
    }

    /**
     * Always replaces a pending run of k with one that fires after h.
     */
    void a() {
        this.l = true;
        this.g.removeCallbacks(this.k);
        a(this.h);
    }

    /**
     * Schedules only when no run is pending, so an earlier pending run is not pushed back.
     */
    void b() {
        if (!this.l) {
            this.l = true;
            this.g.removeCallbacks(this.k);
            a(this.i);
        }
    }

    /**
     * a() supplies the payload or null; a(JSONArray) returns true when the response shows no
     * failures; b() ends a cycle; b(JSONArray) receives the events of a failed post; c() tells
     * whether events remain.
     */
    interface a {
        JSONObject a();

        boolean a(JSONArray response);

        void b();

        void b(JSONArray events);

        boolean c();
    }
}
