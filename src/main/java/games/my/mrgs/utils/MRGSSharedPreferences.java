/*
 * Wraps an Android SharedPreferences file opened in private mode and forwards every
 * SharedPreferences call to it unchanged. The two factories differ only in where the Context comes
 * from. The one-argument form uses MRGService's app context, and the two-argument form takes any
 * Context. Because edit() returns the underlying Editor, writes go straight to the same file.
 * Listeners registered here are registered on the wrapped instance.
 */
package games.my.mrgs.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGService;

import java.util.Map;
import java.util.Set;

/**
 * The app's private preferences file of the given name.
 */
public final class MRGSSharedPreferences implements SharedPreferences {
    /**
     * The wrapped preferences. Every method below delegates to it, so this class keeps no state of
     * its own.
     */
    @NonNull
    private final SharedPreferences preferences;

    /**
     * Private, so instances come only from the newInstance factories.
     */
    private MRGSSharedPreferences(@NonNull SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Opens the file through the context that MRGService was set up with.
     */
    @NonNull
    public static MRGSSharedPreferences newInstance(@NonNull String name) {
        // Gives the same file as the two-argument call made with MRGService.getAppContext() and
        // this name.
        return newInstance(MRGService.getAppContext(), name);
    }

    @NonNull
    public static MRGSSharedPreferences newInstance(@NonNull Context context, @NonNull String name) {
        // MODE_PRIVATE keeps the file readable only by this app. The same name opens the same file
        // on each call, so separate wrappers see each other's writes.
        return new MRGSSharedPreferences(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    @Override
    public Map<String, ?> getAll() {
        return preferences.getAll();
    }

    @Nullable
    @Override
    public String getString(String key, @Nullable String defValue) {
        return preferences.getString(key, defValue);
    }

    @Nullable
    @Override
    public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
        return preferences.getStringSet(key, defValues);
    }

    @Override
    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    @Override
    public float getFloat(String key, float defValue) {
        return preferences.getFloat(key, defValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    @Override
    public boolean contains(String key) {
        return preferences.contains(key);
    }

    @Override
    public Editor edit() {
        // Returns the wrapped file's own Editor, so commit or apply writes to that file and
        // notifies listeners registered through this wrapper.
        return preferences.edit();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // The listener is registered on the wrapped instance, so unregistering must pass the same
        // listener object.
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
