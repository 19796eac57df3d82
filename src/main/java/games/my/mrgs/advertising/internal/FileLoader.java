/*
 * Downloads advertising files on a background thread, checks them against MD5 hashes, and then
 * reports to a delegate. A LoadingTask walks its jobs, each a link, a target file and an expected
 * hash. For each job it first sends a HEAD request and compares the local file's MD5 with the
 * server's ETag hash, or with the job's hash when the ETag gives none, and downloads only when
 * that check fails. The first job that fails to download or verify ends the task with its status.
 * ZipLoadingTask runs the same loop, then unpacks each job file ending in .zip into that file's
 * own folder.
 */
package games.my.mrgs.advertising.internal;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class FileLoader {

    public enum LoadingStatus {
        OK,
        INCORRECT_PARAMS,
        STORAGE_ERROR,
        NO_CONNECTION,
        INVALID_REQUEST,
        SERVER_ERROR,
        BROKEN_FILE,
        INVALID_LINK
    }

    public interface FileLoadingDelegate {
        void onContentLoaded(String campaignId);
        void onContentLoadingFailed(String campaignId, LoadingStatus status);
    }

    public static class Job {

        /**
         * data is the local destination file. hash is the expected MD5, used when the server gives
         * no usable ETag.
         */
        final String link;
        final File data;
        final String hash;

        public Job(String link, File data, String hash) {
            this.link = link;
            this.data = data;
            this.hash = hash;
        }

    }

    public static class LoadingTask extends AsyncTask<Void, Void, LoadingStatus> {

        private static final String E_TAG = "ETag";
        private static final String TAG = LoadingTask.class.getSimpleName();

        protected final List<Job> _data;
        protected final String _campaignId;

        private final FileLoadingDelegate _delegate;

        /**
         * Holds the ETag hash of the most recent response only. extractHash overwrites it on each
         * request, so it must be read right after the request that set it.
         */
        protected String hashFromETag = null;

        public LoadingTask(String campaignId, List<Job> data, FileLoadingDelegate delegate) {
            _data = data;
            _campaignId = campaignId;
            _delegate = delegate;
        }

        /**
         * Returns OK only when the file exists, the HEAD request answers 200, and the file's MD5
         * matches. Any other result makes doInBackground download the file again.
         */
        private LoadingStatus exists(String link, File file, String localHash) {
            try {
                if (!file.exists()) {
                    MRGSLog.vp(TAG + " advert not exist for link: " + link + " at path " + file.getAbsolutePath());
                    return LoadingStatus.BROKEN_FILE;
                }

                HttpURLConnection connection = openConnection(link);
                connection.setRequestMethod("HEAD");
                MRGSLog.vp(TAG + " request hash by url: " + connection.getURL());
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    extractHash(connection);
                    String fileHash = MRGS.md5File(file.getAbsolutePath());
                    // With no ETag, or one that is not an MD5, hashFromETag is null and the job's
                    // own hash is compared instead.
                    String hash = MRGSStringUtils.isNotEmpty(hashFromETag) ? hashFromETag : localHash;
                    if (fileHash.equals(hash)) {
                        MRGSLog.vp(TAG + " skip download advert cause it's already downloaded and hash file equals");
                        return LoadingStatus.OK;
                    } else {
                        AdvertisingMetrics.hashCheckingError(_campaignId);
                        MRGSLog.vp(TAG + " advert file broken cause hash file not equals");
                        return LoadingStatus.BROKEN_FILE;
                    }
                } else {
                    MRGSLog.vp(TAG + " cannot download hash cause: " + connection.getResponseMessage());
                    return LoadingStatus.INVALID_REQUEST;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return LoadingStatus.STORAGE_ERROR;
            } catch (IOException e) {
                e.printStackTrace();
                return LoadingStatus.NO_CONNECTION;
            }
        }

        private void extractFile(@NonNull HttpURLConnection connection, @NonNull File file) throws IOException {
            // The mkdirs result is ignored. If the folder cannot be made, opening the
            // FileOutputStream fails with FileNotFoundException, which the caller maps to
            // STORAGE_ERROR.
            file.getParentFile().mkdirs();
            // try-with-resources closes both streams even when the copy fails, and the IOException
            // then reaches downloadFile.
            try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
                 InputStream inputStream = connection.getInputStream()) {
                MRGSStreamUtils.copy(inputStream, outputStream);
                outputStream.flush();
            }
        }

        @NonNull
        private HttpURLConnection openConnection(String link) throws IOException {
            final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
            HttpURLConnection connection;
            // A link that passes validateLink is opened as given. Any other link is appended to
            // the service host, so "/a.zip" becomes getMRGSHost() followed by "/a.zip".
            if (MRGSAdvertisingUtils.validateLink(link)) {
                connection = (HttpURLConnection) (new URL(link)).openConnection();
            } else {
                connection = (HttpURLConnection) (new URL(service.getHost().getMRGSHost() + link)).openConnection();
            }
            return connection;
        }

        @NonNull
        protected LoadingStatus downloadFile(String link, File file) {
            try {
                MRGSLog.vp(TAG + " saving content from url: " + link + " at path " + file.getAbsolutePath());

                HttpURLConnection connection = openConnection(link);

                // getResponseCode sends the request with the default GET method. A non-200
                // response returns before any file is created.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    MRGSLog.vp(TAG + " cannot download file cause: " + connection.getResponseMessage());
                    return LoadingStatus.INVALID_REQUEST;
                }

                // The ETag is read before writing so that doInBackground can compare the new file
                // against it.
                extractHash(connection);
                extractFile(connection, file);

                MRGSLog.vp(TAG + " saved content from url: " + connection.getURL() + " at path " + file.getAbsolutePath());
                return LoadingStatus.OK;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return LoadingStatus.STORAGE_ERROR;
            } catch (IOException e) {
                e.printStackTrace();
                return LoadingStatus.NO_CONNECTION;
            }
        }

        protected void extractHash(@NonNull HttpURLConnection connection) {
            String hash = connection.getHeaderField(E_TAG);
            if (MRGSStringUtils.isNotEmpty(hash)) {
                MRGSLog.vp(TAG + " ETag: " + hash);

                // Strips one quote at each end, so "\"x\"" becomes x. A lone quote character gives
                // start 1 and end 0, so substring throws and hash becomes null.
                final int length = hash.length();
                final int start = hash.startsWith("\"") ? 1 : 0;
                final int end = hash.endsWith("\"") ? length - 1 : length;
                try {
                    hash = hash.substring(start, end);
                } catch (IndexOutOfBoundsException e) {
                    MRGSLog.vp(TAG + " hash substring failed: " + hash);
                    hash = null;
                }

                // Only an ETag that passes isMd5Hash is kept. Otherwise the field is cleared so a
                // previous job's value cannot be reused.
                if (MRGS.isMd5Hash(hash)) {
                    hashFromETag = hash;
                    MRGSLog.vp(TAG + " hash from ETag: " + hashFromETag);
                } else {
                    hashFromETag = null;
                    MRGSLog.vp(TAG + " ETag is broken: " + hash);
                }
            } else {
                hashFromETag = null;
                MRGSLog.vp(TAG + " cannot extract hash cause ETag is null");
            }
        }

        @Override
        protected LoadingStatus doInBackground(Void... voids) {
            LoadingStatus status = LoadingStatus.OK;
            // status carries the last job's result, and an empty job list returns OK at once.
            for (Job job : _data) {
                status = exists(job.link, job.data, job.hash);
                if (status == LoadingStatus.OK) {
                    // already downloaded, go on with the remaining jobs
                    continue;
                } else {
                    status = downloadFile(job.link, job.data);
                    if (status == LoadingStatus.OK) {
                        // The downloaded file is hashed again and checked against the fresh ETag
                        // or the job hash. A mismatch stops the whole task with BROKEN_FILE, and
                        // later jobs are not processed.
                        String fileHash = MRGS.md5File(job.data.getAbsolutePath());
                        String hash = MRGSStringUtils.isNotEmpty(hashFromETag) ? hashFromETag : job.hash;
                        if (!fileHash.equals(hash)) {
                            AdvertisingMetrics.hashCheckingError(_campaignId);
                            MRGSLog.vp(TAG + " advert file broken cause hash file not equals");
                            return LoadingStatus.BROKEN_FILE;
                        }
                    } else {
                        return status;
                    }
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(LoadingStatus status) {
            // AsyncTask runs this on the main thread. With a null delegate the result is simply
            // dropped.
            if (_delegate != null) {
                if (status == LoadingStatus.OK) {
                    _delegate.onContentLoaded(_campaignId);
                } else {
                    _delegate.onContentLoadingFailed(_campaignId, status);
                }
            }
        }

    }

    public static class ZipLoadingTask extends LoadingTask {

        private static final String ZIP_EXT = ".zip";

        public ZipLoadingTask(String campaignId, List<Job> data, FileLoadingDelegate delegate) {
            super(campaignId, data, delegate);
        }

        @Override
        protected LoadingStatus doInBackground(Void... voids) {
            // Unpacking starts only after every job has been downloaded and verified.
            LoadingStatus status = super.doInBackground(voids);
            if (status == LoadingStatus.OK) {
                boolean unpackStatus = true;
                for (Job job : _data) {
                    if (job.data.getName().endsWith(ZIP_EXT)) {
                        // &= still calls unpackZip on the remaining archives after one fails. A
                        // single failure still makes the task report BROKEN_FILE.
                        unpackStatus &= ZipExtractor.unpackZip(job.data.getParentFile().getAbsolutePath(), job.data);
                    }
                }
                if (unpackStatus) {
                    return LoadingStatus.OK;
                } else {
                    AdvertisingMetrics.zipExtractError(_campaignId);
                    return LoadingStatus.BROKEN_FILE;
                }
            } else {
                return status;
            }
        }

    }

}
