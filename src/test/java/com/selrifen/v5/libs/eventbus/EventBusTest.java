/*
 * The first test registers plain objects whose private methods carry @Subscriber tags. It checks
 * that a post reaches only methods whose tag and parameter type both match, that delivery happens
 * on the main thread, that each method is called once even after a double register, and that
 * delivery continues past a subscriber that throws. The second test reads the bus's private
 * subscribers list by reflection to check that a screen and its first fragment are on the bus
 * after setup and off it after destroy.
 */
package com.selrifen.v5.libs.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.lanrivex.kiemthanfinalfantasy.AppTest;
import com.selrifen.v5.ui.BaseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventBusTest extends AppTest {

    /**
     * Registered first, and it throws on every int posted to "n"; the Sink is still expected to
     * receive 7.
     */
    static class Failing {
        @Subscriber(tag = "n")
        private void fail(int n) {
            throw new IllegalStateException("subscriber fails");
        }
    }

    /**
     * Records each value received, in order; text also notes whether it ran on the main looper.
     */
    static class Sink {
        final List<Object> got = new ArrayList<>();

        @Subscriber(tag = "n")
        private void number(int n) {
            got.add(n);
        }

        @Subscriber(tag = "n")
        private void text(String s) {
            got.add(s + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@other"));
        }

        @Subscriber(tag = "b")
        private void flag(boolean b) {
            got.add(b);
        }
    }

    @Test
    public void deliversByTagAndTypeOnTheMainThreadPastAFailingSubscriber() throws Exception {
        EventBus bus = EventBus.getDefault();
        Failing failing = new Failing();
        Sink sink = new Sink();
        bus.register(failing);
        bus.register(sink);
        // The second register is expected to change nothing: 7 appears once in got.
        bus.register(sink);
        bus.post(7, "n");
        bus.post(true, "b");
        // Tag "c" has no subscriber, and 8 on "b" does not fit the boolean method; neither post is
        // expected to deliver anything.
        bus.post(false, "c");
        bus.post(8, "b");
        // A String on "n" is expected to reach text but not number, and to be tagged "@main".
        bus.post("x", "n");
        assertEquals(Arrays.<Object>asList(7, true, "x@main"), sink.got);
    }

    /**
     * Compares referents by identity; a cleared reference yields null and matches no subscriber.
     */
    private static boolean onTheBus(Object subscriber) throws Exception {
        Field subscribers = EventBus.class.getDeclaredField("subscribers");
        subscribers.setAccessible(true);
        for (WeakReference<?> ref : (List<WeakReference<?>>) subscribers.get(EventBus.getDefault())) {
            if (ref.get() == subscriber) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void screensLeaveTheBusWhenDestroyed() throws Exception {
        for (String screen : new String[]{"LoginPhoneFragment", "UserPayment"}) {
            ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class,
                    new Intent(app, BaseActivity.class).putExtra("fragment", screen)).setup();
            // Runs pending main-thread work before the fragment list is read.
            idle();
            BaseActivity activity = controller.get();
            Fragment fragment = activity.getSupportFragmentManager().getFragments().get(0);
            assertTrue(onTheBus(activity) && onTheBus(fragment));
            controller.destroy();
            assertFalse(screen, onTheBus(activity) || onTheBus(fragment));
        }
    }
}
