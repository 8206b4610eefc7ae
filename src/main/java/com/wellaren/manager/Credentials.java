/*
 * Persists credentials for each forum module in the private forum_credentials preferences, under
 * keys built from the module id. For module 1 the keys are username_1 and password_1.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.model.forum.ForumModule;

/** The username and password stored for each forum module, kept across starts; null clears. */
public final class Credentials {

    private final SharedPreferences preferences;

    public Credentials(final Context context) {
        this.preferences = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
    }

    public String getUsername(final ForumModule module) {
        return this.preferences.getString("username_" + module.id, null);
    }

    public void setUsername(final ForumModule module, final String username) {
        put("username_" + module.id, username);
    }

    public String getPassword(final ForumModule module) {
        return this.preferences.getString("password_" + module.id, null);
    }

    public void setPassword(final ForumModule module, final String password) {
        put("password_" + module.id, password);
    }

    /**
     * A null value removes the key, so the getters answer null again. apply writes to disk in the
     * background, but later reads already see the change.
     */
    private void put(final String key, final String value) {
        if (value == null) {
            this.preferences.edit().remove(key).apply();
        } else {
            this.preferences.edit().putString(key, value).apply();
        }
    }
}
