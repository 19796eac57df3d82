/*
 * Downloads and deletes the on-disk media of advertising campaigns, one folder per campaign id
 * under a given root. loadContent checks the campaign's link and content, then builds FileLoader
 * jobs (an image, an image plus a video, or a playable archive). It stores the task in _tasks
 * under the campaign id and runs it on the shared MRGS executor. FileLoader reports back through
 * onContentLoaded or onContentLoadingFailed, which drop the task and forward the result to the
 * delegate. removeContent deletes the known files and then the folder, clearing the loaded flag
 * whenever a file is actually removed.
 */
package games.my.mrgs.advertising.internal;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Serves as the FileLoadingDelegate of every task it starts, so all task results come back through
 * the two overrides below.
 */
class MRGSAdvertisingLoader implements FileLoader.FileLoadingDelegate {

    /**
     * Folder that archives made on macOS commonly carry; the playable cleanup deletes its direct
     * children and then the folder itself.
     */
    private static final String MACOSX_DIRECTORY_NAME = "__MACOSX";

    private MRGSAdvertisingLoadingDelegate _delegate;
    /**
     * Running tasks keyed by campaign id; loading the same id again replaces the entry, and either
     * callback removes it by id.
     */
    private TreeMap<String, FileLoader.LoadingTask> _tasks = new TreeMap<>();
    /**
     * Set true only by onContentLoaded; reset to false at the start of every load and whenever a
     * removal really deletes a file.
     */
    private boolean _contentLoaded;

    MRGSAdvertisingLoader(MRGSAdvertisingLoadingDelegate delegate) {
        _delegate = delegate;
    }

    /**
     * Null arguments return without any delegate callback. The link check runs before the content
     * check, and both failures are reported to the delegate synchronously. isValid already rejects
     * every type other than STATIC, VIDEO and PLAYABLE, so the switch needs no default.
     */
    private void loadCampaign(MRGSAdvertisingCampaign advertisingCampaign, File advertisingRoot) {
        if (advertisingCampaign == null || advertisingRoot == null) {
            return;
        }
        // Cleared first so isContentAvailable stays false while this load is in progress, even if
        // an earlier campaign had loaded.
        _contentLoaded = false;

        if (!MRGSAdvertisingUtils.validateLink(advertisingCampaign.getLink())) {
            _contentLoaded = false;
            // The metric is recorded with the campaign id before the delegate hears of the
            // failure.
            AdvertisingMetrics.linkCheckingError(advertisingCampaign.getId());
            _delegate.onContentLoadingFailed(FileLoader.LoadingStatus.INVALID_LINK);
            return;
        }

        if (!MRGSAdvertisingUtils.isValid(advertisingCampaign, MRGSDevice.getInstance())) {
            _contentLoaded = false;
            _delegate.onContentLoadingFailed(FileLoader.LoadingStatus.INVALID_REQUEST);
            return;
        }

        switch (advertisingCampaign.getType()) {
            case STATIC:
                loadStaticCampaign(advertisingCampaign, advertisingRoot);
                break;
            case VIDEO:
                loadVideoCampaign(advertisingCampaign, advertisingRoot);
                break;
            case PLAYABLE:
                loadPlayableCampaign(advertisingCampaign, advertisingRoot);
                break;
        }
    }

    /**
     * Downloads the archive named after the last path segment of the playable URL, checked against
     * the playable hash, into the campaign folder. It uses ZipLoadingTask rather than LoadingTask.
     * Because loadCampaign has already passed isValid, the file name is non-empty here and the
     * list holds one job.
     */
    private void loadPlayableCampaign(MRGSAdvertisingCampaign advertisingCampaign, File advertisingRoot) {
        MRGSLog.function();
        String playableFileName = MRGSAdvertisingUtils.getPlayableCompressdFileName(advertisingCampaign);
        File localFolder = new File(advertisingRoot, advertisingCampaign.getId());
        // The result of mkdirs is ignored; a folder left from an earlier load is simply reused.
        localFolder.mkdirs();

        List<FileLoader.Job> jobs = new ArrayList<>();
        if (playableFileName != null) {
            jobs.add(new FileLoader.Job(
                    advertisingCampaign.getPlayableUrl(),
                    new File(localFolder, playableFileName),
                    advertisingCampaign.getPlayableHash()
            ));
        }

        FileLoader.ZipLoadingTask task = new FileLoader.ZipLoadingTask(advertisingCampaign.getId(), jobs, this);
        // The task is registered before it starts, so the entry exists when a callback comes to
        // remove it.
        _tasks.put(advertisingCampaign.getId(), task);
        task.executeOnExecutor(MRGSThreadUtil.getExecutor());
    }

