/*
 * Exposes one-shot AMap positioning to Capacitor as the AmapLocator plugin. getCurrentPosition
 * checks location permission, claims isLocating, keeps the PluginCall and posts startLocation to
 * the main thread. startLocation makes the privacy calls, configures a single high-accuracy fix,
 * arms a 20-second timeout and starts the reused client. onLocationChanged resolves the call with
 * coordinates and address parts, rejects it with a getErrorHint hint on codes isFatalError
 * accepts, and otherwise keeps waiting. Each path that ends a started request runs stopLocation
 * before settling the call.
 */
package com.bridenex.construction;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 高德定位 Capacitor 插件
 *
 * JS 调用: window.Capacitor.Plugins.AmapLocator.getCurrentPosition()
 */
@CapacitorPlugin(name = "AmapLocator")
public class AmapLocatorPlugin extends Plugin implements AMapLocationListener {
    private static final String TAG = "AmapLocator";
    private static final long TIMEOUT_MS = 20000;

    private AMapLocationClient locationClient = null;
    /**
     * The one unsettled call; resolveCall and rejectCall null it, so a call is settled at most
     * once.
     */
    private PluginCall pendingCall = null;
    private boolean privacyAgreed = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean isLocating = new AtomicBoolean(false);
    private Runnable timeoutTask = null;

