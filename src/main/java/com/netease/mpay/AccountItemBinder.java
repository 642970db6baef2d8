/*
 * Lets a DropdownList draw each kept account by handing the row view and the item, cast to an
 * account, to the controller's bindAccountView.
 */
package com.netease.mpay;

import android.view.View;

import com.netease.mpay.widget.DropdownList;

public class AccountItemBinder implements DropdownList.Binder {
    private final LoginController controller;

    public AccountItemBinder(LoginController controller) {
        this.controller = controller;
    }

    @Override
    public void bind(View view, Object item) {
        controller.bindAccountView(view, (AccountStore.Account) item);
    }
}
