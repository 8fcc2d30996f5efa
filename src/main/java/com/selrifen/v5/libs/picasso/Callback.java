package com.selrifen.v5.libs.picasso;

/**
 * Told when an image load ends.
 */
public interface Callback {
    void onSuccess();

    void onError(Exception e);
}
