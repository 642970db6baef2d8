/*
 * Turns a tap on a kept-account row into the chosen account: the popup is closed, the account is
 * stored as the last one used, and the kept-account popup is shown again.
 */
package com.netease.mpay;

import android.view.View;
import android.widget.AdapterView;

/** A tap on a kept account's row makes it the chosen account. */
public class AccountItemClickListener implements AdapterView.OnItemClickListener {
    private final LoginController controller;

    public AccountItemClickListener(LoginController controller) {
        this.controller = controller;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        controller.userListPopup.dismiss();
        AccountStore.Account account = (AccountStore.Account) parent.getItemAtPosition(position);
        controller.accountStore.setLastAccount(account.username, account.loginType);
        controller.showKeptAccountPopup();
    }
}
