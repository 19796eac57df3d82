/*
 * Shows a one-button alert with the given title and message in the COPPA alert theme. Because it
 * is not cancelable, back presses and outside taps don't close it; only the OK button dismisses
 * it.
 */
package games.my.mrgs.coppa.internal.utils;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import games.my.mrgs.gdpr.R;

public class AlertUtils {

    public static void showAlert(@NonNull Activity activity, @NonNull String title, @NonNull String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity, R.style.CoppaAlertTheme);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertBuilder.show();
    }
}
