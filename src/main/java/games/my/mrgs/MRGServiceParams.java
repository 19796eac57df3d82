/*
 * Holds the settings used to start the service: a required app id, app secret and platform, plus
 * flags and optional strings for debugging, test devices, crash reports, push icons, deferred push
 * start, notification tray clearing, billing substitution, UTM source and user anonymization.
 * Instances come from init, which runs Preconditions checks on the three required values; from
 * from, which parses a JSONObject; or from copy. toJson writes each field under the J_ key
 * constants, and the JSON constructor reads the same keys back. Only the three required fields are
 * final; the rest can be changed through setters at any time.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class MRGServiceParams {

    /**
     * These key names are shared by toJson and the JSON constructor, so changing one changes both
     * the written and the parsed form.
     */
    private static final String J_APP_ID = "app_id";
    private static final String J_APP_SECRET = "app_secret";
    private static final String J_PLATFORM = "platform";
    private static final String J_DEBUGGABLE = "is_debuggable";
    private static final String J_TEST_DEVICE = "is_test_device";
    private static final String J_CRASH_REPORT_ENABLED = "is_crash_report_enabled";
    private static final String J_PUSH_ICON = "push_icon";
    private static final String J_PUSH_ICON_LARGE = "push_icon_large";
    private static final String J_DEFERRED_PUSH_START = "deferred_push_start";
    private static final String J_CLEAR_NOTIFICATION_TRAY = "clear_notification_tray_enabled";
    private static final String J_SUBSTITUTION_BILLING = "substitution_billing";
    private static final String J_UTM_SOURCE = "utm_source";
    private static final String J_USER_ANONYMIZATION = "user_anonymization";

    private final String appId;
    private final String appSecret;
    private final MRGSPlatform platform;
    private boolean isDebuggable = false;
    private boolean isTestDevice = false;
    private boolean isCrashReportEnabled = false;
    private String pushIcon = null;
    private String pushIconLarge = null;
    private boolean deferredPushStart = false;
    /**
     * Defaults to true, unlike the other flags; the JSON constructor uses the same default when
     * the key is absent.
     */
    private boolean isClearNotificationTrayEnabled = true;
    private boolean isUserAnonymizationEnabled = false;
    private String substitutionBilling = null;
    private String utmSource = null;

    /**
     * Does no validation of its own. The public path is init, which checks the values before
     * calling this.
     */
    MRGServiceParams(@NonNull final String appId,
                     @NonNull final String appSecret,
                     @NonNull final MRGSPlatform platform) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.platform = platform;
    }

    @NonNull
    public static MRGServiceParams from(@NonNull final JSONObject json) throws JSONException {
        return new MRGServiceParams(json);
    }


    @NonNull
    public static MRGServiceParams init(@NonNull final String appId,
                                        @NonNull final String appSecret,
                                        @NonNull final MRGSPlatform platform) {
        // Null or empty id or secret, or a null platform, is rejected before construction, and
        // each message names the value that failed.
        Preconditions.checkStringNotEmpty(appId, "MRGS appId cannot be null or empty");
        Preconditions.checkStringNotEmpty(appSecret, "MRGS appSecret cannot be null or empty");
        Preconditions.checkNotNull(platform, "MRGS platform cannot be null");
        return new MRGServiceParams(appId, appSecret, platform);
    }

    @NonNull
    public MRGServiceParams copy() {
        // Every field is copied through the copy constructor, so setter calls on the copy leave
        // this instance unchanged.
        return new MRGServiceParams(this);
    }

    @NonNull
    public String getAppId() {
        return appId;
    }

    @NonNull
    public String getAppSecret() {
        return appSecret;
    }

    /**
     * Reads the same substitutionBilling field as getSubstitutionBilling. Likewise
     * setBillingSubstitution and setSubstitutionBilling both write that one field.
     */
    public String getBillingSubstitution() {
        return substitutionBilling;
    }

    @NonNull
    public MRGSPlatform getPlatform() {
        return platform;
    }

    public String getPushIcon() {
        return pushIcon;
    }

    public String getPushIconLarge() {
        return pushIconLarge;
    }

    public String getSubstitutionBilling() {
        return substitutionBilling;
    }

    public String getUtmSource() {
        return utmSource;
    }

    public boolean isClearNotificationTrayEnabled() {
        return isClearNotificationTrayEnabled;
    }

    public boolean isCrashReportEnabled() {
        return isCrashReportEnabled;
    }

    public boolean isDebuggable() {
        return isDebuggable;
    }

    public boolean isDeferredPushStart() {
        return deferredPushStart;
    }

    public boolean isTestDevice() {
        return isTestDevice;
    }

    public boolean isUserAnonymizationEnabled() {
        return isUserAnonymizationEnabled;
    }

    public void setBillingSubstitution(String substitutionBilling) {
        this.substitutionBilling = substitutionBilling;
    }

    public void setClearNotificationTrayEnabled(boolean isClearNotificationTrayEnabled) {
        this.isClearNotificationTrayEnabled = isClearNotificationTrayEnabled;
    }

    public void setCrashReportEnabled(boolean crashReportEnabled) {
        isCrashReportEnabled = crashReportEnabled;
    }

    public void setDebuggable(boolean debuggable) {
        isDebuggable = debuggable;
    }

    public void setDeferredPushStart(boolean deferredPushStart) {
        this.deferredPushStart = deferredPushStart;
    }

    public void setPushIcon(String pushIcon) {
        this.pushIcon = pushIcon;
    }

    public void setPushIconLarge(String pushIconLarge) {
        this.pushIconLarge = pushIconLarge;
    }

    public void setSubstitutionBilling(String substitutionBilling) {
        this.substitutionBilling = substitutionBilling;
    }

    public void setTestDevice(boolean testDevice) {
        isTestDevice = testDevice;
    }

    public void setUserAnonymizationEnabled(boolean userAnonymizationEnabled) {
        isUserAnonymizationEnabled = userAnonymizationEnabled;
    }

    public void setUtmSource(String utmSource) {
        this.utmSource = utmSource;
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        // putOpt leaves out a key whose value is null, so unset push icons, billing substitution
        // and UTM source are absent from the output. The boolean flags are always written.
        json.putOpt(J_APP_ID, appId);
        json.putOpt(J_APP_SECRET, appSecret);
        // The platform is stored by its platformName string, and the JSON constructor passes the
        // stored string to MRGSPlatform.from.
        json.putOpt(J_PLATFORM, platform.platformName);
        json.putOpt(J_DEBUGGABLE, isDebuggable);
        json.putOpt(J_TEST_DEVICE, isTestDevice);
        json.putOpt(J_CRASH_REPORT_ENABLED, isCrashReportEnabled);
        json.putOpt(J_PUSH_ICON, pushIcon);
        json.putOpt(J_PUSH_ICON_LARGE, pushIconLarge);
        json.putOpt(J_DEFERRED_PUSH_START, deferredPushStart);
        json.putOpt(J_CLEAR_NOTIFICATION_TRAY, isClearNotificationTrayEnabled);
        json.putOpt(J_SUBSTITUTION_BILLING, substitutionBilling);
        json.putOpt(J_UTM_SOURCE, utmSource);
        json.putOpt(J_USER_ANONYMIZATION, isUserAnonymizationEnabled);
        return json;
    }

    @Override
    @NonNull
    public String toString() {
        final StringBuilder builder = new StringBuilder("MRGServiceParams{");
        builder.append("appId='").append(appId).append('\'');
        // The secret goes through cutCredentials so its full value is not printed; the id is
        // printed as is.
        builder.append(", appSecret='").append(MRGSStringUtils.cutCredentials(appSecret)).append('\'');
        builder.append(", platform=").append(platform);
        builder.append(", isDebuggable=").append(isDebuggable);
        builder.append(", isTestDevice=").append(isTestDevice);
        builder.append(", isCrashReportEnabled=").append(isCrashReportEnabled);
        // Optional strings are appended only when set, so a default instance prints just the id,
        // secret, platform and the listed boolean flags.
        if(null != pushIcon) {
            builder.append(", pushIcon='").append(pushIcon).append('\'');
        }
        if(null != pushIconLarge) {
            builder.append(", pushIconLarge='").append(pushIconLarge).append('\'');
        }
        if(null != utmSource) {
            builder.append(", utmSource='").append(utmSource).append('\'');
        }
        if(null != substitutionBilling) {
            builder.append(", substitutionBilling='").append(substitutionBilling).append('\'');
        }
        builder.append(", isClearNotificationTrayEnabled=").append(isClearNotificationTrayEnabled);
        builder.append(", isUserAnonymizationEnabled=").append(isUserAnonymizationEnabled);
        builder.append('}');
        return builder.toString();
    }

    @SuppressWarnings("CopyConstructorMissesField")
    MRGServiceParams(@NonNull final MRGServiceParams params) {
        // Copies all thirteen fields one by one. A new field must also be added here, or copies
        // will silently carry that field's default.
        this.appId = params.appId;
        this.appSecret = params.appSecret;
        this.platform = params.platform;
        this.isDebuggable = params.isDebuggable;
        this.isTestDevice = params.isTestDevice;
        this.isCrashReportEnabled = params.isCrashReportEnabled;
        this.pushIcon = params.pushIcon;
        this.pushIconLarge = params.pushIconLarge;
        this.deferredPushStart = params.deferredPushStart;
        this.isClearNotificationTrayEnabled = params.isClearNotificationTrayEnabled;
        this.substitutionBilling = params.substitutionBilling;
        this.utmSource = params.utmSource;
        this.isUserAnonymizationEnabled = params.isUserAnonymizationEnabled;
    }

    MRGServiceParams(@NonNull final JSONObject json) throws JSONException {
        // optString returns an empty string for a missing key, so a missing id fails the isEmpty
        // check and is reported as a JSONException.
        this.appId = json.optString(J_APP_ID);
        if(MRGSStringUtils.isEmpty(appId)) {
            throw new JSONException("App id cannot be null or empty.");
        }
        this.appSecret = json.optString(J_APP_SECRET);
        if(MRGSStringUtils.isEmpty(appSecret)) {
            throw new JSONException("App secret cannot be null or empty.");
        }
        // MRGSPlatform.from reports an unknown name with IllegalArgumentException. It is rethrown
        // as JSONException so that callers of from handle a single exception type.
        try {
            this.platform = MRGSPlatform.from(json.optString(J_PLATFORM));
        } catch (IllegalArgumentException e) {
            throw new JSONException("Invalid MRGS platform: " + json.optString(J_PLATFORM));
        }
        this.isDebuggable = json.optBoolean(J_DEBUGGABLE, false);
        this.isTestDevice = json.optBoolean(J_TEST_DEVICE, false);
        this.isCrashReportEnabled = json.optBoolean(J_CRASH_REPORT_ENABLED, false);
        // Here missing optional strings become empty strings rather than null. After a toJson and
        // from round trip, an unset pushIcon therefore reads back as "" and toString prints it.
        this.pushIcon = json.optString(J_PUSH_ICON);
        this.pushIconLarge = json.optString(J_PUSH_ICON_LARGE);
        this.deferredPushStart = json.optBoolean(J_DEFERRED_PUSH_START, false);
        this.isClearNotificationTrayEnabled = json.optBoolean(J_CLEAR_NOTIFICATION_TRAY, true);
        this.substitutionBilling = json.optString(J_SUBSTITUTION_BILLING);
        this.utmSource = json.optString(J_UTM_SOURCE);
        this.isUserAnonymizationEnabled = json.optBoolean(J_USER_ANONYMIZATION, false);
    }
}
