/*
 * A WebView that turns JavaScript on when constructed, so pages loaded into it can run their
 * scripts.
 */
package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view of the login and web dialogs: JavaScript on, the pages' own layout scripts run in it.
 */
public class DialogWebView extends WebView {

    public DialogWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }
}
