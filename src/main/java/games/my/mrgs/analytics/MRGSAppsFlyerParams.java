/*
 * Holds AppsFlyer settings: a required dev key and optional flags. Instances come from init, which
 * checks the key, and are then adjusted through setters. copy gives a separate instance through
 * the copy constructor, and toString passes the key through cutCredentials for logging.
 */
package games.my.mrgs.analytics;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;

public final class MRGSAppsFlyerParams implements MRGSModuleParams {

    @NonNull
    private final String devKey;
    private String appInviteOneLink;
    private boolean isDebuggable = false;
    private boolean isForwardMetricsEnabled = false;
    /**
     * Payment forwarding and unified deep linking default to on; every other flag defaults to off.
     */
    private boolean isForwardPaymentsEnabled = true;
    private boolean shouldUseDeviceIdAsUserId = false;
    private boolean waitForCustomerUserIdEnabled = false;
    private boolean unifiedDeepLinkingEnabled = true;

    /**
     * Package-private, so code outside the package must go through init and its key check.
     */
    MRGSAppsFlyerParams(@NonNull String devKey) {
        this.devKey = devKey;
    }

    @NonNull
    public static MRGSAppsFlyerParams init(@NonNull final String devKey) {

        // The key is checked before any instance is made.
        Preconditions.checkStringNotEmpty(devKey, "AppsFlyer devKey cannot be null or empty.");

        return new MRGSAppsFlyerParams(devKey);
    }

    public String getAppInviteOneLink() {
        return appInviteOneLink;
    }

    @NonNull
    public String getDevKey() {
        return devKey;
    }

    public boolean getWaitForCustomerUserIdEnabled() {
        return waitForCustomerUserIdEnabled;
    }

    public boolean isDebuggable() {
        return isDebuggable;
    }

    public boolean isForwardMetricsEnabled() {
        return isForwardMetricsEnabled;
    }

    public boolean isForwardPaymentsEnabled() {
        return isForwardPaymentsEnabled;
    }

    public boolean isUnifiedDeepLinkingEnabled() {
        return unifiedDeepLinkingEnabled;
    }

    public void setAppInviteOneLink(final String oneLink) {
        appInviteOneLink = oneLink;
    }

    public void setDebuggable(final boolean isDebuggable) {
        this.isDebuggable = isDebuggable;
    }

    public void setForwardMetricsEnabled(final boolean isForwardMetricsEnabled) {
        this.isForwardMetricsEnabled = isForwardMetricsEnabled;
    }

    public void setForwardPaymentsEnabled(final boolean isForwardPaymentsEnabled) {
        this.isForwardPaymentsEnabled = isForwardPaymentsEnabled;
    }

    public void setUnifiedDeepLinkingEnabled(boolean unifiedDeepLinkingEnabled) {
        this.unifiedDeepLinkingEnabled = unifiedDeepLinkingEnabled;
    }

    /**
     * The value set here is read back through shouldUseDeviceIdAsUserId, not a getter named after
     * this setter.
     */
    public void setUseDeviceIdAsUserId(final boolean shouldUseDeviceIdAsUserId) {
        this.shouldUseDeviceIdAsUserId = shouldUseDeviceIdAsUserId;
    }

    public void setWaitForCustomerUserIdEnabled(final boolean waitForCustomerUserIdEnabled) {
        this.waitForCustomerUserIdEnabled = waitForCustomerUserIdEnabled;
    }

    public boolean shouldUseDeviceIdAsUserId() {
        return shouldUseDeviceIdAsUserId;
    }

    /**
     * Copies every field into a new instance, so later setter calls on either object do not change
     * the other.
     */
    @NonNull
    @Override
    public MRGSAppsFlyerParams copy() {
        return new MRGSAppsFlyerParams(this);
    }

    @NonNull
    @Override
    public String toString() {
        // Only the dev key goes through cutCredentials; every other field is printed as stored.
        return "MRGSAppsFlyerParams{" +
                "devKey='" + MRGSStringUtils.cutCredentials(devKey) + '\'' +
                ", appInviteOneLink='" + appInviteOneLink + '\'' +
                ", isDebuggable=" + isDebuggable +
                ", isForwardMetricsEnabled=" + isForwardMetricsEnabled +
                ", isForwardPaymentsEnabled=" + isForwardPaymentsEnabled +
                ", useDeviceIdAsUserId=" + shouldUseDeviceIdAsUserId +
                ", waitForCustomerUserIdEnabled=" + waitForCustomerUserIdEnabled +
                ", unifiedDeepLinkingEnabled=" + unifiedDeepLinkingEnabled +
                '}';
    }

    /**
     * Copies all eight fields one by one, so a field added to the class but not here would be lost
     * by copy().
     */
    MRGSAppsFlyerParams(@NonNull final MRGSAppsFlyerParams params) {
        this.devKey = params.devKey;
        this.appInviteOneLink = params.appInviteOneLink;
        this.isDebuggable = params.isDebuggable;
        this.isForwardMetricsEnabled = params.isForwardMetricsEnabled;
        this.isForwardPaymentsEnabled = params.isForwardPaymentsEnabled;
        this.shouldUseDeviceIdAsUserId = params.shouldUseDeviceIdAsUserId;
        this.waitForCustomerUserIdEnabled = params.waitForCustomerUserIdEnabled;
        this.unifiedDeepLinkingEnabled = params.unifiedDeepLinkingEnabled;
    }
}
