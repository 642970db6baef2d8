/*
 * Runs a login against the sign-in server off the main thread, keeps the account the server
 * answers with, and passes the outcome back on the main thread. Subclasses change only login,
 * which picks the server call. doInBackground then builds the kept account and the User from the
 * answer the same way for every kind of login, and onPostExecute hands the Result to the callback.
 */
package com.netease.mpay;

import android.app.Activity;
import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Logs in with a kept account's token in the background, keeps the account and hands the User,
 * or the server's error, to the callback on the main thread.
 */
public class AccountLoginTask extends AsyncTask<Void, Void, TaskResults.Result> {
    private final Activity activity;
    private final String gameId;
    protected final String deviceKey;
    protected final String deviceId;
    private final AccountStore.Account account;
    private final String userType;
    private final AccountLoginCallback callback;

    /** LoginController passes true as flag, which this task does not read. */
    public AccountLoginTask(Activity activity, String gameId, String deviceKey, String deviceId, AccountStore.Account account,
                            String userType, boolean flag, AccountLoginCallback callback) {
        this.activity = activity;
        this.gameId = gameId;
        this.deviceKey = deviceKey;
        this.deviceId = deviceId;
        this.account = account;
        this.userType = userType;
        this.callback = callback;
    }

    /** The server's login answer. */
    protected JSONObject login(ServerApi serverApi) throws ServerApi.ApiException {
        return serverApi.tokenLogin(deviceKey, deviceId, account);
    }

    @Override
    protected TaskResults.Result doInBackground(Void... params) {
        try {
            // A fresh ServerApi and AccountStore are made in the background for each run; server
            // failures arrive as ApiException and become an error Result.
            JSONObject answer = login(new ServerApi(activity, gameId));
            AccountStore.Account kept = new AccountStore.Account();
            // The kept account comes only from the answer: a missing field gives an empty string,
            // or 0 for login_type, as optString and optInt do.
            kept.username = answer.optString("username");
            kept.loginType = answer.optInt("login_type");
            kept.userId = answer.optString("user_id");
            kept.token = answer.optString("token");
            new AccountStore(activity, gameId).keepAccount(kept, userType);
            // The User's device id is the task's own, not one from the answer.
            return new TaskResults.Result().setData(new User(kept.username, deviceId, kept.token, kept.loginType, answer.optString("short_token")));
        } catch (ServerApi.ApiException e) {
            return new TaskResults.Result().setError(e.getError());
        }
    }

    @Override
    protected void onPostExecute(TaskResults.Result result) {
        callback.onResult(result);
    }
}
