// Stand-in for the Facebook SDK's ShareDialog, which hands content to the Facebook app: this one saves
// the photo as a PNG in the cache and hands it to an ACTION_SEND activity for result.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhotoContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The result comes back to the CallbackManager under REQUEST_CODE: RESULT_OK is a success, another
 * result with an EXTRA_ERROR message an error, any other a cancel.
 */
public final class ShareDialog {
    public static final int REQUEST_CODE = 0xface;
    public static final String EXTRA_ERROR = "com.facebook.share.ERROR";
    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return FacebookSdk.isInitialized();
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Sharer.Result());
                } else if (error != null) {
                    callback.onError(new FacebookException(error));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void show(SharePhotoContent content) {
        Bitmap bitmap = content.getPhotos().isEmpty() ? null : content.getPhotos().get(0).getBitmap();
        if (bitmap == null) {
            callback.onError(new FacebookException("The photo to share has no bitmap"));
            return;
        }
        File file = new File(activity.getCacheDir(), "share_photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            callback.onError(new FacebookException(e.getMessage()));
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        activity.startActivityForResult(send, REQUEST_CODE);
    }
}
