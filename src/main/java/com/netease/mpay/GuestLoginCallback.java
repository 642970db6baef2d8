/*
 * Handles a guest login's result exactly as AccountLoginCallback does.
 */
package com.netease.mpay;

public class GuestLoginCallback extends AccountLoginCallback {
    public GuestLoginCallback(LoginController controller) {
        super(controller);
    }
}
