/*
 * Static store for the application context and WebView, filled by init and read by the JavaScript
 * bridges; both getters return null before init.
 */
package com.bridenex.construction;

import android.content.Context;
import android.webkit.WebView;

/**
 * 全局上下文持有者，供 JavascriptInterface 使用。
 */
public class AppContextHolder {
    private static Context appContext;
    private static WebView webView;

    public static void init(Context context, WebView wv) {
        appContext = context.getApplicationContext();
        webView = wv;
    }

    public static Context getContext() { return appContext; }

    public static WebView getWebView() { return webView; }
}
