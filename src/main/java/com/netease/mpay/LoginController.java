/*
 * Runs the login screen of an Android activity. On creation it reads the launch intent and loads
 * stored game info, login config and accounts. It then shows either the last-used kept account
 * with a login button, or a grid of login channels. Picking an account or channel either runs a
 * login task with a stored token, starts a guest login, or launches a separate login activity for
 * a result, with request code 1 for URS, 3 for Weibo, 4 for mobile, 5 for Weixin and 6 for QQ.
 * onActivityResult, onBackPressed and the cancel button end the screen and report to the
 * AuthenticationCallback looked up by callback id, first reporting a logout if the current account
 * differs from the one logged in at start.
 */
package com.netease.mpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.netease.mpay.auth.QqAuth;
import com.netease.mpay.auth.WeixinAuth;
import com.netease.mpay.core.tasks.MobileLoginTask;
import com.netease.mpay.widget.ClickUtils.SafeClickListener;
import com.netease.mpay.widget.DropdownList;
import com.netease.mpay.widget.R;
import com.netease.mpay.widget.ToastHelper;

import java.util.ArrayList;

/**
 * Controller behind the login activity. Fields such as accountList, chosenAccount and the view
 * references are shared between the click paths, and initViews replaces the view references
 * whenever the layout is rebuilt.
 */
public class LoginController extends ActivityController {
    /**
     * Set in initViews from the current configuration. onConfigurationChanged compares against it
     * to detect a real rotation, and showChannelList uses it to pick the grid column count.
     */
    private boolean isLandscape = false;
    private ToastHelper toastHelper;
    private LinearLayout emptyLoginsLayout;
    private LinearLayout keptLoginsLayout;

    private TextView chosenUsername;
    private ImageView chosenTypeLogo;
    private ListView loginList;
    private GridView channelGrid;
    /**
     * Created by showUserListPopup only when no popup is showing, and reused otherwise.
     * onConfigurationChanged dismisses it because its anchor view is replaced.
     */
    PopupWindow userListPopup;

    private LinearLayout popupListLayout;

    /**
     * Hidden by both showChannelList and showKeptAccountPopup. It is only made visible when the
     * channel list is opened from the kept-account screen.
     */
    ImageView backButton;

    String gameId;
    String userType;

    private MpayConfig mpayConfig;

    private AccountStore.LoginConfig loginConfig;
    /**
     * Read from intent extra "0", where -1 means absent. It is forwarded to the URS fallback
     * launch in showChannelList.
     */
    private long callbackId;
    AuthenticationCallback authCallback;

    /**
     * Set from extras "3", "4" and "5". The Weibo SSO path is taken only when the flag is true and
     * both the token and the uid are non-null.
     */
    private boolean weiboSsoEnabled = false;
    private String weiboToken;
    private String weiboUid;

    AccountStore.GameInfo gameInfo;
    AccountStore.AccountList accountList;
    /**
     * The account shown on the kept-account screen. LoginButtonListener and the "login with other"
     * button both read it, so it must be set before either can be clicked.
     */
    AccountStore.Account chosenAccount;
    /**
     * Snapshot of the store's current account taken in onCreate. hasAccountChanged compares the
     * store against it when the screen closes.
     */
    AccountStore.Account lastAccount;
    AccountStore accountStore;

    /**
     * From extra "7". When true, refreshLoginView shows the channel list even if accounts are
     * stored.
     */
    private boolean skipAccountPopup = false;

    public LoginController(FragmentActivity activity) {
        super(activity);
    }

    /**
     * Carries the mobile number, and an optional reason, into a mobile relogin launch. The
     * one-argument constructor leaves the reason null.
     */
    class RelogonInfo {
        public String activeMobile;
        public String reason;

        public RelogonInfo(String activeMobile) {
            this(activeMobile, null);
        }

        public RelogonInfo(String activeMobile, String reason) {
            this.activeMobile = activeMobile;
            this.reason = reason;
        }
    }

    /**
     * Prefill for the URS login screen. The one-argument constructor leaves the password null.
     */
    class UrsLoginInfo {
        public String ursUsername;
        public String ursPassword;

        public UrsLoginInfo(String ursUsername) {
            this(ursUsername, null);
        }

        public UrsLoginInfo(String ursUsername, String ursPassword) {
            this.ursUsername = ursUsername;
            this.ursPassword = ursPassword;
        }
    }

