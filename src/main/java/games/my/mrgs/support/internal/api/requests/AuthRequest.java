/*
 * Builds the JSON body for "support/auth" one field at a time. projectId and accessToken are fixed
 * when the request is created, and the setters add optional values. enqueue posts the body through
 * MyGamesSupportApi and turns the answer's "code" into an Auth. The body lives as long as the
 * request, so setters called before enqueue decide what is sent.
 */
package games.my.mrgs.support.internal.api.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.support.internal.api.Callback;
import games.my.mrgs.support.internal.api.Disposable;
import games.my.mrgs.support.internal.api.MyGamesSupportApi;
import games.my.mrgs.support.internal.data.Auth;

import java.util.List;

/**
 * Asks the support server for a code that opens the widget as the given user. Fields set to null
 * are left out of the request.
 */
public final class AuthRequest {

    /**
     * The one map that enqueue posts; each call to enqueue sends its current contents.
     */
    private final MRGSMap body = new MRGSMap();

    private AuthRequest(@NonNull String projectId, @NonNull String accessToken) {
        // put is used for the two required fields, which the factory takes as @NonNull.
        body.put("projectId", projectId);
        body.put("accessToken", accessToken);
    }

    @NonNull
    public static AuthRequest newRequest(@NonNull String projectId, @NonNull String accessToken) {
        return new AuthRequest(projectId, accessToken);
    }

    public void setDeviceId(@Nullable String deviceId) {
        body.addObject("deviceId", deviceId);
    }

    public void setIdfa(@Nullable String idfa) {
        body.addObject("idfa", idfa);
    }

    public void setIdfv(@Nullable String idfv) {
        body.addObject("idfv", idfv);
    }

    public void setSocialCredentials(@NonNull List<MRGSMap> socialCredentials) {
        body.addObject("socialCredentials", socialCredentials);
    }

    public void setTheme(@NonNull String theme) {
        body.addObject("theme", theme);
    }

    public void setExtraParams(@Nullable String extraParams) {
        body.addObject("extraParams", extraParams);
    }

    public void setLocale(@NonNull String locale) {
        body.addObject("locale", locale);
    }

    public void setLanguage(@NonNull String language) {
        body.addObject("language", language);
    }

    @NonNull
    public Disposable enqueue(@NonNull Callback<Auth> callback) {
        // Without a "response" object, the callback receives a Response whose data is null.
        // optString returns an empty string when "code" is missing, so an Auth can hold an empty
        // code.
        return MyGamesSupportApi.post("support/auth", body,
                response -> response != null ? new Auth(response.optString("code")) : null, callback);
    }
}
