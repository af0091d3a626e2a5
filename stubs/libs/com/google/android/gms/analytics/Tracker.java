// Stand-in for Google Analytics' Tracker: records nothing and sends nothing.
package com.google.android.gms.analytics;

public final class Tracker {

    Tracker() {
    }
}
