/*
 * Checks that onCreate wires the plugin and both interfaces to the WebView and app context. It
 * also checks that destroying the activity stops every GPS request.
 */
package com.bridenex.construction;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void startJoinsPluginAndBridgesToTheWebViewAndDestroyReleasesThem() throws Exception {
        assertNotNull(controller.get().getBridge().getPlugin("AmapLocator"));
        assertSame(webView, AppContextHolder.getWebView());
        assertSame(controller.get().getApplicationContext(), AppContextHolder.getContext());
        assertNotNull(shadowOf(webView).getJavascriptInterface("ApkInstallBridge"));
        AmapLocationBridge bridge = (AmapLocationBridge) shadowOf(webView).getJavascriptInterface("AmapLocationBridge");

        grantLocation();
        callPlugin("1");
        bridge.getCurrentPosition();
        // The plugin and the bridge each hold their own client, so two requests run at once.
        awaitGpsRequests(2);
        controller.destroy();
        // Destroying the activity drops both requests to zero.
        awaitGpsRequests(0);
    }
}
