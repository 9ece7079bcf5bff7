/*
 * Checks for the all-files access that writing the CSV export to shared storage needs (Android 11
 * and later), and sends the user to the system screen that grants it.
 */
package com.calvevia.hcpda.uhf.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

/**
 * 全文件访问权限（MANAGE_EXTERNAL_STORAGE）引导。
 */
public final class StoragePermissionHelper {

    private StoragePermissionHelper() {
    }

    /** Android 11 以下由清单中的存储权限覆盖。 */
    public static boolean hasAllFilesAccess() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager();
    }

    /** 没有权限时打开授权页。 */
    public static void guideIfNeeded(Activity activity) {
        if (!hasAllFilesAccess()) {
            openAllFilesAccessSettings(activity);
        }
    }

    /** 打开本应用的"所有文件访问"设置页；不支持时打开总列表。 */
    public static void openAllFilesAccessSettings(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }
}
