package games.my.mrgs.support.internal.common;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

/**
 * Hears DownloadManager's DOWNLOAD_COMPLETE and reports whether the download succeeded, with the
 * last segment of its URL as the id, as StartDownloadFileReceiver does.
 */
public class CompleteDownloadFileReceiver extends BroadcastReceiver {

    public interface OnCompleteDownloadListener {

        void onCompleteDownload(boolean isSuccess, @NonNull String attachmentId);
    }

    @NonNull
    private final OnCompleteDownloadListener listener;

    public CompleteDownloadFileReceiver(@NonNull OnCompleteDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // A download that the user removed meanwhile is no longer listed and is not reported.
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            String uri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
            listener.onCompleteDownload(status == DownloadManager.STATUS_SUCCESSFUL,
                    String.valueOf(Uri.parse(String.valueOf(uri)).getLastPathSegment()));
        }
    }
}
