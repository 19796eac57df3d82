package games.my.mrgs.internal;

import androidx.annotation.NonNull;

/**
 * Every URL is built on one base address, read from the "mrgs.host" system property, so a build
 * or a test can point the SDK at another server.
 */
public final class MRGSHostImpl implements MRGSHost {
    static final String HOST_PROPERTY = "mrgs.host";
    private static final String DEFAULT_HOST = "https://mrgs.example";

    @NonNull
    private static String base() {
        return System.getProperty(HOST_PROPERTY, DEFAULT_HOST);
    }

    @NonNull
    @Override
    public String getMRGSHost() {
        return base() + "/";
    }

    @NonNull
    @Override
    public String getConfig(@NonNull String appId) {
        return makeEndpoint(appId, "config");
    }

    @NonNull
    @Override
    public String getMetrics(@NonNull String appId) {
        return makeEndpoint(appId, "event/metrics/add");
    }

    /**
     * The path is "/api/{appId}/{endpoint}": the segments after the app id name the action of the
     * response (see TransferUtils).
     */
    @NonNull
    @Override
    public String makeEndpoint(@NonNull String appId, @NonNull String endpoint) {
        return base() + "/api/" + appId + "/" + (endpoint.startsWith("/") ? endpoint.substring(1) : endpoint);
    }

    @NonNull
    @Override
    public String paymentsNotify(@NonNull String appId) {
        return makeEndpoint(appId, "payments/notify");
    }

    @NonNull
    @Override
    public String getOauth() {
        return base() + "/oauth/token";
    }

    @NonNull
    @Override
    public String getGEO() {
        return base() + "/geo";
    }

    @NonNull
    @Override
    public String getGDPR() {
        return base() + "/gdpr";
    }

    @NonNull
    @Override
    public String checkEmail(@NonNull String appId) {
        return makeEndpoint(appId, "coppa/email/check");
    }

    @NonNull
    @Override
    public String createEmail(@NonNull String appId) {
        return makeEndpoint(appId, "coppa/email/create");
    }
}
