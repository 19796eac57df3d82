/*
 * Shows one URL, passed in the launching intent, in a full-screen WebView with a centred spinner
 * over it. start packs the title and URL into the intent. onCreate reads them, finishes at once
 * when the URL is empty, builds the view tree in code, shows the spinner and begins loading. The
 * WebViewClient hides the spinner shortly after a page finishes. Back presses, including the
 * toolbar up arrow, step back through the page history before the activity closes.
 */
package games.my.mrgs.gdpr.internal.ui.web;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import games.my.mrgs.utils.MRGSStringUtils;

/**
 * Activity for displaying web content.
 *
 * <p>
 * Steps for launch. You can call function 'static void MRGSWebViewActivity.start(...)' with param context and url for loading.
 * </p>
 */
public class MRGSWebViewActivity extends AppCompatActivity {
    private static final String TAG = MRGSWebViewActivity.class.getSimpleName();

    /**
     * Intent extra keys shared by start, which writes them, and onCreate, which reads them.
     */
    private static final String EXTRA_TITLE = "title", EXTRA_URL = "url";

    private ProgressBar loaderView;
    private WebView webView;

    /**
     * Launch activity with params
     *
     * @param context Android context
     * @param title   title of this activity
     * @param url     url path for loading
     */
    public static void start(@NonNull Context context, final String title, @NonNull final String url) {
        // Starting from a non-activity context may need FLAG_ACTIVITY_NEW_TASK, which is not set
        // here.
        final Intent intent = new Intent(context, MRGSWebViewActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Walks the WebView history first, so a user who followed links returns page by page
        // before the activity closes.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        String title = intent.getStringExtra(EXTRA_TITLE);
        // A missing title keeps the activity's default label.
        if (title != null) {
            setTitle(title);
        }

        String url = intent.getStringExtra(EXTRA_URL);
        // Without a URL there is nothing to show, so the activity closes before any views are
        // built.
        if (MRGSStringUtils.isEmpty(url)) {
            Log.d(TAG, "url cannot be null or empty");
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(layoutParams);
        // The progress bar is added after the WebView, so the FrameLayout draws it on top of the
        // page.
        addWebView(root);
        addProgressBar(root);

        setContentView(root);
        // Runs after setContentView, when the support action bar is available; it may still be
        // null under a theme without one.
        displayToolbarBackButton();

        showLoader();
        webView.loadUrl(url);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Sends the up arrow through onBackPressed, so it also goes back in page history before
        // closing.
        onBackPressed();
        return true;
    }

    private void addProgressBar(ViewGroup parent) {
        loaderView = new ProgressBar(parent.getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        loaderView.setLayoutParams(layoutParams);
        parent.addView(loaderView);
    }

    private void addWebView(ViewGroup parent) {
        webView = new WebView(parent.getContext());
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A minimum size of 1 keeps the WebView from enlarging the page's small text.
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);

        // setSafeBrowsingEnabled exists only from API 26 (O), so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
        parent.addView(webView);
    }

    private void displayToolbarBackButton() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    private void hideLoader() {
        // Only a visible spinner is changed. INVISIBLE keeps its layout slot, and a later
        // showLoader makes it visible again.
        if (loaderView.getVisibility() == View.VISIBLE) {
            loaderView.setVisibility(View.INVISIBLE);
        }
    }

    private void showLoader() {
        loaderView.setVisibility(View.VISIBLE);
    }

    private class WebClient extends WebViewClient {
        /**
         * Bound to the looper of the thread that creates the client. That is the main thread in
         * onCreate, so the delayed hide touches views on the UI thread.
         */
        final Handler handler = new Handler(Looper.myLooper());

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The spinner stays 250 ms past onPageFinished before it is hidden.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideLoader();
                }
            }, 250);
        }
    }
}
