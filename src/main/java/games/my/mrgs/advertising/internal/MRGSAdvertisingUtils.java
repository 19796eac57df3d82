/*
 * Static helpers that turn a campaign into file names and absolute paths under root/<campaign id>,
 * choose the image size for a window and check whether a campaign can be loaded. Every media file
 * name is the last '/'-separated segment of its URL, so loading, existence checks and removal all
 * agree on where a file lives.
 */
package games.my.mrgs.advertising.internal;

import android.content.Context;
import android.util.Patterns;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;

public class MRGSAdvertisingUtils {

    /**
     * Subfolder of the app cache directory that getCacheDir returns for campaign storage.
     */
    private static final String CACHE_DIR = "piligrim";
    /**
     * Fixed names inside a playable campaign's folder, unlike the media files whose names come
     * from their URLs.
     */
    private static final String ADS_FILE = "index.html";
    private static final String PLAYABLE_ADS_FILE = "mrgs_background.png";

    @NonNull
    public static File getCacheDir(@NonNull Context context) {
        return new File(context.getCacheDir(), CACHE_DIR);
    }

    public static String getCampaignLocalPath(MRGSAdvertisingCampaign campaign, File advertisingRoot) {
        return new File(advertisingRoot, campaign.getId()).getAbsolutePath();
    }

    /**
     * Runs the size selection for the device's window and keeps the URL's last segment, so
     * "a/b/pic.png" gives "pic.png". Returns null when the chosen URL is empty.
     */
    public static String getImageFileName(MRGSAdvertisingCampaign campaign, MRGSDevice device) {
        MRGSPair<String, String> imageInfo = getSuitableImagePath(
                campaign,
                device.getApplicationWidth(),
                device.getApplicationHeight());

        if (!MRGSStringUtils.isEmpty(imageInfo.first)) {
            String[] path = imageInfo.first.split("/");
            return path[path.length - 1];
        }

        return null;
    }

    public static String getImageLocalFilePath(MRGSAdvertisingCampaign campaign, File advertisingRoot) {
        File localFolder = new File(advertisingRoot, campaign.getId());
        String fileName = getImageFileName(campaign, MRGSDevice.getInstance());
        if (fileName == null) {
            return null;
        }
        return new File(localFolder, fileName).getAbsolutePath();
    }

    /**
     * Present only when the background file already exists on disk.
     */
    public static Optional<String> getPlayableAdsBackground(MRGSAdvertisingCampaign campaign, File advertisingRoot) {
        File localFolder = new File(advertisingRoot, campaign.getId());
        File file = new File(localFolder, PLAYABLE_ADS_FILE);
        return file.exists() ? Optional.of(file.getAbsolutePath()) : Optional.empty();
    }

    /**
     * Always returns a path, whether or not index.html exists.
     */
    public static String getPlayableAdsLocalFilePath(MRGSAdvertisingCampaign campaign, File advertisingRoot) {
        File localFolder = new File(advertisingRoot, campaign.getId());
        return new File(localFolder, ADS_FILE).getAbsolutePath();
    }

    /**
     * Uses the same last-segment rule as images; returns null when the playable URL is empty.
     */
    public static String getPlayableCompressdFileName(MRGSAdvertisingCampaign campaign) {
        if (!MRGSStringUtils.isEmpty(campaign.getPlayableUrl())) {
            int fileNameIndex = campaign.getPlayableUrl().split("/").length - 1;
            String fileName = campaign.getPlayableUrl().split("/")[fileNameIndex];
            return fileName;
        }
        return null;
    }

    /**
     * Null when no playable file name can be derived, so callers skip deletion.
     */
    public static String getPlayableCompressdFilePath(MRGSAdvertisingCampaign campaign, File advertisingRoot) {
        File localFolder = new File(advertisingRoot, campaign.getId());
        String playableCompressedFileName = getPlayableCompressdFileName(campaign);
        return !MRGSStringUtils.isEmpty(playableCompressedFileName) ? new File(localFolder, playableCompressedFileName).getAbsolutePath() : null;
    }

