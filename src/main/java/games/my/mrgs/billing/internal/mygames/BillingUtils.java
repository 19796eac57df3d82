package games.my.mrgs.billing.internal.mygames;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.MRGSStringUtils;

/**
 * Builds the web checkout address.
 */
final class BillingUtils {
    private BillingUtils() {
    }

    /**
     * The product's market link with every other non-empty launch value added as a query
     * parameter under its extra's name, e.g. "...?product_id=gems&user_id=42&app_id=1234".
     */
    @NonNull
    static String makeMarketLink(@NonNull Bundle extraData) {
        final Uri.Builder link = Uri.parse(extraData.getString(MyGamesBillingActivity.EXTRA_MARKET_URL, "")).buildUpon();
        for (String key : extraData.keySet()) {
            final String value = extraData.getString(key);
            if (!MyGamesBillingActivity.EXTRA_MARKET_URL.equals(key) && MRGSStringUtils.isNotEmpty(value)) {
                link.appendQueryParameter(key, value);
            }
        }
        return link.build().toString();
    }
}
