/*
 * Talks to the sign-in server over HTTP. Each public call names a path and passes name-value pairs
 * to post, which sends them as a form with the game id first and returns the parsed JSON answer.
 * Every failure, whether from the server, the network or a parse, reaches the caller as one
 * ApiException whose error holds a user-facing message.
 */
package com.netease.mpay;

import android.content.Context;

import com.netease.mpay.widget.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;

/**
 * The sign-in server's client, at the address of the setting netease_mpay__login_server_url.
 * Each call posts a form and reads a JSON answer; the logins answer username, user_id,
 * login_type, token and short_token.
 */
public class ServerApi {
    /**
     * The only exception the client throws; its message is the error's "message", or empty when
     * that field is absent.
     */
    public static class ApiException extends Exception {
        private final JSONObject error;

        ApiException(JSONObject error) {
            super(error.optString("message"));
            this.error = error;
        }

        /** The server's error answer: its "message" is for the user. */
        public JSONObject getError() {
            return error;
        }
    }

    private final Context context;
    private final String gameId;
    private final String serverUrl;

    public ServerApi(Context context, String gameId) {
        this.context = context;
        this.gameId = gameId;
        // The base address is read once, and each path is appended to it as is, so the address
        // must end with its own trailing slash.
        this.serverUrl = context.getString(R.string.netease_mpay__login_server_url);
    }

    public JSONObject guestLogin(String deviceKey, String deviceId) throws ApiException {
        return post("guest_login", "device_key", deviceKey, "device_id", deviceId);
    }

    public JSONObject tokenLogin(String deviceKey, String deviceId, AccountStore.Account account) throws ApiException {
        return post("token_login", "device_key", deviceKey, "device_id", deviceId, "user_id", account.userId, "token", account.token);
    }

    /** The server may answer with a security check to pass: its "security" names the fields. */
    public JSONObject mobileLogin(String deviceId, String udid, String token, String accountId, String mobile) throws ApiException {
        return post("mobile_login", "device_id", deviceId, "udid", udid, "token", token, "account_id", accountId, "mobile", mobile);
    }

    public void logout(String deviceKey, String deviceId, String token, String userId) throws ApiException {
        post("logout", "device_key", deviceKey, "device_id", deviceId, "token", token, "user_id", userId);
    }

    private JSONObject post(String path, String... params) throws ApiException {
        try {
            StringBuilder body = new StringBuilder("game_id=").append(URLEncoder.encode(gameId, "UTF-8"));
            // params alternate name and value, and a null value drops the pair. Example:
            // post("logout", "token", null, "user_id", "u1") sends game_id=G&user_id=u1. Names are
            // sent unencoded.
            for (int i = 0; i < params.length; i += 2) {
                if (params[i + 1] != null) {
                    body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // A status of 400 and above counts as a failure; its body is read from the error
            // stream and must still be JSON.
            boolean ok = connection.getResponseCode() < 400;
            InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            JSONObject json = new JSONObject(answer.toString("UTF-8"));
            if (!ok) {
                // This ApiException is not caught below, as the catch takes only IOException and
                // JSONException, so the server's own error reaches the caller.
                throw new ApiException(json);
            }
            return json;
        } catch (IOException | JSONException e) {
            // A network, read or parse failure becomes an error carrying the localized
            // network-error message.
            throw new ApiException(new JSONObject(Collections.singletonMap("message",
                    context.getString(R.string.netease_mpay__login_network_error))));
        }
    }
}
