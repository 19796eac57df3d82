package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Intent;

/**
 * Hears the activity results that the game hands to MRGService.onActivityResult.
 */
public interface OnActivityResultListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
