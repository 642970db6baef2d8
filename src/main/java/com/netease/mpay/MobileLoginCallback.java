/*
 * Handles a mobile login's result: a failure whose error carries a security object opens the
 * controller's security check for the phone number instead of showing a message.
 */
package com.netease.mpay;

import org.json.JSONObject;

/** As AccountLoginCallback, but a security check that the server asks for opens its screen. */
public class MobileLoginCallback extends AccountLoginCallback {
    private final AccountStore.MobileAccount mobileAccount;

    public MobileLoginCallback(LoginController controller, AccountStore.MobileAccount mobileAccount) {
        super(controller);
        this.mobileAccount = mobileAccount;
    }

    @Override
    protected void onFailure(JSONObject error) {
        JSONObject check = error.optJSONObject("security");
        if (check == null) {
            super.onFailure(error);
            return;
        }
        // Missing fields read as an empty string or 0, as optString and optInt give.
        controller.startMobileSecurity(mobileAccount.getMobile(), check.optString("urs_ssn"), check.optInt("need_sms"),
                check.optInt("need_pwd"), check.optInt("need_email"), check.optString("email"));
    }
}
