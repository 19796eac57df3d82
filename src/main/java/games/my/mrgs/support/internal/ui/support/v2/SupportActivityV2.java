/*
 * Opens the support widget in its own activity. start packs the widget config and result receiver
 * into the intent, and onCreate reads them back, applies fullscreen, reuses or adds
 * SupportFragmentV2 by its tag, and wires a fresh presenter to it with a repository built from the
 * config. Back presses reach the fragment before the activity.
 */
package games.my.mrgs.support.internal.ui.support.v2;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.internal.ui.BaseFragment;
import games.my.mrgs.support.internal.ui.support.data.MyGamesSupportRepository;

import java.util.ArrayList;

/**
 * Hosts SupportFragmentV2 and gives it a presenter, again after a recreation. The result receiver
 * hears how the widget ended (see SupportFragmentV2).
 */
public class SupportActivityV2 extends Activity {

    private static final String TAG = SupportActivityV2.class.getSimpleName();

    /**
     * start writes the extras under these keys and onCreate reads them back, so both sides must
     * use the same names.
     */
    private static final String EXTRA_WIDGET_CONFIG = "widgetConfig";
    private static final String EXTRA_RESULT_RECEIVER = "resultReceiver";

    /**
     * The config and the receiver travel as Parcelable extras of the intent, so a recreated
     * activity reads them again from the same intent.
     */
    public static void start(@NonNull Activity activity,
                             @NonNull MRGSMyGamesSupportWidgetConfig config,
                             @NonNull ResultReceiver resultReceiver) {
        Intent intent = new Intent(activity, SupportActivityV2.class);
        intent.putExtra(EXTRA_WIDGET_CONFIG, config);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRGSMyGamesSupportWidgetConfig config = getIntent().getParcelableExtra(EXTRA_WIDGET_CONFIG);
        ResultReceiver resultReceiver = getIntent().getParcelableExtra(EXTRA_RESULT_RECEIVER);
        // Without both extras there is nothing to show and nowhere to report the outcome, so the
        // activity closes at once rather than running half set up.
        if (config == null || resultReceiver == null) {
            MRGSLog.vp(TAG + " WidgetConfig or ResultReceiver is null.");
            finish();
            return;
        }
        if (config.isFullscreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // After a recreation the fragment manager has already restored the fragment under this
        // tag; adding another would stack a second copy over android.R.id.content.
        SupportFragmentV2 fragment = (SupportFragmentV2) getFragmentManager().findFragmentByTag(SupportFragmentV2.TAG);
        if (fragment == null) {
            fragment = SupportFragmentV2.newInstance();
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment, SupportFragmentV2.TAG).commit();
        }
        // No login module of this SDK shares its social credentials; only the config's are sent.
        SupportPresenterV2.newInstance(fragment, new MyGamesSupportRepository(config), config,
                MRGSDevice.getInstance(), ArrayList::new, resultReceiver);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getFragmentManager().findFragmentByTag(SupportFragmentV2.TAG);
        // Default back handling runs when no BaseFragment is found under the tag, as after an
        // early finish in onCreate, or when the fragment declines the press.
        if (!(fragment instanceof BaseFragment) || !((BaseFragment) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }
}
