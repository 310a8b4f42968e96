/*
 * Tracks pushed activities as a last-in stack in one shared instance. push, popIfMe and peek all
 * synchronize on that instance, so they may be called from different threads.
 */
package com.ralnevan.android;

import android.app.Activity;

import java.util.ArrayList;

/**
 * The activities the game pushed, the last pushed on top.
 */
public final class ActivityStack {

    private static final ActivityStack instance = new ActivityStack();

    private final ArrayList<Activity> activities = new ArrayList<Activity>();

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        return instance;
    }

    public synchronized void push(Activity activity) {
        activities.add(activity);
    }

    /**
     * Removes the top activity if it is the given one; otherwise the stack stays as it is.
     */
    public synchronized void popIfMe(Activity activity) {
        // Compares by identity with ==, so only that exact object on top is removed. For example,
        // with [A, B], popIfMe(A) leaves [A, B], because A is not on top.
        int top = activities.size() - 1;
        if (top >= 0 && activities.get(top) == activity) {
            activities.remove(top);
        }
    }

    /** The top activity, or null when the stack is empty. */
    public synchronized Activity peek() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }
}
