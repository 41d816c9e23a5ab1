/*
 * Lets page script launch the system installer for an update APK saved as bridenex_update.apk in
 * the app cache directory. installApk checks that the file exists and that hasSameSignature
 * accepts it, then posts an ACTION_INSTALL_PACKAGE intent to the main thread. Failures before that
 * point return strings starting with "ERROR: ".
 */
package com.bridenex.construction;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class ApkInstallBridge {
    private static final String TAG = "ApkInstallBridge";
    private final Context context;

    public ApkInstallBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public String installApk() {
        try {
            File apkFile = new File(context.getCacheDir(), "bridenex_update.apk");
            Log.d(TAG, "查找APK: " + apkFile.getAbsolutePath());

            if (!apkFile.exists()) {
                Log.e(TAG, "APK文件不存在: " + apkFile.getAbsolutePath());
                return "ERROR: 文件不存在";
            }

            Log.d(TAG, "找到APK: " + apkFile.getAbsolutePath() + " (" + apkFile.length() + " bytes)");

            if (!hasSameSignature(apkFile)) {
                Log.e(TAG, "APK签名与当前应用不一致: " + apkFile.getAbsolutePath());
                return "ERROR: 签名校验失败";
            }

            // 在主线程启动安装界面
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    // The authority must match the one the FileProvider is declared under, or
                    // getUriForFile throws and the failure is only logged.
                    Uri apkUri = FileProvider.getUriForFile(
                        context,
                        context.getPackageName() + ".fileprovider",
                        apkFile
                    );

                    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    // NEW_TASK is needed because the context need not be an Activity; the read
                    // grant lets the installer open the content URI.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, context.getPackageName());
                    }

                    context.startActivity(intent);
                    Log.d(TAG, "安装界面已启动");
                } catch (Exception e) {
                    Log.e(TAG, "启动安装界面失败", e);
                }
            });

            // Returned once the intent is queued; a failure inside the posted block is only
            // logged, so SUCCESS does not mean the installer appeared.
            return "SUCCESS";
        } catch (Exception e) {
            Log.e(TAG, "安装失败", e);
            return "ERROR: " + e.getMessage();
        }
    }

    @SuppressWarnings("deprecation")
    private boolean hasSameSignature(File apkFile) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // The archive must parse, carry at least one signature and declare this app's own package
        // name.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Signatures are compared as sets, so order does not matter but the signers must be
            // the same on both sides; a missing installed package counts as a mismatch.
            return installed.signatures != null
                    && new HashSet<>(Arrays.asList(installed.signatures))
                            .equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
