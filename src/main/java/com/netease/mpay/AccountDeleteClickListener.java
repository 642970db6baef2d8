/*
 * Handles the delete icon in a kept-account row of the account popup. It finds the row's account
 * and runs the controller's SyncAccountTask for it. Only once that task ends does it remove the
 * account from the store and open the next screen from the store's fresh list.
 */
package com.netease.mpay;

import android.view.View;
import android.widget.ListView;

import com.netease.mpay.widget.R;

/** A row's delete icon: logs the account out, drops it and shows the accounts left, or the channels. */
public class AccountDeleteClickListener implements View.OnClickListener {
    private final LoginController controller;

    public AccountDeleteClickListener(LoginController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        ListView list = controller.userListPopup.getContentView().findViewById(R.id.netease_mpay__login_list);
        // The clicked view is the icon inside a row, so getPositionForView maps it to its row, and
        // the list then gives that row's account.
        final AccountStore.Account account = (AccountStore.Account) list.getItemAtPosition(list.getPositionForView(v));
        controller.new SyncAccountTask(account, controller.gameInfo) {
            @Override
            protected void onPostExecute(TaskResults.Result result) {
                controller.accountStore.removeAccount(account.username, account.loginType);
                controller.userListPopup.dismiss();
                controller.accountList = controller.accountStore.getAccountList();
                if (controller.accountList.accounts.isEmpty()) {
                    controller.showChannelList();
                } else {
                    controller.showKeptAccountPopup();
                }
            }
        }.execute();
    }
}
