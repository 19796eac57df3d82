/*
 * Plays a video ad in a full-screen dialog with a mute toggle, a close button with a countdown
 * ring, and an image banner that can replace the video. onCreate builds a VideoAdsController from
 * the fragment arguments. Touches, clicks, playback callbacks, back presses and lifecycle events
 * go to that controller, which drives the view through the public methods. The methods that load
 * drawables check isAdded first and just log while detached, because getResources needs an
 * attached fragment.
 */
package games.my.mrgs.advertising.internal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.controllers.VideoAdsController;

public class VideoAdsFragment extends AdsBaseFragment {

    private VideoView videoView;
    private ImageView imageView;
    private TextView closeButton;
    private ProgressBar closeProgress;
    private ImageButton muteButton;
    private VideoAdsController controller;

    private void setFullScreenMode() {
        final View decorView = getDialog().getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }

    private void setupCloseButton(TextView closeButton, ProgressBar closeProgress) {
        // The button starts in the countdown state: the back drawable with the progress ring
        // visible.
        setCloseButtonCleanBackground();
        closeButton.setOnClickListener(view -> controller.onCloseButtonClick());
        // Cutout insets exist only from API 28, so earlier devices keep the layout margins for the
        // close and mute controls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            closeButton.setOnApplyWindowInsetsListener((view, insets) -> {
                updatePosition(view, insets);
                return insets;
            });
            closeProgress.setOnApplyWindowInsetsListener((view, insets) -> {
                updatePosition(view, insets);
                return insets;
            });
        }
    }

    private void setupImageView(ImageView imageView) {
        imageView.setOnClickListener(view -> controller.onImageClick());
    }

    private void setupMuteButton(ImageButton muteButton) {
        muteButton.setOnClickListener(view -> controller.onMuteButtonClick());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            muteButton.setOnApplyWindowInsetsListener((view, insets) -> {
                updatePosition(view, insets);
                return insets;
            });
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupVideoView(VideoView videoView) {
        // Only ACTION_DOWN is consumed and reported, so one tap gives one onVideoTouch. The other
        // actions return false and fall through to VideoView's default handling.
        videoView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                controller.onVideoTouch();
                return true;
            }
            return false;
        });
        // Playback callbacks go straight to the controller. The error handler's boolean result
        // tells VideoView whether the error was handled.
        videoView.setOnCompletionListener(controller::onVideoComplete);
        videoView.setOnErrorListener(controller::onVideoError);
        videoView.setOnPreparedListener(controller::onVideoPrepared);
    }

    private View setupView(LayoutInflater inflater, ViewGroup container) {
        final View view = inflater.inflate(R.layout.video_ads, container, false);
        videoView = view.findViewById(R.id.video);
        imageView = view.findViewById(R.id.image);
        closeButton = view.findViewById(R.id.close_button);
        closeProgress = view.findViewById(R.id.close_progress);
        muteButton = view.findViewById(R.id.mute_button);
        // All fields are assigned above before wiring, since the listeners and setupCloseButton
        // use them.
        setupVideoView(videoView);
        setupImageView(imageView);
        setupCloseButton(closeButton, closeProgress);
        setupMuteButton(muteButton);
        // hasFocus is ignored, so immersive mode is re-applied whenever focus changes.
        view.getViewTreeObserver().addOnWindowFocusChangeListener(hasFocus -> setFullScreenMode());
        return view;
    }

    // Shifts the view away from the display cutout once; the tag marks it as already shifted.
    private void updatePosition(View view, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (insets.getDisplayCutout() != null && (Boolean) view.getTag() == null) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                // Both side margins grow by the sum of the left and right insets, so a view is
                // pushed in by the same amount whichever side holds the cutout. For example,
                // insets of 0 and 90 add 90 to each side.
                lp.leftMargin += insets.getDisplayCutout().getSafeInsetLeft() + insets.getDisplayCutout().getSafeInsetRight();
                lp.rightMargin += insets.getDisplayCutout().getSafeInsetRight() + insets.getDisplayCutout().getSafeInsetLeft();
                lp.topMargin += insets.getDisplayCutout().getSafeInsetTop();
                lp.bottomMargin += insets.getDisplayCutout().getSafeInsetBottom();
                view.setTag(true);
                view.setLayoutParams(lp);
                view.requestLayout();
                insets.consumeDisplayCutout();
            }
        }
    }

    @Override
    public void dismiss() {
        // dismissAllowingStateLoss lets the ad close even after state has been saved, where a
        // plain dismiss would throw IllegalStateException.
        super.dismissAllowingStateLoss();
    }

    public void hideMuteButton() {
        // INVISIBLE keeps the button's layout space, so the other controls do not move.
        muteButton.setVisibility(View.INVISIBLE);
    }

    public void hideVideoView() {
        // A 20 ms fade to transparent, after which the view becomes GONE. Until the animation ends
        // the video still takes up its layout space.
        videoView.animate().alpha(0.0f).setDuration(20).setListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        videoView.setVisibility(View.GONE);
                    }
                }
        );
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        controller = new VideoAdsController(this, arguments);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.NotTranslucentTheme) {
            @Override
            public void onBackPressed() {
                controller.onBackPressed();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = setupView(inflater, container);
        controller.onViewCreated();
        return view;
    }

    @Override
    public void onPause() {
        // Unlike PlayableAdsFragment, the controller is told before the base class runs onPause.
        controller.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        controller.onResume();
        super.onResume();
    }

    public void setCloseButtonBackground() {
        // getResources throws IllegalStateException on a detached fragment, so this returns early
        // instead.
        if (!isAdded()) {
            MRGSLog.d("VideoAdsFragment not attached to Activity, can't getResources for setCloseButtonBackground()");
            return;
        }
        final Drawable bcg = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null);
        // The countdown text is cleared and the ring hidden, leaving only the final close icon.
        closeButton.setText("");
        closeButton.setBackground(bcg);
        closeProgress.setVisibility(View.INVISIBLE);
    }

    public void setCloseButtonCleanBackground() {
        if (!isAdded()) {
            MRGSLog.d("VideoAdsFragment not attached to Activity, can't getResources for setCloseButtonCleanBackground()");
            return;
        }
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

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    public void showImageAdDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    public void showImageBanner() {
        // Only makes the banner visible; hiding the video is a separate call to hideVideoView.
        imageView.setVisibility(View.VISIBLE);
    }

    public void showMuteButton() {
        muteButton.setVisibility(View.VISIBLE);
    }

    public void showMuteddButton() {
        // Same attachment guard as the close-button methods; this one shows the sound-off icon.
        if (!isAdded()) {
            MRGSLog.d("VideoAdsFragment not attached to Activity, can't getResources for showMuteddButton()");
            return;
        }
        final Drawable bcg = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_off, null);
        muteButton.setImageDrawable(bcg);
    }

    public void showUnmutedButton() {
        // Same guard; this one shows the sound-on icon.
        if (!isAdded()) {
            MRGSLog.d("VideoAdsFragment not attached to Activity, can't getResources for showUnmutedButton()");
            return;
        }
        final Drawable bcg = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_on, null);
        muteButton.setImageDrawable(bcg);
    }

    public void showVideoAdFromPath(String path) {
        // Only sets the source. VideoView prepares it asynchronously, and onVideoPrepared reaches
        // the controller through the listener set in setupVideoView.
        videoView.setVideoPath(path);
    }

}
