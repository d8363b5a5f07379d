/*
 * Keeps the user's settings in memory, copied from the private SharedPreferences file "settings",
 * with defaults for keys that were never written. Getters return the in-memory copy, so values
 * changed in the file by other code appear only after load(). Setters update both the field and
 * the file, using apply, which writes to disk in the background. Forum session cookies and form
 * tokens bypass the in-memory copy and go straight to the file, keyed by module id.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.model.forum.ForumAccount;

/**
 * The user's settings, kept in SharedPreferences; load() reads them again.
 */
public class Settings {
    private final SharedPreferences prefs;
    private String defaultLayout;
    private int sortOrder;
    private boolean hideRead;
    private boolean confirmMarkAllRead;
    private boolean markUnreadOnStar;
    private int searchMode;
    private String serverUrl;

    public Settings(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // load runs once at construction, so every field holds a value before any getter is
        // called.
        load();
    }

    public void load() {
        // Defaults when a key is missing: layout "LIST", sort order 0, read items shown,
        // mark-all-read confirmation on, no unread-on-star, search mode 1.
        defaultLayout = prefs.getString("default_layout", "LIST");
        sortOrder = prefs.getInt("sort_order", 0);
        hideRead = prefs.getBoolean("hide_read", false);
        confirmMarkAllRead = prefs.getBoolean("confirm_mark_all_read", true);
        markUnreadOnStar = prefs.getBoolean("mark_unread_on_star", false);
        searchMode = prefs.getInt("search_mode", 1);
        serverUrl = prefs.getString("server_url", "http://localhost:8089");
    }

    public String getDefaultLayout() {
        return defaultLayout;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        prefs.edit().putInt("sort_order", sortOrder).apply();
    }

    public boolean isHideRead() {
        return hideRead;
    }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        prefs.edit().putBoolean("hide_read", hideRead).apply();
    }

    public boolean isConfirmMarkAllRead() {
        return confirmMarkAllRead;
    }

    public boolean isMarkUnreadOnStar() {
        return markUnreadOnStar;
    }

    public int getSearchMode() {
        return searchMode;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        prefs.edit().putString("server_url", serverUrl).apply();
    }

    public String getMobileSiteSessionCookie(ForumAccount account) {
        // The key is the prefix plus the account's moduleId, for example session_cookie_12 for
        // module 12. The result is null if nothing was ever saved.
        return prefs.getString("session_cookie_" + account.moduleId, null);
    }

    public void setMobileSiteSessionCookie(ForumAccount account, String cookie) {
        prefs.edit().putString("session_cookie_" + account.moduleId, cookie).apply();
    }

    public String getMobileSiteFormToken(ForumAccount account) {
        // Keyed the same way with the form_token_ prefix, so each module keeps its own token
        // beside its cookie.
        return prefs.getString("form_token_" + account.moduleId, null);
    }

    public void setMobileSiteFormToken(ForumAccount account, String token) {
        prefs.edit().putString("form_token_" + account.moduleId, token).apply();
    }
}
