package games.my.mrgs.internal;

import androidx.annotation.NonNull;

/**
 * URLs of every backend endpoint the SDK talks to.
 */
public interface MRGSHost {
    /**
     * Base URL of the legacy endpoint, ending with "/"; relative file links are appended to it.
     */
    @NonNull
    String getMRGSHost();

    @NonNull
    String getConfig(@NonNull String appId);

    @NonNull
    String getMetrics(@NonNull String appId);

    @NonNull
    String makeEndpoint(@NonNull String appId, @NonNull String endpoint);

    @NonNull
    String paymentsNotify(@NonNull String appId);

    @NonNull
    String getOauth();

    @NonNull
    String getGEO();

    @NonNull
    String getGDPR();

    @NonNull
    String checkEmail(@NonNull String appId);

    @NonNull
    String createEmail(@NonNull String appId);
}
