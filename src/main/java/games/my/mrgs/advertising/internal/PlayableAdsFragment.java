/*
 * Shows a playable ad in a full-screen dialog whose WebView loads a local file, with a background
 * image, a loading spinner and a close button that has a progress ring. onCreate builds a
 * PlayableAdsController from the fragment arguments. Lifecycle events, back presses and close
 * clicks go to that controller, which drives the view through the public show, hide and
 * close-button methods. The view fields are set in onCreateView, so those methods work only after
 * the view exists.
 */
package games.my.mrgs.advertising.internal;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.controllers.PlayableAdsController;

public class PlayableAdsFragment extends AdsBaseFragment {

    private WebView webView;
    private ImageView backgroundImage;
    private TextView closeButton;
    private ProgressBar progressBar;
    private ProgressBar closeProgress;
    private PlayableAdsController controller;

    private void setFullScreenMode() {
        final View decorView = getDialog().getWindow().getDecorView();
        // Sticky immersive mode keeps the status and navigation bars hidden and lets the layout
        // span the whole screen.
        final int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }

    private void setupCloseButton(TextView closeButton, ProgressBar closeProgress) {
        // The button starts in the countdown state, with the back drawable and a visible progress
        // ring, until setCloseButtonBackground switches it to the final icon.
        setCloseButtonCleanBackground();
        closeButton.setOnClickListener(view -> controller.onCloseButtonClick());
        // Cutout insets exist only from API 28, so on older devices the button and ring keep their
        // layout margins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            closeButton.setOnApplyWindowInsetsListener((view, insets) -> {
                updatePosition(view, insets);
                return insets;
            });
            // The ring gets the same shift as the button so both move by the same amount.
            closeProgress.setOnApplyWindowInsetsListener((view, insets) -> {
                updatePosition(view, insets);
                return insets;
            });
        }
    }

    private View setupView(LayoutInflater inflater, ViewGroup container) {
        final View root = inflater.inflate(R.layout.playable_ads, container, false);
        webView = root.findViewById(R.id.webview);
        backgroundImage = root.findViewById(R.id.image);
        closeButton = root.findViewById(R.id.close_button);
        progressBar = root.findViewById(R.id.progress_bar);
        closeProgress = root.findViewById(R.id.close_progress);
        // All view fields are assigned above before setup runs, because setupCloseButton reads
        // closeButton and closeProgress.
        setupWebView(webView);
        setupCloseButton(closeButton, closeProgress);
        // hasFocus is ignored, so immersive mode is re-applied on every focus change, gained or
        // lost.
        root.getViewTreeObserver().addOnWindowFocusChangeListener(hasFocus -> setFullScreenMode());
        return root;
    }

    private void setupWebView(WebView webView) {
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        // A minimum of 1 lets the ad's HTML keep very small text at its own size.
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);
        webView.getSettings().setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
    }

    // Shifts the view away from the display cutout once; the tag marks it as already shifted.
    private void updatePosition(View view, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (insets.getDisplayCutout() != null && (Boolean) view.getTag() == null) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                // Only the right and top safe insets are added, so a cutout on the left or bottom
                // does not move the view.
                lp.rightMargin += insets.getDisplayCutout().getSafeInsetRight();
                lp.topMargin += insets.getDisplayCutout().getSafeInsetTop();
                view.setTag(true);
                view.setLayoutParams(lp);
                view.requestLayout();
                insets.consumeDisplayCutout();
            }
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public void hideCloseButton() {
        // INVISIBLE keeps the button's layout space, unlike the GONE used for the image and
        // spinner below.
        closeButton.setVisibility(View.INVISIBLE);
    }

    public void hideImageBackground() {
        backgroundImage.setVisibility(View.GONE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        controller = new PlayableAdsController(this, arguments);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // onBackPressed does not call super, so Back never closes the dialog by itself and the
        // controller decides what happens.
        return new Dialog(getActivity(), R.style.NotTranslucentTheme) {
            @Override
            public void onBackPressed() {
                controller.onBackPressed();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are built before controller.onViewCreated so the controller can call the show
        // and hide methods right away.
        final View view = setupView(inflater, container);
        controller.onViewCreated();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        controller.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.onResume();
    }

    public void setCloseButtonBackground() {
        // Final close state: the countdown text is cleared and the progress ring is hidden.
        final Drawable bcg = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null);
        closeButton.setText("");
        closeButton.setBackground(bcg);
        closeProgress.setVisibility(View.INVISIBLE);
    }

    public void setCloseButtonCleanBackground() {
        final Drawable bcg = VectorDrawableCompat.create(getResources(), R.drawable.ic_close_back, null);
        closeButton.setBackground(bcg);
        closeProgress.setVisibility(View.VISIBLE);
    }

    public void setCloseButtonProgress(int progress) {
        // ProgressBar clamps the value to its own range.
        closeProgress.setProgress(progress);
    }

    public void setCloseButtonText(String text) {
        closeButton.setText(text);
    }

    public void showAdsFromFilePath(String url) {
        final String format = "file://" + url;
        webView.loadUrl(format);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    public void showImageBackground(Drawable drawable) {
        backgroundImage.setImageDrawable(drawable);
        backgroundImage.setVisibility(View.VISIBLE);
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

}
