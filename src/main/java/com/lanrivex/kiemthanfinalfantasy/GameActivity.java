package com.lanrivex.kiemthanfinalfantasy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obvifen.lib.PermissionCallback;
import com.obvifen.lib.PermissionHelper;
import com.obvifen.platform.PlatformSdk;

/**
 * Launcher that plays the engine activity's part: creates PlatformSdk, starts the permission chain,
 * hands permission and activity results on, and opens the login as the game does.
 */
public class GameActivity extends Activity {
    private PlatformSdk platformSdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        platformSdk = new PlatformSdk(this);
        PermissionHelper.init(this);
        platformSdk._QdopenLogin();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PermissionHelper.permissionResumeInit(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback.getPermissions(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        platformSdk._QdonActivityResult(requestCode, resultCode, data);
    }
}
