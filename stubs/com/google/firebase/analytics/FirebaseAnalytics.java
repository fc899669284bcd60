// Stand-in for Firebase Analytics, which needs Google Play services and Google's servers: the ids
// are made here, once per process, and each event is kept and logged instead of being uploaded.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseAnalytics {
    public static class Param {
        public static final String EXTEND_SESSION = "extend_session";
    }

    private static FirebaseAnalytics instance;
    private final String appInstanceId = UUID.randomUUID().toString().replace("-", "");
    /**
     * Fixed for the whole process, unlike Firebase, which starts a new session after inactivity.
     */
    private final long sessionId = System.currentTimeMillis() / 1000;
    private final List<Pair<String, Bundle>> events = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public Task<String> getAppInstanceId() { return Tasks.forResult(appInstanceId); }

    public Task<Long> getSessionId() { return Tasks.forResult(sessionId); }

    public void logEvent(String name, Bundle params) {
        events.add(Pair.create(name, params));
        android.util.Log.i("FirebaseAnalytics", "logEvent " + name + " " + params);
    }

    /** The events logged so far, in order. */
    public List<Pair<String, Bundle>> getEvents() { return events; }
}
