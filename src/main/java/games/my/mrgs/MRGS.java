/*
 * Every helper here is static and stateless apart from the user defaults. The three md5 entry
 * points share one hashing path: text, file or random input goes through MessageDigest and then
 * toHex, which gives 32 lowercase hex digits. formatForHTTP calls itself to flatten nested maps
 * and lists into one form string. The user-default getters and setters reach storage only through
 * userDefaults(), so they work only after MRGService has an app context.
 */
package games.my.mrgs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Static helpers shared by every part of the SDK: time, hashes, ids, the local storage encoding
 * and the user defaults (one SharedPreferences file of the app context).
 */
public final class MRGS {
    /**
     * All six typed getUserDefaults and setUserDefaults overloads read and write this one
     * preferences file, so every key shares a single namespace.
     */
    private static final String USER_DEFAULTS = "MRGSUserDefaults";

    private MRGS() {
    }

    /**
     * @return unix time in seconds.
     */
    public static int timeUnix() {
        // Integer division drops the milliseconds, so 5999 ms gives 5 s.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * @return number of the current day in the local time zone, counted from the epoch.
     */
    public static int day() {
        final long now = System.currentTimeMillis();
        // Adding the zone's offset at this instant, daylight saving included, before dividing by
        // the milliseconds in a day moves the day boundary to local midnight. With a +3 h offset,
        // 22:00 UTC already counts as the next day.
        return (int) ((now + TimeZone.getDefault().getOffset(now)) / 86400000L);
    }

    @NonNull
    public static String md5(@NonNull String text) {
        // The text is hashed as UTF-8 bytes by the private md5(byte[]), so equal strings always
        // give the same 32 hex digits.
        return md5(text.getBytes(Charset.forName("utf-8")));
    }

    /**
     * @return md5 of the file as 32 lowercase hex digits, or null if it can't be read.
     */
    @Nullable
    public static String md5File(@NonNull String path) {
        // try-with-resources closes the stream on success and on every failure.
        try (InputStream in = new FileInputStream(new File(path))) {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            final byte[] buffer = new byte[8192];
            // The file is read in 8 KB chunks, so it is never held in memory whole. Only the n
            // bytes actually read are fed to the digest, and the loop ends when read returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            // A missing file, a read error or any other failure is logged and reported as null
            // instead of being thrown.
            MRGSLog.error("MRGS#md5File failed: " + e);
            return null;
        }
    }

    public static boolean isMd5Hash(@Nullable String text) {
        // This needs exactly 32 hex digits in either case, so an upper-case digest passes too,
        // although the md5 methods here emit lowercase.
        return text != null && text.matches("[0-9a-fA-F]{32}");
    }

    @NonNull
    public static String generateUniqueId() {
        // Hashing a random UUID gives an id in the same 32-hex-digit form as md5.
        return md5(UUID.randomUUID().toString());
    }

    /**
     * @return a new id that starts from the given seed, unique for each call.
     */
    @NonNull
    public static String generateUniqueIdNew(@Nullable String seed) {
        // A null seed counts as empty. The seed, the UUID and nanoTime are concatenated and
        // hashed, so the result is always 32 hex digits and the seed text does not appear in it.
        return md5((seed != null ? seed : "") + UUID.randomUUID() + System.nanoTime());
    }

    /**
     * The storage format of every local file: each byte XORed with the key, repeated. Applying it
     * twice gives the data back.
     */
    @Nullable
    public static byte[] encode(@Nullable byte[] data, @Nullable byte[] key) {
        // Null data, a null key or an empty key all give null; the empty-key check also keeps the
        // modulo below from dividing by zero.
        if (data == null || key == null || key.length == 0) {
            return null;
        }
        final byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The key repeats over the data: with a 3-byte key, data byte 4 uses key[1]. Each
            // output byte is the same length as its input, e.g. 0x41 ^ 0x0F = 0x4E, and 0x4E ^
            // 0x0F gives 0x41 back.
            result[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
    }

    @Nullable
    public static byte[] decode(@Nullable byte[] data, @Nullable byte[] key) {
        // XOR with the same key undoes itself, so decoding is the same call as encoding.
        return encode(data, key);
    }

    /**
     * Form encoding of the params: "k1=v1&k2=v2". A nested map or list is written as
     * "prefix[key]=value", a list's keys being its indexes.
     */
    @NonNull
    public static String formatForHTTP(@NonNull Map<?, ?> params, @Nullable String prefix) {
        final StringBuilder result = new StringBuilder();
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof List) {
                // The list becomes an insertion-ordered map from index to element so that it takes
                // the map branch below. ["a","b"] under "ids" turns into ids[0]=a&ids[1]=b.
                final Map<Object, Object> indexed = new LinkedHashMap<>();
                for (int i = 0; i < ((List<?>) value).size(); i++) {
                    indexed.put(i, ((List<?>) value).get(i));
                }
                value = indexed;
            }
            // Top-level keys stay as they are, and nested keys are bracketed after their prefix.
            // Key "age" inside "info" inside "user" becomes "user[info][age]".
            final String key = prefix == null ? String.valueOf(entry.getKey()) : prefix + "[" + entry.getKey() + "]";
            // A nested map recurses with the built key as its prefix. Any other value goes through
            // String.valueOf, so null becomes "null", and is URL-encoded along with its key, whose
            // brackets come out as %5B and %5D.
            final String pair = value instanceof Map
                    ? formatForHTTP((Map<?, ?>) value, key)
                    : urlEncode(key) + "=" + urlEncode(String.valueOf(value));
            // An empty nested map or list gives an empty string, and skipping it avoids a stray
            // "&".
            if (pair.length() > 0) {
                result.append(result.length() > 0 ? "&" : "").append(pair);
            }
        }
        return result.toString();
    }