    /**
     * For the specified application windows size selects the most appropriate advertising campaign image
     *
     * @param campaign            advertising campaign
     * @param applicationWidth    application width
     * @param applicationHeight   application height
     * @return a pair(url, hash)
     */
    public static MRGSPair<String, String> getSuitableImagePath(MRGSAdvertisingCampaign campaign, int applicationWidth, int applicationHeight) {
        // Uses the longer window side, so orientation does not matter. The 800 image is taken
        // whenever it exists; 1200, 1920 and 2400 replace it once the side reaches each threshold
        // and that URL exists, and the largest match wins. For example, 1080x2340 gives 2340, so
        // the result is the 1920 image, else 1200, else 800.
        int maxWidth = applicationWidth > applicationHeight ? applicationWidth : applicationHeight;
        MRGSPair<String, String> imagePair = null;

        if (!MRGSStringUtils.isEmpty(campaign.getImageUrl800())) {
            imagePair = new MRGSPair<>(campaign.getImageUrl800(), campaign.getImageFileHash800());
        }

        if (maxWidth >= 1200 && !MRGSStringUtils.isEmpty(campaign.getImageUrl1200())) {
            imagePair = new MRGSPair<>(campaign.getImageUrl1200(), campaign.getImageFileHash1200());
        }

        if (maxWidth >= 1920 && !MRGSStringUtils.isEmpty(campaign.getImageUrl1920())) {
            imagePair = new MRGSPair<>(campaign.getImageUrl1920(), campaign.getImageFileHash1920());
        }

        if (maxWidth >= 2400 && !MRGSStringUtils.isEmpty(campaign.getImageUrl2400())) {
            imagePair = new MRGSPair<>(campaign.getImageUrl2400(), campaign.getImageFileHash2400());
        }

        // With no sized image, falls back to the campaign's generic image URL and hash, which may
        // themselves be empty.
        if (imagePair == null) {
            imagePair = new MRGSPair<>(campaign.getImageUrl(), campaign.getImageHash());
        }

        MRGSLog.vp("MRGSAdvertisingUtils.getSuitableImagePath for width: " + maxWidth + " file: " +
                imagePair.first + " hash: " + imagePair.second);
        return imagePair;
    }

    public static String getVideoFileName(MRGSAdvertisingCampaign campaign) {
        if (!MRGSStringUtils.isEmpty(campaign.getVideoUrl())) {
            int fileNameIndex = campaign.getVideoUrl().split("/").length - 1;
            String fileName = campaign.getVideoUrl().split("/")[fileNameIndex];
            return fileName;
        }
        return null;
    }

    public static String getVideoLocalFilePath(MRGSAdvertisingCampaign campaign, File advertisingRoot) {
        File localFolder = new File(advertisingRoot, campaign.getId());
        String fileName = getVideoFileName(campaign);
        if (fileName == null) {
            return null;
        }
        return new File(localFolder, fileName).getAbsolutePath();
    }

    /**
     * Each type needs only its main file name: image for STATIC, video for VIDEO, archive for
     * PLAYABLE. Any other type is invalid.
     */
    public static boolean isValid(MRGSAdvertisingCampaign campaign, MRGSDevice device) {
        switch (campaign.getType()) {
            case STATIC:
                return !MRGSStringUtils.isEmpty(getImageFileName(campaign, device));
            case VIDEO:
                return !MRGSStringUtils.isEmpty(getVideoFileName(campaign));
            case PLAYABLE:
                return !MRGSStringUtils.isEmpty(getPlayableCompressdFileName(campaign));
            default:
                return false;
        }
    }

    /**
     * The whole link must match Android's WEB_URL pattern, not just part of it.
     */
    public static boolean validateLink(String campaignLink) {
        return Patterns.WEB_URL.matcher(campaignLink).matches();
    }
}
