package com.selrifen.v5.commons;

import android.os.SystemClock;

/**
 * Tells repeated taps apart: a tap within a second of the last accepted one is spam.
 */
public class SpamClick {
    private long lastTap = -1;

    public boolean isSpam() {
        long now = SystemClock.elapsedRealtime();
        if (lastTap >= 0 && now - lastTap < 1000) {
            return true;
        }
        lastTap = now;
        return false;
    }
}
