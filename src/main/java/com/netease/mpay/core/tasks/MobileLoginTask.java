/*
 * Runs a mobile login: the phone number, account id and token of a mobile account go to
 * mobile_login, and the answer is kept and turned into a User just as in AccountLoginTask.
 */
package com.netease.mpay.core.tasks;

import android.app.Activity;

import com.netease.mpay.AccountLoginTask;
import com.netease.mpay.MobileLoginCallback;
import com.netease.mpay.ServerApi;

import org.json.JSONObject;

/** Logs in with a mobile account's token, then does as AccountLoginTask. */
public class MobileLoginTask extends AccountLoginTask {
    private final String udid;
    private final String token;
    private final String accountId;
    private final String mobile;

    public MobileLoginTask(Activity activity, String gameId, String deviceId, String udid, String token, String accountId,
                           String mobile, String userType, boolean flag, MobileLoginCallback callback) {
        // No device key or account is passed: the overridden login reads neither, and mobileLogin
        // sends no device key.
        super(activity, gameId, null, deviceId, null, userType, flag, callback);
        this.udid = udid;
        this.token = token;
        this.accountId = accountId;
        this.mobile = mobile;
    }

    @Override
    protected JSONObject login(ServerApi serverApi) throws ServerApi.ApiException {
        return serverApi.mobileLogin(deviceId, udid, token, accountId, mobile);
    }
}
