/*
 * Builds the support widget's authentication request from caller-supplied values, device
 * identifiers and the widget config, then enqueues it. The enqueue call returns the Disposable
 * handed back to the caller, and the outcome arrives through the callback rather than as a return
 * value.
 */
package games.my.mrgs.support.internal.ui.support.data;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.internal.api.Callback;
import games.my.mrgs.support.internal.api.Disposable;
import games.my.mrgs.support.internal.api.requests.AuthRequest;
import games.my.mrgs.support.internal.data.Auth;
import games.my.mrgs.support.internal.ui.support.Repository;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.List;
import java.util.Locale;

public class MyGamesSupportRepository implements Repository {

    private final MRGSMyGamesSupportWidgetConfig config;

    public MyGamesSupportRepository(@NonNull MRGSMyGamesSupportWidgetConfig config) {
        this.config = config;
    }

    @Override
    public Disposable auth(@NonNull  String projectId,
                           @NonNull  String accessToken,
                           @NonNull  String playerId,
                           @NonNull  MRGSMyGamesSupport.WidgetTheme theme,
                           @NonNull List<MRGSMap> credentials,
                           @NonNull Callback<Auth> callback) {
        AuthRequest request = AuthRequest.newRequest(projectId, accessToken);
        // The caller's playerId is sent in the request's device id field.
        request.setDeviceId(playerId);
        request.setIdfa(DeviceUtils.getAdvertisingId());
        request.setIdfv(DeviceUtils.getVendorId());
        request.setSocialCredentials(credentials);
        request.setTheme(theme.themeName);
        request.setExtraParams(config.getExtraParameters());
        // Locale.toString gives values such as "en_US"; the locale is always sent, whether or not
        // a language is set.
        request.setLocale(Locale.getDefault().toString());
        // The language is only added when the config holds a non-empty value; otherwise the
        // request carries just the locale.
        if (MRGSStringUtils.isNotEmpty(config.getLanguage())) {
            request.setLanguage(config.getLanguage());
        }
        return request.enqueue(callback);
    }
}
