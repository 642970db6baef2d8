/*
 * Carries a finished login to the game through onLoginSuccess; the fields are final, set once from
 * the server's answer and the task's device id.
 */
package com.netease.mpay;

/** A logged-in user, as the game receives it. */
public class User {
    public final String username;
    public final String deviceId;
    public final String token;
    public final int loginType;
    public final String shortToken;

    public User(String username, String deviceId, String token, int loginType, String shortToken) {
        this.username = username;
        this.deviceId = deviceId;
        this.token = token;
        this.loginType = loginType;
        this.shortToken = shortToken;
    }
}
