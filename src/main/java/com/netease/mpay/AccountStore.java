/*
 * Keeps per-game login state in one SharedPreferences file named after the game id: the kept
 * accounts as a JSON array under "accounts", the last used account, the current account per user
 * type, and a device identity. Every change reads the whole list with getAccountList, edits it in
 * memory and writes it back through save. So each call works on a fresh copy, and Account objects
 * handed out are not tied to the stored data. The login settings come from bool resources instead
 * and are read anew on every call.
 */
package com.netease.mpay;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.netease.mpay.widget.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.UUID;

/**
 * A game's kept accounts and device identity, kept across runs in SharedPreferences, and its
 * login settings, read from the bool resources of netease_mpay__login_settings.xml.
 */
public class AccountStore {
    /**
     * One kept account; username and loginType together identify it in the list.
     */
    public static class Account {
        public String username;
        public int loginType;
        public String userId;
        public String token;
        /**
         * Both are set true by keepAccount; loggedIn is cleared by logoutAccount and
         * removeSession.
         */
        public boolean loggedIn;
        public boolean valid;
    }

    /**
     * A snapshot of the stored list plus the last account used; lastLoginType is 0 when none was
     * stored.
     */
    public static class AccountList {
        public ArrayList<Account> accounts = new ArrayList<Account>();
        public String lastUsername;
        public int lastLoginType;
    }

    /**
     * The device identity sent with logins, made once by getGameInfo.
     */
    public static class GameInfo {
        public String deviceId;
        public String udid;
        public String deviceKey;
    }

    /** Which channels are on, and which carry a hot marker. */
    public static class LoginConfig {
        public boolean guestEnabled;
        public boolean mobileEnabled;
        public boolean weiboEnabled;
        public boolean weixinEnabled;
        public boolean qqEnabled;
        public boolean secondaryLoginEnabled;
        public boolean guestHot;
        public boolean mobileHot;
        public boolean ursHot;
        public boolean weiboHot;
        public boolean weixinHot;
        public boolean qqHot;
    }

    public static class GuestInfo {
        public boolean fastLogin;
    }

    /** The mobile login data of a type-7 account: its username is the phone number. */
    public static class MobileAccount {
        /**
         * Wraps the account without copying it, so the getters show later changes to its fields.
         */
        private final Account account;

        private MobileAccount(Account account) {
            this.account = account;
        }

        public static MobileAccount from(Account account) {
            return new MobileAccount(account);
        }

        public String getToken() {
            return account.token;
        }

        public String getAccountId() {
            return account.userId;
        }

        public String getMobile() {
            return account.username;
        }
    }

    private final Resources resources;
    private final SharedPreferences prefs;

    public AccountStore(Context context, String gameId) {
        resources = context.getResources();
        // Each game id gets its own file, so the accounts of two games never mix.
        prefs = context.getSharedPreferences("netease_mpay__accounts_" + gameId, Context.MODE_PRIVATE);
    }

    /** The device's identity, made on first use and kept. */
    public GameInfo getGameInfo() {
        // The three ids are written together in one apply, so checking device_id alone tells
        // whether all exist. apply updates the in-memory prefs at once, so the reads below already
        // see the new values.
        if (!prefs.contains("device_id")) {
            prefs.edit().putString("device_id", UUID.randomUUID().toString())
                    .putString("udid", UUID.randomUUID().toString())
                    .putString("device_key", UUID.randomUUID().toString()).apply();
        }
        GameInfo info = new GameInfo();
        info.deviceId = prefs.getString("device_id", null);
        info.udid = prefs.getString("udid", null);
        info.deviceKey = prefs.getString("device_key", null);
        return info;
    }

    public LoginConfig getLoginConfig() {
        LoginConfig config = new LoginConfig();
        config.guestEnabled = resources.getBoolean(R.bool.netease_mpay__login_guest_enabled);
        config.mobileEnabled = resources.getBoolean(R.bool.netease_mpay__login_mobile_enabled);
        config.weiboEnabled = resources.getBoolean(R.bool.netease_mpay__login_weibo_enabled);
        config.weixinEnabled = resources.getBoolean(R.bool.netease_mpay__login_weixin_enabled);
        config.qqEnabled = resources.getBoolean(R.bool.netease_mpay__login_qq_enabled);
        config.secondaryLoginEnabled = resources.getBoolean(R.bool.netease_mpay__login_secondary_login_enabled);
        config.guestHot = resources.getBoolean(R.bool.netease_mpay__login_guest_hot);
        config.mobileHot = resources.getBoolean(R.bool.netease_mpay__login_mobile_hot);
        config.ursHot = resources.getBoolean(R.bool.netease_mpay__login_urs_hot);
        config.weiboHot = resources.getBoolean(R.bool.netease_mpay__login_weibo_hot);
        config.weixinHot = resources.getBoolean(R.bool.netease_mpay__login_weixin_hot);
        config.qqHot = resources.getBoolean(R.bool.netease_mpay__login_qq_hot);
        return config;
    }

    public GuestInfo getGuestInfo() {
        GuestInfo info = new GuestInfo();
        info.fastLogin = resources.getBoolean(R.bool.netease_mpay__login_guest_fast_login_enabled);
        return info;
    }

