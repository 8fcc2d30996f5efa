/*
 * Wraps a com.squareup.picasso.Picasso instance so callers load images through this package's
 * RequestCreator and Callback types; load returns a request, and into starts it for an ImageView.
 */
package com.selrifen.v5.libs.picasso;

import android.content.Context;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Loads images into views through com.squareup.picasso.
 */
public class Picasso {
    private final com.squareup.picasso.Picasso picasso;

    private Picasso(com.squareup.picasso.Picasso picasso) {
        this.picasso = picasso;
    }

    public static Picasso with(Context context) {
        return new Picasso(com.squareup.picasso.Picasso.with(context));
    }

    public RequestCreator load(String url) {
        return new RequestCreator(picasso.load(url));
    }

    /** One image request. */
    public static class RequestCreator {
        private final com.squareup.picasso.RequestCreator request;

        RequestCreator(com.squareup.picasso.RequestCreator request) {
            this.request = request;
        }

        public void into(ImageView target) {
            request.into(target);
        }

        public void into(ImageView target, final Callback callback) {
            // The library's error callback carries no exception, so onError gets a new IOException
            // with a fixed message rather than the real cause.
            request.into(target, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onError() {
                    callback.onError(new IOException("Image load failed"));
                }
            });
        }
    }
}
