/*
 * Routes runtime-permission results to bookkeeping and to the next request, keyed by request code.
 * Single codes (1, 4, 5) only record a grant. Batch codes (14, 15, 11) form a chain: write storage
 * granted leads to a silent read-storage request, read granted leads to a camera request with an
 * explanation dialog, and camera ends the chain. A grant stores NO under the permission name
 * without its "android." prefix, so later checks skip the explanation. A denial at any batch step
 * opens the settings prompt through PermissionHelper.permissionDenied.
 */
package com.obvifen.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.obvifen.x3dgame.lib.X3DResUtil;

public class PermissionCallback {
    private static final String TAG = "Permissions";
    /**
     * Request codes must match the ones passed to requestPermissions, because getPermissions
     * switches on them. Each batch code is the single code plus 10.
     */
    public static final int CAMERA = 1;

    public static final int WRITE_EXTERNAL_STORAGE = 4;
    public static final int READ_EXTERNAL_STORAGE = 5;

    public static final int BATCH_CAMERA = 11;


    public static final int BATCH_WRITE_EXTERNAL_STORAGE = 14;
    public static final int BATCH_READ_EXTERNAL_STORAGE = 15;


    /**
     * Only grantResults[0] is read, since each request asks for one permission.
     */
    public static void getPermissions(Context appActivity, int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) {// request was interrupted, nothing to handle
            return;
        } else {
            switch (requestCode) {
                case CAMERA:
                    dealWithSingleCallback(appActivity,
                            "android.permission.CAMERA",
                            grantResults[0]);
                    break;
                case WRITE_EXTERNAL_STORAGE:
                    dealWithSingleCallback(appActivity,
                            "android.permission.WRITE_EXTERNAL_STORAGE",
                            grantResults[0]);
                    break;
                case READ_EXTERNAL_STORAGE:
                    dealWithSingleCallback(appActivity,
                            "android.permission.READ_EXTERNAL_STORAGE",
                            grantResults[0]);
                    break;
                // Camera is the last link. A null next permission ends the chain after recording.
                case BATCH_CAMERA:
                    dealWithBatchCallback(appActivity,
                            "android.permission.CAMERA",
                            null,
                            BATCH_CAMERA,
                            0,
                            grantResults[0], 
                            false
                    );
                    break;


                // Write storage starts the chain. Read storage follows with mute true, so it is
                // requested without a ConfirmDialog.
                case BATCH_WRITE_EXTERNAL_STORAGE:
                    Log.e("piliangwritestr","piliangwritestr");
                    dealWithBatchCallback(appActivity,
                            "android.permission.WRITE_EXTERNAL_STORAGE",
                            "android.permission.READ_EXTERNAL_STORAGE",
                            BATCH_WRITE_EXTERNAL_STORAGE,
                            BATCH_READ_EXTERNAL_STORAGE,
                            grantResults[0],
                            true
                    );
                    break;

                // Camera follows read storage with mute false. Its dialog texts come from the
                // "permission.CAMERA.title" and ".desc" string resources.
                case BATCH_READ_EXTERNAL_STORAGE:
                    dealWithBatchCallback(appActivity,
                            "android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.CAMERA",
                            BATCH_READ_EXTERNAL_STORAGE,
                            BATCH_CAMERA,
                            grantResults[0],
                            false
                    );
                    break;

                // Unknown codes are ignored, including -1 from permissionMap.
                default:
                    break;
            }
        }
    }

    /**
     * Example: "android.permission.CAMERA" becomes "permission.CAMERA". Storing NO there makes
     * checkPermissions go straight to checkPermissionsMute next time.
     */
    private static void dealWithSingleCallback(Context appActivity, String nowPermission, int grantResult) {
        String nowPrefsPermission = nowPermission.substring(8);  // strip the leading "android."

        // A denial records nothing.
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, nowPrefsPermission + " granted or granted once");
            PermissionHelper.setPreferenceStatus(appActivity, nowPrefsPermission, false);
        }
    }

    // mute means the next permission is requested through checkPermissionsMute
    // instead of checkPermissions with a title and description
    private static void dealWithBatchCallback(
            Context appActivity, String nowPermission, String nextPermission,
            int nowRequestCode, int nextRequestCode, int grantResult, boolean mute
    ) {
        String nowPrefsPermission = nowPermission.substring(8);
        // A denial records nothing, stops the chain here and shows the settings prompt.
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, nowPrefsPermission + " granted or granted once");
            PermissionHelper.setPreferenceStatus(appActivity, nowPrefsPermission, false);

            // The length check keeps substring(8) in range. Example: READ_EXTERNAL_STORAGE yields
            // the resource names "permission.READ_EXTERNAL_STORAGE.title" and ".desc" and the same
            // preference tag.
            if (nextPermission != null && nextPermission.length() > 8) {
                String nextPrefsPermission = nextPermission.substring(8);
                if (!mute) {
                    PermissionHelper.checkPermissions(
                            appActivity,
                            nextPermission,
                            appActivity.getString(X3DResUtil.getStringId(appActivity, nextPrefsPermission+".title")),
                            appActivity.getString(X3DResUtil.getStringId(appActivity, nextPrefsPermission+".desc")),
                            nextRequestCode,
                            nextPrefsPermission
                    );
                } else {
                    PermissionHelper.checkPermissionsMute(
                            appActivity,
                            nextPermission,
                            nextRequestCode
                    );
                }
            }
        } else {
            showAlertDialog(appActivity);
        }
    }

    /**
     * The refuse flag passed on becomes ChoiceDialog's showSign, so the do-not-show toggle appears
     * only when count_items is "0". readPreferences returns "" for an absent key, so equals never
     * sees null there.
     */
    private static void showAlertDialog(Context appActivity) {
        String prefsCount = PermissionHelper.readPreferences(appActivity, "count_items");
        Log.d(TAG, "count_items is " + prefsCount);
        if (prefsCount.equals("0")) {
            PermissionHelper.permissionDenied(
                    appActivity,
                    "all_items",
                    appActivity.getString(X3DResUtil.getStringId(appActivity, "permission.denied.alert")),
                    true
            );
        } else {
            PermissionHelper.permissionDenied(
                    appActivity,
                    "all_items",
                    appActivity.getString(X3DResUtil.getStringId(appActivity, "permission.denied.alert")),
                    false
            );
        }
    }

    /**
     * Maps a full permission name to its single-request code. Any other name gives -1, which
     * getPermissions drops.
     */
    public static int permissionMap(String permission) {
        int rst = -1;
        if ("android.permission.CAMERA".equals(permission)) { rst = CAMERA; }
        else if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(permission)) { rst = WRITE_EXTERNAL_STORAGE; }

        else if ("android.permission.READ_EXTERNAL_STORAGE".equals(permission)) { rst = READ_EXTERNAL_STORAGE; }

        return rst;
    }
}
