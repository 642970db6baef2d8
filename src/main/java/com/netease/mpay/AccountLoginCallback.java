/*
 * Receives a login task's result on the main thread; an error goes to onFailure, which subclasses
 * override, and a success tells the game and closes the screen.
 */
package com.netease.mpay;

import org.json.JSONObject;

/** Ends the login screen with a login task's outcome, or shows the server's message. */
public class AccountLoginCallback {
    protected final LoginController controller;

    public AccountLoginCallback(LoginController controller) {
        this.controller = controller;
    }

    void onResult(TaskResults.Result result) {
        // An error wins over data: a result with both set still counts as a failure.
        if (result.error != null) {
            onFailure(result.error);
            return;
        }
        // As onActivityResult does for a finished login: a changed account's logout comes first.
        if (controller.hasAccountChanged()) {
            controller.authCallback.onLogout(controller.lastAccount.userId);
        }
        controller.authCallback.onLoginSuccess((User) result.data);
        controller.activity.setResult(0);
        controller.activity.finish();
    }

    /** The screen stays open. */
    protected void onFailure(JSONObject error) {
        controller.showToast(error.optString("message"), 2000);
    }
}
