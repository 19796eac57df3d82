/*
 * Runs the runtime permission flow on Android 6 and later for two numeric permission types: 1 maps
 * to GET_ACCOUNTS and 2 maps to WRITE_EXTERNAL_STORAGE. requestPermission stores the dialog
 * strings in a static field and then posts checkPermissions to the UI thread. checkPermissions
 * either shows a rationale dialog, whose OK button issues the request, or issues the request at
 * once. onRequestPermissionsResult receives the system's answer and reads the same static state. A
 * denial can lead to a dialog that opens the app settings, and a grant is reported to JniBridge on
 * the GL thread.
 */
package ru.pelraro.games.BattleCore;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

public class Permissions {

    private static String TAG = "ru.pelraro.games.BattleCore.Permissions";

    /**
     * Replaced on every requestPermission call and read later by onRequestPermissionsResult, so
     * the settings dialog always uses the strings of the most recent request.
     */
    private static Localizations localizations;
    /**
     * Records whether the latest check showed the rationale dialog before requesting;
     * onRequestPermissionsResult only offers the settings dialog after a denial when this is
     * false.
     */
    private static boolean rationaleShowedFromCheck;

    /**
     * Passed to requestPermissions in both request paths. Results carrying any other code are ignored by
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_ASK_PERMISSION = 2156342;

    /**
     * Runs on the UI thread, posted by requestPermission, because it may build a dialog. When
     * the rationale is to be shown, the request is deferred to the dialog's OK button; otherwise it is issued
     * directly. Both branches set rationaleShowedFromCheck first.
     */
    private static void checkPermissions(final String permissionName, final Localizations localizations) {
        // Failures in the rationale check or while building the dialog are only logged; nothing is
        // retried and no result callback follows.
        try {
            if (ActivityCompat.shouldShowRequestPermissionRationale(BattleCoreActivity.getActivity(), permissionName)) {
                rationaleShowedFromCheck = true;
                showRationaleWindow(permissionName, localizations);
            } else {
                rationaleShowedFromCheck = false;
                try {
                    // Single-element array; onRequestPermissionsResult only acts on results whose
                    // length is 1 and whose request code matches this one.
                    ActivityCompat.requestPermissions(BattleCoreActivity.getActivity(), new String[]{permissionName}, REQUEST_CODE_ASK_PERMISSION);
                } catch (Exception e) {
                    Log.e(TAG, "BattleCoreActivity.checkPermissions inner error: " + e.toString());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "BattleCoreActivity.checkPermissions error: " + e.toString());
        }
    }

    /**
     * Below API 23 the method returns true without checking, since runtime grants do not exist
     * there. An unknown type is logged and yields false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    static boolean hasPermission(int permissionType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        String permissionString = permissionNameByType(permissionType);
        if (permissionString == null) {
            Log.e(TAG, "BattleCoreActivity.hasPermission unknown permissionType " + permissionType);
            return false;
        }

        // Fallback if checkSelfPermission throws; it never equals PERMISSION_GRANTED, so a failed
        // check reads as not granted.
        int result = -1;
        try {
            result = BattleCoreActivity.getActivity().checkSelfPermission(permissionString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both checks below are independent, and each one requires exactly one permission in the
     * result. A denial can show the settings dialog, and a grant notifies native code; a result
     * that is neither does nothing.
     */
    static void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        if (requestCode != REQUEST_CODE_ASK_PERMISSION) {
            return;
        }

        // Denied with "don't ask again": offer to open the app settings instead
        if (permissions.length == 1 &&
                grantResults[0] == PackageManager.PERMISSION_DENIED &&
                !ActivityCompat.shouldShowRequestPermissionRationale(BattleCoreActivity.getActivity(), permissions[0]) &&
                !rationaleShowedFromCheck) {
            // A null permission name switches showRationaleWindow to settings mode, which uses the
            // settings text and an OK button that opens this app's details page.
            showRationaleWindow(null, localizations);
        }

        if (permissions.length == 1 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Maps the name back to its numeric type; an unexpected name gives -1 and stops here,
            // so native code only ever receives 1 or 2.
            final int permissionType = permissionTypeByName(permissions[0]);
            if (permissionType == -1) {
                return;
            }
            // Posts the grant to the GL thread rather than calling JniBridge from the UI thread.
            BattleCoreActivity.getActivity().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    JniBridge.permissionGranted(permissionType);
                }
            });
        }
    }

    /**
     * Inverse of permissionNameByType; any other name returns -1.
     */
    private static int permissionTypeByName(String permissionName) {
        if (permissionName.equals(Manifest.permission.GET_ACCOUNTS)) {
            return 1;
        }

        if (permissionName.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return 2;
        }

        return -1;
    }

    /**
     * The eight strings after permType fill Localizations. The first five drive the rationale
     * dialog and the last three drive the settings dialog. Below API 23 the call only logs, and no
     * callback ever follows.
     */
    static void requestPermission(
            int permType,
            String rationaleHeader,
            String rationaleDescription,
            String rationaleOkButton,
            String rationaleCancelButton,
            String rationaleCanceledToast,

            String rationaleSettingsDescription,
            String rationaleSettingsOkButton,
            String rationaleSettingsCanceledToast
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.e(TAG, "requestPermission not supported on android version < 6");
            return;
        }

        try {
            final String permissionString = permissionNameByType(permType);
            if (permissionString == null) {
                Log.e(TAG, "Permissions.requestPermission unknown permissionType " + permType);
                return;
            }

            // Stored before posting so that both the posted check and any later result handler see
            // these strings.
            localizations = new Localizations(
                    rationaleHeader,
                    rationaleDescription,
                    rationaleOkButton,
                    rationaleCancelButton,
                    rationaleCanceledToast,
                    rationaleSettingsDescription,
                    rationaleSettingsOkButton,
                    rationaleSettingsCanceledToast);

            Log.d(TAG, "Request permissions: " + permissionString);
            // Building an AlertDialog requires the UI thread, so the check is posted there and
            // this method returns before anything is shown.
            BattleCoreActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkPermissions(permissionString, localizations);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "BattleCoreActivity.requestPermission error: " + e.toString());
        }
    }

    /**
     * A non-null permissionName gives rationale mode: rationale text, and an OK button that
     * requests the permission again. Null gives settings mode: settings text, and an OK button
     * that opens the app settings. The title is the same in both modes. The cancel button and a
     * back-key cancel show the same mode-specific toast.
     */
    private static void showRationaleWindow(final String permissionName, Localizations localizations) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(BattleCoreActivity.getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert));
        builder.setCancelable(true)
                .setTitle(localizations.rationaleHeader)
                .setMessage(permissionName == null ? localizations.rationaleSettingsDescription : localizations.rationaleDescription)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNegativeButton(localizations.rationaleCancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(BattleCoreActivity.getActivity(), permissionName == null ?
                                localizations.rationaleSettingsCanceledToast :
                                localizations.rationaleCanceledToast, Toast.LENGTH_SHORT).show();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Toast.makeText(BattleCoreActivity.getActivity(), permissionName == null ?
                                localizations.rationaleSettingsCanceledToast :
                                localizations.rationaleCanceledToast, Toast.LENGTH_SHORT).show();
                    }
                });

        if (permissionName == null) {
            builder.setPositiveButton(localizations.rationaleSettingsOkButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // Builds a "package:<this app's package name>" URI, so the settings screen
                    // opens on this app's own page.
                    i.setData(Uri.fromParts("package", BattleCoreActivity.getActivity().getPackageName(), null));
                    BattleCoreActivity.getActivity().startActivityForResult(i, 124452);
                }
            });
        } else {
            builder.setPositiveButton(localizations.rationaleOkButton, new DialogInterface.OnClickListener() {
                @Override
                @TargetApi(23)
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        ActivityCompat.requestPermissions(BattleCoreActivity.getActivity(), new String[]{permissionName}, REQUEST_CODE_ASK_PERMISSION);
                    } catch (Exception e) {
                        Log.e(TAG, "BattleCoreActivity.checkPermissions inner error: " + e.toString());
                    }
                }
            });
        }

        AlertDialog alert = builder.create();
        // Taps outside the dialog do not dismiss it, but setCancelable(true) still lets the back
        // key cancel it, which triggers the onCancel toast.
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * Returns null for any type other than 1 or 2; both callers log that case and stop.
     */
    private static String permissionNameByType(int permType) {
        if (permType == 1) {
            return Manifest.permission.GET_ACCOUNTS;
        }

        if (permType == 2) {
            return Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }

        return null;
    }

    /**
     * Plain holder for the eight dialog strings; values are not checked and are passed to the
     * dialog and toasts exactly as given.
     */
    private static class Localizations {

        String rationaleHeader;
        String rationaleDescription;
        String rationaleOkButton;
        String rationaleCancelButton;
        String rationaleCanceledToast;

        String rationaleSettingsDescription;
        String rationaleSettingsOkButton;
        String rationaleSettingsCanceledToast;

        Localizations(
                String rationaleHeader,
                String rationaleDescription,
                String rationaleOkButton,
                String rationaleCancelButton,
                String rationaleCanceledToast,

                String rationaleSettingsDescription,
                String rationaleSettingsOkButton,
                String rationaleSettingsCanceledToast
        ) {
            this.rationaleHeader = rationaleHeader;
            this.rationaleDescription = rationaleDescription;
            this.rationaleOkButton = rationaleOkButton;
            this.rationaleCancelButton = rationaleCancelButton;
            this.rationaleCanceledToast = rationaleCanceledToast;

            this.rationaleSettingsDescription = rationaleSettingsDescription;
            this.rationaleSettingsOkButton = rationaleSettingsOkButton;
            this.rationaleSettingsCanceledToast = rationaleSettingsCanceledToast;
        }
    }

}
