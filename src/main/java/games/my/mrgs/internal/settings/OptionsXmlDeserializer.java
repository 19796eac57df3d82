/*
 * Turns the text children of the Options element into an MRGServiceParams built with the given app
 * id and secret. deserialize first collects each tag name with its trimmed text. parseDate then
 * removes every key it applies, so any keys left over are reported as unknown to the integration
 * check and logged as a warning without failing. platform is the only key that must be present and
 * valid.
 */
package games.my.mrgs.internal.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class OptionsXmlDeserializer extends XmlDeserializer<MRGServiceParams> {

    private static final String CONFIG_TAG_OPTIONS = "Options";

    private static final String J_PLATFORM = "platform";
    private static final String J_DEBUG = "debug";
    private static final String J_TEST_DEVICE = "testDevice";
    private static final String J_CRASH_REPORTS = "crashReports";
    private static final String J_PUSH_ICON = "pushIcon";
    private static final String J_PUSH_LARGE_ICON = "pushLargeIcon";
    private static final String J_DEFERRED_PUSH_START = "deferredPushStart"; // false by default
    private static final String J_CLEAR_NOTIFICATION_TRAY_ENABLED = "clearNotificationTray"; // true by default
    private static final String J_BILLING_SUBSTITUTION = "billingSubstitution";
    private static final String J_USER_ANONYMIZATION = "userAnonymization";
    private static final String J_UTM_SOURCE = "utmSource";

    /**
     * Passed unchanged to MRGServiceParams.init together with the parsed platform.
     */
    private final String appId;
    private final String appSecret;

    OptionsXmlDeserializer(@NonNull String appId, @NonNull String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    @NonNull
    public static OptionsXmlDeserializer newInstance(@NonNull String appId, @NonNull String appSecret) {
        return new OptionsXmlDeserializer(appId, appSecret);
    }

    @NonNull
    private MRGServiceParams parseDate(@NonNull Map<String, String> params) {
        String platformValue = params.remove(J_PLATFORM);
        MRGSPlatform platform = readPlatform(platformValue);
        if (platform == null) {
            throw new IllegalArgumentException("Couldn't read \"" + J_PLATFORM
                    + "\": " + platformValue
                    + " from \"" + CONFIG_TAG_OPTIONS + "\" section of MRGService.xml config");
        }

        MRGServiceParams result = MRGServiceParams.init(appId, appSecret, platform);
        result.setDebuggable(readBoolean(params.remove(J_DEBUG), false));
        result.setTestDevice(readBoolean(params.remove(J_TEST_DEVICE), false));
        result.setCrashReportEnabled(readBoolean(params.remove(J_CRASH_REPORTS), false));
        // String settings are null when their tag is absent.
        result.setPushIcon(params.remove(J_PUSH_ICON));
        result.setPushIconLarge(params.remove(J_PUSH_LARGE_ICON));
        result.setDeferredPushStart(readBoolean(params.remove(J_DEFERRED_PUSH_START), false));
        result.setClearNotificationTrayEnabled(readBoolean(params.remove(J_CLEAR_NOTIFICATION_TRAY_ENABLED), true));
        result.setBillingSubstitution(params.remove(J_BILLING_SUBSTITUTION));
        result.setUserAnonymizationEnabled(readBoolean(params.remove(J_USER_ANONYMIZATION), false));
        result.setUtmSource(params.remove(J_UTM_SOURCE));

        return result;
    }

    @Nullable
    private MRGSPlatform readPlatform(String platformStr) {
        MRGSPlatform result = null;
        if (MRGSStringUtils.isNotEmpty(platformStr)) {
            for (MRGSPlatform platform : MRGSPlatform.values()) {
                if (platform.platformName.equalsIgnoreCase(platformStr)) {
                    result = platform;

                    break;
                }
            }
        }

        return result;
    }

    @Override
    public MRGServiceParams deserialize(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
        Map<String, String> params = new HashMap<>();
        parser.require(XmlPullParser.START_TAG, null, CONFIG_TAG_OPTIONS);
        // With duplicate tags the last value wins, and the single removal in parseDate means the
        // duplicates are never reported as unknown.
        while (parser.next() != XmlPullParser.END_TAG && !CONFIG_TAG_OPTIONS.equals(parser.getName()) && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String key = parser.getName();
            params.put(key, readString(parser, key));
        }
        parser.require(XmlPullParser.END_TAG, null, CONFIG_TAG_OPTIONS);

        // Runs before the unknown-key check, so leftovers are reported only when the platform is
        // valid.
        MRGServiceParams result = parseDate(params);
        if (!params.isEmpty()) {
            String message = "unknown \"" + CONFIG_TAG_OPTIONS + "\" params: " + params.toString();
            MRGSIntegrationCheck.getInstance().addProblems("MRGService.xml", message);
            MRGSLog.warning("MRGService.xml " + message);
        }

        return result;
    }

}
