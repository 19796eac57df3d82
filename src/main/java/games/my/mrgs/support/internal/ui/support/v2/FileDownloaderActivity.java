/*
 * A short-lived activity that saves a file offered by the support web page into the public
 * Downloads folder through the system DownloadManager. startDownload packs the URL, user agent,
 * content disposition, MIME type and widget config into one nested Bundle. onCreate checks that
 * Bundle and, below Android Q when write-storage permission is missing, runs a permission flow
 * before downloadFile queues the download: a rationale dialog, a system request, or a dialog that
 * opens the app's settings page. A shared-preferences flag records that the rationale was shown
 * once, so that later refusals lead to the settings dialog instead of a new system request.
 */
package games.my.mrgs.support.internal.ui.support.v2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.internal.common.StartDownloadFileReceiver;
import games.my.mrgs.support.internal.utils.LocalizationUtils;
import games.my.mrgs.support.internal.utils.PermissionUtils;
import games.my.mrgs.utils.MRGSSharedPreferences;

public class FileDownloaderActivity extends Activity {

    private static final String TAG = FileDownloaderActivity.class.getSimpleName();

    /**
     * Request code for the runtime permission dialog; onRequestPermissionsResult handles only this
     * code and passes all others to super.
     */
    private static final int REQUEST_PERMISSION = 1002;

    /**
     * Request code for the app-details settings screen; when the user returns, onActivityResult
     * checks the permission again.
     */
    private static final int RESULT_FOR_REQUEST_SETTING = 1011;

    private static final int RESULT_FOR_REQUEST_RATIONAL = 1009;

    /**
     * Keys inside the nested Bundle, which is itself stored in the intent under EXTRA_DATA.
     */
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_CONTENT_DISPOSITION = "contentDisposition";
    private static final String EXTRA_MIME_TYPE = "mimeType";
    private static final String EXTRA_USER_AGENT = "userAgent";
    private static final String EXTRA_WIDGET_CONFIG = "widgetConfig";
    private static final String EXTRA_DATA = "data";

    /**
     * Both fields are set in onCreate, which finishes before any dialog or download if either one
     * is missing.
     */
    private MRGSMyGamesSupportWidgetConfig config;
    private String url;

    /**
     * Reads the nested Bundle again for the MIME type, user agent and disposition. A missing MIME
     * type or user agent becomes an empty string. Every call ends by finishing the activity.
     */
    private void downloadFile() {
        Bundle data = getIntent().getParcelableExtra(EXTRA_DATA);
        if (data == null) {
            finish();
            return;
        }
        String mimeType = data.getString(EXTRA_MIME_TYPE, "");
        String userAgent = data.getString(EXTRA_USER_AGENT, "");
        String contentDisposition = data.getString(EXTRA_CONTENT_DISPOSITION);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setMimeType(mimeType);
        request.addRequestHeader("User-Agent", userAgent);
        // Copies the WebView cookies for this URL so the download manager's request carries the
        // same session as the support page.
        request.addRequestHeader("Cookie", android.webkit.CookieManager.getInstance().getCookie(url));
        request.setDescription("Downloading file...");
        // The name guessed from the URL, disposition and MIME type serves as both the notification
        // title and the file name in Downloads.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        request.setTitle(fileName);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        dm.enqueue(request);
        // Broadcasts the URL's last path segment, so ".../files/123" sends "123", which lets the
        // support screen report that the download has started.
        StartDownloadFileReceiver.sendEvent(this, uri.getLastPathSegment());
        finish();
    }

    /**
     * Asks only when the permission is not yet granted. The answer arrives in
     * onRequestPermissionsResult under REQUEST_PERMISSION.
     */
    private void requestPermission() {
        if (!PermissionUtils.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
        }
    }

