/*
 * Shows a full-screen activity styled as a dialog with agree and cancel buttons and an optional
 * toggle, and records the user's choice as a YES/NO preference. The static start method stores the
 * title, content, listener and toggle visibility in static fields, and onCreate reads them back.
 * Every way out of the dialog (back, agree or cancel) first writes the status under the title key
 * through PermissionHelper.setPreferenceStatus. Agree then runs the listener and raises
 * resumeFromChoiceDialog. Cancel ends the caller and the process.
 */
package com.obvifen.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvifen.x3dgame.lib.X3DListener;
import com.obvifen.x3dgame.lib.X3DResUtil;

public class ChoiceDialog extends Activity implements View.OnClickListener {
    /**
     * Set on agree. PermissionHelper.permissionResumeInit reads it, clears it and reruns the
     * permission flow once.
     */
    public static boolean resumeFromChoiceDialog = false;
    /**
     * Static, so start must run before the activity is created. Cancel casts it to Activity, so
     * callers must pass an activity.
     */
    private static Context mContext = null;
    private static String TITLE;
    private static String CONTENT;
    private static X3DListener mListener = null;
    private static boolean mShowSign = false;
    private Button btnConfirm;
    private Button btnCancel;
    private TextView textContent;
    private TextView textTitle;
    private LinearLayout signLayout;
    private Button btnSign;
    /**
     * Starts false on each creation, so if the toggle is never touched the recorded status is YES.
     */
    private boolean signFlag = false;

    /**
     * Arguments go into statics rather than the intent, so a second start before onCreate
     * overwrites the first set. FLAG_ACTIVITY_NEW_TASK allows launching from any Context.
     */
    static void start(Context context, final X3DListener callBack, String title, String content,
                             boolean showSign) {
        mContext = context;
        TITLE = title;
        CONTENT = content;
        mListener = callBack;
        mShowSign = showSign;

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(mContext, ChoiceDialog.class);
        mContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(X3DResUtil.getLayoutId(this, "x3dgame_choice_dialog"));

        btnSign = findViewById(X3DResUtil.getId(this, "x3d_choice_sign"));
        btnSign.setOnClickListener(this);

        btnConfirm = findViewById(X3DResUtil.getId(this, "x3d_agree_btn"));
        btnConfirm.setOnClickListener(this);

        btnCancel = findViewById(X3DResUtil.getId(this, "x3d_cancel_btn"));
        btnCancel.setOnClickListener(this);

        textTitle = findViewById(X3DResUtil.getId(this, "x3d_single_textbox_title"));
        textContent = findViewById(X3DResUtil.getId(this, "x3d_single_textbox"));
        // The title is used only as the preference key and is not set on textTitle.
        textContent.setText(CONTENT);

        signLayout = findViewById(X3DResUtil.getId(this, "x3d_sign_layout"));
        // With showSign false the toggle row is removed, so signFlag stays false and every exit
        // records YES.
        if (!mShowSign) {
            signLayout.setVisibility(View.GONE);
            textTitle.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // A selected toggle stores NO. For the "all_items" key, PermissionHelper.init reads this
        // once the count reaches "0" and skips the request chain when it is NO.
        if (signFlag) {
            PermissionHelper.setPreferenceStatus(mContext, TITLE, false);
        } else {
            PermissionHelper.setPreferenceStatus(mContext, TITLE, true);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // A toggle tap only flips the state and swaps its drawable. The early return keeps the
        // dialog open and writes nothing.
        if (view.getId() == X3DResUtil.getId(this, "x3d_choice_sign")) {
            signFlag = !signFlag;
            if (signFlag) {
                btnSign.setBackgroundResource(X3DResUtil.getDrawableId(mContext,
                        "x3d_sign_selected"));
            } else {
                btnSign.setBackgroundResource(X3DResUtil.getDrawableId(mContext,
                        "x3d_sign_normal"));
            }
            return;
        }

        // Same status write as onBackPressed, done before acting on either button.
        if (signFlag) {
            PermissionHelper.setPreferenceStatus(mContext, TITLE, false);
        } else {
            PermissionHelper.setPreferenceStatus(mContext, TITLE, true);
        }
        if (view.getId() == X3DResUtil.getId(this, "x3d_agree_btn")) {
            // The dialog closes before the listener runs. PermissionHelper's listener opens the
            // app settings screen.
            this.finish();

            resumeFromChoiceDialog = true;

            mListener.x3dCallback();
        } else if (view.getId() == X3DResUtil.getId(this, "x3d_cancel_btn")) {
            // Cancel closes this dialog and the caller, then ends the process with status 0.
            this.finish();
            ((Activity)mContext).finish();
            System.exit(0);
        }
    }

}
