/*
 * Immutable user built by from() out of a map; the fields are fixed at construction and the
 * getters return them.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUser;

/**
 * A user as stored by MRGSUsersImpl: userId, loginTime and registerTime.
 */
final class MRGSUserImpl implements MRGSUser {
    private final String userId;
    private final int loginTime;
    private final int registerTime;

    private MRGSUserImpl(String userId, int loginTime, int registerTime) {
        this.userId = userId;
        this.loginTime = loginTime;
        this.registerTime = registerTime;
    }

    @NonNull
    static MRGSUser from(@NonNull MRGSMap map) {
        // A missing loginTime or registerTime becomes 0 and a missing userId null; a value of
        // another type, such as a Long, fails the cast with ClassCastException.
        return new MRGSUserImpl((String) map.get("userId"), (Integer) map.get("loginTime", 0), (Integer) map.get("registerTime", 0));
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public int getLoginTime() {
        return loginTime;
    }

    @Override
    public int getRegisterTime() {
        return registerTime;
    }
}
