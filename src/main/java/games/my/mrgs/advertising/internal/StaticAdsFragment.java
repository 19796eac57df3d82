/*
 * Shows a static image ad in a translucent full-screen dialog, with the image in a container
 * fitted to the root view and a close button. onCreate builds a StaticAdsController from the
 * fragment arguments. Back presses, close clicks, image clicks and resume events go to that
 * controller, which calls positionImageView, showImageAdDrawable and the close-button methods.
 * Click listeners, the close drawable and cutout handling are installed on window focus changes,
 * not when the view is inflated.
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.controllers.StaticAdsController;

public class StaticAdsFragment extends AdsBaseFragment {

    private FrameLayout rootView;
    private FrameLayout imageContainer;
    private ImageView imageView;
    private ImageButton closeButton;
    private StaticAdsController controller;

    private void setFullScreenMode() {
        final View decorView = getDialog().getWindow().getDecorView();
        final int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }

    private void setupCloseButton() {
        // Each call reloads the close drawable, since it runs again on every focus change.
        setCloseButtonBackground();
        closeButton.setOnClickListener(view -> controller.onCloseButtonClick());
    }

    private void setupImageContainer() {
        // Setting a listener replaces the previous one, so repeated focus changes do not stack
        // handlers.
        imageContainer.setOnClickListener(view -> controller.onImageClick());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            imageContainer.setOnApplyWindowInsetsListener((view, insets) -> {
                updatePosition(view, insets);
                return insets;
            });
        }
    }

    private View setupView(LayoutInflater inflater, ViewGroup container) {
        rootView = (FrameLayout) inflater.inflate(R.layout.static_ads, container, false);
        imageContainer = rootView.findViewById(R.id.image_container);
        imageView = rootView.findViewById(R.id.image);
        closeButton = rootView.findViewById(R.id.close_button);
        // The listener ignores hasFocus, so immersive mode and all three setups run again on every
        // focus change.
        rootView.getViewTreeObserver().addOnWindowFocusChangeListener(hasFocus -> {
            setFullScreenMode();
            setupCloseButton();
            setupImageContainer();
        });
        return rootView;
    }

    // Shifts the view away from the display cutout once; the tag marks it as already shifted.
    private void updatePosition(View view, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (insets.getDisplayCutout() != null && (Boolean) view.getTag() == null) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                // Each side margin grows by the sum of the left and right insets, so the container
                // stays centred horizontally. For example, left 0 and right 80 add 80 to both
                // sides.
                lp.leftMargin += insets.getDisplayCutout().getSafeInsetLeft() + insets.getDisplayCutout().getSafeInsetRight();
                lp.rightMargin += insets.getDisplayCutout().getSafeInsetRight() + insets.getDisplayCutout().getSafeInsetLeft();
                lp.topMargin += insets.getDisplayCutout().getSafeInsetTop();
                // Unlike the close button in the other fragments, the container is also shifted at
                // the bottom.
                lp.bottomMargin += insets.getDisplayCutout().getSafeInsetBottom();
                view.setTag(true);
                view.setLayoutParams(lp);
                view.requestLayout();
                insets.consumeDisplayCutout();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        controller = new StaticAdsController(this, arguments);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // onBackPressed does not call super, so the controller decides whether Back closes the ad.
        return new Dialog(getActivity(), R.style.TranslucentTheme) {
            @Override
            public void onBackPressed() {
                controller.onBackPressed();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = setupView(inflater, container);
        // The view is built first, so the controller can use rootView and the other fields from
        // onViewCreated on.
        controller.onViewCreated();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.onResume();
    }

    /**
     * Scales the iw×ih image to fit the root view with its aspect ratio kept, then centres it. For
     * a 1080×1920 root and a 500×1000 image, ra = min(2.16, 1.92) = 1.92, which gives 960×1920
     * with left margin 60 and top margin 0. The root must already be measured, or its size reads 0
     * and the container shrinks to 0×0.
     */
    public void positionImageView(float iw, float ih) {
        MRGSLog.d("MRGSAdvertising StaticAdsFragment : w - " + iw + " h - " + ih);
        float cw = rootView.getMeasuredWidth();
        float ch = rootView.getMeasuredHeight();
        float ra = Math.min(cw / iw, ch / ih);
        int dw = (int) (iw * ra);
        int dh = (int) (ih * ra);
        FrameLayout.LayoutParams frameParam = new FrameLayout.LayoutParams(dw, dh);
        // The container's current margins, including any cutout shift, are added onto the new
        // params so replacing them does not lose that offset.
        FrameLayout.LayoutParams imageCardParams = (FrameLayout.LayoutParams) imageContainer.getLayoutParams();
        frameParam.leftMargin = (int) (cw - dw) / 2;
        frameParam.topMargin = (int) (ch - dh) / 2;
        frameParam.leftMargin += imageCardParams.leftMargin;
        frameParam.topMargin += imageCardParams.topMargin;
        frameParam.rightMargin += imageCardParams.rightMargin;
        frameParam.bottomMargin += imageCardParams.bottomMargin;
        MRGSLog.d("MRGSAdvertising frameParams : lmargin - " + frameParam.leftMargin + " tmargin - " + frameParam.topMargin);
        imageContainer.setLayoutParams(frameParam);
        imageContainer.requestLayout();
        // Re-registering is harmless: the tag from an earlier shift stops updatePosition from
        // adding the cutout margins twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            imageContainer.setOnApplyWindowInsetsListener((view, insets) -> {
                updatePosition(view, insets);
                return insets;
            });
        }
    }

    public void setCloseButtonBackground() {
        // Also called from setupCloseButton on each focus change.
        final Drawable bcg = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null);
        closeButton.setBackground(bcg);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    public void showImageAdDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

}
