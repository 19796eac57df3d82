/*
 * showGDPR reads the page from the assets, fills its placeholders in translate, then builds and
 * shows the dialog. The dialog's web view hands every tapped link to onLink instead of loading it.
 * Builder holds the settings that the dialog reads: the file name, the background colour, the
 * language, the result receiver and how external links open.
 */
package games.my.mrgs.gdpr.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.IOException;
import java.util.Map;

/**
 * Full-screen dialog with an agreement page from the assets. Each "$key$" of the page is replaced
 * by the text of that key in mrgsgdpr_langs.json, for the chosen language or else the first one
 * there. A link with "action=accept" accepts the agreement ("action=accept_advertising": with
 * personalised ads); the answer goes to the result receiver as RESULT_OK. Web links open outside
 * the dialog. The dialog can't be cancelled: only accepting closes it.
 */
final class MRGSGDPRDialog extends Dialog {

    /**
     * Matched with contains, so a URL holding action=accept_advertising also matches this one and
     * counts as acceptance; the second constant only decides the advertising flag.
     */
    private static final String ACTION_ACCEPT = "action=accept";
    private static final String ADVERTISING_ACCEPTED = "action=accept_advertising";

    @NonNull
    private final Activity activity;
    @NonNull
    private final Builder params;

    private MRGSGDPRDialog(@NonNull Activity activity, @NonNull Builder params, @NonNull String page) {
        super(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        this.activity = activity;
        this.params = params;
        setCancelable(false);

        WebView webView = new WebView(activity);
        webView.setBackgroundColor(params.webViewColor);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                onLink(url);
                // Returning true stops the web view from navigating on its own, so the translated
                // page stays on screen whatever link is tapped.
                return true;
            }
        });
        webView.loadDataWithBaseURL(null, page, "text/html", "utf-8", null);
        setContentView(webView);
    }

    /**
     * Throws when the page can't be read from the assets.
     */
    static void showGDPR(@NonNull Activity activity, @NonNull Builder params) throws IOException {
        // The asset is read in full before any view is made, so a missing file throws before a
        // dialog exists.
        String page = MRGSStreamUtils.streamToString(activity.getAssets().open(params.fileName));
        new MRGSGDPRDialog(activity, params, translate(activity, page, params.language)).show();
    }

    @NonNull
    private static String translate(@NonNull Context context, @NonNull String page, String language) {
        Optional<MRGSList> translations = MRGSGDPRImpl.getGDPRTranslation(context);
        if (!translations.isPresent() || translations.get().isEmpty()) {
            return page;
        }
        // The first translation is the fallback. The loop then keeps the last entry whose
        // "language" equals the requested one: for entries [en, ru], "ru" picks ru and "de" keeps
        // en. A null language never matches, so the fallback stays.
        MRGSMap texts = (MRGSMap) translations.get().get(0);
        for (Object translation : translations.get()) {
            if (((MRGSMap) translation).get("language", "").equals(language)) {
                texts = (MRGSMap) translation;
            }
        }
        for (Map.Entry<Object, Object> text : texts.entrySet()) {
            // Values are HTML-escaped first, so a text with "<" or "&" shows as written instead of
            // becoming markup. A key with no placeholder in the page changes nothing.
            page = page.replace("$" + text.getKey() + "$", TextUtils.htmlEncode(String.valueOf(text.getValue())));
        }
        return page;
    }

    private void onLink(@NonNull String url) {
        // This check comes first, so a web address that also contains action=accept opens as a
        // link and is not taken as acceptance. A link that matches neither branch is ignored.
        if (Patterns.WEB_URL.matcher(url).matches()) {
            if (params.webViewForExternalLinks) {
                MRGSWebViewActivity.start(activity, null, url);
            } else {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        } else if (url.contains(ACTION_ACCEPT)) {
            Bundle result = new Bundle();
            result.putBoolean(MRGSGDPRImpl.ADVERTISING_ACCEPT_RESULT, url.contains(ADVERTISING_ACCEPTED));
            params.resultReceiver.send(Activity.RESULT_OK, result);
            dismiss();
        }
    }

    /**
     * Holds the settings for showGDPR, and each setter returns this for chaining. Nothing is
     * checked, so a null receiver fails only when the user accepts.
     */
    static final class Builder {
        private String appId;
        private String fileName;
        /**
         * The colour of the web view background; it is left at 0, fully transparent, unless set.
         */
        private int webViewColor;
        private ResultReceiver resultReceiver;
        private String language;
        /**
         * When true, web links open in the SDK's own web view activity; otherwise they go out
         * through an ACTION_VIEW intent.
         */
        private boolean webViewForExternalLinks;

        Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        Builder setWebViewColor(int webViewColor) {
            this.webViewColor = webViewColor;
            return this;
        }

        Builder setResultReceiver(ResultReceiver resultReceiver) {
            this.resultReceiver = resultReceiver;
            return this;
        }

        Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        Builder setWebViewForExternalLinks(boolean webViewForExternalLinks) {
            this.webViewForExternalLinks = webViewForExternalLinks;
            return this;
        }
    }
}
