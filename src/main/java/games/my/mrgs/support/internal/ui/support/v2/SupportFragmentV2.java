/*
 * Shows the support page in a WebView and links it to the presenter, the download activity and two
 * broadcast receivers. Once the view exists, the WebView is configured and presenter.auth() runs;
 * the presenter answers with onLogin or onError. Page downloads go to FileDownloaderActivity, and
 * the start and complete broadcasts, registered from onStart to onStop, are passed into the page
 * with a JavaScript dispatchMrgsEvent call. Every close path (back at the first page, a "#/close"
 * URL, the activity finishing) goes through invokeListenerClose, which reports RESULT_OK at most
 * once.
 */
package games.my.mrgs.support.internal.ui.support.v2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.support.R;
import games.my.mrgs.support.internal.common.CompleteDownloadFileReceiver;
import games.my.mrgs.support.internal.common.StartDownloadFileReceiver;
import games.my.mrgs.support.internal.ui.BaseFragment;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.IOException;

public class SupportFragmentV2 extends BaseFragment implements DownloadListener,
        SupportContractV2.View,
        UploadFileChromeClient.OnUploadFileListener,
        StartDownloadFileReceiver.OnStartDownloadListener,
        CompleteDownloadFileReceiver.OnCompleteDownloadListener {

    public static final String TAG = SupportFragmentV2.class.getSimpleName();

    /**
     * Event name used for every download notification sent to the page.
     */
    private static final String EVENT_FILE_DOWNLOAD = "file_download";

    /**
     * Stays null until setResultReceiver is called, and every send is skipped while it is null.
     */
    @Nullable
    private ResultReceiver callback;

    @Nullable
    private SupportContractV2.Presenter presenter;
    private UploadFileChromeClient chromeClient;
    private ProgressBar loaderView;
    /**
     * Ensures the close result is sent once even when several close paths fire, such as a close
     * URL followed by onDestroyView.
     */
    private boolean isCloseEventSent = false;
    private final StartDownloadFileReceiver startDownloadFileReceiver = new StartDownloadFileReceiver(this);
    private final CompleteDownloadFileReceiver completeDownloadFileReceiver = new CompleteDownloadFileReceiver(this);
    private WebView webView;

    /**
     * Does nothing once detached. Otherwise, on the UI thread, it blanks the page, reports the
     * message ("unknown" when null) through onError, and finishes the activity.
     */
    private void handleError(@NonNull Exception e) {
        if (isDetached()) {
            return;
        }
        MRGSThreadUtil.runOnUiThread(() -> {
            webView.loadUrl("about:blank");
            String error = e.getMessage();
            onError(error == null ? "unknown" : error);
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        });
    }

    /**
     * Needs an attached activity. The flag is set before sending, so a nested call caused by the
     * activity finishing cannot send a second result. finish is skipped when the activity is
     * already finishing, for example when called from onDestroyView.
     */
    private void invokeListenerClose() {
        Activity activity = getActivity();
        if (activity != null && !isCloseEventSent) {
            isCloseEventSent = true;
            if (callback != null) {
                callback.send(Activity.RESULT_OK, new Bundle());
            }
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    @NonNull
    public static SupportFragmentV2 newInstance() {
        return new SupportFragmentV2();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        // Cookies, including third-party ones from Lollipop, are accepted so the page keeps its
        // session. FileDownloaderActivity reads the same CookieManager for its download requests.
        android.webkit.CookieManager.setAcceptFileSchemeCookies(true);
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);
        android.webkit.CookieManager.getInstance().acceptCookie();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new SupportWebViewClient());

        // The chrome client handles file choosing. It starts pickers through onUploadFile and
        // receives their results through onActivityResult.
        chromeClient = new UploadFileChromeClient(this);

        webView.setDownloadListener(this);
        webView.setWebChromeClient(chromeClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Disable Safe Browsing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
    }

    @Override
    public void finish() {
        invokeListenerClose();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        chromeClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onBackPressed() {
        // Back first moves through the page's history and closes the screen only from its first
        // page. Returning true means the press is always consumed here.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            invokeListenerClose();
        }
        return true;
    }

    @Override
    public void onCompleteDownload(boolean isSuccess, @NonNull String attachmentId) {
        // Broadcasts can arrive after the fragment has left its activity or before the view
        // exists, and those are ignored.
        if (!isAdded() || webView == null) {
            return;
        }
        String js;
        if (isSuccess) {
            // The id is placed in the JSON without quotes, so it must already be a JSON literal:
            // "123" gives {"type": "success", "attachment_id": 123}.
            js = String.format("{\"type\": \"success\", \"attachment_id\": %s}", attachmentId);
        } else {
            js = String.format("{\"type\": \"fail\", \"attachment_id\": %s}", attachmentId);
        }
        // This gives javascript:dispatchMrgsEvent('file_download', {...}), which runs in the page
        // currently loaded.
        String url = String.format("javascript:dispatchMrgsEvent('%s', %s)", EVENT_FILE_DOWNLOAD, js);
        webView.loadUrl(url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mrgs_fragment_support, container, false);
    }

    @Override
    public void onDestroyView() {
        // The presenter is detached before the view goes. A close is reported only when the
        // activity is finishing, so a recreation such as rotation does not send one.
        if (presenter != null) {
            presenter.detach();
        }
        Activity activity = getActivity();
        if (activity != null && activity.isFinishing()) {
            invokeListenerClose();
        }
        super.onDestroyView();
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        Context context = getContext();
        // The presenter supplies the widget config. Without a context or a presenter, the download
        // is dropped silently. contentLength is not used.
        if (context != null && presenter != null) {
            FileDownloaderActivity.startDownload(context, url, userAgent, contentDisposition, mimeType, presenter.getWidgetConfig());
        }
    }

    @Override
    public void onError(@NonNull String error) {
        MRGSLog.vp(TAG + " " + error);
        // Errors are always logged, and they reach the receiver as RESULT_CANCELED with the text
        // under "ERROR_MESSAGE".
        if (callback != null) {
            Bundle bundle = new Bundle();
            bundle.putString("ERROR_MESSAGE", error);
            callback.send(Activity.RESULT_CANCELED, bundle);
        }
    }

    @Override
    public void onLogin(@NonNull String url) {
        webView.loadUrl(url);
        // The loader is hidden as soon as the login URL starts loading.
        loaderView.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = getContext();
        if (context == null) {
            return;
        }
        IntentFilter startFilter = new IntentFilter("games.my.mrgs.support.action.DOWNLOAD_START");
        // 4: receiver not exported
        context.registerReceiver(
                startDownloadFileReceiver,
                startFilter,
                4);
        // The download-complete broadcast comes from the system download service outside the app,
        // which is why this receiver alone is registered as exported.
        IntentFilter completeFilter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
        // 2: receiver exported
        context.registerReceiver(
                completeDownloadFileReceiver,
                completeFilter,
                2);
    }

    @Override
    public void onStartDownload(@NonNull String attachmentId) {
        if (!isAdded() || webView == null) {
            return;
        }
        String js = String.format("{\"type\": \"start\", \"attachment_id\": %s}", attachmentId);
        String url = String.format("javascript:dispatchMrgsEvent('%s', %s)", EVENT_FILE_DOWNLOAD, js);
        webView.loadUrl(url);
    }

    /**
     * Mirrors onStart, so the receivers deliver events only while the fragment is started.
     */
    @Override
    public void onStop() {
        super.onStop();
        Context context = getContext();
        if (context == null) {
            return;
        }
        context.unregisterReceiver(startDownloadFileReceiver);
        context.unregisterReceiver(completeDownloadFileReceiver);
    }

    @Override
    public void onUploadFile(@NonNull Intent intent, int requestCode) {
        // The request code comes from the chrome client, and the result comes back through
        // onActivityResult to that client.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both views are looked up before setUpWebView, which configures webView. auth runs after
        // set-up so that onLogin loads into a configured WebView.
        webView = view.findViewById(R.id.web_view);
        loaderView = view.findViewById(R.id.loader_view);
        setUpWebView();
        if (presenter != null) {
            presenter.auth();
        }
    }

    public void setResultReceiver(@NonNull ResultReceiver callback) {
        this.callback = callback;
    }

    /**
     * The presenter must be set before onViewCreated, or auth is never called.
     */
    @Override
    public void setPresenter(@NonNull SupportContractV2.Presenter presenter) {
        this.presenter = presenter;
    }

    private class SupportWebViewClient extends android.webkit.WebViewClient {
        /**
         * Checked on both page start and page finish so a "#/close" URL closes the screen early.
         * Repeated hits are absorbed by isCloseEventSent.
         */
        private void dismissIfNeeded(String url) {
            if (url.contains("#/close") && !isDetached()) {
                invokeListenerClose();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissIfNeeded(url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            dismissIfNeeded(url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Records a metric, then treats the load error like any other failure: the page is
            // blanked, the error reported and the activity finished.
            MRGSMetrics.addMetric(-18, 0, 0, 1);
            handleError(new IOException(description + " (" + errorCode + ")"));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every URL itself instead of passing it to
            // another app.
            return false;
        }
    }
}
