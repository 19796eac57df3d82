// Stand-in for Google Play services' AppSet id info.
package com.google.android.gms.appset;

public final class AppSetIdInfo {
    private final String id;

    AppSetIdInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
