/*
 * Talks to the forum server and keeps client-side state between calls: the in-memory credentials
 * and the session pair returned by signin. Every request goes through call, which sends the
 * current session fields first and then the call's own fields, and parses the body as JSON
 * whatever the HTTP status. loadAccount and loadForumInfo write their results onto the one
 * ForumModule this store was built with, and loadForum hands that module out only for its own id.
 */
package com.wellaren.manager;

import com.wellaren.model.forum.ForumModule;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.util.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The forum server's client. Each call is a POST of form fields to the module's server address
 * and answers JSON with "success" and, on failure, "message". It holds the credentials to sign in
 * with and, once signed in, the session.
 */
public final class AccountStore {

    private final ForumModule forum;
    /**
     * The credentials are kept in memory only; nothing in this class reads the copies persisted by
     * Credentials.
     */
    private String username;
    private String password;
    /**
     * These fields are volatile because loadAccount may set them on the background task's thread
     * while other threads read them. They stay null until a successful signin.
     */
    public volatile String sessionId;
    public volatile String sessionKey;

    public AccountStore(final ForumModule forum) {
        this.forum = forum;
    }

    /** The module with this id, the same object on every call; null for an unknown id. */
    public ForumModule loadForum(final long id) {
        return this.forum.id == id ? this.forum : null;
    }

    /** Fetches the forum's settings into the module's forumInfo. */
    public void loadForumInfo(final long id) throws IOException, JSONException {
        final JSONObject answer = call(id, "info");
        if (!answer.optBoolean("success")) {
            // A failed answer becomes an IOException carrying the server message, so forumInfo
            // keeps its previous value.
            throw new IOException(answer.optString("message"));
        }
        final ForumModule.ForumInfo info = new ForumModule.ForumInfo();
        // A null fallback leaves a setting null when the server omits it, and ForumModule treats
        // null as not enabled.
        info.signUpEnabled = answer.optString("signUpEnabled", null);
        info.guestPeopleEnabled = answer.optString("guestPeopleEnabled", null);
        info.guestSearchEnabled = answer.optString("guestSearchEnabled", null);
        info.messagesEnabled = answer.optString("messagesEnabled", null);
        info.conversationsEnabled = answer.optString("conversationsEnabled", null);
        loadForum(id).forumInfo = info;
    }

    public boolean hasCredentials() {
        return this.username != null && this.password != null;
    }

    public void saveCredentials(final String username, final String password) {
        this.username = username;
        this.password = password;
    }

    /** Signs in with the saved credentials and sets the module's account and the session. */
    public Result<ForumModule.Account> loadAccount(final long id) throws IOException, JSONException {
        final Result<ForumModule.Account> result = new Result<ForumModule.Account>();
        // Without saved credentials no request is made, and the Result has success false, no data
        // and no message.
        if (!hasCredentials()) {
            return result;
        }
        final JSONObject answer = call(id, "signin", "username", this.username, "password", this.password);
        result.success = answer.optBoolean("success");
        result.message = answer.optString("message", null);
        if (result.success) {
            result.data = new ForumModule.Account();
            // userId, username, sessionId and sessionKey are required: a success answer missing
            // one throws JSONException before the module's account is set.
            result.data.userId = answer.getString("userId");
            result.data.username = answer.getString("username");
            result.data.avatarUrl = answer.optString("avatarUrl", null);
            this.sessionId = answer.getString("sessionId");
            this.sessionKey = answer.getString("sessionKey");
            loadForum(id).account = result.data;
        }
        return result;
    }

    /** Forgets the credentials and ends the session on the server; true when the server agreed. */
    public boolean removeAccount(final long id) {
        // Credentials are cleared first, so they are gone even if the request fails. Any failure
        // is logged and reported as false.
        saveCredentials(null, null);
        try {
            return call(id, "signout").optBoolean("success");
        } catch (final Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }

    public Result<ForumStatistics> getStatistics(final long id) throws IOException, JSONException {
        final JSONObject answer = call(id, "statistics");
        final Result<ForumStatistics> result = new Result<ForumStatistics>();
        result.success = answer.optBoolean("success");
        result.message = answer.optString("message", null);
        if (result.success) {
            result.data = new ForumStatistics();
            result.data.totalThreads = number(answer, "totalThreads");
            result.data.totalPosts = number(answer, "totalPosts");
            result.data.totalMembers = number(answer, "totalMembers");
            result.data.activeMembers = number(answer, "activeMembers");
            result.data.totalOnline = number(answer, "totalOnline");
            result.data.guestOnline = number(answer, "guestOnline");
        }
        return result;
    }

    private static Long number(final JSONObject answer, final String name) {
        // has() separates a missing count, which is kept null, from a present one; optLong gives 0
        // for a value that is not a number.
        return answer.has(name) ? answer.optLong(name) : null;
    }

    /** POSTs the session, if any, and the given name/value pairs; answers the server's JSON. */
    private JSONObject call(final long id, final String path, final String... fields) throws IOException, JSONException {
        final StringBuilder form = new StringBuilder();
        // Session and fields are flat name/value arrays read two at a time, and a pair whose value
        // is null is left out. For example, when signed out, a signin with alice and wonderland
        // sends username=alice&password=wonderland.
        final String[] session = { "sessionId", this.sessionId, "sessionKey", this.sessionKey };
        for (final String[] pairs : new String[][] { session, fields }) {
            for (int i = 0; i < pairs.length; i += 2) {
                if (pairs[i + 1] != null) {
                    // Each value is URL-encoded in UTF-8, while names are sent as given.
                    form.append(form.length() > 0 ? "&" : "").append(pairs[i]).append('=')
                            .append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
                }
            }
        }
        // The address is the module's current url plus the call name, for example url/signin.
        final HttpURLConnection connection = (HttpURLConnection) new URL(loadForum(id).url + "/" + path).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            // For statuses of 400 and above the error stream is read, so the server's JSON message
            // still arrives. That stream may be null, in which case the body stays empty.
            final InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            // The connection is released even when writing, reading or parsing throws.
            connection.disconnect();
        }
    }

    /** A server call's outcome: data on success, else the server's message. */
    public static final class Result<T> {
        public boolean success;
        public T data;
        public String message;
    }
}
