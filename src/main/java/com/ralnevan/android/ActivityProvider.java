/*
 * Keeps one activity for the whole process in an eagerly built single instance; setActivity simply
 * overwrites the field, so the last activity set is the one every later getActivity caller
 * receives.
 */
package com.ralnevan.android;

import android.app.Activity;

/**
 * Holds the activity the SDK shows its dialogs on and reads its context from.
 */
public final class ActivityProvider {

    private static final ActivityProvider instance = new ActivityProvider();

    private Activity activity;

    private ActivityProvider() {
    }

    public static ActivityProvider getInstance() {
        return instance;
    }

    /** The current activity, or null before one is set. */
    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
