package com.bridenex.construction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebView;

import com.amap.api.location.AMapLocation;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity as Android would and drives its WebView the way the page does.
 */
public abstract class AppTestBase {
    /** Where the simulated GPS fixes are; the SDK shifts them by a few hundred metres (GCJ-02). */
    protected static final double LATITUDE = 31.2304;
    protected static final double LONGITUDE = 121.4737;

    protected ActivityController<MainActivity> controller;
    protected WebView webView;
    protected LocationManager locationManager;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    protected void grantLocation(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions.length > 0 ? permissions
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Capacitor's page-side call of AmapLocator.getCurrentPosition. */
    protected void callPlugin(String callbackId) {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\""
                + callbackId + "\",\"pluginId\":\"AmapLocator\",\"methodName\":\"getCurrentPosition\",\"options\":{}}");
    }

    /** Runs the main looper, for about two seconds at most, until the condition holds. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the WebView has evaluated a script holding the given text. */
    protected String awaitScript(String text) throws InterruptedException {
        idleUntil(() -> lastScriptHolds(text));
        if (lastScriptHolds(text)) return shadowOf(webView).getLastEvaluatedJavascript();
        throw new AssertionError("no script with " + text + ", last: " + shadowOf(webView).getLastEvaluatedJavascript());
    }

    private boolean lastScriptHolds(String text) {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        return js != null && js.contains(text);
    }

    /** Waits until as many AMap clients as given ask LocationManager for GPS updates. */
    protected void awaitGpsRequests(int clients) throws InterruptedException {
        idleUntil(() -> gpsRequests() == clients);
        assertEquals(clients, gpsRequests());
    }

    protected int gpsRequests() {
        return shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size();
    }

    /** Sends a GPS fix with ten satellites once a second until a script holding the text arrives. */
    protected String sendFixUntil(String text) throws InterruptedException {
        for (int second = 0; second < 10 && !lastScriptHolds(text); second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            GnssStatus.Builder satellites = new GnssStatus.Builder();
            for (int svid = 1; svid <= 10; svid++) {
                satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 40f, 45f, 90f, true, true, true, false, 0f, false, 0f);
            }
            shadowOf(locationManager).simulateGnssStatus(satellites.build());
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(LATITUDE);
            location.setLongitude(LONGITUDE);
            location.setAccuracy(5f);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            Bundle extras = new Bundle();
            extras.putInt("satellites", 10);
            location.setExtras(extras);
            shadowOf(locationManager).simulateLocation(location);
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return awaitScript(text);
    }

    /** An SDK location that carries only the given error code. */
    protected static AMapLocation failure(int code) {
        AMapLocation location = new AMapLocation("lbs");
        location.setErrorCode(code);
        return location;
    }

    /** The JSON object that a callback script hands to the page. */
    protected static JSONObject argument(String script) throws Exception {
        return new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
    }
}
