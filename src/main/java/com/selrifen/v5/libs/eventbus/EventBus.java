/*
 * Keeps weak references to registered objects. On each post it copies the live ones under the
 * lock, dropping cleared references, then searches each object's class chain by reflection for
 * matching @Subscriber methods and invokes them outside the lock. Delivery runs on the main
 * thread: directly when posted there, and through a Handler otherwise.
 */
package com.selrifen.v5.libs.eventbus;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tagged events: post calls, on the main thread, every registered object's @Subscriber method with
 * that tag whose parameter takes the event. Subscribers are held weakly until they unregister.
 */
public class EventBus {
    private static final String TAG = "EventBus";
    private static final EventBus DEFAULT = new EventBus();
    private final List<WeakReference<Object>> subscribers = new ArrayList<>();

    public static EventBus getDefault() {
        return DEFAULT;
    }

    /**
     * Compared by identity, so registering an object twice keeps one entry and its methods still
     * run once per post.
     */
    public synchronized void register(Object subscriber) {
        for (WeakReference<Object> ref : subscribers) {
            if (ref.get() == subscriber) {
                return;
            }
        }
        subscribers.add(new WeakReference<>(subscriber));
    }

    public synchronized void unregister(Object subscriber) {
        for (Iterator<WeakReference<Object>> it = subscribers.iterator(); it.hasNext(); ) {
            if (it.next().get() == subscriber) {
                it.remove();
            }
        }
    }

    public void post(final Object event, final String tag) {
        // When posted on the main thread, all subscribers have run by the time post returns; from
        // any other thread post returns at once and delivery is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event, tag);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> deliver(event, tag));
        }
    }

    private void deliver(Object event, String tag) {
        List<Object> targets = new ArrayList<>();
        // Only the copy is taken under the lock, so a subscriber may register or unregister during
        // delivery without changing the list being walked; one unregistered mid-delivery still
        // gets this event.
        synchronized (this) {
            for (Iterator<WeakReference<Object>> it = subscribers.iterator(); it.hasNext(); ) {
                Object target = it.next().get();
                if (target == null) {
                    it.remove();
                } else {
                    targets.add(target);
                }
            }
        }
        for (Object target : targets) {
            for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    Subscriber subscriber = method.getAnnotation(Subscriber.class);
                    Class<?>[] params = method.getParameterTypes();
                    // A null event matches nothing, because isInstance(null) is false; a
                    // subscriber that throws is logged and the remaining ones still run.
                    if (subscriber != null && subscriber.tag().equals(tag) && params.length == 1
                            && boxed(params[0]).isInstance(event)) {
                        try {
                            method.setAccessible(true);
                            method.invoke(target, event);
                        } catch (Exception e) {
                            Log.e(TAG, "Subscriber " + method + " failed on \"" + tag + "\"", e);
                        }
                    }
                }
            }
        }
    }

    /** The wrapper class of a primitive type (read off a one-element array's default value). */
    private static Class<?> boxed(Class<?> type) {
        // Example: for int, a new int[1] holds 0, Array.get boxes it to an Integer, and
        // Integer.class comes back.
        return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0).getClass() : type;
    }
}