    private void showRequestPermissionRationale() {
        AlertDialog.Builder builder;
        // The Material light alert theme exists only from Lollipop, so older devices use the
        // default dialog theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this);
        } else {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        // The texts come from the config's localization, so this dialog must only be shown after
        // onCreate has set config.
        String title = LocalizationUtils.getWritePermissionRationaleTitle(this, config.getLocalization());
        String message = LocalizationUtils.getWritePermissionRationaleMessage(this, config.getLocalization());
        String positiveBtn = LocalizationUtils.getWritePermissionRationaleOkButton(this, config.getLocalization());
        String negativeBtn = LocalizationUtils.getWritePermissionRationaleCancelButton(this, config.getLocalization());
        // The positive button asks the system for the permission. The negative button or a cancel
        // closes the activity without downloading.
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(positiveBtn, (dialog, which) -> requestPermission())
                .setNegativeButton(negativeBtn, (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish());

        AlertDialog dialog = builder.create();
        // Touches outside the dialog do not dismiss it. Back still cancels it because it is
        // cancelable, and a cancel finishes the activity.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showSettingWindow() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this);
        } else {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        String title = LocalizationUtils.getWritePermissionSettingsTitle(this, config.getLocalization());
        String message = LocalizationUtils.getWritePermissionSettingsMessage(this, config.getLocalization());
        String positiveBtn = LocalizationUtils.getWritePermissionSettingsSettingsButton(this, config.getLocalization());
        String negativeBtn = LocalizationUtils.getWritePermissionSettingsCancelButton(this, config.getLocalization());
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(positiveBtn, (dialog, which) -> {
                    // Opens this app's details page. The "package:" URI selects the page for the
                    // current package.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, RESULT_FOR_REQUEST_SETTING);
                })
                .setNegativeButton(negativeBtn, (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish());

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_FOR_REQUEST_RATIONAL) {
            if (resultCode == RESULT_OK) {
                requestPermission();
            } else {
                finish();
            }
            return;
        }
        if (requestCode == RESULT_FOR_REQUEST_SETTING) {
            // The user may or may not have granted the permission in settings, so the download
            // runs only if it is granted now.
            if (PermissionUtils.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                downloadFile();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getIntent().getParcelableExtra(EXTRA_DATA);
        if (data == null) {
            MRGSLog.vp(TAG + " Bundle is null");
            finish();
            return;
        }
        url = data.getString(EXTRA_URL);
        if (TextUtils.isEmpty(url)) {
            MRGSLog.vp(TAG + " Url cannot be null or empty");
            finish();
            return;
        }
        config = data.getParcelable(EXTRA_WIDGET_CONFIG);
        if (config == null) {
            MRGSLog.vp(TAG + " WidgetConfig is null.");
            finish();
            return;
        }
        // The permission flow runs only below Android Q and only while write access is missing. On
        // Q and later, or once access is granted, the download starts at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !PermissionUtils.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // A true answer here means the user refused earlier. The stored flag remembers this,
            // so a later false answer is read as a lasting refusal rather than a first request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                MRGSSharedPreferences.newInstance(this, "permissions")
                        .edit()
                        .putBoolean("permissionRationaleShowed", true)
                        .apply();
                showRequestPermissionRationale();
            } else {
                // If the flag was never set, the permission has never been refused, so the system
                // dialog is shown directly. Otherwise the user is sent to the settings dialog.
                boolean shown = MRGSSharedPreferences.newInstance(this, "permissions").getBoolean("permissionRationaleShowed", false);
                if (!shown) {
                    requestPermission();
                } else {
                    showSettingWindow();
                }
            }
        } else {
            downloadFile();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_PERMISSION) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Only one permission is requested, so exactly one granted result is expected. An empty
        // array, which a cancelled prompt can return, or a refusal closes the activity.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadFile();
        } else {
            finish();
        }
    }

    /**
     * Entry point for callers. Every value travels in one Bundle under EXTRA_DATA, which onCreate
     * and downloadFile read back.
     */
    static void startDownload(@NonNull Context context,
                              @NonNull String url,
                              @NonNull String userAgent,
                              @NonNull String contentDisposition,
                              @NonNull String mimeType,
                              @NonNull MRGSMyGamesSupportWidgetConfig config) {
        Bundle data = new Bundle();
        data.putString(EXTRA_URL, url);
        data.putString(EXTRA_USER_AGENT, userAgent);
        data.putString(EXTRA_CONTENT_DISPOSITION, contentDisposition);
        data.putString(EXTRA_MIME_TYPE, mimeType);
        data.putParcelable(EXTRA_WIDGET_CONFIG, config);
        Intent intent = new Intent(context, FileDownloaderActivity.class);
        intent.putExtra(EXTRA_DATA, data);
        context.startActivity(intent);
    }
}
