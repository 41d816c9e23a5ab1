/*
 * Checks installApk on the update file in the cache directory. It returns SUCCESS and starts the
 * system installer only when the file exists and its archive names this app's package with exactly
 * the app's signers. Otherwise it returns an error string and starts nothing.
 */
package com.bridenex.construction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallBridgeTest extends AppTestBase {
    private static final String PACKAGE = "com.bridenex.construction";
    private static final Signature APP_SIGNER = new Signature("0a0b0c");

    private ApkInstallBridge bridge;
    private File apk;
    private PackageManager packageManager;

    @Before
    public void setUpDevice() {
        bridge = (ApkInstallBridge) shadowOf(webView).getJavascriptInterface("ApkInstallBridge");
        apk = new File(controller.get().getCacheDir(), "bridenex_update.apk");
        packageManager = controller.get().getPackageManager();
        // This is the installed app's signer list, which every archive in these tests is compared
        // against.
        shadowOf(packageManager).getInternalMutablePackageInfo(PACKAGE).signatures = new Signature[] {APP_SIGNER};
    }

    /**
     * Writes the file, then registers by its path the package info Robolectric will report for it.
     */
    private void archive(String packageName, Signature... signers) throws Exception {
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = signers;
        shadowOf(packageManager).setPackageArchiveInfo(apk.getAbsolutePath(), info);
    }

    @Test
    public void installsTheUpdateSignedLikeTheApp() throws Exception {
        archive(PACKAGE, APP_SIGNER);
        assertEquals("SUCCESS", bridge.installApk());
        // The looper is idled before the check so that an activity start posted to the main thread
        // is also seen.
        ShadowLooper.idleMainLooper();

        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The installer receives a content URI from the app's file provider under the cache path,
        // not a plain file path.
        assertEquals("content://com.bridenex.construction.fileprovider/cache/bridenex_update.apk", intent.getData().toString());
        // The flags must be exactly a new task plus a read grant on that URI.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
    }

    @Test
    public void refusesAMissingFileAndOtherPackagesOrSigners() throws Exception {
        // No archive has been written yet, so the file is missing.
        assertEquals("ERROR: 文件不存在", bridge.installApk());
        archive("com.other.app", APP_SIGNER);
        assertEquals("ERROR: 签名校验失败", bridge.installApk());
        archive(PACKAGE, new Signature("0d0e0f"));
        assertEquals("ERROR: 签名校验失败", bridge.installApk());
        // An extra signer fails too, because the signer sets must match rather than merely
        // overlap.
        archive(PACKAGE, APP_SIGNER, new Signature("0d0e0f"));
        assertEquals("ERROR: 签名校验失败", bridge.installApk());
        ShadowLooper.idleMainLooper();
        // None of the four refusals launched an activity.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
