/*
 * Hosts a web checkout for one product and reports its outcome as a broadcast confined to the host
 * app. launchBilling packs PurchaseParams into a nested Bundle, and onCreate turns that Bundle
 * into a market URL and loads it in a WebView whose page calls back through a JavaScript bridge
 * named MRGSBilling. The bridge records the latest success or code-5 result in shared fields,
 * which onSaveInstanceState and onCreate carry across recreation. When the activity finishes,
 * onDestroy broadcasts that recorded result, or code 1 if there is none, unless onInvalidParams
 * has already broadcast code 6; isResultSent limits each instance to one broadcast.
 */
package games.my.mrgs.billing.internal.mygames;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.R;
import games.my.mrgs.utils.MRGSStringUtils;

public final class MyGamesBillingActivity
        extends AppCompatActivity
        implements BillingWebViewClient.OnBillingWebListener {

    private static final String TAG = MyGamesBillingActivity.class.getSimpleName();

    /**
     * Used when the caller supplied no store title or an empty one.
     */
    private static final String DEFAULT_STORE_TITLE = "Market | MyGames";

    private static final String EXTRA_PURCHASE_DATA = "purchase_data";
    private static final String EXTRA_LAST_RESPONSE_CODE = "last_response_code";

    /**
     * Key of the nested Bundle holding all launch extras; the same key stores that Bundle in saved
     * instance state.
     */
    static final String EXTRA_PRODUCT_DATA = "product.data";

    static final String EXTRA_DEVELOPER_PAYLOAD = "developer_payload";
    static final String EXTRA_PRODUCT_ID = "product_id";
    static final String EXTRA_MARKET_URL = "market_url";
    static final String EXTRA_MYGAMES_AUTH_TOKEN = "mygames_auth_token";
    static final String EXTRA_DEVICE_ID = "device_id";
    static final String EXTRA_APP_ID = "app_id";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_COUNTRY = "country";
    static final String EXTRA_LANGUAGE = "language";
    static final String EXTRA_APP_VERSION_NAME = "app_version_name";
    static final String EXTRA_APP_VERSION_CODE = "app_version_code";
    static final String EXTRA_STORE_TITLE = "app_store_title_key";
    static final String EXTRA_APPSFLYER_ID = "app_appsflyer_id";

    private WebView webView;
    private Bundle extraData;
    private String purchaseData;
    /**
     * Set before any broadcast, so onInvalidParams followed by onDestroy sends only one result.
     */
    private boolean isResultSent;
    private boolean hasResult;
    /**
     * -1 means no payment result has arrived; onCreate derives hasResult from this sentinel after
     * recreation, so it must stay distinct from the stored codes 0 and 5.
     */
    private int lastResponseCode = -1;

    /**
     * Falls back to DEFAULT_STORE_TITLE when the bundle is null, the key is absent or the stored
     * title is empty, so the toolbar always gets a non-null title.
     */
    @NonNull
    private String getCurrentStoreTitle(Bundle extraData) {
        String storeTitle = null;
        if (extraData != null) {
            storeTitle = extraData.getString(EXTRA_STORE_TITLE);
        }

        if (MRGSStringUtils.isEmpty(storeTitle)) {
            storeTitle = DEFAULT_STORE_TITLE;
        }

        return storeTitle;
    }

    /**
     * Copies every PurchaseParams value into one Bundle under the EXTRA_ keys that onCreate and
     * BillingUtils read later; the market URL comes from the product's linkToMarket field, and
     * null optional values are stored as null entries.
     */
    static void launchBilling(@NonNull Context context, @NonNull PurchaseParams params) {
        // 12 is only an initial capacity; the 13 entries below still fit because a Bundle grows as
        // needed.
        Bundle bundle = new Bundle(12);
        bundle.putString(EXTRA_PRODUCT_ID, params.getProduct().getSku());
        bundle.putString(EXTRA_MARKET_URL, params.getProduct().getMarketLink());
        bundle.putString(EXTRA_APP_ID, params.getAppId());
        bundle.putString(EXTRA_USER_ID, params.getUserId());
        bundle.putString(EXTRA_DEVELOPER_PAYLOAD, params.getDeveloperPayload());
        bundle.putString(EXTRA_MYGAMES_AUTH_TOKEN, params.getMyGamesAuthToken());
        bundle.putString(EXTRA_DEVICE_ID, params.getDeviceId());
        bundle.putString(EXTRA_COUNTRY, params.getCountry());
        bundle.putString(EXTRA_LANGUAGE, params.getLanguage());
        bundle.putString(EXTRA_APP_VERSION_NAME, params.getAppVersionName());
        bundle.putString(EXTRA_APP_VERSION_CODE, params.getAppVersionCode());
        bundle.putString(EXTRA_STORE_TITLE, params.getStoreTitle());
        bundle.putString(EXTRA_APPSFLYER_ID, params.getAppsFlyerId());

        Intent intent = new Intent(context, MyGamesBillingActivity.class);
        intent.putExtra(MyGamesBillingActivity.EXTRA_PRODUCT_DATA, bundle);
        context.startActivity(intent);
    }

    @NonNull
    private Intent newIntentResult() {
        // setPackage restricts delivery to receivers inside the host app's own package.
        Intent intent = new Intent("games.my.mrgs.mygames.billing.PURCHASES_UPDATED");
        intent.setPackage(getApplicationContext().getPackageName());
        return intent;
    }

    /**
     * The close drawable serves as the up button; pressing it reaches onSupportNavigateUp, which
     * finishes and so leads to the code-1 broadcast if no result was recorded.
     */
    private void setUpToolbar(@NonNull String title) {
        setTitle(title);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.mrgs_ic_close);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        android.webkit.CookieManager.setAcceptFileSchemeCookies(true);
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);
        android.webkit.CookieManager.getInstance().acceptCookie();
        // setAcceptThirdPartyCookies exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);

        // The client reports bad page parameters through onInvalidParams on this activity.
        webView.setWebViewClient(new BillingWebViewClient(this));
        webView.setWebChromeClient(new BillingWebChromeClient());
        // Page scripts reach mrgsMarketPaymentCallback through a global object named MRGSBilling.
        webView.addJavascriptInterface(new BillingResultListener(), "MRGSBilling");

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mrgs_activty_my_games_billing);

        webView = findViewById(R.id.web_view);
        setUpWebView();

        // A fresh start reads the launch extras and loads the market page; a recreation restores
        // the recorded result instead and does not call loadUrl.
        if (savedInstanceState == null) {

            Intent intent = getIntent();
            if (intent == null) {
                MRGSLog.d("MyGamesBilling intent cannot be null.");
                finish();
                return;
            }

            extraData = intent.getBundleExtra(EXTRA_PRODUCT_DATA);
            // Without extras no URL can be built; finishing here leads onDestroy to broadcast code
            // 1 because hasResult is still false.
            if (extraData == null || extraData.isEmpty()) {
                MRGSLog.d("MyGamesBilling extra data cannot be null or empty.");
                finish();
                return;
            }

            String url = BillingUtils.makeMarketLink(extraData);
            webView.loadUrl(url);
        } else {

            extraData = savedInstanceState.getBundle(EXTRA_PRODUCT_DATA);
            lastResponseCode = savedInstanceState.getInt(EXTRA_LAST_RESPONSE_CODE);
            purchaseData = savedInstanceState.getString(EXTRA_PURCHASE_DATA);

            // Derived from the sentinel rather than saved, because any recorded result has code 0
            // or 5.
            hasResult = lastResponseCode != -1;
        }

        setUpToolbar(getCurrentStoreTitle(extraData));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // isFinishing is false when the activity is destroyed only to be recreated, for example on
        // rotation, so nothing is sent then and the result waits for the final close.
        if (isFinishing()) {
            Intent intent = newIntentResult();
            if (!isResultSent) {
                isResultSent = true;
                // With a recorded result the code is 0 or 5 and purchaseData holds the JSON built
                // by BillingHelper; otherwise the user left without a result, reported as code 1.
                if (hasResult) {
                    intent.putExtra("response_code", lastResponseCode);
                    intent.putExtra("inapp_purchase_data", purchaseData);
                } else {
                    intent.putExtra("response_code", 1);
                    intent.putExtra("response_message", "Billing dialog closed.");
                }
                sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onInvalidParams() {
        // The flag set here also stops onDestroy, which finish() leads to, from broadcasting code
        // 1 afterwards.
        if (!isResultSent) {
            isResultSent = true;

            Intent intent = newIntentResult();
            intent.putExtra("response_code", 6);
            intent.putExtra("response_message", "Invalid web params.");
            sendBroadcast(intent);

            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the three values onCreate restores; hasResult is recomputed there from
        // lastResponseCode.
        outState.putBundle(EXTRA_PRODUCT_DATA, extraData);
        outState.putInt(EXTRA_LAST_RESPONSE_CODE, lastResponseCode);
        outState.putString(EXTRA_PURCHASE_DATA, purchaseData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @SuppressWarnings("UnusedDeclaration")
    private class BillingResultListener {

        @JavascriptInterface
        public void mrgsMarketPaymentCallback(String data) {
            MRGSLog.d("BillingResultListener#callback: " + data);

            // Only codes 0 and 5 are stored; any other code leaves the earlier state untouched, so
            // onDestroy later reports that state or code 1.
            OperationResult result = BillingHelper.purchaseOperationResult(data);
            if (result.getResponseCode() == 0) {
                hasResult = true;
                lastResponseCode = 0;
                // Code 0 always replaces what was stored: callbacks with code 5 then 0 end with
                // lastResponseCode 0 and the second payload.
                purchaseData = BillingHelper.createPurchaseResultJson(extraData, data);
            } else if (result.getResponseCode() == 5
                    && lastResponseCode != 0) {

                // A successful result is never overridden by a later one with code 5.
                hasResult = true;
                lastResponseCode = 5;
                purchaseData = BillingHelper.createPurchaseResultJson(extraData, data);
            }
        }
    }
}
