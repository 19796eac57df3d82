package games.my.mrgs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSMobTrackingDispatcher;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives the install referrer ("utm_source=...&utm_medium=...") and keeps it in user defaults
 * until the server has confirmed it. Once removed, the params hold only the "_mrgs_removed" mark,
 * so a repeated broadcast is not sent again.
 */
public class MRGSBroadcastReceiver extends BroadcastReceiver {
    private static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    private static final String EXTRA_REFERRER = "referrer";
    private static final String REFERRER_KEY = "MRGSReferralParams";
    private static final String REMOVED_MARK = "_mrgs_removed";

    @Override
    public void onReceive(Context context, Intent intent) {
        MRGServiceImpl.setAppContext(context);
        final String referrer = intent.getStringExtra(EXTRA_REFERRER);
        MRGSLog.d("MRGSBroadcastReceiver, referrer: " + referrer);
        if (MRGSStringUtils.isNotEmpty(referrer) && !retrieveReferralParams().containsKey(REMOVED_MARK)) {
            MRGS.setUserDefaults(REFERRER_KEY, referrer);
        }
        MRGSMobTrackingDispatcher.dispatchBroadcastReceiverResult(context, intent);
        // Before init the params wait in user defaults.
        final MRGService service = MRGService.getInstance();
        if (service.isInitialized()) {
            ((MRGServiceImpl) service).checkReferrer();
        }
    }

    @NonNull
    public static Map<String, String> retrieveReferralParams() {
        final Map<String, String> params = new HashMap<>();
        final String referrer = MRGS.getUserDefaults(REFERRER_KEY, null);
        if (MRGSStringUtils.isEmpty(referrer)) {
            return params;
        }
        for (String pair : referrer.split("&")) {
            final int index = pair.indexOf('=');
            final String key = index < 0 ? pair : pair.substring(0, index);
            final String value = index < 0 ? "" : pair.substring(index + 1);
            if (MRGSStringUtils.isNotEmpty(key)) {
                params.put(decode(key), decode(value));
            }
        }
        return params;
    }

    public static void removeReferralParams() {
        MRGS.setUserDefaults(REFERRER_KEY, REMOVED_MARK + "=1");
    }

    /**
     * Hands the source from the vendor app to mob tracking as if it had come as an install
     * referrer. It is sent to the server by the caller, so it is not kept here.
     */
    public static void onVendorReceive(@NonNull Context context, @NonNull String source) {
        final Intent intent = new Intent(INSTALL_REFERRER);
        intent.putExtra(EXTRA_REFERRER, "utm_source=" + Uri.encode(source));
        MRGSMobTrackingDispatcher.dispatchBroadcastReceiverResult(context, intent);
    }

    @NonNull
    private static String decode(@NonNull String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }
}
