/*
 * Drives runtime-permission prompts on API 23 and above; below that, the prompting methods return
 * immediately. All state lives as strings in the "PermissionDialog" shared preferences. init
 * counts launches in "count_items" and starts the batch chain with write storage. checkPermissions
 * shows ConfirmDialog when the permission is not held and its tag is YES, otherwise
 * checkPermissionsMute either requests directly or feeds a synthetic grant to PermissionCallback
 * so the chain continues. permissionDenied sends the user to app settings via ChoiceDialog, and
 * permissionResumeInit reruns init once after that.
 */
package com.obvifen.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obvifen.x3dgame.lib.X3DListener;
import com.obvifen.x3dgame.lib.X3DResUtil;

public class PermissionHelper {
    private static final String TAG = "Permissions";
    /**
     * Set by init. Used by init's chain start and by initGetDeviceInfo.
     */
    private static Context mContext = null;

    /**
     * Trace of the counter: with no value stored it writes "3" and runs the chain. Later launches
     * write 2, 1 and 0, and each still runs. Once the stored value is "0", the chain runs only
     * while "all_items" is YES, and an unset key counts as YES.
     */
    public static void init(Context appActivity) {
        mContext = appActivity;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.e(TAG, "buildsdkver<23");
            return;
        }

        String prefsCount = readPreferences(appActivity, "count_items");
        if (prefsCount == null || prefsCount.equals(""))  // no count stored yet
            writePreferences(appActivity, "count_items", "3");
        else {
            if (prefsCount.equals("0")) {
                if (!getPreferenceStatus(appActivity, "all_items")) {
                    Log.e(TAG, "The switch status for batch-permission-dialog has been set to OFF");
                    return;
                }
            } else {
                try {
                    // A non-numeric stored value makes parseInt throw. The catch leaves the count
                    // unchanged and the chain still runs.
                    int nowCount = Integer.parseInt(prefsCount) - 1; // one fewer remaining
                    writePreferences(appActivity, "count_items", "" + nowCount);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Write preference error");
                }
            }
        }

