package com.selrifen.v5.libs.butterknife;

import android.view.View;

/**
 * View lookup helpers; bind runs a generated "<TargetClass>_ViewBinding" when one exists.
 */
public final class ButterKnife {

    public static void bind(Object target, View source) {
        Class<?> targetClass = target.getClass();
        Class<?> binding;
        try {
            binding = Class.forName(targetClass.getName() + "_ViewBinding", true, targetClass.getClassLoader());
        } catch (ClassNotFoundException e) {
            return; // no generated binding: nothing to bind
        }
        try {
            binding.getConstructor(targetClass, View.class).newInstance(target, source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to bind " + targetClass.getName(), e);
        }
    }

    public static <T extends View> T findById(View view, int id) {
        return view.findViewById(id);
    }
}
