/*
 * Reads and writes a username and a password in the app's private "credentials" preferences file.
 * The getters return an empty string when nothing was stored.
 */
package brisabex.darc.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The last stored login, kept in SharedPreferences. */
public class PreferencesStore {
    private static final String FILE = "credentials";
    private final SharedPreferences preferences;

    public PreferencesStore(Context context) {
        preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public String getUsername() {
        return preferences.getString("username", "");
    }

    public String getPassword() {
        return preferences.getString("password", "");
    }

    public void setUsername(String username) {
        // apply writes to disk in the background, but later reads through the same preferences see
        // the new value at once.
        preferences.edit().putString("username", username).apply();
    }

    public void setPassword(String password) {
        preferences.edit().putString("password", password).apply();
    }
}
