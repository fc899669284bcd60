// Stand-in for Kochava's attribution Tracker: the Kochava SDK is not served, and its servers can't
// be reached. Starting it makes the device id; nothing is sent.
package com.kochava.tracker;

import android.content.Context;

import com.kochava.tracker.log.LogLevel;

import java.util.UUID;

public class Tracker {
    private static final Tracker instance = new Tracker();
    private LogLevel logLevel;
    private String deviceId;

    public static Tracker getInstance() { return instance; }

    public void setLogLevel(LogLevel level) { logLevel = level; }

    /**
     * appGuid is neither checked nor used here, unlike Kochava's.
     */
    public synchronized void startWithAppGuid(Context context, String appGuid) {
        if (deviceId == null) deviceId = "KA" + UUID.randomUUID().toString().replace("-", "");
    }

    /** Null until the tracker is started. */
    public synchronized String getDeviceId() { return deviceId; }
}