    public static int getUserDefaults(@NonNull String key, int defaultValue) {
        final SharedPreferences preferences = userDefaults();
        // Without an app context the default is returned and nothing is read.
        return preferences != null ? preferences.getInt(key, defaultValue) : defaultValue;
    }

    public static boolean getUserDefaults(@NonNull String key, boolean defaultValue) {
        final SharedPreferences preferences = userDefaults();
        return preferences != null ? preferences.getBoolean(key, defaultValue) : defaultValue;
    }

    @Nullable
    public static String getUserDefaults(@NonNull String key, @Nullable String defaultValue) {
        final SharedPreferences preferences = userDefaults();
        return preferences != null ? preferences.getString(key, defaultValue) : defaultValue;
    }

    public static void setUserDefaults(@NonNull String key, int value) {
        final SharedPreferences preferences = userDefaults();
        if (preferences != null) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a following get already sees the value.
            preferences.edit().putInt(key, value).apply();
        }
    }

    public static void setUserDefaults(@NonNull String key, boolean value) {
        final SharedPreferences preferences = userDefaults();
        if (preferences != null) {
            preferences.edit().putBoolean(key, value).apply();
        }
    }

    public static void setUserDefaults(@NonNull String key, @Nullable String value) {
        final SharedPreferences preferences = userDefaults();
        if (preferences != null) {
            preferences.edit().putString(key, value).apply();
        }
    }

    @Nullable
    private static SharedPreferences userDefaults() {
        // Until MRGService has an app context, every getter returns its default and every setter
        // does nothing beyond logging.
        final Context context = MRGService.getAppContext();
        if (context == null) {
            MRGSLog.error("MRGS user defaults: MRGService has no context yet.");
            return null;
        }
        return context.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
    }

    @NonNull
    private static String md5(@NonNull byte[] data) {
        try {
            // The Java platform requires every implementation to provide MD5, so the wrapped
            // exception is not expected in practice.
            return toHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @NonNull
    private static String toHex(@NonNull byte[] bytes) {
        final StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff makes the byte unsigned, so (byte) -1 prints as "ff" instead of a
            // sign-extended value.
            result.append(String.format("%02x", b & 0xff));
        }
        return result.toString();
    }

    @NonNull
    private static String urlEncode(@NonNull String text) {
        try {
            // URLEncoder encodes a space as "+" and escapes reserved characters such as "&" and
            // "=", so they cannot split a pair.
            return URLEncoder.encode(text, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