    public AccountList getAccountList() {
        // Parses the stored JSON on each call. Nothing stored gives an empty list, and a malformed
        // array or a record without username or login_type throws IllegalStateException.
        AccountList list = new AccountList();
        list.lastUsername = prefs.getString("last_username", null);
        list.lastLoginType = prefs.getInt("last_login_type", 0);
        try {
            JSONArray array = new JSONArray(prefs.getString("accounts", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                Account account = new Account();
                account.username = json.getString("username");
                account.loginType = json.getInt("login_type");
                // user_id and token may be absent and then read as null; the two flags default to
                // false.
                account.userId = json.optString("user_id", null);
                account.token = json.optString("token", null);
                account.loggedIn = json.optBoolean("logged_in");
                account.valid = json.optBoolean("valid");
                list.accounts.add(account);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /** The kept account of that name and type; a non-null userId must match too. */
    public Account getAccount(String username, int loginType, String userId) {
        ArrayList<Account> accounts = getAccountList().accounts;
        int index = indexOf(accounts, username, loginType);
        Account account = index < 0 ? null : accounts.get(index);
        // Example: a kept account "a" of type 7 with user id "u2" gives null when asked for with
        // userId "u1", and is returned when asked for with null.
        return account != null && (userId == null || userId.equals(account.userId)) ? account : null;
    }

    public Account getCurrentAccount(String userType) {
        // The current account is stored per user type as a username and type pair and looked up
        // again in the list, so a removed account gives null.
        String username = prefs.getString("current_username_" + userType, null);
        return username == null ? null : getAccount(username, prefs.getInt("current_login_type_" + userType, 0), null);
    }

    /** Keeps an account after its login: logged in, valid, last used and current for the user type. */
    public void keepAccount(Account account, String userType) {
        // The passed account is changed in place and stored as given, replacing any kept account
        // of the same username and type at its old position.
        account.loggedIn = true;
        account.valid = true;
        ArrayList<Account> accounts = getAccountList().accounts;
        int index = indexOf(accounts, account.username, account.loginType);
        if (index < 0) {
            accounts.add(account);
        } else {
            accounts.set(index, account);
        }
        // The list and the current pair go out in one apply; the last account is then written by a
        // second apply.
        save(accounts, prefs.edit().putString("current_username_" + userType, account.username)
                .putInt("current_login_type_" + userType, account.loginType));
        setLastAccount(account.username, account.loginType);
    }

    public void setLastAccount(String username, int loginType) {
        prefs.edit().putString("last_username", username).putInt("last_login_type", loginType).apply();
    }

    public void removeAccount(String username, int loginType) {
        ArrayList<Account> accounts = getAccountList().accounts;
        int index = indexOf(accounts, username, loginType);
        // An unknown account changes nothing and writes nothing.
        if (index >= 0) {
            accounts.remove(index);
            save(accounts, prefs.edit());
        }
    }

    /** Ends the account's logged-in state; it is no longer current for the user type. */
    public void logoutAccount(String username, int loginType, String userType) {
        SharedPreferences.Editor editor = prefs.edit();
        Account current = getCurrentAccount(userType);
        // The current pair is cleared only when it names this very account, so logging out another
        // account leaves the current one set.
        if (current != null && current.username.equals(username) && current.loginType == loginType) {
            editor.remove("current_username_" + userType).remove("current_login_type_" + userType);
        }
        ArrayList<Account> accounts = getAccountList().accounts;
        int index = indexOf(accounts, username, loginType);
        if (index >= 0) {
            accounts.get(index).loggedIn = false;
        }
        // The list is saved even when the account is not kept, so the editor's removal of the
        // current pair is still applied.
        save(accounts, editor);
    }

    /** Forgets the token of the account with that user id. */
    public void removeToken(String userId) {
        forget(userId, true);
    }

    /** Ends the logged-in state of the account with that user id. */
    public void removeSession(String userId) {
        forget(userId, false);
    }

    /**
     * userId must be non-null. Every kept account with that id is changed, not only the first, and
     * the list is written back even when none matched.
     */
    private void forget(String userId, boolean token) {
        ArrayList<Account> accounts = getAccountList().accounts;
        for (Account account : accounts) {
            if (userId.equals(account.userId)) {
                if (token) {
                    account.token = null;
                } else {
                    account.loggedIn = false;
                }
            }
        }
        save(accounts, prefs.edit());
    }

    /**
     * Linear search; the same username under two login types, as "a" with types 1 and 7, counts as
     * two accounts.
     */
    private static int indexOf(ArrayList<Account> accounts, String username, int loginType) {
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).username.equals(username) && accounts.get(i).loginType == loginType) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes the whole list over the old one and applies the given editor, so keys the caller
     * already put in it are stored together with the list.
     */
    private void save(ArrayList<Account> accounts, SharedPreferences.Editor editor) {
        JSONArray array = new JSONArray();
        try {
            for (Account account : accounts) {
                array.put(new JSONObject().put("username", account.username).put("login_type", account.loginType)
                        .put("user_id", account.userId).put("token", account.token)
                        .put("logged_in", account.loggedIn).put("valid", account.valid));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        editor.putString("accounts", array.toString()).apply();
    }
}
