package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.model.forum.ForumAccount;
import app.core.model.forum.ForumInfo;
import app.core.model.forum.ForumUser;
import app.core.util.ErrorLogger;

/**
 * Keeps one account per forum module and the current session, and talks to each module's forum
 * server over HTTP. The server lives at the app's server URL plus the module's "path".
 */
public class ForumManager {
    public ApplicationContext appContext;
    public Map<Long, ForumAccount> accounts = new HashMap<Long, ForumAccount>();
    public String sessionCookie;
    public String formToken;
    private final Gson gson = new Gson();

    public ForumManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public synchronized ForumAccount getForumAccount(long moduleId) {
        ForumAccount account = accounts.get(moduleId);
        if (account == null) {
            account = new ForumAccount(moduleId);
            accounts.put(moduleId, account);
        }
        return account;
    }

    public void loadForumInfo(long moduleId) throws IOException {
        getForumAccount(moduleId).forumInfo = gson.fromJson(request(moduleId, "/info", sessionCookie, null), ForumInfo.class);
    }

    public boolean isSessionSet() {
        return sessionCookie != null;
    }

    public void setSession(String cookie, String token) {
        sessionCookie = cookie;
        formToken = token;
    }

    public void clearSession() {
        setSession(null, null);
    }

    /**
     * Fetches the user of the current session when it is the one stored for this account; without
     * it, or when the server does not know it, the account has no user.
     */
    public synchronized void loadUser(long moduleId) throws IOException {
        ForumAccount account = getForumAccount(moduleId);
        ForumUser user = null;
        if (isSessionSet() && sessionCookie.equals(appContext.preferences.getMobileSiteSessionCookie(account))) {
            user = gson.fromJson(request(moduleId, "/user", sessionCookie, null), ForumUser.class);
        }
        account.user = user;
    }

    /**
     * Drops the session at once, then tells the server; true when the server signed out.
     */
    public synchronized boolean signOut(long moduleId) {
        String cookie = sessionCookie;
        String token = formToken;
        clearSession();
        try {
            return cookie != null && request(moduleId, "/signout", cookie, "token=" + encode(token)) != null;
        } catch (IOException ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }

    /**
     * Signs in (or registers, then signs in); returns the session cookie and form token, or null
     * when the server refuses.
     */
    public String[] signIn(long moduleId, boolean signUp, String userName, String password) throws IOException {
        HttpURLConnection connection = open(moduleId, signUp ? "/signup" : "/signin", null,
                "user=" + encode(userName) + "&password=" + encode(password));
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            String cookie = connection.getHeaderField("Set-Cookie").split(";")[0];
            JsonObject body = gson.fromJson(read(connection.getInputStream()), JsonObject.class);
            return new String[]{cookie, body.get("token").getAsString()};
        } finally {
            connection.disconnect();
        }
    }

    /**
     * One of the forum's lists (messages, people, search, ...) as rows with "title" and "detail";
     * null when the server refuses.
     */
    public List<Map<String, String>> loadList(long moduleId, String kind, String query, String userId) throws IOException {
        String json = request(moduleId, "/list/" + kind + "?q=" + encode(query) + "&user=" + encode(userId), sessionCookie, null);
        return gson.fromJson(json, new TypeToken<List<Map<String, String>>>() {
        }.getType());
    }

    private String request(long moduleId, String path, String cookie, String form) throws IOException {
        HttpURLConnection connection = open(moduleId, path, cookie, form);
        try {
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK ? read(connection.getInputStream()) : null;
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(long moduleId, String path, String cookie, String form) throws IOException {
        JsonObject data = gson.fromJson(appContext.db.getModule(moduleId).getJsonData(), JsonObject.class);
        URL url = new URL(appContext.settings.getServerUrl() + data.get("path").getAsString() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
