/*
 * Resolves the user-facing text for the support widget's error dialog and write-permission
 * dialogs. Each getter returns the matching text from the given localization when that object is
 * non-null and the text is non-empty. Otherwise it falls back to the library's string resource, so
 * callers always get usable text. The cancel buttons of both permission dialogs share one generic
 * cancel resource.
 */
package games.my.mrgs.support.internal.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.support.MRGSMyGamesSupportLocalization;
import games.my.mrgs.support.R;
import games.my.mrgs.utils.MRGSStringUtils;

public final class LocalizationUtils {

    /**
     * The private constructor blocks instantiation, since the class holds only static helpers.
     */
    private LocalizationUtils() { }

    @NonNull
    public static String getErrorDialogButton(@NonNull Context context, MRGSMyGamesSupportLocalization localization) {
        // A null localization or empty custom text selects the resource; for example, a
        // localization whose button text is "" still yields the default label.
        if (localization != null && MRGSStringUtils.isNotEmpty(localization.getErrorDialogButton())) {
            return localization.getErrorDialogButton();
        }
        return context.getString(R.string.mrgs_support_error_dialog_button);
    }

    @NonNull
    public static String getErrorDialogMessage(@NonNull Context context, MRGSMyGamesSupportLocalization localization) {
        // The custom message is used only when non-empty; otherwise the bundled default message
        // resource applies.
        if (localization != null && MRGSStringUtils.isNotEmpty(localization.getErrorDialogMessage())) {
            return localization.getErrorDialogMessage();
        }
        return context.getString(R.string.mrgs_support_error_dialog_message);
    }

    @NonNull
    public static String getErrorDialogTitle(@NonNull Context context, MRGSMyGamesSupportLocalization localization) {
        if (localization != null && MRGSStringUtils.isNotEmpty(localization.getErrorDialogTitle())) {
            return localization.getErrorDialogTitle();
        }
        return context.getString(R.string.mrgs_support_error_dialog_title);
    }

    @NonNull
    public static String getWritePermissionRationaleCancelButton(@NonNull Context context, MRGSMyGamesSupportLocalization localization) {
        // Shares the generic cancel resource with the settings dialog's cancel button, so changing
        // that resource affects both dialogs.
        if (localization != null && MRGSStringUtils.isNotEmpty(localization.getWritePermissionRationaleCancelButton())) {
            return localization.getWritePermissionRationaleCancelButton();
        }
        return context.getString(R.string.mrgs_support_cancel);
    }

    @NonNull
    public static String getWritePermissionRationaleMessage(@NonNull Context context, MRGSMyGamesSupportLocalization localization) {
        if (localization != null && MRGSStringUtils.isNotEmpty(localization.getWritePermissionRationaleMessage())) {
            return localization.getWritePermissionRationaleMessage();
        }
        return context.getString(R.string.mrgs_support_write_permission_rationale_message);
    }

    @NonNull
    public static String getWritePermissionRationaleOkButton(@NonNull Context context, MRGSMyGamesSupportLocalization localization) {
        // Falls back to the generic OK resource rather than a dialog-specific string.
        if (localization != null && MRGSStringUtils.isNotEmpty( localization.getWritePermissionRationaleOkButton())) {
            return localization.getWritePermissionRationaleOkButton();
        }
        return context.getString(R.string.mrgs_support_ok);
    }

    @NonNull
    public static String getWritePermissionRationaleTitle(@NonNull Context context, MRGSMyGamesSupportLocalization localization) {
        if (localization != null && MRGSStringUtils.isNotEmpty(localization.getWritePermissionRationaleTitle())) {
            return localization.getWritePermissionRationaleTitle();
        }
        return context.getString(R.string.mrgs_support_write_permission_rationale_title);
    }

    @NonNull
    public static String getWritePermissionSettingsCancelButton(@NonNull Context context, MRGSMyGamesSupportLocalization localization) {
        // Uses the same generic cancel resource as the rationale dialog's cancel button.
        if (localization != null && MRGSStringUtils.isNotEmpty(localization.getWritePermissionSettingsCancelButton())) {
            return localization.getWritePermissionSettingsCancelButton();
        }
        return context.getString(R.string.mrgs_support_cancel);
    }

    public static String getWritePermissionSettingsMessage(@NonNull Context context, MRGSMyGamesSupportLocalization localization) {
        // Follows the same rule as the other getters: non-empty custom text first, otherwise the
        // settings-message resource.
        if (localization != null && MRGSStringUtils.isNotEmpty(localization.getWritePermissionSettingsMessage())) {
            return localization.getWritePermissionSettingsMessage();
        }
        return context.getString(R.string.mrgs_support_write_permission_settings_message);
    }

    @NonNull
    public static String getWritePermissionSettingsSettingsButton(@NonNull Context context, MRGSMyGamesSupportLocalization localization) {
        // Defaults to the generic settings label used for the button that leads to system
        // settings.
        if (localization != null && MRGSStringUtils.isNotEmpty(localization.getWritePermissionSettingsSettingsButton())) {
            return localization.getWritePermissionSettingsSettingsButton();
        }
        return context.getString(R.string.mrgs_support_settings);
    }

    @NonNull
    public static String getWritePermissionSettingsTitle(@NonNull Context context, MRGSMyGamesSupportLocalization localization) {
        if (localization != null && MRGSStringUtils.isNotEmpty(localization.getWritePermissionSettingsTitle())) {
            return localization.getWritePermissionSettingsTitle();
        }
        return context.getString(R.string.mrgs_support_write_permission_settings_title);
    }
}
