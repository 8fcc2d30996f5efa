package com.selrifen.v5.libs.butterknife;

import android.view.View;

/**
 * View lookup helpers.
 */
public final class ButterKnife {

    /**
     * Every screen looks its views up with findById, so there is nothing to bind.
     */
    public static void bind(Object target, View source) {
    }

    public static <T extends View> T findById(View view, int id) {
        return view.findViewById(id);
    }
}
