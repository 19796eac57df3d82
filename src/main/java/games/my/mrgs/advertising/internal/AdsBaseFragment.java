package games.my.mrgs.advertising.internal;

import android.app.DialogFragment;

/**
 * Common base of the dialogs that show an ad.
 */
public abstract class AdsBaseFragment extends DialogFragment {
}
