// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics): logs each hit with the
// tracking id and the current screen name instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d("Tracker", mTrackingId + " screen=" + mScreenName + " " + hit);
    }
}