    /**
     * With SSO enabled and both token and uid present, this launches the SSO flow and puts the
     * token and uid under keys "2" and "3". Otherwise it launches the action-bar activity, where
     * key "2" is a boolean true. Both paths use request code 3, so the result arrives in
     * onActivityResult.
     */
    private void startWeiboLogin(String gameId) {
        if (weiboSsoEnabled && weiboToken != null && weiboUid != null) {
            Bundle args = new Bundle();
            args.putString("0", gameId);
            args.putString("user_type", userType);
            args.putSerializable("1", mpayConfig);
            args.putString("2", weiboToken);
            args.putString("3", weiboUid);
            Intent intent = MpayLoginActivity.getLaunchIntent(activity, "weibo_sso_login", args);
            activity.startActivityForResult(intent, 3);
        } else {
            Bundle args = new Bundle();
            args.putString("0", gameId);
            args.putString("user_type", userType);
            args.putSerializable("1", mpayConfig);
            args.putBoolean("2", true);
            Intent intent = MpayLoginActionBarActivity.getLaunchIntent(activity, "2", args);
            activity.startActivityForResult(intent, 3);
        }
    }

    /**
     * A null relogonInfo gives a plain "login" action. Otherwise the action is "relogin" and
     * carries the active mobile and the reason. Every mobile flow in this class shares request
     * code 4.
     */
    private void startMobileRelogin(RelogonInfo relogonInfo) {
        Bundle args = new Bundle();
        args.putString("GameId", gameId);
        args.putString("UserType", userType);
        args.putSerializable("MpayConfig", mpayConfig);
        if (relogonInfo != null) {
            args.putString("Reason", relogonInfo.reason);
            args.putString("ActiveMobile", relogonInfo.activeMobile);
            args.putString("ActionType", "relogin");
        } else {
            args.putString("ActionType", "login");
        }
        Intent intent = MpayLoginActivity.getLaunchIntent(activity, "mobile_login", args);
        activity.startActivityForResult(intent, 4);
    }

    /**
     * Launches the mobile activity with the "security" action. The three need flags and the email
     * are passed through unchanged as ints and a string.
     */
    final void startMobileSecurity(String activeMobile, String ursSsn, int needSms, int needPwd, int needEmail, String email) {
        Bundle args = new Bundle();
        args.putString("GameId", gameId);
        args.putString("UserType", userType);
        args.putSerializable("MpayConfig", mpayConfig);
        args.putString("ActionType", "security");
        args.putString("ActiveMobile", activeMobile);
        args.putString("UrsSsn", ursSsn);
        args.putInt("NeedSms", needSms);
        args.putInt("NeedPwd", needPwd);
        args.putInt("NeedEmail", needEmail);
        args.putString("Email", email);
        Intent intent = MpayLoginActivity.getLaunchIntent(activity, "mobile_login", args);
        activity.startActivityForResult(intent, 4);
    }

    /**
     * Same launch as the other mobile flows, but with the "frozen" action and the account's mobile
     * number.
     */
    private void startFrozenAccountLogin(String activeMobile) {
        Bundle args = new Bundle();
        args.putString("GameId", gameId);
        args.putString("UserType", userType);
        args.putSerializable("MpayConfig", mpayConfig);
        args.putString("ActionType", "frozen");
        args.putString("ActiveMobile", activeMobile);
        Intent intent = MpayLoginActivity.getLaunchIntent(activity, "mobile_login", args);
        activity.startActivityForResult(intent, 4);
    }

    /**
     * Same launch as the other mobile flows, but with the "locked" action and the account's mobile
     * number.
     */
    private void startLockedAccountLogin(String activeMobile) {
        Bundle args = new Bundle();
        args.putString("GameId", gameId);
        args.putString("UserType", userType);
        args.putSerializable("MpayConfig", mpayConfig);
        args.putString("ActionType", "locked");
        args.putString("ActiveMobile", activeMobile);
        Intent intent = MpayLoginActivity.getLaunchIntent(activity, "mobile_login", args);
        activity.startActivityForResult(intent, 4);
    }

    /**
     * Key "2" is "0" here, while the fallback in showChannelList sends "1" and starts without a
     * result. Username and password go under "5" and "4" only when prefill info is given; from
     * LoginButtonListener only the username is set.
     */
    private void startUrsLogin(UrsLoginInfo ursLoginInfo) {
        Bundle args = new Bundle();
        args.putString("0", gameId);
        args.putString("user_type", userType);
        args.putString("2", "0");
        args.putSerializable("1", mpayConfig);
        if (ursLoginInfo != null) {
            args.putString("4", ursLoginInfo.ursPassword);
            args.putString("5", ursLoginInfo.ursUsername);
        }
        Intent intent = MpayLoginActivity.getLaunchIntent(activity, "urs_Login", args);
        activity.startActivityForResult(intent, 1);
    }

    final void loginWithUrs() {
        startUrsLogin(null);
    }

    /**
     * Guest login does not go through onActivityResult. Its outcome is delivered to a
     * GuestLoginCallback that holds this controller.
     */
    final void startGuestLogin() {
        new GuestLogin(activity, gameId, userType, new GuestLoginCallback(this)).start();
    }