    /**
     * Queues one image job. getImageFileName runs the same size selection as the call above, so
     * the saved file name is the last segment of the chosen URL. For a 1080x1920 window the longer
     * side is 1920, so the 1920 image is used when the campaign has one.
     */
    private void loadStaticCampaign(MRGSAdvertisingCampaign advertisingCampaign, File advertisingRoot) {
        MRGSLog.function();

        // Select image of most suitable size and its hash
        MRGSPair<String, String> imageInfo = MRGSAdvertisingUtils.getSuitableImagePath(
                advertisingCampaign,
                MRGSDevice.getInstance().getApplicationWidth(),
                MRGSDevice.getInstance().getApplicationHeight());

        // Generate file name for the selected image
        String imageFile = MRGSAdvertisingUtils.getImageFileName(advertisingCampaign, MRGSDevice.getInstance());

        // Generate campaign's folder path
        File localFolder = new File(advertisingRoot, advertisingCampaign.getId());
        // Ensure the campaign's folder exists
        localFolder.mkdirs();

        // List of loading jobs
        List<FileLoader.Job> jobs = new ArrayList<>();

        // If campaign has an image media content add image loading job
        if (imageFile != null) {
            // first is the chosen image URL and second its hash, which the job is given for the
            // downloaded file.
            jobs.add(new FileLoader.Job(
                    imageInfo.first,
                    new File(localFolder, imageFile),
                    imageInfo.second
            ));
        }

        // Create task and start loading
        FileLoader.LoadingTask task = new FileLoader.LoadingTask(advertisingCampaign.getId(), jobs, this);
        _tasks.put(advertisingCampaign.getId(), task);
        task.executeOnExecutor(MRGSThreadUtil.getExecutor());
    }

    /**
     * Queues up to two jobs: an optional image and the video. isValid only guarantees the video
     * file name for this type, so the image job is added only when an image URL exists.
     */
    private void loadVideoCampaign(MRGSAdvertisingCampaign advertisingCampaign, File advertisingRoot) {
        MRGSLog.function();

        // Select image of most suitable size and its hash
        MRGSPair<String, String> imageInfo = MRGSAdvertisingUtils.getSuitableImagePath(
                advertisingCampaign,
                MRGSDevice.getInstance().getApplicationWidth(),
                MRGSDevice.getInstance().getApplicationHeight());

        // Generate file name for the selected image
        String imageFile = MRGSAdvertisingUtils.getImageFileName(advertisingCampaign, MRGSDevice.getInstance());

        // Generate file name for the video
        String videoFile = MRGSAdvertisingUtils.getVideoFileName(advertisingCampaign);

        // Generate campaign's folder path
        File localFolder = new File(advertisingRoot, advertisingCampaign.getId());
        // Ensure the campaign's folder exists
        localFolder.mkdirs();

        // List of loading jobs
        List<FileLoader.Job> jobs = new ArrayList<>();

        // If campaign has an image media content add image loading job
        if (imageFile != null) {
            jobs.add(new FileLoader.Job(
                    imageInfo.first,
                    new File(localFolder, imageFile),
                    imageInfo.second
            ));
        }

        // If campaign has a video media content add video loading job
        if (videoFile != null) {
            // The video job uses the campaign's own video URL and hash; the file name is the URL's
            // last path segment.
            jobs.add(new FileLoader.Job(
                    advertisingCampaign.getVideoUrl(),
                    new File(localFolder, videoFile),
                    advertisingCampaign.getVideoHash()
            ));
        }

        // Create task and start loading
        FileLoader.LoadingTask task = new FileLoader.LoadingTask(advertisingCampaign.getId(), jobs, this);
        _tasks.put(advertisingCampaign.getId(), task);
        task.executeOnExecutor(MRGSThreadUtil.getExecutor());
    }


