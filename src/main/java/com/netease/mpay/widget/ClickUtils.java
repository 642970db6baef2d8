/*
 * Drops repeated taps: a SafeClickListener passes a click on to onSafeClick only when at least 500
 * ms of elapsedRealtime have passed since the last click it let through.
 */
package com.netease.mpay.widget;

import android.os.SystemClock;
import android.view.View;

public class ClickUtils {
    /** Hands a click on to onSafeClick, unless it comes too soon after this listener's last one. */
    public abstract static class SafeClickListener implements View.OnClickListener {
        private static final long MIN_INTERVAL = 500;
        /**
         * Starting at minus the interval lets the first click through: at time 0, 0 - (-500) =
         * 500, which is not under 500.
         */
        private long lastClickTime = -MIN_INTERVAL;

        @Override
        public final void onClick(View v) {
            long now = SystemClock.elapsedRealtime();
            if (now - lastClickTime < MIN_INTERVAL) {
                return;
            }
            lastClickTime = now;
            onSafeClick(v);
        }

        public abstract void onSafeClick(View v);
    }
}
