package com.ralnevan.android;

import android.app.Activity;

/**
 * This interface is for activity lifecycle handling.
 *
 */
public interface ActivityLifecycle {
    /**
     * this can be called when the activity's onCreate is called.
     *
     */
    public void initialize(Activity activity);

    /**
     * this can be called when the activity's onStop is called.
     *
     */
    public void onStop();

    /**
     * this can be called when the activity's onRestart is called.
     *
     */
    public void onRestart();
}
