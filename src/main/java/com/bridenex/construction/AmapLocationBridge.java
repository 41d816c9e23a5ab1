/*
 * Gives a WebView page one-shot AMap positioning through a JavaScript interface.
 * getCurrentPosition claims the isLocating flag, makes the SDK privacy calls and posts
 * startLocation to the main thread, returning a status string at once. startLocation configures a
 * single high-accuracy fix, arms a 20-second timeout and starts the reused client. A success, a
 * listed error code, the timeout or a start failure then runs stopLocation, which cancels the
 * timeout, stops the client and frees the flag, before fireCallback passes a JSON result to
 * window.__amapLocationCallback. Context and WebView come from AppContextHolder, which needs init
 * before use.
 */
package com.bridenex.construction;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * JavaScript 接口：高德定位能力
 * <p>
 * getCurrentPosition() 同步调用，返回定位中状态。定位结果通过 evaluateJavascript 回调到 JS：
 *   window.__amapLocationCallback({ status, latitude, longitude, accuracy, provider, address, message })
 */
public class AmapLocationBridge implements AMapLocationListener {
    private static final String TAG = "AmapLocationBridge";
    /**
     * Overall limit for one request; the 15000 ms HTTP timeout set in startLocation is shorter, so
     * a stalled network request can end before this fires.
     */
    private static final long TIMEOUT_MS = 20000;

    private AMapLocationClient locationClient = null;
    private boolean privacyAgreed = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Claimed by getCurrentPosition and cleared by stopLocation; getCurrentPosition refuses new
     * requests while it is set.
     */
    private final AtomicBoolean isLocating = new AtomicBoolean(false);
    /**
     * Pending timeout runnable for the active request; stopLocation removes it from mainHandler
     * and nulls it, so a finished request cannot time out later.
     */
    private Runnable timeoutTask = null;

