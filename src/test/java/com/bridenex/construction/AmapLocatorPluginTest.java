/*
 * Checks the AmapLocator Capacitor plugin as the page reaches it, through androidBridge messages.
 * A call resolves with the fix plus source "amap". It is rejected without permission, while
 * another call runs, after 20 seconds, or on certain error codes, with toasts shown along the way.
 * Each answer is found by the callbackId it carries.
 */
package com.bridenex.construction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.amap.api.location.AMapLocation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AmapLocatorPluginTest extends AppTestBase {

    private JSONObject answer(String callbackId) throws Exception {
        // Only the last evaluated script is matched, so a later script would hide this answer.
        return argument(awaitScript("\"callbackId\":\"" + callbackId + "\""));
    }

    @Test
    public void resolvesWithTheGpsFix() throws Exception {
        grantLocation();
        callPlugin("1");
        awaitGpsRequests(1);
        JSONObject answer = argument(sendFixUntil("\"callbackId\":\"1\""));

        assertTrue(answer.getBoolean("success"));
        JSONObject data = answer.getJSONObject("data");
        assertEquals(LATITUDE, data.getDouble("latitude"), 0.01);
        assertEquals(LONGITUDE, data.getDouble("longitude"), 0.01);
        assertEquals(5.0, data.getDouble("accuracy"), 0.001);
        assertEquals("gps", data.getString("provider"));
        assertEquals("amap", data.getString("source"));
        // The success toast carries the fix's accuracy in metres.
        assertEquals("定位成功,精度5.0米", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rejectsWithoutPermissionAndWhileLocating() throws Exception {
        // No permission has been granted yet, so call 1 is rejected at once and a toast is shown.
        callPlugin("1");
        JSONObject refused = answer("1");
        assertFalse(refused.getBoolean("success"));
        assertTrue(refused.getJSONObject("error").getString("message").startsWith("定位权限未开启"));
        assertEquals("定位权限未开启", ShadowToast.getTextOfLatestToast());

        grantLocation();
        callPlugin("2");
        awaitGpsRequests(1);
        // Call 2 is still locating, so call 3 is rejected while call 2 stays pending.
        callPlugin("3");
        assertEquals("定位正在进行中，请稍后重试", answer("3").getJSONObject("error").getString("message"));
    }

    @Test
    public void rejectsAfterTwentySecondsWithoutFix() throws Exception {
        grantLocation();
        callPlugin("1");
        awaitGpsRequests(1);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertTrue(answer("1").getJSONObject("error").getString("message").startsWith("定位超时(20秒)"));
    }

    @Test
    public void fatalCodesRejectAndOthersKeepWaiting() throws Exception {
        // The plugin instance is fetched from the bridge so that SDK callbacks can be delivered to
        // it directly.
        AmapLocatorPlugin plugin = (AmapLocatorPlugin) controller.get().getBridge().getPlugin("AmapLocator").getInstance();
        grantLocation();
        callPlugin("1");
        awaitGpsRequests(1);
        // Codes 2 and null are ignored, while code 7 rejects and appends a hint about the Key
        // check and APK signing.
        plugin.onLocationChanged(failure(2));
        plugin.onLocationChanged(null);
        AMapLocation keyFailure = failure(7);
        plugin.onLocationChanged(keyFailure);
        assertEquals("定位失败(7): " + keyFailure.getErrorInfo() + "【Key鉴权失败】请检查AndroidManifest.xml中的高德Key是否与当前APK签名匹配。"
                + "debug签名和release签名的SHA1不同，需要分别在高德控制台配置。", answer("1").getJSONObject("error").getString("message"));

        callPlugin("2");
        // Call 1 has ended, so call 2 is accepted; waiting for its progress toast makes sure its
        // attempt is running before the failure is sent.
        idleUntil(() -> "正在获取位置...".equals(ShadowToast.getTextOfLatestToast()));
        AMapLocation noHint = failure(8);
        plugin.onLocationChanged(noHint);
        // Code 8 rejects with the SDK's error text alone and no hint appended.
        assertEquals("定位失败(8): " + noHint.getErrorInfo(), answer("2").getJSONObject("error").getString("message"));
    }
}
