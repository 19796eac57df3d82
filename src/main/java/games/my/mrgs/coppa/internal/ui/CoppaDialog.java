/*
 * Shows the COPPA flow as a full-screen dialog whose content is HTML rendered in a WebView. show()
 * packs the options and a result receiver into the fragment arguments. onCreate turns them,
 * together with the storage taken from the COPPA singleton, into a presenter, and dismisses the
 * dialog if that fails. onViewCreated then wires the WebView to the presenter and asks it to load
 * content. From then on the presenter calls back through the Contract.View methods. A layout
 * listener watches for the soft keyboard and runs JavaScript that shifts the page, so that the
 * first text or email input stays above the keyboard.
 */
package games.my.mrgs.coppa.internal.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.internal.CoppaIml;
import games.my.mrgs.coppa.internal.CoppaStorage;
import games.my.mrgs.coppa.internal.utils.AlertUtils;
import games.my.mrgs.coppa.internal.utils.KeyboardUtils;
import games.my.mrgs.gdpr.R;
import games.my.mrgs.utils.MRGSStringUtils;

public class CoppaDialog extends DialogFragment implements Contract.View {

    private static final String TAG = "MRGSCoppaDialog";

    private static final String EXTRA_OPTIONS = "coppa_options";
    private static final String EXTRA_CALLBACK = "callback";

