/*
 * Shows one full-screen advertising campaign, either a static image or a video that can be
 * followed by an end-card image, and reports the outcome by local broadcast. Callers use
 * showStatic or showVideo, which pack the campaign as JSON into the intent and set the static
 * cleanStart flag; onCreate then consumes that flag, rebuilds the campaign and lays out the
 * content, sized to fit the screen, with the close and mute buttons placed just outside its
 * corners. Video playback, the skip timer and the show-event timer drive when the close button
 * appears and when the show event is queued. Every exit path ends in closeActivity, which sends
 * the show event for video, opens the link on click, restores volume and broadcasts the result.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager;
import games.my.mrgs.advertising.internal.requests.AdvertisingCompleteRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSImageUtils;
import games.my.mrgs.utils.MRGSJson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class MRGSAdvertisingActivity extends Activity {
    /**
     * Set to true by showVideo and showStatic just before starting the activity and cleared in
     * onCreate, so each launch is honoured once; an instance created without a fresh launch, such
     * as a recreated one, finishes at once.
     */
    private static boolean cleanStart;
    private VideoView videoView;
    private ImageView imageView;
    private ImageButton muteButton;
    private ImageButton closeButton;
    private Rect imageSize;
    private Rect videoSize;
    /**
     * Wall-clock time in milliseconds before which video taps are swallowed without opening the
     * link.
     */
    private long _disableClicksUntil;
    /**
     * For video ads, starts true and is cleared when playback completes or the video is tapped;
     * closeActivity reports it as the skipped flag. It stays false for static ads.
     */
    private boolean skipped;
    private boolean videoAd;
    private boolean _muted;
    private AudioManager _am;
    private int _volume;
    private int _skipSeconds;
    /**
     * Playback position in milliseconds saved in onPause and restored in onResume; zero means
     * start without seeking.
     */
    private int stopPosition;
    private String _url;
    /**
     * True when the campaign has no local image file, so the video has no end-card image.
     */
    private boolean onlyVideo;
    private MediaPlayer _mediaPlayer;
    private CountDownTimer _timer;
    private CountDownTimer _sendCampaignShowEventTimer;
    private MRGSAdvertisingCampaign campaign;
    private String _payload;
    /**
     * Guards sendShowCampaignEvent so the campaign is reported and saved to history at most once
     * per activity.
     */
    private boolean showEventAlreadySent;
    private boolean wasClosed;
    private static final int CLOSE_BUTTON_SIZE_DP = 30;
    private static final int MUTE_BUTTON_SIZE_DP = 30;
    private static final int ROUND_CORNER_RADIUS = 10;
    /**
     * Action of the local broadcast sent by closeActivity; the three extras below are booleans
     * carried in it.
     */
    public static final String ACTION_CALLBACK = "games.my.mrgs.advertising.callback";
    public static final String CLICKED = "games.my.mrgs.advertising.callback.clicked";
    public static final String SKIPPED = "games.my.mrgs.advertising.callback.skipped";
    public static final String UNCOMPLETED = "games.my.mrgs.advertising.callback.uncompleted";

    static {
        // Runs once when the class loads so vector drawables such as the button icons can be
        // inflated from resources on older platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline; for example 30 dp at 480 dpi gives 30 * 3 =
     * 90 px.
     */
    private static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160.0f);
    }

    /**
     * Reads only the image header (inJustDecodeBounds) to get width and height without allocating
     * pixels. A null path, a missing file or a thrown error yields a 0x0 rect, and initImageView
     * treats any non-positive size as a loading failure.
     */
    private Rect getBitmapSize(String filePath) {
        Rect sizeRect = new Rect(0, 0, 0, 0);
        if (filePath != null) {
            File f_iv = new File(filePath);
            if (f_iv.exists()) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(filePath, options);
                    sizeRect = new Rect(0, 0, options.outWidth, options.outHeight);
                } catch (Throwable th) {
                }
            }
        }
        return sizeRect;
    }

    /**
     * Grabs one frame of the video and uses its pixel size as the video size. Returns null when
     * the source cannot be read or no frame is produced, in which case initVideoView closes the
     * activity.
     */
    private Rect getVideoSize(String videoPath) {
        Bitmap bitmap;
        Rect sizeRect = null;
        try {
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(videoPath);
            bitmap = metaRetriever.getFrameAtTime();
        } catch (Throwable th) {
            bitmap = null;
        }
        if (bitmap != null) {
            sizeRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        return sizeRect;
    }

    /**
     * Decodes the whole file at full resolution; used only when memory is large and no strong
     * downscale is needed. Returns null for a null path, a missing file or an undecodable stream.
     */
    private Bitmap getBitmap(String filePath) {
        Bitmap bitmap = null;
        if (filePath != null) {
            File f_iv = new File(filePath);
            if (f_iv.exists()) {
                try {
                    bitmap = BitmapFactory.decodeStream(new BufferedInputStream(new FileInputStream(f_iv)));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    bitmap = null;
                }
            } else {
                MRGSLog.error("MRGSAdvertising can not open bitmap file. File is not exists");
            }
        }
        return bitmap;
    }

    /**
     * Decodes with inSampleSize, so a sampleSize of 2 produces an image at half the width and half
     * the height, a quarter of the pixels. Any error is swallowed and gives null.
     */
    private Bitmap getScaledBitmap(String filePath, int sampleSize) {
        Bitmap bitmap = null;
        if (filePath != null && new File(filePath).exists()) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                // Before API 21 the decoded pixels are marked purgeable to ease memory pressure;
                // later versions ignore this flag.
                if (Build.VERSION.SDK_INT < 21) {
                    options.inPurgeable = true;
                }
                bitmap = BitmapFactory.decodeFile(filePath, options);
            } catch (Throwable th) {
            }
        }
        return bitmap;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window features must be requested before setContentView is called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Locking the orientation here keeps the computed layout valid, because positions are
        // calculated once from the current screen size.
        lockScreenOrientation();
        if (!cleanStart) {
            finish();
            return;
        }
        cleanStart = false;
        Intent intent = getIntent();
        String json = intent.getStringExtra("campaign");
        if (json == null) {
            MRGSLog.vp("MRGSAdvertisingActivity can not extract campaign");
            finish();
            return;
        }
        this.campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(json));
        this._payload = intent.getStringExtra("payload");
        this._url = this.campaign.getLink();
        this._skipSeconds = this.campaign.getSkipSeconds();
        int clickInSeconds = this.campaign.getClickInSeconds();
        // For example, clickInSeconds of 3 makes taps on the video do nothing for the first 3000
        // ms after creation.
        this._disableClicksUntil = System.currentTimeMillis() + (1000 * clickInSeconds);
        this.showEventAlreadySent = false;
        boolean useFullscreen = intent.getBooleanExtra("fullscreen", false);
        // Immersive hiding of the system bars is applied only when the caller asked for fullscreen
        // and the platform has these flags.
        if (useFullscreen && Build.VERSION.SDK_INT >= 16) {
            int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= 19) {
                visibility = visibility | View.SYSTEM_UI_FLAG_IMMERSIVE;
            }
            getWindow().getDecorView().setSystemUiVisibility(visibility);
        }
        String imagePath = MRGSAdvertisingUtils.getImageLocalFilePath(this.campaign, MRGSAdvertisingUtils.getCacheDir(this));
        this.onlyVideo = imagePath == null;
        boolean isVideo = intent.getBooleanExtra("video", false);
        this.videoAd = isVideo;
        // The video path starts with skipped set to true, so leaving before completion or a tap
        // counts as a skip. The end-card image is laid out now but stays hidden until playback
        // completes.
        if (isVideo) {
            this.skipped = true;
            String videoPath = MRGSAdvertisingUtils.getVideoLocalFilePath(this.campaign, MRGSAdvertisingUtils.getCacheDir(this));
            MRGSLog.vp("MRGSAdvertising show video campaign id: " + this.campaign.getId() + " content at path: " + imagePath + " video path: " + videoPath);
            setContentView(R.layout.video_activity);
            initAudio();
            initVideoView(videoPath);
            if (!this.onlyVideo) {
                initImageView(imagePath);
                if (this.imageView != null) {
                    this.imageView.setVisibility(View.GONE);
                }
            }
        } else {
            MRGSLog.vp("MRGSAdvertising show static campaign id: " + this.campaign.getId() + " content at path: " + imagePath);
            setContentView(R.layout.image_activity);
            initImageView(imagePath);
        }
        // Both layouts are expected to contain a close button with this id; its click closes
        // without opening the link.
        this.closeButton = findViewById(R.id.close_button);
        Drawable d = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null);
        this.closeButton.setImageDrawable(d);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MRGSAdvertisingActivity.this.closeActivity(false);
            }
        });
        // For video, the close button stays hidden until the skip timer ends or playback
        // completes; for static ads it is shown at once at the image's top-right corner.
        if (this.videoAd) {
            positionCloseButtonInView(this.videoView, this.closeButton);
            this.closeButton.setVisibility(View.GONE);
            return;
        }
        positionCloseButtonInView(this.imageView, this.closeButton);
    }

    /**
     * Uses the full display metrics rather than the measured root layout, so positions can be
     * computed before the first layout pass.
     */
    private Rect getRootViewRect() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int width_px = metrics.widthPixels;
        int height_px = metrics.heightPixels;
        Rect r = new Rect(0, 0, width_px, height_px);
        MRGSLog.d("MRGSAdvertising root rect size: w - " + width_px + " h - " + height_px);
        return r;
    }

    /**
     * Fits the content into the screen minus a 30 dp margin on each side while keeping its aspect
     * ratio, centres it with margins, and returns the fitted size. For example, on a 1080x1920
     * screen at density 3 the margin totals 180 px, leaving 900x1740; a 600x400 image scales by
     * min(1.5, 4.35) = 1.5 to 900x600, with left margin 90 and top margin 660.
     */
    private Rect positionViewInCenterOfRootView(View v, float contentRectWidth, float contentRectHeight) {
        MRGSLog.d("MRGSAdvertising positionViewInCenterOfRootView : w - " + contentRectWidth + " h - " + contentRectHeight);
        FrameLayout root = findViewById(R.id.root_layout);
        Rect rectRoot = getRootViewRect();
        float density = getResources().getDisplayMetrics().density;
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, getResources().getDisplayMetrics());
        convertDpToPixel(30.0f, this);
        float padding = 30.0f * density * 2.0f;
        float width = (rectRoot.right - rectRoot.left) - padding;
        float height = (rectRoot.bottom - rectRoot.top) - padding;
        // Dividing by a zero content size would give an infinite scale; callers pass only positive
        // image sizes or a size taken from a decoded frame.
        float scale = Math.min(width / contentRectWidth, height / contentRectHeight);
        int finalWidth = (int) (scale * contentRectWidth);
        int finalHeight = (int) (scale * contentRectHeight);
        Rect finalRect = new Rect(0, 0, finalWidth, finalHeight);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(finalWidth, finalHeight);
        frameParams.leftMargin = (int) ((rectRoot.right - finalWidth) / 2.0f);
        frameParams.topMargin = (int) ((rectRoot.bottom - finalHeight) / 2.0f);
        MRGSLog.d("MRGSAdvertising frameParams : lmargin - " + frameParams.leftMargin + " tmargin - " + frameParams.topMargin);
        v.setLayoutParams(frameParams);
        // On API 28 and later the view is shifted once by the display cutout's safe insets when
        // insets are delivered.
        if (Build.VERSION.SDK_INT >= 28) {
            v.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                    MRGSAdvertisingActivity.this.updatePosition(view, windowInsets);
                    return windowInsets;
                }
            });
        }
        return finalRect;
    }

    /**
     * Places a 30 dp square button just past the content's top-right corner, reading the margins
     * already set by positionViewInCenterOfRootView, so that call must come first. With the
     * 900x600 example at density 3, the 90 px button sits at left 90 + 900 = 990 and top 660 - 90
     * = 570, inside the 30 dp screen margin.
     */
    private void positionCloseButtonInView(View v, View button) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();
        int buttonPadding = (int) (CLOSE_BUTTON_SIZE_DP * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams buttonParasm = new FrameLayout.LayoutParams(buttonPadding, buttonPadding);
        buttonParasm.leftMargin = layoutParams.leftMargin + layoutParams.width;
        buttonParasm.topMargin = layoutParams.topMargin - buttonPadding;
        if (Build.VERSION.SDK_INT >= 28) {
            button.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                    MRGSAdvertisingActivity.this.updatePosition(view, windowInsets);
                    return windowInsets;
                }
            });
        }
        MRGSLog.d("MRGSAdvertising buttonParasm : lmargin - " + buttonParasm.leftMargin + " tmargin - " + buttonParasm.topMargin);
        button.setLayoutParams(buttonParasm);
    }

    // Shifts the view once by the display cutout's safe insets.
    private void updatePosition(View view, WindowInsets insets) {
        // The view's tag marks that the shift was already applied; a later insets pass on the same
        // view leaves its margins unchanged.
        if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null && ((Boolean) view.getTag()) == null) {
            FrameLayout.LayoutParams cParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            cParams.leftMargin += insets.getDisplayCutout().getSafeInsetLeft();
            cParams.topMargin += insets.getDisplayCutout().getSafeInsetTop();
            view.setTag(true);
            view.setLayoutParams(cParams);
            view.requestLayout();
        }
    }

    /**
     * Mirrors the close button placement at the opposite corner: a 30 dp square just outside the
     * content's top-left corner, using margins already set on the video view.
     */
    private void positionMuteButtonInView(View v, View button) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();
        int buttonPadding = (int) (MUTE_BUTTON_SIZE_DP * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams buttonParasm = new FrameLayout.LayoutParams(buttonPadding, buttonPadding);
        buttonParasm.leftMargin = layoutParams.leftMargin - buttonPadding;
        buttonParasm.topMargin = layoutParams.topMargin - buttonPadding;
        if (Build.VERSION.SDK_INT >= 28) {
            button.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                    MRGSAdvertisingActivity.this.updatePosition(view, windowInsets);
                    return windowInsets;
                }
            });
        }
        button.setLayoutParams(buttonParasm);
    }

    /**
     * Tapping the image closes the activity as a click, which opens the campaign link if there is
     * one.
     */
    private void initImageView(String path) {
        this.imageView = findViewById(R.id.image);
        this.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MRGSAdvertisingActivity.this.closeActivity(true);
            }
        });
        this.imageSize = getBitmapSize(path);
        // A zero or negative size from getBitmapSize means the image could not be read; this is
        // recorded as a content-loading error and the view stays empty.
        if (this.imageSize.width() > 0 && this.imageSize.height() > 0) {
            Rect imageRect = positionViewInCenterOfRootView(this.imageView, this.imageSize.width(), this.imageSize.height());
            Bitmap bitmap = null;
            long maxSize = Runtime.getRuntime().maxMemory();
            try {
                int scale = (int) MRGSImageUtils.getScaleFactor(this.imageSize.width(), this.imageSize.height(), imageRect.width(), imageRect.height());
                // With a heap limit below 68,000,000 bytes, or a scale factor of at least 2, the
                // image is decoded subsampled to save memory; otherwise it is decoded at full size
                // and then scaled exactly to the fitted rect.
                if (maxSize < 68000000 || scale >= 2) {
                    bitmap = getScaledBitmap(path, scale);
                } else {
                    bitmap = getBitmap(path);
                    if (bitmap != null) {
                        bitmap = MRGSImageUtils.scaleBitmap(bitmap, imageRect.width(), imageRect.height()).orElse(null);
                    }
                }
                // For a static ad the show event is sent only once an image has actually been set;
                // for video it is sent from the timer or on close instead.
                if (bitmap != null) {
                    RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                    dr.setCornerRadius(ROUND_CORNER_RADIUS * getResources().getDisplayMetrics().density);
                    this.imageView.setImageDrawable(dr);
                    if (!this.videoAd) {
                        sendShowCampaignEvent(false);
                    }
                }
            } catch (OutOfMemoryError e) {
                System.gc();
                AdvertisingMetrics.contentLoadingError(this.campaign.getId());
            }
        } else {
            AdvertisingMetrics.contentLoadingError(this.campaign.getId());
            MRGSLog.error("MRGSAdvertising: bitmap is null!!! " + path);
        }
    }

    /**
     * Remembers the current music-stream volume so unMuteAudio can restore it even if the user
     * never muted.
     */
    private void initAudio() {
        this._am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        this._volume = this._am.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Wires the video's tap, completion, prepared and mute handlers, starts the optional skip
     * timer, and sizes the video from its first frame. Playback itself begins in onResume.
     */
    private void initVideoView(String path) {
        this.videoView = findViewById(R.id.video);
        this.muteButton = findViewById(R.id.mute_button);
        Drawable d = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_on, null);
        this.muteButton.setImageDrawable(d);
        this.videoView.setVideoPath(path);
        this.stopPosition = 0;
        this.videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN is handled. Every other touch event returns false.
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                if (System.currentTimeMillis() >= MRGSAdvertisingActivity.this._disableClicksUntil) {
                    MRGSAdvertisingActivity.this.skipped = false;
                    MRGSAdvertisingActivity.this.closeActivity(true);
                    return true;
                }
                return true;
            }
        });
        // On completion the ad is no longer a skip. When an end-card image exists the video and
        // mute button are hidden and the image is shown, with the close button moved to its
        // corner; otherwise the close button goes on the video.
        this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                MRGSAdvertisingActivity.this.skipped = false;
                if (MRGSAdvertisingActivity.this.imageView != null) {
                    MRGSAdvertisingActivity.this.videoView.setVisibility(View.GONE);
                    MRGSAdvertisingActivity.this.muteButton.setVisibility(View.GONE);
                    MRGSAdvertisingActivity.this.imageView.setVisibility(View.VISIBLE);
                    MRGSAdvertisingActivity.this.positionCloseButtonInView(MRGSAdvertisingActivity.this.imageView, MRGSAdvertisingActivity.this.closeButton);
                } else {
                    MRGSAdvertisingActivity.this.positionCloseButtonInView(MRGSAdvertisingActivity.this.videoView, MRGSAdvertisingActivity.this.closeButton);
                }
                MRGSAdvertisingActivity.this.closeButton.setVisibility(View.VISIBLE);
            }
        });
        // The prepared player's duration sets how long to wait before the show event is sent.
        this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer _player) {
                MRGSAdvertisingActivity.this._mediaPlayer = _player;
                MRGSAdvertisingActivity.this.initSendShowEventTimer(_player.getDuration());
            }
        });
        this.muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MRGSAdvertisingActivity.this._muted) {
                    MRGSAdvertisingActivity.this.unMuteAudio();
                } else {
                    MRGSAdvertisingActivity.this.muteAudio();
                }
            }
        });
        // Using the full duration as the tick interval makes the timer fire only onFinish; for
        // example, 5 skip seconds reveals the close button after 5000 ms. With 0 the close button
        // appears only when playback completes.
        if (this._skipSeconds > 0) {
            this._timer = new CountDownTimer(1000 * this._skipSeconds, 1000 * this._skipSeconds) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    MRGSAdvertisingActivity.this.positionCloseButtonInView(MRGSAdvertisingActivity.this.videoView, MRGSAdvertisingActivity.this.closeButton);
                    MRGSAdvertisingActivity.this.closeButton.setVisibility(View.VISIBLE);
                }
            }.start();
        }
        this.videoSize = getVideoSize(path);
        // Without a readable frame the video cannot be sized, so the activity closes at once and
        // reports a non-click close.
        if (this.videoSize != null) {
            positionViewInCenterOfRootView(this.videoView, this.videoSize.width(), this.videoSize.height());
            positionMuteButtonInView(this.videoView, this.muteButton);
            return;
        }
        closeActivity(false);
    }

    /**
     * Waits for a fraction of the video's length before sending the show event. For example, a
     * 30000 ms video with a send time of 0.5 fires after 15000 ms. A send time of zero or less
     * starts no timer, leaving the event to closeActivity.
     */
    private void initSendShowEventTimer(int milliseconds) {
        if (this.campaign.getSendTime() > 0.0d) {
            long showEventtime = (int) (milliseconds * this.campaign.getSendTime());
            this._sendCampaignShowEventTimer = new CountDownTimer(showEventtime, showEventtime) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    MRGSAdvertisingActivity.this.sendShowCampaignEvent(false);
                }
            }.start();
        }
    }

    /**
     * Starts the video variant; the campaign travels as JSON and is rebuilt in onCreate.
     * cleanStart must be set before startActivity so the new instance accepts the launch.
     */
    public static void showVideo(Activity activity, MRGSAdvertisingCampaign campaign, boolean usefullscreen, String payload) {
        Intent intent = new Intent(activity, MRGSAdvertisingActivity.class);
        intent.putExtra("video", true);
        intent.putExtra("fullscreen", usefullscreen);
        intent.putExtra("campaign", campaign.toMRGSMap().asJsonString());
        intent.putExtra("payload", payload);
        // A new-task flag is set so the activity can be started from the given context outside its
        // current task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cleanStart = true;
        activity.startActivity(intent);
    }

    /**
     * Same as showVideo but with the video extra false, which selects the image-only layout.
     */
    public static void showStatic(Activity activity, MRGSAdvertisingCampaign campaign, boolean usefullscreen, String payload) {
        Intent intent = new Intent(activity, MRGSAdvertisingActivity.class);
        intent.putExtra("video", false);
        intent.putExtra("fullscreen", usefullscreen);
        intent.putExtra("campaign", campaign.toMRGSMap().asJsonString());
        intent.putExtra("payload", payload);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cleanStart = true;
        activity.startActivity(intent);
    }

    /**
     * Reads the volume again just before zeroing so unMuteAudio restores the level the user had at
     * that moment. This changes the device-wide music stream, not only this player.
     */
    private void muteAudio() {
        this._muted = true;
        if (this.muteButton != null) {
            Drawable d = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_off, null);
            this.muteButton.setImageDrawable(d);
        }
        if (this._am != null) {
            this._volume = this._am.getStreamVolume(AudioManager.STREAM_MUSIC);
            this._am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
    }

    /**
     * Restores the saved music-stream volume and the sound-on icon; closeActivity calls this on
     * every exit. For static ads both the button and the audio manager are null, so it only clears
     * the flag.
     */
    private void unMuteAudio() {
        this._muted = false;
        if (this.muteButton != null) {
            Drawable d = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_on, null);
            this.muteButton.setImageDrawable(d);
        }
        if (this._am != null) {
            this._am.setStreamVolume(AudioManager.STREAM_MUSIC, this._volume, 0);
        }
    }

    /**
     * Saves the position before pausing so onResume can continue from the same point.
     */
    protected void onPause() {
        super.onPause();
        if (this.videoView != null) {
            this.stopPosition = this.videoView.getCurrentPosition();
            this.videoView.pause();
        }
    }

    /**
     * Also runs on the first resume after onCreate, which is where video playback first starts.
     */
    protected void onResume() {
        super.onResume();
        if (this.videoView != null) {
            if (this.stopPosition != 0) {
                this.videoView.seekTo(this.stopPosition);
            }
            this.videoView.start();
        }
    }

    /**
     * Clearing the intent drops the campaign extras. If the activity stops without finishing, for
     * example because the user left the app, it closes as a non-click and reports the ad as
     * uncompleted.
     */
    protected void onStop() {
        setIntent(new Intent());
        if (!isFinishing()) {
            closeActivity(false, true);
        }
        super.onStop();
    }

    /**
     * Fixes the requested orientation to whatever the screen shows now. On API 26 nothing is
     * locked and onConfigurationChanged redoes the layout instead.
     */
    public void lockScreenOrientation() {
        int orientation;
        if (Build.VERSION.SDK_INT == 26) {
            return;
        }
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Configuration configuration = getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // The natural orientation counts as landscape when a 0 or 180 degree rotation shows a
        // landscape configuration, or a 90 or 270 degree rotation shows a portrait one. Each
        // branch then maps the current rotation to a fixed requested orientation. Any other
        // rotation value leaves the orientation unlocked.
        boolean displayAsLand = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean phoneSizedDeviceLand = configuration.orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);
        boolean defaultDeviceLand = displayAsLand || phoneSizedDeviceLand;
        if (defaultDeviceLand) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                default:
                    return;
            }
        } else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    return;
            }
        }
        setRequestedOrientation(orientation);
    }

    /**
     * Only on API 26, where the orientation is not locked, the content and buttons are re-centred
     * for the new screen size. The close button is moved only if its host view is visible (0 is
     * View.VISIBLE).
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Build.VERSION.SDK_INT == 26 && this.videoView != null) {
            positionViewInCenterOfRootView(this.videoView, this.videoSize.width(), this.videoSize.height());
            positionMuteButtonInView(this.videoView, this.muteButton);
            if (this.videoView.getVisibility() == 0) {
                positionCloseButtonInView(this.videoView, this.closeButton);
            }
        }
        if (Build.VERSION.SDK_INT == 26 && this.imageView != null) {
            positionViewInCenterOfRootView(this.imageView, this.imageSize.width(), this.imageSize.height());
            if (this.imageView.getVisibility() == 0) {
                positionCloseButtonInView(this.imageView, this.closeButton);
            }
        }
    }

    /**
     * Back closes the ad only once the close button is visible; before that the press is
     * swallowed, since the default handling is never called.
     */
    public void onBackPressed() {
        if (this.closeButton.getVisibility() == 0) {
            closeActivity(false);
        }
    }

    /**
     * Cancels the skip timer so it cannot touch views after the activity is gone.
     */
    protected void onDestroy() {
        if (this._timer != null) {
            this._timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Queues a completion request carrying the campaign id, sub id, the given flag, the caller's
     * payload and the user agent (an empty string when none), then records the campaign in the
     * advert history. Repeat calls do nothing.
     */
    private void sendShowCampaignEvent(boolean backOpenend) {
        if (!this.showEventAlreadySent) {
            this.showEventAlreadySent = true;
            String ua = DeviceUtils.getUserAgent(this).orElse("");
            MRGSTransferManager.addToSendingBuffer(AdvertisingCompleteRequest.createRequest(this.campaign.getId(), this.campaign.getSubId(), backOpenend, this._payload, ua));
            AdvertHistoryManager.getInstance().saveCampaign(this.campaign);
        }
    }

    /**
     * Closes without marking the ad as uncompleted.
     */
    private void closeActivity(boolean act) {
        closeActivity(act, false);
    }

    /**
     * Broadcasts the result, opens the link on click and finishes. For example, closing a video
     * with the close button before it completes gives clicked false, skipped true and uncompleted
     * false; tapping the video gives clicked true and skipped false.
     */
    private void closeActivity(boolean act, boolean backGround) {
        Intent intent = new Intent(ACTION_CALLBACK);
        intent.putExtra(CLICKED, act);
        intent.putExtra(SKIPPED, !act && this.skipped);
        intent.putExtra(UNCOMPLETED, backGround);
        // For video, the show event is sent here if the timer has not sent it already, flagged
        // with whether the ad was skipped.
        if (this.videoAd) {
            sendShowCampaignEvent(this.skipped);
        }
        // A click with no link still closes and reports the click, but opens nothing.
        if (act && this._url != null) {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(this._url)));
        }
        // Volume is restored before the broadcast, so listeners see the user's original sound
        // level.
        unMuteAudio();
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }
}
