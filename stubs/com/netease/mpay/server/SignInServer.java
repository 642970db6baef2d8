/*
 * STAND-IN for the sign-in server, which is not part of this code. Tests and the example start it
 * in-process on loopback, at the address of the setting netease_mpay__login_server_url, and put
 * in the accounts they need. It issues guest accounts, checks the tokens it issued, answers
 * mobile-token logins (asking for an account's security check where one is set) and revokes a
 * token on logout, with ServerApi's forms and JSON answers.
 */
package com.netease.mpay.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SignInServer {
    public static class Account {
        public final String username;
        public final int loginType;
        /** The token it issued; null once revoked. */
        public String token;
        /** When set, a mobile login is answered with this security check to pass. */
        public JSONObject securityCheck;

        Account(String username, int loginType, String token) {
            this.username = username;
            this.loginType = loginType;
            this.token = token;
        }
    }

    /** The accounts by user id. */
    private final Map<String, Account> accounts = new HashMap<>();
    private final HttpServer server;
    private int guests;

    public SignInServer(String url) throws IOException {
        URI uri = URI.create(url);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Account addAccount(String userId, String username, int loginType, String token) {
        Account account = new Account(username, loginType, token);
        accounts.put(userId, account);
        return account;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", "UTF-8"));
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> answer = answer(path.substring(path.lastIndexOf('/') + 1), form);
        byte[] body = new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer.containsKey("message") ? 403 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private synchronized Map<String, Object> answer(String call, Map<String, String> form) {
        if (call.equals("guest_login")) {
            guests++;
            addAccount("guest" + guests, "Guest " + guests, 2, UUID.randomUUID().toString());
            return login("guest" + guests);
        }
        String userId = form.get(call.equals("mobile_login") ? "account_id" : "user_id");
        Account account = accounts.get(userId);
        if (account == null || account.token == null || !account.token.equals(form.get("token"))) {
            return error("Your login has expired. Please log in again.");
        }
        if (call.equals("logout")) {
            account.token = null;
            return new HashMap<>();
        }
        if (call.equals("mobile_login") && account.securityCheck != null) {
            Map<String, Object> error = error("Please pass the security check.");
            error.put("security", account.securityCheck);
            return error;
        }
        return call.endsWith("_login") ? login(userId) : error("Unknown call: " + call);
    }

    private Map<String, Object> login(String userId) {
        Account account = accounts.get(userId);
        Map<String, Object> answer = new HashMap<>();
        answer.put("user_id", userId);
        answer.put("username", account.username);
        answer.put("login_type", account.loginType);
        answer.put("token", account.token);
        answer.put("short_token", UUID.randomUUID().toString().substring(0, 8));
        return answer;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> error = new HashMap<>();
        error.put("message", message);
        return error;
    }
}
