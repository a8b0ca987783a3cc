/*
 * Wraps the platform SharedPreferences for one named file behind typed get and set methods. Each
 * setter opens its own editor and applies it at once, so writes never batch.
 */
package vrn.yz.android_play.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Typed access to the app's one preferences file. Every instance reads and writes the same file,
 * whatever context it is made with. Absent keys read as "" (String), 0 (int) and -1 (long).
 */
public class SharedPreUtils {

    private static final String FILE_NAME = "android_play";

    private SharedPreferences sp;

    public SharedPreUtils(Context context) {
        // The platform caches SharedPreferences by file name, so all instances share one in-memory
        // copy. Using the application context keeps a passed-in Activity from being referenced.
        sp = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String def) {
        return sp.getString(key, def);
    }

    /**
     * A null value removes the key.
     */
    public void setString(String key, String value) {
        // apply() updates memory at once and writes the disk in the background. A get right after
        // sees the new value, but a process that dies at once may lose it.
        sp.edit().putString(key, value).apply();
    }

    public int getInteger(String key) {
        return getInteger(key, 0);
    }

    public int getInteger(String key, int def) {
        return sp.getInt(key, def);
    }

    public void setInteger(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    /**
     * This getter has no default-less overload, so each caller states its own default.
     */
    public boolean getBoolean(String key, boolean def) {
        return sp.getBoolean(key, def);
    }

    public void setBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    /**
     * A stored -1 and an absent key both read as -1, so callers cannot tell them apart.
     */
    public long getLong(String key) {
        return sp.getLong(key, -1L);
    }

    public void setLong(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        sp.edit().remove(key).apply();
    }

    /**
     * Per the platform's contract this map must not be modified. Changes have to go through the
     * setters.
     */
    public Map<String, ?> getAll() {
        return sp.getAll();
    }
}