    /**
     * The Weixin flow launches only when the app reports Weixin as installed; otherwise the user
     * sees a toast and nothing is launched.
     */
    final void startWeixinLogin() {
        if (WeixinAuth.isInstalled(activity)) {
            Bundle args = new Bundle();
            args.putString("0", gameId);
            args.putString("user_type", userType);
            args.putSerializable("1", mpayConfig);
            Intent intent = MpayLoginActivity.getLaunchIntent(activity, "weixin_login", args);
            activity.startActivityForResult(intent, 5);
        } else {
            showToast(activity.getResources().getString(R.string.netease_mpay__login_oauth_weixin_not_installed), 2000);
        }
    }

    /**
     * The QQ flow launches only when QQ is reported as installed, with request code 6; otherwise a
     * toast is shown instead.
     */
    final void startQqLogin() {
        if (QqAuth.isInstalled(activity)) {
            Bundle args = new Bundle();
            args.putString("0", gameId);
            args.putString("user_type", userType);
            args.putSerializable("1", mpayConfig);
            Intent intent = MpayLoginActivity.getLaunchIntent(activity, "qq_sso_login", args);
            activity.startActivityForResult(intent, 6);
        } else {
            showToast(activity.getResources().getString(R.string.netease_mpay__login_oauth_qq_not_installed), 2000);
        }
    }

    final void startDefaultMobileLogin() {
        startMobileRelogin(null);
    }

    /**
     * A null argument selects the first stored account, so the list must be non-empty. Login types
     * map to icons as 1 URS, 2 guest, 3 Weibo, 7 mobile, 9 Weixin and 10 QQ. Any other type leaves
     * the previous icon in place, while the username is always updated.
     */
    private void showChosenAccount(AccountStore.Account account) {
        if (account == null) {
            chosenAccount = accountList.accounts.get(0);
        } else {
            chosenAccount = account;
        }


        if (chosenAccount.loginType == 1) {
            chosenTypeLogo.setImageResource(R.drawable.netease_mpay__login_urs_editable_icon);
        } else if (chosenAccount.loginType == 2) {
            chosenTypeLogo.setImageResource(R.drawable.netease_mpay__login_guest_editable_icon);
        } else if (chosenAccount.loginType == 3) {
            chosenTypeLogo.setImageResource(R.drawable.netease_mpay__login_weibo_editable_icon);
        } else if(chosenAccount.loginType == 7){
            chosenTypeLogo.setImageResource(R.drawable.netease_mpay__login_mobile_editable_icon);
        } else if (chosenAccount.loginType == 9) {
            chosenTypeLogo.setImageResource(R.drawable.netease_mpay__login_weixin_editable_icon);
        } else if (chosenAccount.loginType == 10) {
            chosenTypeLogo.setImageResource(R.drawable.netease_mpay__login_qq_editable_icon);
        }

        chosenUsername.setText(chosenAccount.username);
    }

    /**
     * The secondary row may be absent from the inflated layout, in which case this does nothing.
     * Each visible view is tagged with its channel id as a string (103 to 105), so
     * channelClickListener routes these taps exactly like grid taps.
     */
    private void setSecondaryChannelsVisible(boolean visible) {
        LinearLayout secondaryLayout = activity.findViewById(R.id.netease_mpay__login_secondary_login);
        if (secondaryLayout == null) {
            return;
        }

        if(!visible){
            secondaryLayout.setVisibility(View.GONE);
            return;
        }

        secondaryLayout.setVisibility(View.VISIBLE);
        View weiboView = activity.findViewById(R.id.netease_mpay__login_secondary_channel_weibo);
        weiboView.setTag(String.valueOf(103));
        weiboView.setOnClickListener(channelClickListener);
        View weixinView = activity.findViewById(R.id.netease_mpay__login_secondary_channel_weixin);
        weixinView.setTag(String.valueOf(104));
        weixinView.setOnClickListener(channelClickListener);
        View qqView = activity.findViewById(R.id.netease_mpay__login_secondary_channel_qq);
        qqView.setTag(String.valueOf(105));
        qqView.setOnClickListener(channelClickListener);
    }

