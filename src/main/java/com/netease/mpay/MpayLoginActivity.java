/*
 * Picks a screen controller from the intent's "controller" extra and forwards the activity's
 * lifecycle, results, configuration changes and back key to it. getLaunchIntent builds that intent
 * from the caller's extras plus the name. Only "login" has a controller, made as a
 * LoginController.
 */
package com.netease.mpay;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Hosts the controller of the screen that its intent names. A name with no controller here ends
 * at once with no data.
 */
public class MpayLoginActivity extends FragmentActivity {
    static final String EXTRA_CONTROLLER = "controller";

    ActivityController controller;

    public static Intent getLaunchIntent(Context context, String name, Bundle args) {
        return getLaunchIntent(context, MpayLoginActivity.class, name, args);
    }

    static Intent getLaunchIntent(Context context, Class<?> activityClass, String name, Bundle args) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtras(args);
        // The name is put after the extras, so an extra with the same key in args is replaced.
        intent.putExtra(EXTRA_CONTROLLER, name);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if ("login".equals(getIntent().getStringExtra(EXTRA_CONTROLLER))) {
            controller = new LoginController(this);
            // onPreCreate runs before super.onCreate, while a controller can still set the theme.
            controller.onPreCreate(savedInstanceState);
        }
        super.onCreate(savedInstanceState);
        if (controller == null) {
            // finish comes after super.onCreate, which Activity requires to be called in every
            // onCreate.
            finish();
            return;
        }
        controller.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (controller != null) {
            controller.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (controller != null) {
            controller.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onDestroy() {
        if (controller != null) {
            // The controller is torn down before the activity's own onDestroy.
            controller.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (controller == null || !controller.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
