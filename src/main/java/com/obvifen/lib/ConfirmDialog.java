/*
 * Shows a full-screen activity styled as a dialog with a title, a description and one confirm
 * control. The static start method stores the texts and listener in static fields, and onCreate
 * reads them. Confirm runs the listener, if there is one, and then closes the dialog.
 * PermissionHelper.checkPermissions uses this dialog to explain a permission before the system
 * request is made.
 */
package com.obvifen.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvifen.x3dgame.lib.X3DListener;
import com.obvifen.x3dgame.lib.X3DResUtil;

public class ConfirmDialog extends Activity implements View.OnClickListener {
    private static String TAG = "ConfirmDialog";

    private static Context mContext = null;
    private static String TITLE;
    private static String CONTENT;
    /**
     * Public and may be null. onClick checks it before calling.
     */
    public static X3DListener mListener = null;

    private LinearLayout btnConfirm;
    private TextView textContent;
    private TextView textTitle;

    /**
     * Arguments go into statics rather than the intent, so a later call before onCreate replaces
     * them.
     */
    static void start(Context context, final X3DListener callBack, String title, String content) {
        ConfirmDialog.mContext = context;
        ConfirmDialog.TITLE = title;
        ConfirmDialog.CONTENT = content;
        ConfirmDialog.mListener = callBack;

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(mContext, ConfirmDialog.class);
        mContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(X3DResUtil.getLayoutId(this, "x3dgame_confirm_dialog"));

        btnConfirm = findViewById(X3DResUtil.getId(this, "x3d_confirm_btn"));
        btnConfirm.setOnClickListener(this);
        textTitle = findViewById(X3DResUtil.getId(this, "x3d_textbox_title"));
        textTitle.setText(TITLE);
        // The title and content share this listener, but onClick acts only on the confirm id, so
        // tapping them does nothing.
        textTitle.setOnClickListener(this);
        textContent = findViewById(X3DResUtil.getId(this, "x3d_textbox_content"));
        textContent.setText(CONTENT);
        textContent.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The listener runs before finish, so PermissionHelper's system permission request is
        // issued while this activity is still closing.
        if (view.getId() == X3DResUtil.getId(this, "x3d_confirm_btn")) {
            if (mListener != null) {
                mListener.x3dCallback();
            }
            this.finish();
        }
    }

    // Key presses, including back, are not handled here
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
