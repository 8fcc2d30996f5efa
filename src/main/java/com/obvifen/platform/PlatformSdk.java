/*
 * Bridges a game's IQdSDKAbstract calls to the SelriFen SDK singleton. _Qdinit runs on the UI
 * thread: it reads two manifest meta-data values, starts Firebase Analytics and configures
 * SelriFen with a callback whose login, logout, rating and payment events are passed back through
 * PlatformHelper. The game reports role data through _QdsetUserInfo and _QdSendStatistic, both of
 * which fill the shared userInfoMap. doStatistic then reads that map to push role, server and
 * level data to SelriFen. The canenterserver, haveMessage and invokeCreateRoleFail flags carry
 * state between these calls and are reset on logout.
 */
package com.obvifen.platform;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.selrifen.v5.SelriFen;
import com.selrifen.v5.GMOSDKCallback;
import com.selrifen.v5.model.GMOPaymentResult;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvifen.x3dgame.lib.IQdSDKAbstract;
import com.obvifen.x3dgame.lib.PlatformHelper;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformSdk extends IQdSDKAbstract{
    private static final String TAG = PlatformSdk.class.getName();
    private Activity mContext = null;
    /**
     * Login state is 0 after construction and after _Qdlogout, and 1 once loginCheck runs;
     * _QdgetLoginState returns it unchanged.
     */
    private int mLoginState = 0;
    /**
     * The extraInfo of the most recent _QdopenPay, handed back to SelriFen from getPaymentState.
     */
    private String currentOrderId;

    /**
     * Created lazily by whichever writer runs first, so it may be a HashMap or a
     * ConcurrentHashMap; onUserLogout sets it to null, and doStatistic does nothing while it is
     * null.
     */
    private Map<String, Object> userInfoMap = null;
    private String CommonSDK_AppID = null;
    private String CommonSDK_AppKey = null;
    /**
     * While true, the next _QdsetUserInfo sends one enterServer report and clears it; both
     * _Qdlogout and onUserLogout set it back to true.
     */
    private boolean canenterserver = true;
    /**
     * Set by _QdsetUserInfo and cleared by onUserLogout; a createRole report is only sent to
     * SelriFen while it is true.
     */
    private boolean haveMessage = false;
    /**
     * Set when createRole arrives before any _QdsetUserInfo call, and cleared by the next
     * _QdsetUserInfo.
     */
    private boolean invokeCreateRoleFail = false;


    /**
     * The constructor only schedules initialisation, so the app id, the app key and the SelriFen
     * configuration are in place only after the posted runnable has run on the UI thread.
     */
    public PlatformSdk(Activity context) {
        _Qdinit(context);
    }

    @Override
    public void _Qdinit(Activity context) {
        mContext = context;
        // Everything below runs later on the UI thread, so CommonSDK_AppID and CommonSDK_AppKey
        // are written there and not by the caller's thread.
        mContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // 获得appid 和 appkey
                    ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
                    CommonSDK_AppID = appInfo.metaData.getString("CommonSDK_AppID");
                    // Keeps the manifest value from its ninth character on, for example
                    // "abcdefgh123" becomes "123"; _QdgetPlatformAppId applies the same cut.
                    CommonSDK_AppID = CommonSDK_AppID.substring(8);
                    CommonSDK_AppKey = appInfo.metaData.getString("CommonSDK_AppKey");
                    CommonSDK_AppKey = CommonSDK_AppKey.substring(8);
                } catch (PackageManager.NameNotFoundException e) {
                    // If the package lookup fails, both values stay null and the SelriFen
                    // configuration below still runs.
                    Log.e(TAG, "Can't Read the appid and token from mainfest");
                    e.printStackTrace();
                }


                Map initMap = new HashMap();
                initMap.put("appid", CommonSDK_AppID);
                initMap.put("appkey", CommonSDK_AppKey);

                // Only creates the Firebase Analytics instance for this activity; the instance
                // itself is not kept.
                FirebaseAnalytics.getInstance(mContext);
                // configure registers the callback; the chained setters keep the session, hide the
                // automatic login dialog and show the welcome view and the SDK button.
                SelriFen.getInstance()
                        .configure(
                                mContext,
                                new GMOSDKCallback() {


                                    @Override
                                    public void onUserLoginSuccess(GMOUserLoginResult result) {
                                        //login successfully, pass User ID and Access Token on to the login check
                                        String userId = result.getUserId();
                                        String accessToken = result.getAccessToken();

                                        Bundle bundle = new Bundle();
                                        bundle.putString("userID", userId);
                                        bundle.putString("accessToken", accessToken);
                                        // loginCheck turns these two entries into the sorted
                                        // key/value array passed to PlatformHelper.loginResult.
                                        loginCheck(bundle);
                                    }

                                    @Override
                                    public void onRatingSuccess() {
                                        Log.e(TAG,"评价回调成功");
                                        // Forwards the rating result to the game through
                                        // PlatformHelper.
                                        PlatformHelper.ratingCallback();
                                    }

                                    // A successful payment only closes the payment view here; no
                                    // result is passed to PlatformHelper.
                                    @Override
                                    public void onPaymentSuccess(GMOPaymentResult paymentResult, String productId) {
                                        //called after payment successfully
                                        SelriFen.getInstance().closePaymentView();
                                    }

                                    @Override
                                    public void onGetPhonenumber(String phonenumber) {
                                    }

                                    @Override
                                    public void onUpdatePhonenumber(String phonenumber) {
                                    }

                                    @Override
                                    public String getPaymentState(String orderId) {
                                        // Returns the order id stored by the latest _QdopenPay,
                                        // whatever orderId SelriFen passes in.
                                        return currentOrderId;
                                    }

                                    @Override
                                    public void onClosePaymentView() {
                                    }

                                    @Override
                                    public void onCloseLoginView() {
                                    }

                                    @Override
                                    public void onShareFacebookFail(GMOUserLoginResult result) {
                                    }

                                    @Override
                                    public void onShareFacebookSuccess(GMOUserLoginResult result) {
                                    }

                                    @Override
                                    public void onUserLogout(String userId) {
                                        //called when the user logout

                                        userInfoMap = null;
                                        // Resets the session state so the next _QdsetUserInfo
                                        // sends enterServer again and createRole waits for new
                                        // role data.
                                        canenterserver = true;
                                        haveMessage = false;
                                        PlatformHelper.logoutCallback();
                                    }
                                })
                        .setAutoShowLoginDialog(false) //don't show the login dialog automatically
                        .setKeepLoginSession(true)      //keep user login session
                        .setHideWelcomeView(false)       //show welcome banner
                        .setSDKButtonVisibility(true)    //show the sdk button
                ;


            }
        });
    }

    /**
     * Hex-encodes the MD5 digest of the string's default-charset bytes, two lowercase digits per
     * byte; it returns "" when MD5 is unavailable.
     */
    private static String Md5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            byte[] digest = md.digest();
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // pad single-digit bytes with a leading zero
                if (Integer.toHexString(digest[i] & 0xff).length() == 1) {
                    hex.append("0");
                    hex.append(Integer.toHexString(digest[i] & 0xff));
                } else {
                    hex.append(Integer.toHexString(digest[i] & 0xff));
                }
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The lifecycle hooks that follow only delegate to the base class; nothing is forwarded to
     * SelriFen.
     */
    @Override
    public void _QdonStart() {
        super._QdonStart();
    }

    @Override
    public void _QdonStop() {
        super._QdonStop();
    }

    @Override
    public void _QdonRestart() {
        super._QdonRestart();
    }

    @Override
    public void _QdonNewIntent(Intent intent) {
        super._QdonNewIntent(intent);
    }

    @Override
    public void _QdonResume() {
        super._QdonResume();
    }

    @Override
    public void _QdonPause() {
        super._QdonPause();
    }

    @Override
    public void _QdonActivityResult(int requestCode, int resultCode, Intent data) {
        super._QdonActivityResult(requestCode, resultCode, data);
    }

    /**
     * Destruction does not call the base class and releases nothing.
     */
    @Override
    public void _QdonDestory() {
    }


    @Override
    public void _QdSendStatistic(String key, String msg) {
        // Statistic keys are mapped to an integer code through PlatformSdkAction.sHashMap, and a
        // key missing from that table is ignored.
        HashMap<String, Integer> sHashMap = PlatformSdkAction.sHashMap;
        if (!sHashMap.containsKey(key)) {
            return;
        }
        int order = sHashMap.get(key);
        switch (order) {
            // Code 12 expects JSON carrying server, role and platform fields and copies each into
            // userInfoMap under this class's key names.
            case 12:
                try {
                    if (userInfoMap == null) {
                        userInfoMap = new HashMap<String, Object>();
                    }
                    JSONObject json = null;
                    if (msg != null) {
                        json = new JSONObject(msg);
                        userInfoMap.put("serverName", json.getString("server_name"));
                        userInfoMap.put("roleName", json.getString("role_name"));
                        userInfoMap.put("platformUserId", json.getString("platform_id"));
                        userInfoMap.put("sid", json.getString("server_id"));
                        userInfoMap.put("roleCTime", json.getString("role_create_time"));
                        userInfoMap.put("rid", json.getString("role_id"));
                        userInfoMap.put("platformUserName", json.getString("plat_user_name"));
                        userInfoMap.put("roleLevel", json.getString("role_level"));
                    }
                    // A role_level of "1" counts as role creation and any other level as a level
                    // change; for example "1" leads to createRole and "5" to levelChange, and a
                    // null msg reports nothing.
                    if (msg != null && json.getString("role_level").equals("1")) {
                        doStatistic("createRole");
                    } else if (msg != null && !json.getString("role_level").equals("1")) {
                        doStatistic("levelChange");
                    }
                } catch (JSONException e) {
                    // getString throws on the first missing field, so fields stored before it stay
                    // in userInfoMap and no report is sent.
                    e.printStackTrace();
                }
                break;
            // Code 4 stores msg as roleCTime only and sends no report.
            case 4:
                if (userInfoMap != null) {
                    userInfoMap.put("roleCTime", msg);
                } else {
                    userInfoMap = new HashMap<String, Object>();
                    userInfoMap.put("roleCTime", msg);
                }
                break;
            // Code 16 reads a different set of JSON names (servername, roleid, userid and so on),
            // also stores uid, and sends no report.
            case 16:
                try {
                    if (userInfoMap == null) {
                        userInfoMap = new HashMap<String, Object>();
                    }
                    if (msg != null) {
                        JSONObject json = new JSONObject(msg);
                        userInfoMap.put("serverName", json.getString("servername"));
                        userInfoMap.put("roleName", json.getString("rolename"));
                        userInfoMap.put("sid", json.getString("serverid"));
                        userInfoMap.put("rid", json.getString("roleid"));
                        userInfoMap.put("uid", json.getString("userid"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 13:

                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject json = new JSONObject(msg);
                            Map otherAfterMap = new HashMap();
                            Iterator it = json.keys();
                            while (it.hasNext()) {
                                String paramKey = (String) it.next();
                                Object paramValue = json.get(paramKey);
                                otherAfterMap.put(paramKey, paramValue);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "sendSDKStatistic fatal error: msg of case 20 is no json string");
                        }

                    }
                });
                break;
            default:
                break;

        }
    }


    /**
     * Only extraInfo and payPartnerCode are used: extraInfo becomes the order id that
     * getPaymentState returns, and payPartnerCode chooses the package shown in the payment view.
     */
    @Override
    public void _QdopenPay(final int payType, final int sid, int rid, int jpid, final int productNum,
                           final int totalAmount, final String platformuid, final String serverid, final String platformCheck,
                           final String str1, final float platformAmount, final String platformType, final String extraInfo,
                           final String paymentLevel, final String payPartnerCode, final String loginToken) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentOrderId = extraInfo;
                SelriFen.getInstance().showPaymentViewWithPackageID(payPartnerCode);
            }
        });
    }

    @Override
    public void _Qdlogin(String username, String pwd, String params,Object object) {

    }

    @Override
    public void _Qdlogout(String msg) {
        // Resetting canenterserver here lets the next _QdsetUserInfo send enterServer again;
        // userInfoMap and haveMessage are cleared in onUserLogout, not here.
        mLoginState = 0;
        canenterserver = true;
        mContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                SelriFen.getInstance().logout();


            }
        });
    }

    @Override
    public void _Qdexit() {
    }

    @Override
    public void _QdopenLogin() {
        // SelriFen's view calls are posted to the UI thread, as in the other methods.
        mContext.runOnUiThread(() -> SelriFen.getInstance().showLoginView());
    }

    @Override
    public void _QdopenUserPanel() {
        mContext.runOnUiThread(() -> SelriFen.getInstance().showUserPanel(0));
    }

    /**
     * Stores the role data as strings, marks that role data exists, and sends enterServer at most
     * once per session.
     */
    @Override
    public void _QdsetUserInfo(int pid, int sid, int rid, String platformUserId, String platformUserName, String serverName,
                               String roleName, int roleLevel, String et) {
        if (userInfoMap == null) {
            userInfoMap = new ConcurrentHashMap<String, Object>();
        }

        if (serverName == null || serverName.length() == 0) {
            // A missing server name is built from the server id, for example sid 3 gives "3服".
            serverName = sid + "服";
        }
        userInfoMap.put("pid", String.valueOf(pid));
        userInfoMap.put("rid", String.valueOf(rid));
        // String.valueOf turns a null reference into the text "null", so null names are stored as
        // that text.
        userInfoMap.put("platformUserId", String.valueOf(platformUserId));
        userInfoMap.put("platformUserName", String.valueOf(platformUserName));
        userInfoMap.put("sid", String.valueOf(sid));
        userInfoMap.put("serverName", String.valueOf(serverName));
        userInfoMap.put("roleName", String.valueOf(roleName));
        userInfoMap.put("roleLevel", String.valueOf(roleLevel));

        haveMessage = true;
        if (canenterserver) {
            doStatistic("enterServer");
            canenterserver = false;
        }
        // Clears the flag set when createRole arrived before any role data; no createRole report
        // is sent here.
        if (invokeCreateRoleFail) {
            invokeCreateRoleFail = false;
        }
    }


    /**
     * Each report posts to the UI thread and reads a copy of userInfoMap taken at the moment of the
     * call, so a logout before the runnable runs leaves it whole. The keys roleName, rid,
     * serverName and sid must all be present in it.
     */
    private synchronized void doStatistic(String key) {
        if (userInfoMap == null) {
            return;
        }
        Map temp = new ConcurrentHashMap();
        Iterator it = userInfoMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            temp.put(entry.getKey().toString(), entry.getValue());
        }
        // createRole is sent only once _QdsetUserInfo has set haveMessage; otherwise only the flag
        // is recorded.
        if (key != null && key.equals("createRole")) {
            if (haveMessage) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SelriFen.getInstance()
                                .setRoleWithRoleName(
                                        temp.get("roleName").toString(),
                                        temp.get("rid").toString(),
                                        temp.get("serverName").toString(),
                                        temp.get("sid").toString());
                    }
                });
            } else {
                invokeCreateRoleFail = true;
            }
        } else if (key != null && key.equals("levelChange")) {

            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // roleLevel must hold a decimal integer, since a value such as "abc" makes
                    // parseInt throw NumberFormatException inside the runnable.
                    SelriFen.getInstance()
                            .trackLevel(
                                    Integer.parseInt(temp.get("roleLevel").toString()));
                }
            });
        } else if (key != null && key.equals("enterServer")) {

            // enterServer makes the same setRoleWithRoleName call as createRole, with the same
            // four values taken from the snapshot.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SelriFen
                            .getInstance()
                            .setRoleWithRoleName(
                                    temp.get("roleName").toString(),
                                    temp.get("rid").toString(),
                                    temp.get("serverName").toString(),
                                    temp.get("sid").toString());
                }
            });
        }
    }

    @Override
    public String _QdgetError(String str) {
        // No error text is provided for any input.
        return null;
    }

    @Override
    public String _QdgetChannelId() {
        // The channel id is always the empty string.
        return "";
    }

    @Override
    public String _QdgetPlatformAppId() {
        try {
            ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            // Reads the manifest on the calling thread with the same eight-character cut as
            // _Qdinit; if the package lookup fails, it returns "error".
            return info.metaData.getString("CommonSDK_AppID").substring(8);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "error";
        }
    }

    @Override
    public boolean _QdisSdkQuit() {
        // Always reports that the SDK handles quitting; _QddoSdkQuit does not run the given
        // runnable.
        return true;
    }

    @Override
    public void _QddoSdkQuit(final Runnable arg0) {
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String _QdCheckNotification() {
        // Below KitKat notifications are reported as enabled ("true"); the result is a string
        // rather than a boolean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager mAppOps = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = mContext.getApplicationInfo();
            String pkg = mContext.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            try {
                // Above Nougat, it calls the hidden areNotificationsEnabledForPackage on
                // NotificationManager's internal service by reflection; if any reflective step
                // fails, it returns "true".
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    try {
                        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        Method getService = notificationManager.getClass().getDeclaredMethod("getService");
                        getService.setAccessible(true);
                        Object iNotificationManager = getService.invoke(notificationManager);
                        Method areNotificationsEnabled = iNotificationManager.getClass().getDeclaredMethod("areNotificationsEnabledForPackage", new Class[]{String.class, Integer.TYPE});
                        areNotificationsEnabled.setAccessible(true);
                        boolean isOpen = (boolean) areNotificationsEnabled.invoke(iNotificationManager, pkg, uid);
                        return isOpen ? "true" : "false";
                    } catch (Exception e) {
                        return "true";
                    }
                }
                // From KitKat through Nougat, it asks AppOpsManager.checkOpNoThrow about
                // OP_POST_NOTIFICATION through reflection; only MODE_ALLOWED gives "true".
                Class appOpsClass = Class.forName(AppOpsManager.class.getName());
                int value = (Integer) appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class)
                        .invoke(mAppOps,
                                (Integer) appOpsClass.getDeclaredField("OP_POST_NOTIFICATION").get(Integer.class),
                                uid, pkg);
                return value == AppOpsManager.MODE_ALLOWED ? "true" : "false";
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failed AppOps lookup is reported as "false", unlike the reflective path above it,
            // which falls back to "true".
            return "false";
        }
        return "true";
    }


    /**
     * Passes login state 1 and empty accessToken, uid and token to PlatformHelper, and sends the
     * real values as a flat array of alternating keys and values.
     */
    private void loginCheck(Bundle params) {
        mLoginState = 1;
        String accessToken = "";
        String uid = "";
        String token = "";
        ArrayList<String> keys = new ArrayList<String>();
        ArrayList<String> keyValues = new ArrayList<String>();
        for (String key : params.keySet()) {
            keys.add(key);
        }
        // Keys are sorted by String order, so accessToken comes before userID, giving
        // ["accessToken", token, "userID", id].
        Collections.sort(keys);
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = (String) params.get(key);
            keyValues.add(key);
            keyValues.add(value);
        }
        String[] arrKey = keyValues.toArray(new String[keyValues.size()]);
        PlatformHelper.loginResult(mLoginState, accessToken, uid, token, arrKey);
    }

    @Override
    public void _QdRatingAndReview() {
        // Unlike the other SelriFen view calls, this one runs on the caller's thread and is not
        // posted to the UI thread.
        SelriFen.getInstance().showRatingView();
    }

    @Override
    public void _QdQQVPlus() {
    }

    @Override
    public int _QdgetLoginState(String string) {
        // The argument is ignored; only the stored state is returned.
        return mLoginState;
    }

}
