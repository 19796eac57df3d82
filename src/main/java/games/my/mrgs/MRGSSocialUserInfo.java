/*
 * A builder for one social account. The network name and user id are fixed in the constructor, and
 * every other field is set through setters that return this so calls can be chained. toBundle
 * turns the result into a Bundle, writing only the fields that were actually set.
 */
package games.my.mrgs;

import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * A user's social account, as MRGSSocial.setUserInfo sends it.
 */
public final class MRGSSocialUserInfo {
    private final String social;
    private final String userId;
    private String name;
    private String nick;
    private String gender;
    private String birthDate;
    private String avatarUrl;
    private String accessToken;
    private String tokenSecret;
    /**
     * Zero, the default, means no expiration was given; toBundle writes it only when it is
     * positive.
     */
    private long expirationDate;

    public MRGSSocialUserInfo(String social, String userId) {
        this.social = social;
        this.userId = userId;
    }

    public MRGSSocialUserInfo setName(String name) {
        this.name = name;
        return this;
    }

    public MRGSSocialUserInfo setNick(String nick) {
        this.nick = nick;
        return this;
    }

    public MRGSSocialUserInfo setGender(String gender) {
        this.gender = gender;
        return this;
    }

    public MRGSSocialUserInfo setBirthDate(String birthDate) {
        this.birthDate = birthDate;
        return this;
    }

    public MRGSSocialUserInfo setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
        return this;
    }

    /**
     * The token, its secret and the expiration are set together, so a later call replaces all
     * three.
     */
    public MRGSSocialUserInfo setAccessToken(String accessToken, String tokenSecret, long expirationDate) {
        this.accessToken = accessToken;
        this.tokenSecret = tokenSecret;
        this.expirationDate = expirationDate;
        return this;
    }

    /**
     * @return the set fields under MRGSSocial's keys, or null without a social network and user id.
     */
    @Nullable
    public Bundle toBundle() {
        // Without both identifying fields no Bundle is produced, and callers get null.
        if (social == null || userId == null) {
            return null;
        }
        final Bundle bundle = new Bundle();
        bundle.putString("social", social);
        bundle.putString("userId", userId);
        // Unset fields are left out instead of being stored as null values, so containsKey
        // reflects only what was set.
        putIfSet(bundle, "name", name);
        putIfSet(bundle, "nick", nick);
        putIfSet(bundle, "gender", gender);
        putIfSet(bundle, "birthDate", birthDate);
        putIfSet(bundle, "avatarUrl", avatarUrl);
        putIfSet(bundle, "accessToken", accessToken);
        putIfSet(bundle, "tokenSecret", tokenSecret);
        // A zero or negative expiration is left out, just like an unset string field.
        if (expirationDate > 0) {
            bundle.putLong("expirationDate", expirationDate);
        }
        return bundle;
    }

    /**
     * Puts the value only when it is non-null.
     */
    private static void putIfSet(Bundle bundle, String key, String value) {
        if (value != null) {
            bundle.putString(key, value);
        }
    }
}
