package com.selrifen.v5.libs.eventbus;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.lanrivex.kiemthanfinalfantasy.AppTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventBusTest extends AppTest {

    static class Failing {
        @Subscriber(tag = "n")
        private void fail(int n) {
            throw new IllegalStateException("subscriber fails");
        }
    }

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
        bus.register(sink);
        bus.post(7, "n");
        bus.post(true, "b");
        bus.post(false, "c");
        bus.post(8, "b");
        bus.post("x", "n");
        assertEquals(Arrays.<Object>asList(7, true, "x@main"), sink.got);
    }
}
