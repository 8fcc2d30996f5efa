/*
 * Shows a confirm/cancel screen whose title and text travel through static fields: start stores
 * them and launches the activity by intent, and onCreate reads them back. Agree closes the screen,
 * sets resumeFromChoiceDialog and calls the stored listener. Cancel closes this screen and the
 * launching activity, then ends the process. An optional sign toggle, hidden when showSign is
 * false, only switches its own background.
 */
package com.obvifen.x3dgame.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ChoiceDialog extends Activity  implements View.OnClickListener {
    private static String TAG = "Permissions";
    private static X3DListener mListener;
    private static Context mContext;
    private static boolean mShowSign;
    private Button btnConfirm;
    private Button btnCancel;
    private Button btnSign;
    private TextView textTitle;
    private TextView textContent;
    private LinearLayout signLayout;
    private boolean signFlag = false;

    private static String TITLE ;
    private static String CONTENT ;

    /**
     * Set to true when the user agrees, just before the listener is called; nothing here clears
     * it.
     */
    public static boolean resumeFromChoiceDialog = false;

    public static void start(Context context, X3DListener listener,String title,String content,boolean showSign) {
        mContext = context;
        TITLE = title;
        CONTENT = content;
        mListener = listener;
        mShowSign = showSign;

        Intent intent = new Intent();
        // NEW_TASK lets start be called with a context that isn't an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(mContext, ChoiceDialog.class);
        mContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(X3DResUtil.getLayoutId(this,"x3dgame_choice_dialog"));

        btnSign = findViewById(X3DResUtil.getId(this,"x3d_choice_sign"));
        btnSign.setOnClickListener(this);

        btnConfirm = findViewById(X3DResUtil.getId(this,"x3d_agree_btn"));
        btnConfirm.setOnClickListener(this);

        btnCancel = findViewById(X3DResUtil.getId(this,"x3d_cancel_btn"));
        btnCancel.setOnClickListener(this);

        textTitle = findViewById(X3DResUtil.getId(this,"x3d_single_textbox_title"));
        textTitle.setText(TITLE);
        textContent = findViewById(X3DResUtil.getId(this,"x3d_single_textbox"));
        textContent.setText(CONTENT);

        signLayout = findViewById(X3DResUtil.getId(this,"x3d_sign_layout"));
        // Without the sign option, the whole sign section is removed from the layout.
        if(!mShowSign)
        {
            signLayout.setVisibility(View.GONE);
            textTitle.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen without calling the listener or setting resumeFromChoiceDialog.
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == X3DResUtil.getId(this,"x3d_choice_sign")) {
            // The toggle state only changes the button image; it is not passed to the listener.
            signFlag = !signFlag;
            if (signFlag){
                btnSign.setBackgroundResource(X3DResUtil.getDrawableId(mContext,"x3d_sign_selected"));
            }else {
                btnSign.setBackgroundResource(X3DResUtil.getDrawableId(mContext,"x3d_sign_normal"));
            }
        }else if (view.getId() == X3DResUtil.getId(this,"x3d_agree_btn")) {
            Log.e("choice-----------------------------", "onClick");
            // finish is requested before the callback, so the listener runs while this screen is
            // closing.
            finish();
            resumeFromChoiceDialog = true;
            mListener.x3dCallback();
        }else if (view.getId() == X3DResUtil.getId(this,"x3d_cancel_btn")) {
            Log.e("choice-----------------------------", "onClick");
            finish();
            ((Activity)mContext).finish();
            System.exit(0);
        }
    }
}
