package games.my.mrgs.support.internal.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Tells the widget that FileDownloaderActivity handed a file to DownloadManager. The event stays
 * inside the app (the intent names its package).
 */
public class StartDownloadFileReceiver extends BroadcastReceiver {

    private static final String ACTION_DOWNLOAD_START = "games.my.mrgs.support.action.DOWNLOAD_START";
    private static final String EXTRA_ATTACHMENT_ID = "attachmentId";

    public interface OnStartDownloadListener {

        void onStartDownload(@NonNull String attachmentId);
    }

    @NonNull
    private final OnStartDownloadListener listener;

    public StartDownloadFileReceiver(@NonNull OnStartDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * @param attachmentId the last segment of the file's URL; null is passed on as "null".
     */
    public static void sendEvent(@NonNull Context context, @Nullable String attachmentId) {
        Intent intent = new Intent(ACTION_DOWNLOAD_START);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_ATTACHMENT_ID, attachmentId);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onStartDownload(String.valueOf(intent.getStringExtra(EXTRA_ATTACHMENT_ID)));
    }
}