    /**
     * commitAllowingStateLoss lets the dialog be added even after the activity has saved its
     * state, instead of throwing; the tag is the same string used for logging.
     */
    public static void show(@NonNull Activity activity, CoppaOptions options, ResultReceiver callback) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_OPTIONS, options);
        args.putParcelable(EXTRA_CALLBACK, callback);

        DialogFragment dialog = new CoppaDialog();
        dialog.setArguments(args);

        android.app.FragmentManager manager = activity.getFragmentManager();
        manager.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
    }

    private WebView webView;
    private View loaderView;
    private TextView loaderTextView;

    private Contract.Presenter presenter;

    private boolean isKeyboardShow;

    @Override
    public int getTheme() {
        return R.style.CoppaDialogTheme;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog with the fragment's theme, whose back key is routed to the presenter
        // instead of closing the dialog directly.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                CoppaDialog.this.onBackPressed();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_coppa, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Translucent status lets the dialog draw under the status bar; on Android P and later the
        // short-edges cutout mode also lets it extend into a display cutout.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            );

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
        }

        webView = view.findViewById(R.id.web_view);
        loaderView = view.findViewById(R.id.loader_view);
        loaderTextView = view.findViewById(R.id.loader_text);

        applyRootLayout(view);
        applyWebViewSettings(webView);

        // The presenter exists only if onCreate built it; this runs after onCreate in the fragment
        // lifecycle, so a null here means the arguments or the storage were missing.
        Contract.Presenter presenter = this.presenter;
        if (presenter != null) {
            presenter.loadContent();
        }
    }

    private void applyRootLayout(@NonNull View view) {
        // empty impl
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void applyWebViewSettings(WebView webView) {
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);

        // The presenter doubles as the WebClient handler, so page events from the WebView go
        // straight to it; this needs the presenter field set in onCreate first.
        WebClient webClient = new WebClient(presenter);
        webView.setWebViewClient(webClient);

        ChromeClient chromeClient = new ChromeClient();
        webView.setWebChromeClient(chromeClient);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // A minimum of 1 removes the WebView's own font size floor, so the page's CSS sizes are
        // used as written.
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        setKeyboardHeightOffset(webView);

    }

    /**
     * Needs the dialog window, so it may only run after onCreateDialog, as it does from
     * onViewCreated.
     */
    private void setKeyboardHeightOffset(WebView webView) {
        View decorView = getDialog().getWindow().getDecorView();

        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect visibleDisplayFrame = new Rect();

                int rootHeight = decorView.getHeight();

                decorView.getWindowVisibleDisplayFrame(visibleDisplayFrame);
                int visibleFrameBottom = visibleDisplayFrame.bottom;
                int visibleFrameTop = visibleDisplayFrame.top;

                // A positive height counts as an open keyboard. For example, a decor height of
                // 2400 px with a visible frame from 80 to 1400 gives 2400 - 1480 = 920 px.
                int keyboardHeight = rootHeight - (visibleFrameBottom + visibleFrameTop);
                if (keyboardHeight > 0) { // keyboard is open

                    // Layout fires many times, so isKeyboardShow makes only the closed-to-open
                    // change run the script once. The flag flips even when the page is not fully
                    // loaded, and then no script runs until the next open.
                    if (!isKeyboardShow) {
                        isKeyboardShow = true;

                        if (webView.getProgress() == 100) {

                            // Returns the distance from the bottom of the first text or email
                            // input to the bottom of the window, in CSS pixels; with no such input
                            // it returns nothing.
                            String js = "javascript:(function(){" +
                                    "var elements = document.querySelectorAll('input');" +
                                    "for(var i = 0; i < elements.length; i++){" +
                                    "   if(elements[i].type.toLowerCase() == 'text' || elements[i].type.toLowerCase() == 'email'){" +
                                    "       return (window.outerHeight - elements[i].getBoundingClientRect().bottom);" +
                                    "   }" +
                                    "};" + "})()";

                            ValueCallback<String> callback = new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    MRGSLog.d("Coppa web view visible value: " + value);
                                    // evaluateJavascript delivers the result JSON-encoded, so
                                    // "null" and an empty quoted string mean no input was found; a
                                    // number such as "212.5" is cut to 212.
                                    if (isJsValueExist(value)) {
                                        int inputBottom = (int) Double.parseDouble(value);
                                        setInputKeyboardOffsetIfNeed(webView, keyboardHeight, inputBottom);
                                    }
                                }
                            };

                            webView.evaluateJavascript(js, callback);
                        }
                    }

                }
                else if (isKeyboardShow) { // keyboard is close
                    isKeyboardShow = false;

                    if (webView.getProgress() == 100) {
                        // On close, the page's root element is reset to bottom 0px, undoing the
                        // shift made when the keyboard opened.
                        String js = "javascript:(function(){" +
                                "var elements = document.querySelectorAll('input');" +
                                "for(var i = 0; i < elements.length; i++){" +
                                "   if(elements[i].type.toLowerCase() == 'text' || elements[i].type.toLowerCase() == 'email'){" +
                                "      document.firstElementChild.style.bottom = " + 0 + " + 'px';" +
                                "   }" +
                                "};" +
                                "})()";
                        webView.loadUrl(js, null);
                    }

                }
            }
        });
    }

    /**
     * Converts the keyboard height to dp so it can be compared with the page-reported distance,
     * and shifts the page only when the input would be covered. For example, 920 px at density
     * 2.75 is 334 dp; an input 200 units above the bottom gives a shift of 134 plus the input's
     * height, applied to the root element's bottom style.
     */
    private void setInputKeyboardOffsetIfNeed(WebView webView, int keyboardHeight, int inputBottom) {
        double density = getResources().getDisplayMetrics().density;

        int keyboardHeightDp = (int) (keyboardHeight / density);

        if (inputBottom < keyboardHeightDp) {

            if (webView.getProgress() == 100) {

                String js = "javascript:(function(){ " +
                        "function offsetInput(input){ " +
                        "  var offsetHeight = parseInt(" + (keyboardHeightDp - inputBottom) + " + input.clientHeight); " +
                        "  document.firstElementChild.style.position = 'relative'; " +
                        "  document.firstElementChild.style.bottom = offsetHeight + 'px';" +
                        "};" +
                        "var elements = document.querySelectorAll('input');" +
                        "for(var i = 0; i < elements.length; i++){" +
                        "   if(elements[i].type.toLowerCase() == 'text' || elements[i].type.toLowerCase() == 'email'){" +
                        "       elements[i].addEventListener('focus', offsetInput(elements[i]));" +
                        "   }" +
                        "};" +
                        "})()";
                webView.evaluateJavascript(js, null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // When the arguments or the storage are missing, the dialog closes itself right away, and
        // the presenter stays null for every later callback.
        if (!createPresenter(getArguments())) {
            Log.d(TAG, "Couldn't extract arguments, so close the dialog");
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is intentionally not saved
    }

    /**
     * Returns false, leaving the presenter unset, when the arguments are absent or empty, when
     * unparcelling them throws, or when the COPPA singleton has no storage. The singleton is cast
     * to CoppaIml to reach its storage.
     */
    private boolean createPresenter(Bundle arguments) {
        if (arguments == null || arguments.isEmpty()) {
            Log.d(TAG, "Arguments cannot be null or empty");
            return false;
        }

        CoppaOptions options;
        ResultReceiver callback;

        try {
            options = arguments.getParcelable(EXTRA_OPTIONS);
            callback = arguments.getParcelable(EXTRA_CALLBACK);
        } catch (Throwable t) {
            Log.d(TAG, "Extract arguments, failed: " + t);
            return false;
        }

        CoppaStorage api = ((CoppaIml) MRGSCOPPA.getInstance()).getEmailStorage();
        if (api == null) {
            Log.d(TAG, "Get storage, failed: cause storage is null");
            return false;
        }
        presenter = new CoppaPresenter(this, options, api, callback);
        return true;
    }

    @Override
    public void onDestroyView() {
        // Detaches the presenter before the view is torn down, so it stops driving views that are
        // about to go away.
        Contract.Presenter presenter = this.presenter;
        if (presenter != null) {
            presenter.onDetach();
        }
        super.onDestroyView();
    }

    private void onBackPressed() {
        if (!isDetached()) {
            Contract.Presenter presenter = this.presenter;
            if (presenter != null) {
                presenter.onBackPressed();
            }
        }
    }

    @Override
    public void showPage(@NonNull String url) {
        // The string is loaded as HTML content with no base URL, not fetched as an address.
        if (!isDetached()) webView.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);
    }

    @Override
    public void closeDialog() {
        if (!isDetached()) {
            // Stops any pending load before dismissing, so the page does not keep loading after
            // the dialog closes.
            webView.stopLoading();
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void showLoader(@NonNull String text) {
        if (!isDetached()) {
            loaderTextView.setText(text);
            loaderView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideLoader() {
        if (!isDetached()) {
            // INVISIBLE rather than GONE, so the loader keeps its place in the layout.
            loaderView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showError(@NonNull String title, @NonNull String message) {
        if (!isDetached()) {
            Activity activity = getActivity();
            if (activity != null) {
                AlertUtils.showAlert(activity, title, message);
            }
        }
    }

    @Override
    public Context getContext() {
        Activity activity = getActivity();
        // Returns the application context rather than the activity, so nothing that holds it keeps
        // the activity alive.
        return activity.getApplicationContext();
    }

    @Override
    public void hideKeyboard() {
        if (!isDetached()) {
            KeyboardUtils.hideKeyboard(getDialog());
        }
    }

    /**
     * Rejects the empty string as well as the two JSON encodings that evaluateJavascript gives for
     * no usable result.
     */
    private boolean isJsValueExist(String text) {
        return MRGSStringUtils.isNotEmpty(text) && !text.equals("null") && !text.equals("\"\"");
    }
}
