// Stand-in for a Google Analytics tracker (no analytics service here): each hit sent is written to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", mTrackingId + " " + hit);
    }
}