    /**
     * Deletes the playable archive, the background image (only when it exists), index.html and the
     * __MACOSX folder with its direct children. Each successful file deletion clears
     * _contentLoaded, but the __MACOSX deletions do not.
     */
    private void removePlayableAdsContent(@NonNull MRGSAdvertisingCampaign advertisingCampaign, @NonNull File advertisingRoot) {
        String playableLocalPath = MRGSAdvertisingUtils.getPlayableCompressdFilePath(advertisingCampaign, advertisingRoot);
        if (playableLocalPath != null) {
            File file = new File(playableLocalPath);
            if (file.exists() && file.delete()) {
                _contentLoaded = false;
                MRGSLog.vp("MRGSAdvertising content removed at path " + playableLocalPath);
            }
        }

        Optional<String> backgroundLocalPathOptional = MRGSAdvertisingUtils.getPlayableAdsBackground(advertisingCampaign, advertisingRoot);
        if (backgroundLocalPathOptional.isPresent()) {
            File file = new File(backgroundLocalPathOptional.get());
            if (file.exists() && file.delete()) {
                _contentLoaded = false;
                MRGSLog.vp("MRGSAdvertising content removed at path " + backgroundLocalPathOptional);
            }
        }

        String playableAdsLocalFilePath = MRGSAdvertisingUtils.getPlayableAdsLocalFilePath(advertisingCampaign, advertisingRoot);
        if (playableAdsLocalFilePath != null) {
            File file = new File(playableAdsLocalFilePath);
            if (file.exists() && file.delete()) {
                _contentLoaded = false;
                MRGSLog.vp("MRGSAdvertising content removed at path " + playableAdsLocalFilePath);
            }
        }

        File macosxDir = new File(new File(advertisingRoot, advertisingCampaign.getId()), MACOSX_DIRECTORY_NAME);
        if (macosxDir.exists() && macosxDir.isDirectory()) {
            File[] files = macosxDir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    file.delete();
                }
            }
            macosxDir.delete();
        }
    }

    /**
     * Returns false when the campaign folder is missing or the campaign has no media names. An
     * image and a video must both exist; for example, an image on disk with the video missing
     * gives (false || true) && false = false. A playable file name, when present, overwrites the
     * earlier result with only that archive's existence.
     */
    public boolean exists(MRGSAdvertisingCampaign advertisingCampaign, File advertisingRoot) {
        boolean success = false;
        File localFolder = new File(advertisingRoot, advertisingCampaign.getId());
        if (localFolder.exists()) {
            String imageFileName = MRGSAdvertisingUtils.getImageFileName(advertisingCampaign, MRGSDevice.getInstance());
            if (imageFileName != null) {
                success = new File(localFolder, imageFileName).exists();
            }
            String videoFileName = MRGSAdvertisingUtils.getVideoFileName(advertisingCampaign);
            if (videoFileName != null) {
                success = (imageFileName == null || success) && new File(localFolder, videoFileName).exists();
            }
            String playableFileName = MRGSAdvertisingUtils.getPlayableCompressdFileName(advertisingCampaign);
            if (playableFileName != null) {
                success = new File(localFolder, playableFileName).exists();
            }
        }
        return success;
    }

    /**
     * True only after a successful load while no task is left running. A failed load leaves the
     * flag false, because loadCampaign cleared it at the start.
     */
    boolean isContentAvailable() {
        return _contentLoaded && _tasks.size() == 0;
    }

    void loadContent(MRGSAdvertisingCampaign advertisingCampaign, File advertisingRoot) {
        loadCampaign(advertisingCampaign, advertisingRoot);
    }

    @Override
    public void onContentLoaded(String campaignId) {
        // The flag is set even if other campaigns' tasks are still running; isContentAvailable
        // also waits for the map to empty.
        _contentLoaded = true;
        _tasks.remove(campaignId);
        _delegate.onContentLoaded();
    }

    @Override
    public void onContentLoadingFailed(String campaignId, FileLoader.LoadingStatus loadingStatus) {
        // The loaded flag is left unchanged here; it was already cleared when this load started.
        _tasks.remove(campaignId);
        _delegate.onContentLoadingFailed(loadingStatus);
    }

    /**
     * Deletes the image, the video and the playable pieces, then tries to delete the campaign
     * folder. If the folder is missing, only an error naming the root path is logged.
     */
    void removeContent(MRGSAdvertisingCampaign advertisingCampaign, File advertisingRoot) {
        File folder = new File(MRGSAdvertisingUtils.getCampaignLocalPath(advertisingCampaign, advertisingRoot));
        if (folder.exists()) {
            String imageLocalPath = MRGSAdvertisingUtils.getImageLocalFilePath(advertisingCampaign, advertisingRoot);
            if (imageLocalPath != null) {
                File file = new File(imageLocalPath);
                if (file.exists() && file.delete()) {
                    _contentLoaded = false;
                    MRGSLog.vp("MRGSAdvertising content removed at path " + imageLocalPath);
                }
            }
            String videoLocalPath = MRGSAdvertisingUtils.getVideoLocalFilePath(advertisingCampaign, advertisingRoot);
            if (videoLocalPath != null) {
                File file = new File(videoLocalPath);
                if (file.exists() && file.delete()) {
                    _contentLoaded = false;
                    MRGSLog.vp("MRGSAdvertising content removed at path " + videoLocalPath);
                }
            }

            removePlayableAdsContent(advertisingCampaign, advertisingRoot);

            // File.delete fails on a non-empty directory, so any file not removed above keeps the
            // folder; the result is only logged.
            boolean success = folder.delete();
            MRGSLog.vp("MRGSAdvertising delete content(id: " + advertisingCampaign.getId() + ") success: " + success);
        } else {
            MRGSLog.error("MRGSAdvertising Can not delete content. No file at path " + advertisingRoot.getAbsolutePath());
        }
    }

    /**
     * Receives load results; onContentLoadingFailed comes either straight from loadCampaign's
     * checks or later from a task callback.
     */
    interface MRGSAdvertisingLoadingDelegate {
        void onContentLoaded();

        void onContentLoadingFailed(FileLoader.LoadingStatus status);
    }
}
