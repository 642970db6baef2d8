/*
 * Opens the login screen for a game and keeps its callback in a static map. The screen runs in
 * another activity and finds its callback by the id sent in its extras.
 */
package com.netease.mpay;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** The library's start: a game opens the login screen here. */
public class MpayApi {
    /** The callbacks of the open login screens, by the callback id that each screen gets. */
    public static final Map<Long, AuthenticationCallback> sAuthenticationCallbacks = new HashMap<Long, AuthenticationCallback>();
    private static long sLastCallbackId = 0;

    /**
     * Registers the callback under a new id and opens the login screen. The options are the
     * screen's extras: "1" the game id, "user_type", "2" an MpayConfig, "3" Weibo SSO on,
     * "4" Weibo token, "5" Weibo uid, "7" skip the kept accounts, "8" change account.
     */
    public static void login(Activity activity, Bundle options, AuthenticationCallback callback) {
        // Ids start at 1 and rise by one per call, so each screen gets its own key.
        long callbackId = ++sLastCallbackId;
        sAuthenticationCallbacks.put(callbackId, callback);
        // The options are copied, so the caller's bundle never gets the id.
        Bundle args = new Bundle(options);
        args.putLong("0", callbackId);
        activity.startActivity(MpayLoginActivity.getLaunchIntent(activity, "login", args));
    }
}
