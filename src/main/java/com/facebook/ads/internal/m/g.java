/*
 * Supplies and settles upload payloads for the uploader in b. a() reads events and tokens from the
 * database, merges in events from the store f.d when l.a.e(context) is true, and wraps them as an
 * object holding "tokens" and "events". a(JSONArray) applies the server's per-event codes,
 * b(JSONArray) takes back the ids of a failed post, c() reports whether events remain, and b()
 * makes the end-of-cycle calls on both stores. When l.a.h(context) is positive, events are read
 * through one limited cursor; otherwise two full cursors are used.
 */
package com.facebook.ads.internal.m;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.VisibleForTesting;

import com.facebook.ads.internal.q.a.r;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class g implements b.a {
    private static final String TAG = g.class.getSimpleName();
    private Context b;
    private com.facebook.ads.internal.e.d database;

    @VisibleForTesting
    public g(Context context, com.facebook.ads.internal.e.d database) {
        this.b = context;
        this.database = database;
    }

    /**
     * Uses the combined length as the cap, so the merge keeps every valid event; for example, 3
     * and 2 events give a max of 5.
     */
    private static JSONArray a(JSONArray events1, JSONArray events2) {
        int sum = 0;
        if (events1 != null) {
            sum = events1.length();
        }
        if (events2 != null) {
            sum += events2.length();
        }
        return a(events1, events2, sum);
    }

    // Merges two time-ordered event arrays, keeping at most max events
    private static JSONArray a(JSONArray events1, JSONArray events2, int max) {
        // When one side is null, the other array is returned as is, without being cut to max; when
        // both are null, the result is null.
        if (events1 != null && events2 != null) {
            JSONObject event1 = null;
            JSONObject event2 = null;
            int index1 = 0;
            int index2 = 0;
            int maxRemaining = max;
            int len1 = events1.length();
            int len2 = events2.length();
            // Double.MAX_VALUE marks an empty slot, so any real time wins the comparison against
            // it.
            double time1 = Double.MAX_VALUE;
            double time2 = Double.MAX_VALUE;
            JSONArray result = new JSONArray();

            while ((index1 < len1 || index2 < len2) && maxRemaining > 0) {
                // Refills an empty slot from the next index; an entry that is not an object or has
                // no numeric "time" is dropped, and its index still advances.
                if (index1 < len1 && event1 == null) {
                    time1 = Double.MAX_VALUE;
                    try {
                        event1 = events1.getJSONObject(index1);
                        time1 = event1.getDouble("time");
                    } catch (JSONException e) {
                        event1 = null;
                    }
                    index1++;
                }
                if (index2 < len2 && event2 == null) {
                    time2 = Double.MAX_VALUE;
                    try {
                        event2 = events2.getJSONObject(index2);
                        time2 = event2.getDouble("time");
                    } catch (JSONException e2) {
                        event2 = null;
                    }
                    index2++;
                }
                if (event1 != null || event2 != null) {
                    // Ties go to events1, and event2 is taken only when strictly earlier. For
                    // times [1,3] and [2] with max 3, the loop places 1, then 2, then ends with
                    // both arrays exhausted and 3 still held.
                    if (event1 != null && !(time2 < time1)) {
                        result.put(event1);
                        event1 = null;
                        time1 = Double.MAX_VALUE;
                    } else {
                        result.put(event2);
                        event2 = null;
                        time2 = Double.MAX_VALUE;
                    }
                    maxRemaining--;
                }
            }
            // Each pass places one event, so at most one is still held after the loop; it is added
            // only if room remains, which completes the example as [1,2,3].
            if (maxRemaining > 0) {
                if (event1 != null) {
                    result.put(event1);
                } else if (event2 != null) {
                    result.put(event2);
                }
            }
            return result;
        } else if (events1 != null) {
            return events1;
        } else {
            return events2;
        }
    }

    /**
     * The cursor from database.a(maxEvents) is read twice: a(Cursor) takes tokens from columns 0
     * and 1, then c(Cursor) rewinds it and builds the events. Returns null when there are no
     * events or a JSONException occurs, and the cursor is closed in either case.
     */
    private JSONObject a(int maxEvents) {
        JSONObject result = null;
        Cursor dbEventsCur = null;
        JSONObject dbTokens = null;
        JSONArray dbEvents = null;
        try {
            dbEventsCur = this.database.a(maxEvents);
            if (dbEventsCur.getCount() > 0) {
                dbTokens = a(dbEventsCur);
                dbEvents = c(dbEventsCur);
            }
            if (com.facebook.ads.internal.l.a.e(this.b)) {
                JSONArray storedEvents = com.facebook.ads.internal.f.d.a(this.b, maxEvents);
                if (storedEvents != null && storedEvents.length() > 0) {
                    // The merge is capped at maxEvents, so the combined list stays within the
                    // limit when both sides have events.
                    dbEvents = a(storedEvents, dbEvents, maxEvents);
                }
            }
            // Tokens without events are not sent, and result stays null.
            if (dbEvents != null) {
                result = new JSONObject();
                if (dbTokens != null) {
                    result.put("tokens", dbTokens);
                }
                result.put("events", dbEvents);
            }
        } catch (JSONException e) {
            return null;
        } finally {
            if (dbEventsCur != null) {
                dbEventsCur.close();
            }
        }
        return result;
    }

    /**
     * Maps each row's column 0 to its column 1, and a later duplicate key replaces the earlier
     * one. It reads from the cursor's current position to the end, which is why b and c rewind
     * before reading.
     */
    private JSONObject a(Cursor cursor) throws JSONException {
        JSONObject tokens = new JSONObject();
        while (cursor.moveToNext()) {
            tokens.put(cursor.getString(0), cursor.getString(1));
        }
        return tokens;
    }

    /**
     * Routes an id to f.d when f.d.c(id) accepts it, and otherwise to the database.
     */
    private void a(String id) {
        if (com.facebook.ads.internal.f.d.c(id)) {
            com.facebook.ads.internal.f.d.a(id);
        } else {
            this.database.a(id);
        }
    }

    /**
     * Builds one event per row using the column indices from e.c. A null data column becomes an
     * empty object, while malformed data throws a JSONException that makes the caller return null.
     */
    private JSONArray b(Cursor cursor) throws JSONException {
        JSONArray events = new JSONArray();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            JSONObject event = new JSONObject();
            event.put("id", cursor.getString(com.facebook.ads.internal.e.c.a.a));
            event.put("token_id", cursor.getString(com.facebook.ads.internal.e.c.b.a));
            event.put("type", cursor.getString(com.facebook.ads.internal.e.c.d.a));
            // Both times pass through r.a before they are stored.
            event.put("time", r.a(cursor.getDouble(com.facebook.ads.internal.e.c.e.a)));
            event.put("session_time", r.a(cursor.getDouble(com.facebook.ads.internal.e.c.f.a)));
            event.put("session_id", cursor.getString(com.facebook.ads.internal.e.c.g.a));
            String dataString = cursor.getString(com.facebook.ads.internal.e.c.h.a);
            JSONObject dataJson;
            if (dataString != null) {
                dataJson = new JSONObject(dataString);
            } else {
                dataJson = new JSONObject();
            }
            event.put("data", dataJson);
            event.put("attempt", cursor.getString(com.facebook.ads.internal.e.c.i.a));
            events.put(event);
        }
        return events;
    }

    // Same as b(Cursor), but reads the columns by fixed positions.
    private JSONArray c(Cursor cursor) throws JSONException {
        JSONArray events = new JSONArray();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            JSONObject event = new JSONObject();
            event.put("id", cursor.getString(2));
            event.put("token_id", cursor.getString(0));
            event.put("type", cursor.getString(4));
            event.put("time", r.a(cursor.getDouble(5)));
            event.put("session_time", r.a(cursor.getDouble(6)));
            event.put("session_id", cursor.getString(7));
            String dataString = cursor.getString(8);
            JSONObject dataJson = dataString != null ? new JSONObject(dataString) : new JSONObject();
            event.put("data", dataJson);
            event.put("attempt", cursor.getString(9));
            events.put(event);
        }
        return events;
    }

    /**
     * Reads tokens and events through separate full cursors, and both are closed in finally.
     */
    private JSONObject d() {
        JSONObject result = null;
        Cursor dbTokensCur = null;
        Cursor dbEventsCur = null;
        try {
            dbTokensCur = this.database.f();
            dbEventsCur = this.database.e();

            JSONObject dbTokens = null;
            JSONArray dbEvents = null;
            // Tokens are only read when there are also events to send
            if (dbTokensCur.getCount() > 0 && dbEventsCur.getCount() > 0) {
                dbTokens = a(dbTokensCur);
                dbEvents = b(dbEventsCur);
            }
            if (com.facebook.ads.internal.l.a.e(this.b)) {
                JSONArray storedEvents = com.facebook.ads.internal.f.d.a(this.b);
                if (storedEvents != null && storedEvents.length() > 0) {
                    // No cap applies here; for example, 4 stored events and 6 database events give
                    // 10.
                    dbEvents = a(storedEvents, dbEvents);
                }
            }
            if (dbEvents != null) {
                result = new JSONObject();
                if (dbTokens != null) {
                    result.put("tokens", dbTokens);
                }
                result.put("events", dbEvents);
            }
        } catch (JSONException e) {
            return null;
        } finally {
            if (dbTokensCur != null) {
                dbTokensCur.close();
            }
            if (dbEventsCur != null) {
                dbEventsCur.close();
            }
        }
        return result;
    }

    @Override
    public JSONObject a() {
        int maxEvents = com.facebook.ads.internal.l.a.h(this.b);
        return maxEvents > 0 ? a(maxEvents) : d();
    }

    @Override
    public boolean a(JSONArray responseEvents) {
        // Codes 1000 to 1999 mark failures: the id goes to a(String) and the result becomes false,
        // which makes b retry. Other codes, and entries missing "id" or "code", are skipped. For
        // example, codes [1, 1500] return false.
        boolean hasFailedEvents = false;
        boolean shouldStorePrivately = com.facebook.ads.internal.l.a.e(this.b);
        for (int i = 0; i < responseEvents.length(); i++) {
            try {
                JSONObject responseEvent = responseEvents.getJSONObject(i);
                String eventId = responseEvent.getString("id");
                int status = responseEvent.getInt("code");
                // Codes 1 and 2000–2999 go to database.b(id). If that returns false and the
                // second store is enabled, the id is passed to f.d.b.
                if (status == 1) {
                    if (!this.database.b(eventId) && shouldStorePrivately) {
                        com.facebook.ads.internal.f.d.b(eventId);
                    }
                } else if (status >= 1000 && status < 2000) {
                    a(eventId);
                    hasFailedEvents = true;
                } else if (status >= 2000 && status < 3000) {
                    if (!this.database.b(eventId) && shouldStorePrivately) {
                        com.facebook.ads.internal.f.d.b(eventId);
                    }
                }
            } catch (JSONException e) {
            }
        }
        return !hasFailedEvents;
    }

    @Override
    public void b() {
        this.database.g();
        this.database.b();
        com.facebook.ads.internal.f.d.c(this.b);
    }

    @Override
    public void b(JSONArray eventsToRemove) {
        int numEvents = eventsToRemove.length();
        int i = 0;
        while (i < numEvents) {
            try {
                a(eventsToRemove.getJSONObject(i).getString("id"));
            } catch (JSONException e) {
            }
            i++;
        }
    }

    @Override
    public boolean c() {
        int limit = com.facebook.ads.internal.l.a.h(this.b);
        if (limit < 1) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = this.database.d();
            int dbCount = 0;
            // The count is read from the first column of the first row, and an empty cursor counts
            // as 0.
            if (cursor.moveToFirst()) {
                dbCount = cursor.getInt(0);
            }
            // Returns true while the database or f.d still holds events, which makes the uploader
            // run again.
            return dbCount + com.facebook.ads.internal.f.d.b(this.b) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