    /**
     * The back button is hidden first; a caller coming from the kept-account screen shows it again
     * afterwards.
     */
    final void showChannelList() {
        backButton.setVisibility(View.GONE);

        // A stored guest account (type 2) suppresses the guest channel and the secondary row.
        boolean hasGuest = false;
        if (accountList != null) {
            for (int i = 0, size = accountList.accounts.size(); i < size; ++i) {
                AccountStore.Account account = accountList.accounts.get(i);
                if (account.loginType == 2) {
                    hasGuest = true;
                    break;
                }
            }
        }

        // The grid is shown if any other channel is enabled, or if guest login is enabled and no
        // guest account exists yet. Otherwise the screen falls through to a direct URS login.
        if (LoginUtils.hasOtherChannels(activity, loginConfig)
                || (LoginUtils.isGuestEnabled(loginConfig)
                && !hasGuest)) {
            emptyLoginsLayout.setVisibility(View.VISIBLE);
            keptLoginsLayout.setVisibility(View.GONE);

            boolean secondaryVisible = false;
            // The secondary row needs three things: no guest account, the config enabling it, and
            // the layout containing it. When it is shown, Weibo, Weixin and QQ are left out of the
            // grid so they do not appear twice.
            if (hasGuest || !LoginUtils.isSecondaryLoginEnabled(activity, loginConfig)) {
                secondaryVisible = false;
            } else if(activity.findViewById(R.id.netease_mpay__login_secondary_login) != null){
                secondaryVisible = true;
            }
            setSecondaryChannelsVisible(secondaryVisible);

            // The grid order is guest, phone, URS, Weibo, Weixin, QQ. URS is added
            // unconditionally, so the list is never empty.
            ArrayList channels = new ArrayList();

            if (LoginUtils.isGuestEnabled(loginConfig)
                    && !hasGuest) {
                ChannelItem channel = new ChannelItem();
                channel.channelId = 100;
                // The stored guest info decides whether the title reads as a fast login or a plain
                // guest login.
                channel.titleRes = accountStore.getGuestInfo().fastLogin ? R.string.netease_mpay__login_guest_fast_login : R.string.netease_mpay__login_guest_login;
                channel.iconRes = R.drawable.netease_mpay__login_channel_guest_selector;
                channel.showHotIcon = loginConfig.guestHot;
                channels.add(channel);
            }
            if(LoginUtils.isMobileEnabled(loginConfig)){
                ChannelItem channel = new ChannelItem();
                channel.channelId = 101;
                channel.titleRes = R.string.netease_mpay__login_phone_login;
                channel.iconRes = R.drawable.netease_mpay__login_channel_phone_selector;
                channel.showHotIcon = loginConfig.mobileHot;
                channels.add(channel);
            }
            {
                ChannelItem channel = new ChannelItem();
                channel.channelId = 102;
                channel.titleRes = R.string.netease_mpay__login_channel_urs;
                channel.iconRes = R.drawable.netease_mpay__login_channel_urs_selector;
                channel.showHotIcon = loginConfig.ursHot;
                channels.add(channel);
            }
            if (LoginUtils.isWeiboEnabled(loginConfig) && !secondaryVisible) {
                ChannelItem channel = new ChannelItem();
                channel.channelId = 103;
                channel.titleRes = R.string.netease_mpay__login_channel_weibo;
                channel.iconRes = R.drawable.netease_mpay__login_channel_weibo_selector;
                channel.showHotIcon = loginConfig.weiboHot;
                channels.add(channel);
            }
            if (LoginUtils.isWeixinEnabled(activity, loginConfig) && !secondaryVisible) {
                ChannelItem channel = new ChannelItem();
                channel.channelId = 104;
                channel.titleRes = R.string.netease_mpay__login_channel_weixin;
                channel.iconRes = R.drawable.netease_mpay__login_channel_weixin_selector;
                channel.showHotIcon = loginConfig.weixinHot;
                channels.add(channel);
            }
            if (LoginUtils.isQqEnabled(activity, loginConfig) && !secondaryVisible) {
                ChannelItem channel = new ChannelItem();
                channel.channelId = 105;
                channel.titleRes = R.string.netease_mpay__login_channel_qq;
                channel.iconRes = R.drawable.netease_mpay__login_channel_qq_selector;
                channel.showHotIcon = loginConfig.qqHot;
                channels.add(channel);
            }

            channelGrid.setAdapter(new ChannelAdapter(channels));

            // Landscape, or fewer than 4 channels, puts everything in one row. Otherwise the
            // channels are split over two rows: 5 channels gives 5/2 + 5%2 = 3 columns, and 6
            // gives 3.
            int numColumn = channels.size();
            if(isLandscape || numColumn < 4){
                channelGrid.setNumColumns(numColumn);
            } else {
                channelGrid.setNumColumns(numColumn/2 + numColumn%2);
            }
        } else {
            // With no grid to show, the URS activity is started without a result and receives the
            // callback id, so it reports on its own. This activity finishes 100 ms later unless it
            // has already finished.
            Bundle args = new Bundle();
            args.putString("0", gameId);
            args.putString("user_type", userType);
            args.putLong("3", callbackId);
            args.putSerializable("1", mpayConfig);
            args.putString("2", "1");
            Intent intent = MpayLoginActivity.getLaunchIntent(activity, "urs_Login", args);
            activity.startActivity(intent);
            if (!isFinished()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                }, 100);
            }
        }
    }

    /**
     * Grid adapter over ChannelItem objects. Every item id is 0, so positions are the only
     * identity.
     */
    private class ChannelAdapter extends BaseAdapter {

        private ArrayList channels;

        public ChannelAdapter(ArrayList channels) {
            this.channels = channels;
        }

        public ChannelItem getChannel(int position) {
            return (ChannelItem) channels.get(position);
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return channels == null ? 0 : channels.size();
        }

        @Override
        public Object getItem(int position) {
            return getChannel(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is rebound fully, including the icon, the tag and the hot badge.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.netease_mpay__login_login_item, parent, false);
            }

            ChannelItem channel = getChannel(position);

            ImageView channelIcon = convertView.findViewById(R.id.netease_mpay__login_channel_icon);
            channelIcon.setBackgroundResource(channel.iconRes);
            // The channel id is stored as a string tag, which channelClickListener parses back to
            // an int.
            channelIcon.setTag(String.valueOf(channel.channelId));
            channelIcon.setOnClickListener(channelClickListener);

            View hotIcon = convertView.findViewById(R.id.netease_mpay__login_channel_hot_icon);
            // INVISIBLE rather than GONE keeps the badge's space, so rows stay aligned.
            hotIcon.setVisibility(channel.showHotIcon ? View.VISIBLE : View.INVISIBLE);

            TextView title = convertView.findViewById(R.id.netease_mpay__login_channel_tile);
            title.setText(channel.titleRes);

            return convertView;
        }
    }

    /**
     * Only the message is passed to ToastHelper.
     */
    final void showToast(String msg, int duration) {
        toastHelper.show(msg);
    }

    /**
     * Reloads the account list from the store and selects the account whose username and type
     * match the last login, falling back to the first account. It expects at least one stored
     * account, which refreshLoginView checks before calling it.
     */
    final void showKeptAccountPopup() {
        backButton.setVisibility(View.GONE);
        emptyLoginsLayout.setVisibility(View.GONE);
        keptLoginsLayout.setVisibility(View.VISIBLE);

        popupListLayout = activity.findViewById(R.id.netease_mpay__login_popup_list);
        popupListLayout.setOnClickListener(new UserListClickListener());


        accountList = accountStore.getAccountList();
        showChosenAccount(findAccount(accountList.lastUsername, accountList.lastLoginType));
        Button loginBtn = activity.findViewById(R.id.netease_mpay__login_login);
        loginBtn.setOnClickListener(new LoginButtonListener());
    }

    /**
     * Chooses between the channel grid and the kept-account screen from a fresh read of the store.
     * The isFinished check returns early if the activity is already done.
     */
    private void refreshLoginView() {
        if (isFinished()) {
            return;
        }

        accountList = accountStore.getAccountList();
        // For example, two stored accounts with skipAccountPopup false show the kept-account
        // screen, while any stored accounts with skipAccountPopup true show the grid.
        if ((accountList == null || accountList.accounts.size() < 1 || skipAccountPopup)) {
            showChannelList();
        } else {
            showKeptAccountPopup();
        }
    }

    @SuppressLint("InflateParams")
    private void showUserListPopup() {
        if (activity.isFinishing()) {
            return;
        }

        // A popup that is already showing is reused and only its list is rebound. A new popup
        // matches the width of the row it drops from and sits 5 pixels below it.
        if (userListPopup == null || !userListPopup.isShowing()) {
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.netease_mpay__login_popup_user_list, null);
            userListPopup = new PopupWindow(popupView,
                    popupListLayout.getWidth(),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Focusable lets the popup take key and touch input while it is open.
            userListPopup.setFocusable(true);
            userListPopup.setOutsideTouchable(false);
            userListPopup.setBackgroundDrawable(activity.getResources().getDrawable(
                    R.drawable.netease_mpay__login_selectable_background));
            userListPopup.showAsDropDown(popupListLayout, 0, 5);
        }

        loginList = userListPopup.getContentView().findViewById(R.id.netease_mpay__login_list);

        AccountItemBinder itemBinder = new AccountItemBinder(this);
        // The dropdown is rebound to the current accountList each time it opens, so deletions are
        // reflected.
        new DropdownList.Binding(activity, loginList, accountList.accounts, R.layout.netease_mpay__login_dropdown_item, itemBinder);
        loginList.setOnItemClickListener(new AccountItemClickListener(this));
    }

    /**
     * Type 7 accounts log in through MobileLoginTask using the stored mobile token, account id and
     * number. Every other type goes through AccountLoginTask with the device key. Both report to
     * callbacks that hold this controller.
     */
    private void loginWithChosenAccount() {
        if (7 == chosenAccount.loginType) {
            AccountStore.MobileAccount chosenMobile = AccountStore.MobileAccount.from(chosenAccount);
            new MobileLoginTask(activity, gameId, gameInfo.deviceId, gameInfo.udid, chosenMobile.getToken(), chosenMobile.getAccountId(), chosenMobile.getMobile(), userType, true,
                    new MobileLoginCallback(this, chosenMobile)).execute();
        } else {
            new AccountLoginTask(activity, gameId, gameInfo.deviceKey, gameInfo.deviceId, chosenAccount, userType, true, new AccountLoginCallback(this)).execute();
        }
    }

    /**
     * Looks up the stored copy of the account that carries the token. It clears the local token
     * and session before calling the server logout, so they stay removed even when the call
     * throws. The result carries an error only on ApiException, and an account without a token or
     * user id yields an empty success.
     */
    class SyncAccountTask extends AsyncTask<Void, Void, TaskResults.Result> {
        AccountStore.Account account;
        AccountStore.GameInfo gameInfo;
        ServerApi serverApi;

        public SyncAccountTask(AccountStore.Account account, AccountStore.GameInfo gameInfo) {
            this.account = account;
            this.gameInfo = gameInfo;
            this.serverApi = new ServerApi(activity, gameId);
        }

        @Override
        protected TaskResults.Result doInBackground(Void... params) {
            TaskResults.Result ret;
            AccountStore.Account accountWithToken = accountStore.getAccount(account.username, account.loginType, null);
            if (accountWithToken != null && accountWithToken.userId != null && accountWithToken.token != null) {
                accountStore.removeToken(accountWithToken.userId);
                accountStore.removeSession(accountWithToken.userId);
                try {
                    serverApi.logout(gameInfo.deviceKey, gameInfo.deviceId, accountWithToken.token, accountWithToken.userId);
                    ret = new TaskResults.Result().setData(null);
                } catch (ServerApi.ApiException e) {
                    ret = new TaskResults.Result().setError(e.getError());
                }
            } else {
                ret = new TaskResults.Result().setData(null);
            }

            return ret;
        }
    }

    /**
     * Returns false when there is no complete, valid, logged-in snapshot, or no store. Returns
     * true when the store's current account is missing or incomplete. Otherwise it compares
     * userId, token and username, so the same user re-logged in with a new token counts as
     * changed.
     */
    final boolean hasAccountChanged() {
        if (lastAccount == null || !lastAccount.loggedIn || !lastAccount.valid || lastAccount.userId == null || lastAccount.token == null || lastAccount.username == null) {
            return false;
        }
        if (accountStore == null) {
            return false;
        }
        AccountStore.Account currentAccount = accountStore.getCurrentAccount(userType);
        if (currentAccount == null || !currentAccount.loggedIn || !currentAccount.valid || currentAccount.userId == null || currentAccount.token == null || currentAccount.username == null) {
            return true;
        }

        return !lastAccount.userId.equals(currentAccount.userId)
                || !lastAccount.token.equals(currentAccount.token)
                || !lastAccount.username.equals(currentAccount.username);
    }

    /**
     * An account matches only when both the username and the login type agree; if none does, the
     * result is null and the caller falls back to the first account.
     */
    private AccountStore.Account findAccount(String username, int type) {
        for (AccountStore.Account account : accountList.accounts) {
            if (account.username.equals(username) && account.loginType == type) {
                return account;
            }
        }
        return null;
    }

    @Override
    public void onPreCreate(Bundle savedInstanceState) {
        activity.setTheme(R.style.NeteaseMpay_Login_LoginTheme);
    }

    /**
     * Intent keys: "0" callback id, "1" game id, "2" config, "3" to "5" Weibo SSO, "7" skip popup,
     * "8" change account. Without a registered callback or a game id, the activity finishes
     * cancelled before any view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        activity.setTheme(R.style.NeteaseMpay_Login_LoginTheme);
        super.onCreate(savedInstanceState);

        Intent intent = activity.getIntent();

        this.callbackId = intent.getLongExtra("0", -1L);
        if (this.callbackId == -1L) {
            authCallback = null;
        } else {
            authCallback = MpayApi.sAuthenticationCallbacks.get(this.callbackId);
        }

        gameId = intent.getStringExtra("1");
        if (authCallback == null || gameId == null) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
            return;
        }
        userType = intent.getStringExtra("user_type");

        mpayConfig = (MpayConfig) intent.getSerializableExtra("2");
        // A missing config falls back to a default MpayConfig, so later reads of its fields do not
        // hit null.
        if (mpayConfig == null) {
            mpayConfig = new MpayConfig();
        }

        weiboSsoEnabled = intent.getBooleanExtra("3", false);
        weiboToken = intent.getStringExtra("4");
        weiboUid = intent.getStringExtra("5");
        skipAccountPopup = intent.getBooleanExtra("7", false);

        accountStore = new AccountStore(activity, gameId);
        gameInfo = accountStore.getGameInfo();
        loginConfig = accountStore.getLoginConfig();
        lastAccount = accountStore.getCurrentAccount(userType);

        {
            // When a change of account is requested, the current account is logged out and the
            // callback is told. Clearing loggedIn on the snapshot makes hasAccountChanged return
            // false later, so this logout is not reported twice.
            boolean needChangeAccount = intent.getBooleanExtra("8", false);
            if (needChangeAccount && lastAccount != null && authCallback != null) {
                accountStore.logoutAccount(lastAccount.username, lastAccount.loginType, userType);
                authCallback.onLogout(lastAccount.userId);
                lastAccount.loggedIn = false;
            }
        }

        LoginUtils.setScreenOrientation(activity, mpayConfig.mScreenOrientation);

        // Views must exist before refreshLoginView, which writes to them.
        initViews();
        refreshLoginView();
    }

    /**
     * Sets the content view afresh and reacquires every view reference and listener.
     * onConfigurationChanged relies on this to rebuild the screen after rotation.
     */
    private void initViews() {
        isLandscape = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        activity.setContentView(R.layout.netease_mpay__login_login);

        emptyLoginsLayout = activity.findViewById(R.id.netease_mpay__login_empty_logins);
        keptLoginsLayout = activity.findViewById(R.id.netease_mpay__login_kept_logins);

        chosenTypeLogo = activity.findViewById(R.id.netease_mpay__login_chosen_type_logo);
        chosenUsername = activity.findViewById(R.id.netease_mpay__login_chosen_username);

        loginList = activity.findViewById(R.id.netease_mpay__login_list);
        channelGrid = activity.findViewById(R.id.netease_mpay__login_channels);


        backButton = activity.findViewById(R.id.netease_mpay__login_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeptAccountPopup();
            }
        });

        View loginWithOtherBtn = activity.findViewById(R.id.netease_mpay__login_with_other);
        loginWithOtherBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // A chosen mobile account goes straight to the mobile login flow instead of the
                // channel grid.
                if (chosenAccount.loginType == 7) {
                    startDefaultMobileLogin();
                } else {
                    showChannelList();
                    // The back button returns from here to the kept accounts.
                    backButton.setVisibility(View.VISIBLE);
                }
            }
        });

        View cancelBtn = activity.findViewById(R.id.netease_mpay__login_cancel_login);
        cancelBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Cancelling finishes the activity without notifying the callback, unlike
                // onBackPressed.
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            }
        });

        toastHelper = new ToastHelper(activity);
    }


    // Channel ids: 100 guest, 101 phone, 102 URS, 103 Weibo, 104 Weixin, 105 QQ
    private class ChannelItem {
        public int channelId;
        public int titleRes;
        public int iconRes;
        public boolean showHotIcon = false;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every request code launched here is handled the same way. A result of 0 with data is a
        // login: the data carries username, device id, token, short token and login type, and the
        // type defaults to 1. A result of 0 without data leaves the screen open. A result of 1
        // closes the dialog. Activity.RESULT_CANCELED is also 0.
        switch (requestCode) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 6: {
                if (resultCode == 0) {
                    if (null != data) {
                        String userName = data.getStringExtra("0");
                        String deviceId = data.getStringExtra("1");
                        String token = data.getStringExtra("2");
                        String shortToken = data.getStringExtra("3");
                        int loginType = data.getIntExtra("5", 1);

                        // The logout of the previous user is reported before the new login
                        // succeeds.
                        if (hasAccountChanged() && authCallback != null) {
                            authCallback.onLogout(lastAccount.userId);
                        }
                        if (authCallback != null) {
                            authCallback.onLoginSuccess(new User(userName, deviceId, token, loginType, shortToken));
                        }
                        activity.setResult(resultCode);
                        activity.finish();
                    }
                } else if (resultCode == 1) {
                    // Even without a login, a change in the stored account since start is reported
                    // as a logout.
                    if (hasAccountChanged() && authCallback != null) {
                        authCallback.onLogout(lastAccount.userId);
                    }
                    if (authCallback != null) {
                        authCallback.onDialogFinish();
                    }
                    activity.setResult(resultCode);
                    activity.finish();

                }

                break;
            }
        }
    }


    /**
     * Shared by the grid icons and the secondary row. Every tag must be a numeric string, because
     * Integer.parseInt would throw on anything else. Ids that are not listed are ignored.
     */
    private SafeClickListener channelClickListener = new SafeClickListener() {
        @Override
        public void onSafeClick(View v) {
            String channelId = (String) v.getTag();

            // For example, tag "104" reaches startWeixinLogin, which still checks whether Weixin
            // is installed.
            switch (Integer.parseInt(channelId)) {
                case 102:
                    loginWithUrs();
                    break;
                case 100:
                    startGuestLogin();
                    break;
                case 103:
                    startWeiboLogin(gameId);
                    break;
                case 104:
                    startWeixinLogin();
                    break;
                case 105:
                    startQqLogin();
                    break;
                case 101:
                    startDefaultMobileLogin();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The popup is dismissed first because its anchor view is about to be replaced.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (userListPopup != null && userListPopup.isShowing()) {
            userListPopup.dismiss();
        }
        int currentOrientation = activity.getResources().getConfiguration().orientation;
        // The screen is rebuilt only when the orientation actually flipped. Which screen was
        // showing is read from emptyLoginsLayout's visibility before initViews resets it.
        if (isLandscape != (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)) {
            boolean isEmptyKeptAccount = emptyLoginsLayout.getVisibility() == View.VISIBLE;
            boolean showBackButton = (backButton.getVisibility() == View.VISIBLE);
            initViews();

            if (isEmptyKeptAccount) {
                showChannelList();
            } else {
                showKeptAccountPopup();
            }
            // Both show methods hide the back button, so its earlier visibility is restored last.
            backButton.setVisibility(showBackButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Removes the registered callback under the id from the launch intent, which is -1 when
     * absent, so the static map does not keep it.
     */
    @Override
    public void onDestroy() {
        final long closedCallbackId = activity.getIntent().getLongExtra("0", -1L);
        if (MpayApi.sAuthenticationCallbacks != null) {
            MpayApi.sAuthenticationCallbacks.remove(closedCallbackId);
        }
        super.onDestroy();
    }

    /**
     * Reports a logout if the account changed, then reports dialog finish. Result code 1 matches
     * the code onActivityResult treats as a closed dialog.
     */
    @Override
    public boolean onBackPressed() {
        if (hasAccountChanged() && authCallback != null) {
            authCallback.onLogout(lastAccount.userId);
        }

        if (authCallback != null) {
            authCallback.onDialogFinish();
        }

        activity.setResult(1);

        return super.onBackPressed();
    }

    /**
     * Binds one dropdown row. The type label shows the numeric login type, for example "7" for
     * mobile. Unknown types leave the logo and label unset. The delete icon's listener receives
     * this controller.
     */
    void bindAccountView(View view, final AccountStore.Account account) {
        ImageView logo = view.findViewById(R.id.netease_mpay__login_input_type_logo);
        TextView username = view.findViewById(R.id.netease_mpay__login_username);
        TextView type = view.findViewById(R.id.netease_mpay__login_type);
        ImageView delete = view.findViewById(R.id.netease_mpay__login_delete_icon);

        if (account.loginType == 1) {
            logo.setImageResource(R.drawable.netease_mpay__login_urs_editable_icon);
            type.setText(String.valueOf(1));
        } else if (account.loginType == 2) {
            logo.setImageResource(R.drawable.netease_mpay__login_guest_editable_icon);
            type.setText(String.valueOf(2));
        } else if (account.loginType == 3) {
            logo.setImageResource(R.drawable.netease_mpay__login_weibo_editable_icon);
            type.setText(String.valueOf(3));
        } else if(account.loginType == 7) {
            logo.setImageResource(R.drawable.netease_mpay__login_mobile_editable_icon);
            type.setText(String.valueOf(7));
        } else if (account.loginType == 9) {
            logo.setImageResource(R.drawable.netease_mpay__login_weixin_editable_icon);
            type.setText(String.valueOf(9));
        } else if (account.loginType == 10) {
            logo.setImageResource(R.drawable.netease_mpay__login_qq_editable_icon);
            type.setText(String.valueOf(10));
        }
        username.setText(account.username);

        delete.setOnClickListener(new AccountDeleteClickListener(this));
    }


    /**
     * First logs out whatever account the store marks as current. It then logs in directly when a
     * usable token exists; otherwise it restarts that account's channel flow with prefill where
     * the flow supports one.
     */
    private class LoginButtonListener extends SafeClickListener {
        @Override
        public void onSafeClick(View v) {
            AccountStore.Account currentAccount = accountStore.getCurrentAccount(userType);
            if (currentAccount != null) {
                accountStore.logoutAccount(currentAccount.username, currentAccount.loginType, userType);
            }

            // A type 7 account needs its mobile token, and any other type needs its plain token.
            // For example, a URS account with a null token falls through to startUrsLogin with its
            // username.
            if ((7 == chosenAccount.loginType || chosenAccount.token != null)
                    && (7 != chosenAccount.loginType || AccountStore.MobileAccount.from(chosenAccount).getToken() != null)) {
                loginWithChosenAccount();
            } else if (chosenAccount.loginType == 1) {
                startUrsLogin(new UrsLoginInfo(chosenAccount.username));
            } else if (chosenAccount.loginType == 2) {
                startGuestLogin();
            } else if (chosenAccount.loginType == 3) {
                startWeiboLogin(gameId);
            } else if(chosenAccount.loginType == 7) {
                // A mobile account without a token goes to relogin with its number, so the user
                // only has to verify it.
                startMobileRelogin(new RelogonInfo(AccountStore.MobileAccount.from(chosenAccount).getMobile()));
            } else if (chosenAccount.loginType == 9) {
                startWeixinLogin();
            } else if (chosenAccount.loginType == 10) {
                startQqLogin();
            }
        }
    }


    /**
     * Tapping the chosen-account row opens the dropdown of stored accounts.
     */
    private class UserListClickListener extends SafeClickListener {
        @Override
        public void onSafeClick(View v) {
            showUserListPopup();
        }
    }
}
