/*
 * Turns the device's current day or night setting into a concrete widget theme.
 */
package games.my.mrgs.support.internal.utils;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import games.my.mrgs.support.MRGSMyGamesSupport;

public final class ThemeUtils {

    private ThemeUtils() { }

    /**
     * DARK when the system is in night mode, else LIGHT; never SYSTEM.
     */
    @NonNull
    public static MRGSMyGamesSupport.WidgetTheme getCurrentOsTheme(@NonNull Context context) {
        // Masking uiMode keeps only the night bits, so UI_MODE_NIGHT_NO and
        // UI_MODE_NIGHT_UNDEFINED both fall through to LIGHT.
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES
                ? MRGSMyGamesSupport.WidgetTheme.DARK
                : MRGSMyGamesSupport.WidgetTheme.LIGHT;
    }
}
