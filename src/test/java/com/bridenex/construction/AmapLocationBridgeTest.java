/*
 * Checks the location bridge that the page calls directly. It covers which permissions the bridge
 * reports and that only one attempt runs at a time. It also covers the three ways an attempt ends:
 * a fix, 20 seconds without one, or certain error codes. Each result reaches the page as a script
 * calling window.__amapLocationCallback.
 */
package com.bridenex.construction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.amap.api.location.AMapLocation;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AmapLocationBridgeTest extends AppTestBase {
    private static final String CALLBACK = "window.__amapLocationCallback(";
    private static final String BUSY = "{\"status\":\"error\",\"message\":\"定位正在进行中\"}";

    private AmapLocationBridge bridge;

    @Before
    public void findBridge() {
        // Taken from the WebView's registered interfaces, so each test drives the same instance
        // that MainActivity added in onCreate.
        bridge = (AmapLocationBridge) shadowOf(webView).getJavascriptInterface("AmapLocationBridge");
    }

    @Test
    public void checkPermissionReportsBothGrants() {
        // Nothing is granted at start, and granting only fine location flips only that flag, so
        // the bridge reads the two grants separately.
        assertEquals("{\"fineLocation\":false,\"coarseLocation\":false}", bridge.checkPermission());
        grantLocation(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("{\"fineLocation\":true,\"coarseLocation\":false}", bridge.checkPermission());
    }

    @Test
    public void locatesAndCallsBackWithTheFix() throws Exception {
        grantLocation();
        assertEquals("{\"status\":\"locating\"}", bridge.getCurrentPosition());
        // A second call is refused at once, both before and after the SDK asks for GPS, so the
        // busy state starts with the first call.
        assertEquals(BUSY, bridge.getCurrentPosition());
        awaitGpsRequests(1);
        assertEquals(BUSY, bridge.getCurrentPosition());

        JSONObject result = argument(sendFixUntil(CALLBACK));
        assertEquals("ok", result.getString("status"));
        // A tolerance of 0.01 degrees absorbs the shift the SDK applies to the simulated fix.
        assertEquals(LATITUDE, result.getDouble("latitude"), 0.01);
        assertEquals(LONGITUDE, result.getDouble("longitude"), 0.01);
        assertEquals(5.0, result.getDouble("accuracy"), 0.001);
        assertEquals("gps", result.getString("provider"));
    }

    @Test
    public void callsBackTimeoutAfterTwentySeconds() throws Exception {
        grantLocation();
        bridge.getCurrentPosition();
        awaitGpsRequests(1);
        // Moving the main looper's clock forward 20 seconds with no fix fires the timeout.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals("{\"status\":\"error\",\"message\":\"定位超时(20秒)\"}", argument(awaitScript(CALLBACK)).toString());
    }

    @Test
    public void listedErrorCodesEndTheAttemptAndOthersKeepWaiting() throws Exception {
        grantLocation();
        bridge.getCurrentPosition();
        awaitGpsRequests(1);
        // Code 13 and a null location are both ignored, so the attempt stays busy.
        bridge.onLocationChanged(failure(13));
        bridge.onLocationChanged(null);
        assertEquals(BUSY, bridge.getCurrentPosition());
        AMapLocation noPermission = failure(12);
        // Error text holding a newline and quotes must still parse as JSON once it is embedded in
        // the callback script.
        noPermission.setErrorInfo("缺少定位权限\n请开启\"位置信息\"");
        bridge.onLocationChanged(noPermission);

        JSONObject result = argument(awaitScript(CALLBACK));
        assertEquals("error", result.getString("status"));
        assertEquals("定位失败(12): " + noPermission.getErrorInfo(), result.getString("message"));
        // Once code 12 has ended the attempt, a new call is accepted again.
        assertEquals("{\"status\":\"locating\"}", bridge.getCurrentPosition());
    }
}
