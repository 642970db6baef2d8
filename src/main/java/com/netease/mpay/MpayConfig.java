package com.netease.mpay;

import android.content.pm.ActivityInfo;

import java.io.Serializable;

/** The game's settings for the login screens. */
public class MpayConfig implements Serializable {
    /** An ActivityInfo.SCREEN_ORIENTATION_* value; by default the orientation is left free. */
    public int mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
}
