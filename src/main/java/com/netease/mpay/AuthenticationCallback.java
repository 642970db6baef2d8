/*
 * Lets a game hear of logins, logouts and a login screen closed without a login.
 */
package com.netease.mpay;

/** What a game is told by the login screen. */
public interface AuthenticationCallback {
    void onLoginSuccess(User user);

    void onLogout(String userId);

    /** The screen was closed without a login. */
    void onDialogFinish();
}
