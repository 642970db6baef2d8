/*
 * Gives the action-bar host its own launch intent; the controller dispatch is inherited unchanged
 * from MpayLoginActivity.
 */
package com.netease.mpay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** The same host as MpayLoginActivity, under a theme with an action bar. */
public class MpayLoginActionBarActivity extends MpayLoginActivity {
    public static Intent getLaunchIntent(Context context, String name, Bundle args) {
        return getLaunchIntent(context, MpayLoginActionBarActivity.class, name, args);
    }
}
