/*
 * Keeps one process-wide loaded account in a static field. It also reads and writes boolean flags
 * in a private SharedPreferences file named after the package.
 */
package ef.bulkunfolloweriorinstagram.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import ef.bulkunfolloweriorinstagram.CustomObjects.InstagramUser;

/**
 * The account that SplashActivity loaded, and the app's flags in its shared preferences.
 */
public class Config {
    /**
     * Static, so every activity shares it for the life of the process; it is null until something
     * assigns it.
     */
    public static InstagramUser NewIGUserFromApi;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static boolean getBoolPrefs(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void putBoolPrefs(Context context, String key, boolean value) {
        // apply writes to disk in the background, but the next getBoolPrefs sees the new value at
        // once.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void removePrefs(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
