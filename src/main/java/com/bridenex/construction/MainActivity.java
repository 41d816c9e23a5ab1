package com.bridenex.construction;

import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor 主界面：注册高德定位插件，并向 WebView 注入定位与安装 JavaScript 接口。
 */
public class MainActivity extends BridgeActivity {
    private final AmapLocationBridge locationBridge = new AmapLocationBridge();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AmapLocatorPlugin.class);
        super.onCreate(savedInstanceState);

        // The bridge itself is built in onStart, on this same WebView. The interfaces are added
        // here, before the bridge loads the page, so the first page already sees them.
        WebView webView = findViewById(com.getcapacitor.android.R.id.webview);
        AppContextHolder.init(this, webView);
        webView.addJavascriptInterface(locationBridge, "AmapLocationBridge");
        webView.addJavascriptInterface(new ApkInstallBridge(this), "ApkInstallBridge");
    }

    @Override
    public void onDestroy() {
        locationBridge.destroy();
        super.onDestroy();
    }
}
