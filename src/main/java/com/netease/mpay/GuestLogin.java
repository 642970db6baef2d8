/*
 * Runs a guest login: the constructor reads the device identity, creating it on first use, and the
 * task then posts it to guest_login instead of making a token login.
 */
package com.netease.mpay;

import android.app.Activity;

import org.json.JSONObject;

/** Asks the sign-in server for a guest account for this device, then does as AccountLoginTask. */
public class GuestLogin extends AccountLoginTask {
    public GuestLogin(Activity activity, String gameId, String userType, GuestLoginCallback callback) {
        this(activity, gameId, userType, new AccountStore(activity, gameId).getGameInfo(), callback);
    }

    private GuestLogin(Activity activity, String gameId, String userType, AccountStore.GameInfo gameInfo, GuestLoginCallback callback) {
        // No account is passed, as the overridden login never reads one.
        super(activity, gameId, gameInfo.deviceKey, gameInfo.deviceId, null, userType, true, callback);
    }

    public void start() {
        execute();
    }

    @Override
    protected JSONObject login(ServerApi serverApi) throws ServerApi.ApiException {
        return serverApi.guestLogin(deviceKey, deviceId);
    }
}