    @PluginMethod
    public void getCurrentPosition(PluginCall call) {
        Log.d(TAG, "收到定位请求");
        toast("开始定位...");

        boolean fineLocation = ContextCompat.checkSelfPermission(
                getContext(), Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;
        boolean coarseLocation = ContextCompat.checkSelfPermission(
                getContext(), Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;

        // Rejects at once only when neither permission is granted; either fine or coarse alone is
        // enough to proceed.
        if (!fineLocation && !coarseLocation) {
            Log.w(TAG, "定位权限未授予");
            toast("定位权限未开启");
            call.reject("定位权限未开启，请在手机设置 → 应用 → 示例家居 → 权限中允许位置信息");
            return;
        }

        // Tested after the permission check, so a call refused for permission never claims the
        // slot.
        if (!isLocating.compareAndSet(false, true)) {
            call.reject("定位正在进行中，请稍后重试");
            return;
        }

        // Stored before the post so the listener or the timeout can settle it later; this method
        // returns without resolving.
        pendingCall = call;

        mainHandler.post(this::startLocation);
    }

    /**
     * Toasts are posted to the main handler so they can be shown from any calling thread; any
     * exception while posting is ignored.
     */
    private void toast(String msg) {
        try {
            mainHandler.post(() -> Toast.makeText(
                    getContext(), msg, Toast.LENGTH_SHORT).show());
        } catch (Exception ignored) {}
    }

    private void startLocation() {
        try {
            toast("高德SDK初始化中...");

            if (!privacyAgreed) {
                Log.d(TAG, "设置高德隐私协议同意");
                AMapLocationClient.updatePrivacyShow(getContext(), true, true);
                AMapLocationClient.updatePrivacyAgree(getContext(), true);
                privacyAgreed = true;
            }

            if (locationClient == null) {
                Log.d(TAG, "初始化 AMapLocationClient");
                locationClient = new AMapLocationClient(getContext());
            }

            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            option.setOnceLocation(true);
            option.setOnceLocationLatest(true);
            option.setNeedAddress(true);
            option.setHttpTimeOut(15000);
            option.setLocationCacheEnable(false);
            option.setGpsFirst(true);
            option.setWifiScan(true);
            option.setMockEnable(false);
            option.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);

            locationClient.setLocationListener(this);
            locationClient.setLocationOption(option);

            // After 20 seconds, unless stopLocation removed it first, stops the client and rejects
            // the pending call with a checklist message.
            timeoutTask = () -> {
                if (isLocating.get()) {
                    Log.e(TAG, "定位超时(" + TIMEOUT_MS + "ms)，强制结束");
                    stopLocation();
                    toast("定位超时，请检查GPS信号和网络");
                    rejectCall("定位超时(20秒)。请确认：1)定位权限已开启 2)GPS信号良好 3)网络连接正常");
                }
            };
            mainHandler.postDelayed(timeoutTask, TIMEOUT_MS);

            toast("正在获取位置...");
            Log.d(TAG, "启动定位...");
            locationClient.startLocation();

        } catch (Exception e) {
            Log.e(TAG, "启动定位异常", e);
            stopLocation();
            rejectCall("启动定位异常: " + e.getMessage());
        }
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // Once a timeout or earlier result has settled the call, further updates are ignored.
        if (pendingCall == null) return;

        if (location != null && location.getErrorCode() == 0) {
            toast("定位成功,精度" + location.getAccuracy() + "米");
            Log.d(TAG, "定位成功: lat=" + location.getLatitude()
                    + ", lng=" + location.getLongitude()
                    + ", accuracy=" + location.getAccuracy() + "m"
                    + ", provider=" + location.getProvider()
                    + ", address=" + location.getAddress());

            // Stops before resolving so the timeout cannot also reject the same call.
            stopLocation();

            JSObject ret = new JSObject();
            ret.put("latitude", location.getLatitude());
            ret.put("longitude", location.getLongitude());
            ret.put("accuracy", location.getAccuracy());
            ret.put("provider", location.getProvider());
            ret.put("address", location.getAddress());
            ret.put("country", location.getCountry());
            ret.put("province", location.getProvince());
            ret.put("city", location.getCity());
            ret.put("district", location.getDistrict());
            ret.put("street", location.getStreet());
            ret.put("source", "amap");
            resolveCall(ret);
            return;
        }

        int code = location != null ? location.getErrorCode() : -1;
        String info = location != null ? location.getErrorInfo() : "未知错误";
        Log.w(TAG, "定位失败(" + code + "): " + info);

        // Non-fatal codes are only logged; the call stays pending until a later success or the
        // timeout.
        if (isFatalError(code)) {
            stopLocation();
            String hint = getErrorHint(code);
            toast("定位失败: " + code + " - " + info);
            rejectCall("定位失败(" + code + "): " + info + hint);
        }
    }

    /**
     * Twelve codes end the request here; AmapLocationBridge ends on only six of them (4, 7, 8, 9,
     * 10, 12), so some failures are final here but keep the request running there.
     */
    private boolean isFatalError(int code) {
        return code == 4 || code == 7 || code == 8 || code == 9 || code == 10
                || code == 11 || code == 12 || code == 13 || code == 14
                || code == 18 || code == 19 || code == 20;
    }

    /**
     * Codes 8, 19 and 20 are fatal but have no hint, so for them the rejection message is just the
     * code and the SDK error text.
     */
    private String getErrorHint(int code) {
        switch (code) {
            case 7:
                return "【Key鉴权失败】请检查AndroidManifest.xml中的高德Key是否与当前APK签名匹配。"
                        + "debug签名和release签名的SHA1不同，需要分别在高德控制台配置。";
            case 12:
                return "【缺少权限】请在手机设置 → 应用 → 示例家居 → 权限中允许位置信息。";
            case 4:
                return "【服务器异常】高德定位服务器暂时不可用，请稍后重试。";
            case 9:
            case 10:
                return "【定位服务异常】请检查手机GPS和网络是否正常。";
            case 13:
                return "【网络异常】请检查手机网络连接（WiFi或移动数据）。";
            case 11:
                return "【位置被模拟】检测到正在使用模拟定位，请关闭模拟定位应用。";
            case 14:
            case 18:
                return "【无SIM卡】请插入SIM卡或连接WiFi。";
            default:
                return "";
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

    /**
     * Both helpers do nothing once pendingCall is null, so whichever of success, fatal error,
     * timeout or start failure comes first settles the call.
     */
    private void resolveCall(JSObject result) {
        if (pendingCall != null) {
            pendingCall.resolve(result);
            pendingCall = null;
        }
    }

    private void rejectCall(String msg) {
        if (pendingCall != null) {
            pendingCall.reject(msg);
            pendingCall = null;
        }
    }

    /**
     * Runs when Capacitor tears the plugin down: stops any request without settling its call,
     * destroys the client, then lets the base class finish.
     */
    @Override
    protected void handleOnDestroy() {
        stopLocation();
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
        }
        super.handleOnDestroy();
    }
}
