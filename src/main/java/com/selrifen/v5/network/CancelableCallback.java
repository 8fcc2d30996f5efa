package com.selrifen.v5.network;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit callback that hands any HTTP answer to onSuccess and a failed request, logged under the
 * caller's tag, to onFailure.
 */
public abstract class CancelableCallback<T> implements Callback<T> {
    private final String tag;

    public CancelableCallback() {
        this("CancelableCallback");
    }

    public CancelableCallback(String tag) {
        this.tag = tag;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        onSuccess(call, response);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Log.e(tag, "request failed: " + call.request().url(), t);
        onFailure(t);
    }

    public abstract void onSuccess(Call<T> call, Response<T> response);

    public abstract void onFailure(Throwable t);
}
