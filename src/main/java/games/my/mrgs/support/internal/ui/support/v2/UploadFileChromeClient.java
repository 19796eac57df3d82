/*
 * Lets a WebView page pick images or video by routing WebView file-chooser requests through a
 * listener that launches a chooser Intent. onShowFileChooser stores a multi-Uri callback, and the
 * openFileChooser overloads store a single-Uri callback. The host must forward its activity result
 * to onActivityResult. That method delivers the chosen Uris to the pending callback and clears it,
 * and it ignores other request codes or results arriving when no callback is pending.
 */
package games.my.mrgs.support.internal.ui.support.v2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;

class UploadFileChromeClient extends WebChromeClient {

    public interface OnUploadFileListener {

        void onUploadFile(@NonNull Intent intent, int requestCode);

    }

    private static final String TAG = UploadFileChromeClient.class.getSimpleName();

    private OnUploadFileListener listener;

    /**
     * The listener receives this request code, and onActivityResult ignores results carrying any
     * other code.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10276;

    /**
     * Pending WebView callbacks for the single-Uri and multi-Uri paths; each is nulled once
     * answered.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;

    UploadFileChromeClient(OnUploadFileListener listener) {
        this.listener = listener;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int resultCode, Intent intent) {
        // On cancel or a null intent the callback gets null. Each ClipData item becomes one Uri,
        // but a non-null data string then replaces that array with a single Uri.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK && intent != null) {
            String dataString = intent.getDataString();
            ClipData clipData = intent.getClipData();

            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
            }

            if (dataString != null) {
                results = new Uri[]{Uri.parse(dataString)};
            }
        }

        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    private void openImageChooser() {
        // With no listener nothing is launched, and the stored callback stays unanswered.
        if (listener != null) {

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // From KitKat the chooser accepts any type, narrowed to images and video by
            // EXTRA_MIME_TYPES; older versions get a combined type string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent.setType("*/*");
                String[] mimeTypes = new String[]{"image/*", "video/*"};
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            } else {
                intent.setType("image/*|video/*");
            }

            Intent intentRes = Intent.createChooser(intent, "Image Chooser");
            listener.onUploadFile(intentRes, FILE_CHOOSER_RESULT_CODE);
        }
    }

    @SuppressWarnings("unused")
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || (uploadMessage == null && uploadMessageAboveL == null)) {
            return;
        }

        Uri result = null;
        if (resultCode == Activity.RESULT_OK && intent != null) {
            result = intent.getData();
        }
        MRGSLog.vp(TAG + " onActivityResult data: " + result);

        // The multi-Uri callback takes priority and re-reads the intent itself, so the logged
        // result only feeds the single-Uri path.
        if (uploadMessageAboveL != null) {
            onActivityResultAboveL(resultCode, intent);
        } else if (uploadMessage != null) {
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        uploadMessageAboveL = filePathCallback;
        openImageChooser();
        // Returning true tells the WebView that this client will invoke filePathCallback later.
        return true;
    }

    @SuppressWarnings("unused")
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        uploadMessage = uploadMsg;
        openImageChooser();
    }

    @SuppressWarnings("unused")
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        uploadMessage = uploadMsg;
        openImageChooser();
    }
}