    /**
     * 检查定位权限状态
     */
    @JavascriptInterface
    public String checkPermission() {
        boolean fineLocation = ContextCompat.checkSelfPermission(
                AppContextHolder.getContext(), Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;
        boolean coarseLocation = ContextCompat.checkSelfPermission(
                AppContextHolder.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;
        // Returns JSON such as {"fineLocation":true,"coarseLocation":false}; getCurrentPosition
        // does not call this, so it does not check permission itself.
        return "{\"fineLocation\":" + fineLocation + ",\"coarseLocation\":" + coarseLocation + "}";
    }

    /**
     * 同步调用入口。返回"locating"表示定位已启动，
     * 真正的结果通过 evaluateJavascript 异步回调。
     */
    @JavascriptInterface
    public String getCurrentPosition() {
        // Atomically claims the slot, so two quick calls cannot both post a start.
        if (!isLocating.compareAndSet(false, true)) {
            return "{\"status\":\"error\",\"message\":\"定位正在进行中\"}";
        }
        try {
            // The privacy calls run before startLocation constructs the client; if they throw,
            // privacyAgreed stays false and the next call repeats them.
            if (!privacyAgreed) {
                AMapLocationClient.updatePrivacyShow(AppContextHolder.getContext(), true, true);
                AMapLocationClient.updatePrivacyAgree(AppContextHolder.getContext(), true);
                privacyAgreed = true;
            }
            // JavascriptInterface methods run on a WebView background thread, so SDK work moves to
            // the main looper; "locating" only means the start was queued.
            mainHandler.post(this::startLocation);
            return "{\"status\":\"locating\"}";
        } catch (Exception e) {
            Log.e(TAG, "定位初始化异常", e);
            // Frees the slot claimed above so a later call is not refused.
            isLocating.set(false);
            String msg = e.getMessage() != null ? e.getMessage().replace("\"", "\\\"") : "未知错误";
            return "{\"status\":\"error\",\"message\":\"" + msg + "\"}";
        }
    }

    private void startLocation() {
        try {
            isLocating.set(true);

            if (locationClient == null) {
                locationClient = new AMapLocationClient(AppContextHolder.getContext());
            }

            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            option.setOnceLocation(true);
            option.setOnceLocationLatest(true);
            option.setNeedAddress(true);
            // Each SDK HTTP request gets 15000 ms, 5 seconds inside the 20000 ms TIMEOUT_MS.
            option.setHttpTimeOut(15000);
            option.setLocationCacheEnable(false);
            option.setGpsFirst(true);
            option.setWifiScan(true);
            option.setMockEnable(false);

            locationClient.setLocationListener(this);
            locationClient.setLocationOption(option);

            // Runs on the main thread after TIMEOUT_MS unless stopLocation removed it first; the
            // isLocating check skips it if the request already ended.
            timeoutTask = () -> {
                if (isLocating.get()) {
                    Log.w(TAG, "定位超时");
                    stopLocation();
                    fireCallback("{\"status\":\"error\",\"message\":\"定位超时(20秒)\"}");
                }
            };
            mainHandler.postDelayed(timeoutTask, TIMEOUT_MS);

            locationClient.startLocation();
            Log.d(TAG, "Bridge定位已启动");
        } catch (Exception e) {
            Log.e(TAG, "启动定位失败", e);
            // Clears the timeout and flag so this failure does not block later requests;
            // JSONObject.quote wraps the message as a JSON string.
            stopLocation();
            fireCallback("{\"status\":\"error\",\"message\":" + JSONObject.quote("定位启动失败: " + e.getMessage()) + "}");
        }
    }

    private void stopLocation() {
        if (timeoutTask != null) {
            mainHandler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        if (locationClient != null) {
            locationClient.stopLocation();
        }
        isLocating.set(false);
    }

    private void fireCallback(String jsonData) {
        if (AppContextHolder.getWebView() != null) {
            // The && guard makes the script do nothing when the page has not defined the callback;
            // jsonData goes in as an object literal, so it must already be valid JSON.
            String js = "javascript:window.__amapLocationCallback && window.__amapLocationCallback(" + jsonData + ")";
            // evaluateJavascript must run on the WebView's thread, hence the post; with no WebView
            // registered, the result is dropped.
            AppContextHolder.getWebView().post(() ->
                    AppContextHolder.getWebView().evaluateJavascript(js, null)
            );
        }
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location != null && location.getErrorCode() == 0) {
            Log.d(TAG, "定位成功: accuracy=" + location.getAccuracy() + "m");
            // Stopping first cancels the timeout and frees the flag before JS sees the result, so
            // the callback can start a new request at once.
            stopLocation();
            String json = new StringBuilder()
                    .append("{\"status\":\"ok\",")
                    .append("\"latitude\":").append(location.getLatitude()).append(",")
                    .append("\"longitude\":").append(location.getLongitude()).append(",")
                    .append("\"accuracy\":").append(location.getAccuracy()).append(",")
                    .append("\"provider\":\"").append(location.getProvider()).append("\",")
                    .append("\"address\":\"").append(location.getAddress() != null ? location.getAddress().replace("\"", "\\\"") : "").append("\"")
                    .append("}")
                    .toString();
            fireCallback(json);
        } else {
            String errInfo = location != null
                    ? "定位失败(" + location.getErrorCode() + "): " + location.getErrorInfo()
                    : "定位失败: 未知错误";
            Log.w(TAG, errInfo);
            int code = location != null ? location.getErrorCode() : -1;
            // Only these codes end the request; any other failure, including a null location
            // mapped to -1, is logged and the request keeps running until a later success or the
            // timeout.
            if (code == 12 || code == 4 || code == 7 || code == 8 || code == 9 || code == 10) {
                stopLocation();
                fireCallback("{\"status\":\"error\",\"message\":" + JSONObject.quote(errInfo) + "}");
            }
        }
    }

    /**
     * Stops any active request and releases the client; the next startLocation builds a new one.
     */
    public void destroy() {
        stopLocation();
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
        }
    }
}
