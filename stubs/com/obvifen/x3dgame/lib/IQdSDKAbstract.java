// Stand-in for the X3D engine's IQdSDKAbstract, the base class of the platform SDK object the native
// engine creates and calls. Only the methods PlatformSdk overrides; the lifecycle ones log their call.
package com.obvifen.x3dgame.lib;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public abstract class IQdSDKAbstract {
    private static final String TAG = "IQdSDKAbstract";

    public abstract void _Qdinit(Activity context);

    public void _QdonStart() {
        Log.d(TAG, "onStart");
    }

    public void _QdonStop() {
        Log.d(TAG, "onStop");
    }

    public void _QdonRestart() {
        Log.d(TAG, "onRestart");
    }

    public void _QdonNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent " + intent);
    }

    public void _QdonResume() {
        Log.d(TAG, "onResume");
    }

    public void _QdonPause() {
        Log.d(TAG, "onPause");
    }

    public void _QdonActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public abstract void _QdonDestory();

    public abstract void _QdSendStatistic(String key, String msg);

    public abstract void _QdopenPay(int payType, int sid, int rid, int jpid, int productNum,
                                    int totalAmount, String platformuid, String serverid, String platformCheck,
                                    String str1, float platformAmount, String platformType, String extraInfo,
                                    String paymentLevel, String payPartnerCode, String loginToken);

    public abstract void _Qdlogin(String username, String pwd, String params, Object object);

    public abstract void _Qdlogout(String msg);

    public abstract void _Qdexit();

    public abstract void _QdopenLogin();

    public abstract void _QdopenUserPanel();

    public abstract void _QdsetUserInfo(int pid, int sid, int rid, String platformUserId, String platformUserName,
                                        String serverName, String roleName, int roleLevel, String et);

    public abstract String _QdgetError(String str);

    public abstract String _QdgetChannelId();

    public abstract String _QdgetPlatformAppId();

    public abstract boolean _QdisSdkQuit();

    public abstract void _QddoSdkQuit(Runnable arg0);

    public abstract String _QdCheckNotification();

    public abstract void _QdRatingAndReview();

    public abstract void _QdQQVPlus();

    public abstract int _QdgetLoginState(String string);
}
