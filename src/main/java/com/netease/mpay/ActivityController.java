/*
 * Base for the logic of one login screen. MpayLoginActivity creates a subclass and forwards its
 * lifecycle calls to it, so a subclass overrides only the hooks it needs; all of them do nothing
 * by default.
 */
package com.netease.mpay;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * One screen's logic, hosted by MpayLoginActivity, which hands on the activity's lifecycle.
 */
public abstract class ActivityController {
    protected final FragmentActivity activity;

    public ActivityController(FragmentActivity activity) {
        this.activity = activity;
    }

    /** Called before the activity's own onCreate, so a theme can still be set. */
    public void onPreCreate(Bundle savedInstanceState) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onDestroy() {
    }

    /** Returns true when the back key was handled; false lets the activity close as usual. */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * True once the hosting activity is finishing, as Activity.isFinishing reports.
     */
    public boolean isFinished() {
        return activity.isFinishing();
    }
}
