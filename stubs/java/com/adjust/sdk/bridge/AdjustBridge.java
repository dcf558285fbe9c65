/*
 * Stand-in for Adjust's web bridge (attribution SDK part that no registry serves): only the members
 * the app calls. It keeps the context and web view it is given; no Adjust server is reached.
 */
package com.adjust.sdk.bridge;

import android.content.Context;
import android.webkit.WebView;

public class AdjustBridge {
    private static final AdjustBridge defaultInstance = new AdjustBridge();
    private static Context applicationContext;
    private static WebView webView;

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static void setWebView(WebView view) {
        webView = view;
    }

    public static AdjustBridge getDefaultInstance() {
        return defaultInstance;
    }
}
