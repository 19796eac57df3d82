/*
 * Persists COPPA state in the private SharedPreferences file "mrgs.coppa": two boolean flags
 * (adult user accepted and email accepted before) and a list of pending emails. The list is
 * written as a JSON array, encoded by MRGS.encode with key bytes produced by encryptString from
 * ENCRYPT_BUFFER, and then Base64-encoded; readEmails reverses the same steps in the opposite
 * order. Whether the emails key exists is what hasSavedPendingEmails reports.
 */
package games.my.mrgs.coppa.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSStringUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoppaStorage {
    private static final String TAG = "MRGSCOPPA.Storage";
    private static final String PREFS_NAME = "mrgs.coppa";
    private static final String KEY_EMAILS = "emails";
    private static final String KEY_PROCEED_EMAIL_BEFORE = "has_proceed_email";
    private static final String KEY_ACCEPTED_ADULT_USER = "was_accepted_adult_user";
    private static final int[] ENCRYPT_BUFFER = new int[] {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final Context context;

    public CoppaStorage(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Removes every key in this preferences file, including both flags, not just the emails.
     */
    void clear() {
        getPrefs().edit().clear().apply();
    }

    @NonNull
    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Removes only the email list, which makes hasSavedPendingEmails false while both flags keep
     * their values.
     */
    public void clearEmails() {
        getPrefs().edit().remove(KEY_EMAILS).apply();
    }

    // Unmasks the key: each value is XORed with its index plus 0x27.
    @NonNull
    public String encryptString(int[] array) {
        String r = "";
        for (int i = 0; i < array.length; i++) {
            r += (char)(array[i] ^ (i + 0x27));
        }
        return r;
    }

    public boolean hasAtLeastOneAcceptedEmail() {
        return getPrefs().getBoolean(KEY_PROCEED_EMAIL_BEFORE, false);
    }

    /**
     * True whenever the key exists, even if decoding it would give no usable emails.
     */
    public boolean hasSavedPendingEmails() {
        return getPrefs().getString(KEY_EMAILS, null) != null;
    }

    /**
     * Returns an empty list when the key is missing or empty, or when the decoded text is not a
     * JSON array. Only JSONException is caught in the decode step, so any other exception raised
     * there reaches the caller.
     */
    @NonNull
    public List<Email> readEmails() {
        List<Email> emails = new ArrayList<>();
        String encrypted = getPrefs().getString(KEY_EMAILS, null);
        if (MRGSStringUtils.isEmpty(encrypted)) {
            return emails;
        }
        JSONArray json = null;
        try {
            byte[] base64 = Base64.decode(encrypted, Base64.DEFAULT);
            byte[] serializedEmailsJsonArray = MRGS.decode(base64, encryptString(ENCRYPT_BUFFER).getBytes());
            String serializedJson = new String(serializedEmailsJsonArray, Charset.forName("utf-8"));
            json = new JSONArray(serializedJson);
        } catch (JSONException e) {
            Log.d(TAG, "parse a json of email failed", e);
        }
        if (json == null) {
            return emails;
        }
        for (int i = 0; i < json.length(); i++) {
            try {
                // optJSONObject gives null for an element that is not an object; Email.from then
                // throws, and the catch below skips that entry while keeping the rest.
                JSONObject jsonObject = json.optJSONObject(i);
                emails.add(Email.from(jsonObject));
            } catch (Throwable e) {
                Log.d(TAG, "parse a token failed", e);
            }
        }

        return emails;
    }

    public void trackAcceptedAdultUser() {
        getPrefs().edit().putBoolean(KEY_ACCEPTED_ADULT_USER, true).apply();
    }

    public void trackAcceptedEmail() {
        getPrefs().edit().putBoolean(KEY_PROCEED_EMAIL_BEFORE, true).apply();
    }

    public boolean wasAcceptedAdultUser() {
        return getPrefs().getBoolean(KEY_ACCEPTED_ADULT_USER, false);
    }

    /**
     * Entries whose toJson fails are left out. If no entry is left, writeString stays null, and
     * putString with null removes the key, so writing an empty list clears the pending state that
     * hasSavedPendingEmails reports.
     */
    public void writeEmails(@NonNull List<Email> list) {
        String writeString = null;
        JSONArray json = new JSONArray();
        for (Email email : list) {
            try {
                json.put(email.toJson());
            } catch(JSONException e) {
                Log.d(TAG, "write a email to storage failed", e);
            }
        }

        if (json.length() > 0) {
            byte[] jsonBytes = json.toString().getBytes(Charset.forName("utf-8"));
            byte[] encodedJsonBytes = MRGS.encode(jsonBytes, encryptString(ENCRYPT_BUFFER).getBytes());
            writeString = Base64.encodeToString(encodedJsonBytes, Base64.DEFAULT);
        }

        getPrefs().edit().putString(KEY_EMAILS, writeString).apply();
    }
}