        // Permission for writing external storage
        checkPermissions(
                mContext,
                "android.permission.WRITE_EXTERNAL_STORAGE",
                mContext.getString(X3DResUtil.getStringId(mContext, "permission.WRITE_EXTERNAL_STORAGE.title")),
                mContext.getString(X3DResUtil.getStringId(mContext, "permission.WRITE_EXTERNAL_STORAGE.desc")),
                PermissionCallback.BATCH_WRITE_EXTERNAL_STORAGE,
                "permission.WRITE_EXTERNAL_STORAGE"
        );
    }

    /**
     * Returns "" for an absent key.
     */
    public static String readPreferences(Context appActivity, String tag) {
        SharedPreferences sharedPreferences = appActivity.getApplicationContext().
                getSharedPreferences("PermissionDialog", Context.MODE_PRIVATE);
        return sharedPreferences.getString(tag, "");
    }

    public static void writePreferences(Context appActivity, String tag, String count) {
        SharedPreferences sharedPreferences = appActivity.getApplicationContext().
                getSharedPreferences("PermissionDialog", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(tag, count);
        // commit writes synchronously, so a read straight after sees the value.
        editor.commit();
        return;
    }

    /**
     * An absent or empty key counts as YES and is written back as YES. Any other value is true
     * only if it trims to "YES".
     */
    public static boolean getPreferenceStatus(Context appActivity, String personalizedTag) {
        SharedPreferences sharedPreferences = appActivity.getApplicationContext().
                getSharedPreferences("PermissionDialog", Context.MODE_PRIVATE);
        String nowStatus = sharedPreferences.getString(personalizedTag, "");

        if (nowStatus == null || nowStatus.equals("")) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(personalizedTag, "YES");
            editor.commit();
            return true;
        } else
        if (nowStatus.trim().equals("YES")) {
            return true;
        } else {
            return false;
        }
    }

    public static void setPreferenceStatus(Context appActivity, String personalizedTag, boolean status) {
        SharedPreferences sharedPreferences = appActivity.getApplicationContext().
                getSharedPreferences("PermissionDialog", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (status) { // status is true
            editor.putString(personalizedTag, "YES");
            editor.commit();
        } else {
            editor.putString(personalizedTag, "NO");
            editor.commit();
        }
    }

    public static int getPermissionStatus(Context appActivity, String permission, boolean checkOBX) {
        // Returns PERMISSION_GRANTED or PERMISSION_DENIED.
        return ContextCompat.checkSelfPermission(appActivity, permission);
    }

    public static void getPermissions(Context appActivity, String permission, String title, String desc, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // The request code comes from permissionMap, so the result lands in a single-callback
        // case. Unmapped names give -1 and no handling.
        request(appActivity, permission, PermissionCallback.permissionMap(permission));
    }

    public static void checkPermissions(Context appActivity, String permission, String title, String desc, int requestCode, String personalizedTag) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Not granted yet: explain first while the status under personalizedTag is YES, and
        // request on confirm.
        if (getPermissionStatus(appActivity, permission, false) != PackageManager.PERMISSION_GRANTED
                && getPreferenceStatus(appActivity, personalizedTag)) {
            // The lambda defers the system request until the user confirms.
            ConfirmDialog.start(appActivity, () -> request(appActivity, permission, requestCode), title, desc);
        } else {
            checkPermissionsMute(appActivity, permission, requestCode);
        }
    }

    public static void checkPermissionsMute(Context appActivity, String permission, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Granted already: the chain carries on as if granted now.
        if (getPermissionStatus(appActivity, permission, false) == PackageManager.PERMISSION_GRANTED) {
            // Example: write storage already held with code 14. The synthetic grant makes
            // PermissionCallback record it and request read storage.
            PermissionCallback.getPermissions(appActivity, requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        } else {
            request(appActivity, permission, requestCode);
        }
    }

    // The result comes back through the activity's onRequestPermissionsResult.
    private static void request(Context appActivity, String permission, int requestCode) {
        ((Activity) appActivity).requestPermissions(new String[]{permission}, requestCode);
    }

    /**
     * personalizedTag becomes ChoiceDialog's title and preference key. refuseFlag controls whether
     * the toggle is shown.
     */
    public static void permissionDenied(final Context appActivity, String personalizedTag, String content, boolean refuseFlag) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }else {
            ChoiceDialog.start(appActivity, new X3DListener() {
                @Override
                public void x3dCallback() {
                    // A "package:" URI with this package name opens this app's details screen in
                    // system settings.
                    Uri packageURI = Uri.parse("package:" + appActivity.getPackageName());
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                    appActivity.startActivity(intent);
                }
            }, personalizedTag, content, refuseFlag);
        }
    }

    /**
     * Meant for the activity's resume path. The flag is cleared before init is posted, so each
     * agree triggers one rerun.
     */
    public static void permissionResumeInit(Context appActivity) {
        if (ChoiceDialog.resumeFromChoiceDialog) {
            Log.d(TAG, "Run permission checking on resume from ChoiceDialog");
            ChoiceDialog.resumeFromChoiceDialog = false;

            final Context activity = appActivity;
            ((Activity)appActivity).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.init(activity);
                }
            });
        }
    }

    /**
     * Returns early on API 23 and above once READ_PHONE_STATE is granted. Otherwise it commits the
     * preferences file named after the package.
     */
    public static void initGetDeviceInfo(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)== PackageManager.PERMISSION_GRANTED) {

                // Uses mContext, so init must have run first.
                TelephonyManager mTm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                String deviceId = mTm.getDeviceId();
                return;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)== PackageManager.PERMISSION_GRANTED) {

                TelephonyManager mTm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                String deviceId = mTm.getDeviceId();
                String simSerialNumber = mTm.getSimSerialNumber();
                String ANDROID_ID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

                return;
            }
        }

        // This is a separate file from "PermissionDialog", named after the package.
        SharedPreferences preference = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        if (!"default".equals("default")) {
            editor.putString("deviceId", "default");
        }
        if (!"default".equals("default")) {
            editor.putString("imei", "default");
        }
        editor.commit();

    }
}
