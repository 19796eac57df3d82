/*
 * Turns an advertising campaign described by an MRGSMap into an object with typed fields and link
 * lists, and turns it back into a map with toMRGSMap. fromMRGSMap reads each key in turn and
 * accepts more than one value type for some numbers. Any uncaught exception or error during
 * decoding is logged and makes it return null instead of a partly filled campaign. The content
 * type is chosen only after every field is read: video beats playable, which beats static. Link
 * lists are filled only while decoding and are handed out as fresh copies, and only the eight
 * image-size setters change a campaign after that.
 */
package games.my.mrgs.advertising.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;

public class MRGSAdvertisingCampaign {
    /**
     * Each key constant is used both by fromMRGSMap when reading and by toMRGSMap when writing, so
     * the two directions stay on the same key names.
     */
    private static final String J_ERROR_LINK = "errorLink";
    private static final String J_COMPANION_CLICK_THROUGH = "companionClickThrough";
    private static final String J_COMPANION_CLICK_TRACKING_LINKS = "companionClickTrackingLinks";
    private static final String J_IMPRESSION_LINKS = "impressionLinks";
    private static final String J_START_TRACKING_LINKS = "startTrackingLinks";
    private static final String J_CLICK_TRACKING_LINKS = "clickTrackingLinks";
    private static final String J_COMPLETE_TRACKING_LINKS = "completeTrackingLinks";
    private static final String J_MUTE_TRACKING_LINKS = "muteTrackingLinks";
    private static final String J_AD_PRICE = "adPrice";
    private static final String J_SERVER_PAYLOAD = "serverPayload";

    private String _id;
    private String subId;
    private String _imageUrl;
    private String _imageUrl800;
    private String _imageUrl1200;
    private String _imageUrl1920;
    private String _imageUrl2400;
    private String _imageFileHash;
    private String _imageFileHash800;
    private String _imageFileHash1200;
    private String _imageFileHash1920;
    private String _imageFileHash2400;
    /**
     * Stays 0 when skip_time is absent or null, and toMRGSMap omits the key for 0.
     */
    private int _skipSeconds;
    private String _link;
    private String _videoUrl;
    private String _videoFileHash;
    private String _playableUrl;
    private String _playableHash;
    /**
     * 0 when send_time is absent; toMRGSMap writes it only when it is greater than 0.
     */
    private double _sendTime;
    private ContentType _type;
    private int _clickInSeconds;
    /**
     * Boxed so that null can mean no price was given; 0.0 is a real price and is still written
     * back.
     */
    private Double price;
    private String serverPayload;
    private String errorLink;
    private String companionClickThrough;

    /**
     * Final lists that only fromMRGSMap adds to; the getters return copies, so callers can't
     * change a campaign's lists.
     */
    private final List<String> impressionLinks = new ArrayList<>();
    private final List<String> startTrackingLinks = new ArrayList<>();
    private final List<String> completeTrackingLinks = new ArrayList<>();
    private final List<String> clickTrackingLinks = new ArrayList<>();
    private final List<String> companionClickTrackingLinks = new ArrayList<>();
    private final List<String> muteTrackingLinks = new ArrayList<>();

    /**
     * Returns a new campaign or null; the outer catch on Throwable turns a bad cast, a failed
     * number parse or any other failure into a logged error and a null result.
     */
    public static MRGSAdvertisingCampaign fromMRGSMap(MRGSMap map) {
        try {
            MRGSAdvertisingCampaign campaign = new MRGSAdvertisingCampaign();

            // An id that is not a String fails the whole decode with a ClassCastException.
            campaign._id = (String) map.get("id");
            // An Integer sub_id of 42 becomes "42"; a value of any other type, such as a Long or a
            // Double, leaves subId null without failing.
            if (map.containsKey("sub_id")) {
                Object object = map.get("sub_id");
                if (object instanceof String)
                    campaign.subId = (String) object;
                else if (object instanceof Integer)
                    campaign.subId = String.valueOf(object);
            }
            // The base image URL and hash are read without a containsKey check, unlike the sized
            // variants below.
            campaign._imageUrl = (String) map.get("creative_file");
            campaign._imageFileHash = (String) map.get("creative_file_hash");
            // Sized image variants are set through the public setters, and each URL and hash is
            // read independently of the other.
            if (map.containsKey("creative_file_800")) {
                campaign.setImageUrl800((String) map.get("creative_file_800"));
            }
            if (map.containsKey("creative_file_hash_800")) {
                campaign.setImageFileHash800((String) map.get("creative_file_hash_800"));
            }
            if (map.containsKey("creative_file_1200")) {
                campaign.setImageUrl1200((String) map.get("creative_file_1200"));
            }
            if (map.containsKey("creative_file_hash_1200")) {
                campaign.setImageFileHash1200((String) map.get("creative_file_hash_1200"));
            }
            if (map.containsKey("creative_file_1920")) {
                campaign.setImageUrl1920((String) map.get("creative_file_1920"));
            }
            if (map.containsKey("creative_file_hash_1920")) {
                campaign.setImageFileHash1920((String) map.get("creative_file_hash_1920"));
            }
            if (map.containsKey("creative_file_2400")) {
                campaign.setImageUrl2400((String) map.get("creative_file_2400"));
            }
            if (map.containsKey("creative_file_hash_2400")) {
                campaign.setImageFileHash2400((String) map.get("creative_file_hash_2400"));
            }
            if (map.containsKey("creative_video_file")) {
                campaign._videoUrl = (String) map.get("creative_video_file");
                campaign._videoFileHash = (String) map.get("creative_video_file_hash");
                // An empty video URL is turned into null so that it can't select VIDEO at the type
                // choice below; the hash read above is kept.
                if (campaign.getVideoUrl() != null && campaign.getVideoUrl().isEmpty()) {
                    campaign._videoUrl = null;
                }
            }
            if (map.containsKey("creative_html5_file")) {
                campaign._playableUrl = (String) map.get("creative_html5_file");
                campaign._playableHash = (String) map.get("creative_html5_file_hash");
                // Same rule as for video: an empty playable URL becomes null, so it can't select
                // PLAYABLE.
                if (campaign.getPlayableUrl() != null && campaign.getPlayableUrl().isEmpty()) {
                    campaign._playableUrl = null;
                }
            }
            if (map.containsKey("send_time")) {
                // Any number: JSON text writes a whole double such as 1.0 as 1, which reads back as
                // an Integer. A value that is not a number fails the whole decode.
                campaign._sendTime = ((Number) map.get("send_time", 0d)).doubleValue();
            }
            campaign._link = (String) map.get("link");
            // A Number is cut down by intValue, so 5.9 gives 5; a String goes through
            // Integer.parseInt, so "5" gives 5, while "5.5" throws and the whole decode returns
            // null. A null value matches neither branch and leaves 0.
            if (map.containsKey("skip_time")) {
                Object skipSeconds = map.get("skip_time");
                if (skipSeconds instanceof Number) {
                    campaign._skipSeconds = ((Number) skipSeconds).intValue();
                }
                if (skipSeconds instanceof String) {
                    String skipTime = (String)skipSeconds;
                    campaign._skipSeconds = Integer.parseInt(skipTime);
                }
            }

            if (map.containsKey("click_time")) {
                // click_time must be a String or null: a numeric value fails the cast and the
                // whole decode, and a null value leaves 0; "10" gives 10.
                String clickTime = (String) map.get("click_time");
                if (clickTime != null) {
                    campaign._clickInSeconds = Integer.parseInt(clickTime);
                }
            }

            // An absent key, a null, or a value that is neither a Number nor a String leaves price
            // null; "1.25" gives 1.25, and an unparseable string fails the whole decode.
            if (map.containsKey(J_AD_PRICE)) {
                Object adPrice = map.get(J_AD_PRICE, null);
                if (adPrice instanceof Number) {
                    campaign.price = ((Number) adPrice).doubleValue();
                }
                if (adPrice instanceof String) {
                    String adPriceStr = (String)adPrice;
                    campaign.price = Double.parseDouble(adPriceStr);
                }
            }

            if (map.containsKey(J_SERVER_PAYLOAD)) {
                // Not inside its own try, so a non-String payload fails the whole decode, unlike
                // errorLink and companionClickThrough below.
                campaign.serverPayload = (String) map.get(J_SERVER_PAYLOAD, null);
            }

            // The inner try makes a bad errorLink value leave the field null while the rest of the
            // campaign still decodes.
            try {
                if (map.containsKey(J_ERROR_LINK)) {
                    campaign.errorLink = (String) map.get(J_ERROR_LINK, null);
                }
            } catch (Exception ignored) {}

            try {
                if (map.containsKey(J_COMPANION_CLICK_THROUGH)) {
                    campaign.companionClickThrough = (String) map.get(J_COMPANION_CLICK_THROUGH, null);
                }
            } catch (Exception ignored) {}

            // Each item is cast by itself, so a non-String item is skipped while a null item is
            // added as null; a value that is not an MRGSList leaves the list empty without
            // failing.
            try {
                if (map.containsKey(J_COMPANION_CLICK_TRACKING_LINKS)) {
                    MRGSList links = (MRGSList) map.get(J_COMPANION_CLICK_TRACKING_LINKS, null);
                    if (links != null) {
                        for (Object item : links) {
                            try {
                                campaign.companionClickTrackingLinks.add((String) item);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}

            // The remaining lists keep only String items in order, skipping nulls and other types;
            // the list cast is outside any inner try, so a value that is not an MRGSList fails the
            // whole decode.
            if (map.containsKey(J_IMPRESSION_LINKS)) {
                MRGSList links = (MRGSList) map.get(J_IMPRESSION_LINKS);
                if (links != null) {
                    for (int i = 0; i < links.size(); i++) {
                        Object link = links.get(i);
                        if (!(link instanceof String)) {
                            continue;
                        }
                        campaign.impressionLinks.add((String) link);
                    }
                }
            }

            if (map.containsKey(J_START_TRACKING_LINKS)) {
                MRGSList links = (MRGSList) map.get(J_START_TRACKING_LINKS);
                if (links != null) {
                    for (int i = 0; i < links.size(); i++) {
                        Object link = links.get(i);
                        if (!(link instanceof String)) {
                            continue;
                        }
                        campaign.startTrackingLinks.add((String) link);
                    }
                }
            }

            if (map.containsKey(J_CLICK_TRACKING_LINKS)) {
                MRGSList links = (MRGSList) map.get(J_CLICK_TRACKING_LINKS);
                if (links != null) {
                    for (int i = 0; i < links.size(); i++) {
                        Object link = links.get(i);
                        if (!(link instanceof String)) {
                            continue;
                        }
                        campaign.clickTrackingLinks.add((String) link);
                    }
                }
            }

            if (map.containsKey(J_COMPLETE_TRACKING_LINKS)) {
                MRGSList links = (MRGSList) map.get(J_COMPLETE_TRACKING_LINKS);
                if (links != null) {
                    for (int i = 0; i < links.size(); i++) {
                        Object link = links.get(i);
                        if (!(link instanceof String)) {
                            continue;
                        }
                        campaign.completeTrackingLinks.add((String) link);
                    }
                }
            }

            if (map.containsKey(J_MUTE_TRACKING_LINKS)) {
                MRGSList links = (MRGSList) map.get(J_MUTE_TRACKING_LINKS);
                if (links != null) {
                    for (int i = 0; i < links.size(); i++) {
                        Object link = links.get(i);
                        if (!(link instanceof String)) {
                            continue;
                        }
                        campaign.muteTrackingLinks.add((String) link);
                    }
                }
            }

            // Later checks override earlier ones: a campaign with both a video and a playable URL
            // gets VIDEO; with neither, STATIC.
            ContentType type = ContentType.STATIC;
            if (campaign.getPlayableUrl() != null) {
                type = ContentType.PLAYABLE;
            }
            if (campaign.getVideoUrl() != null) {
                type = ContentType.VIDEO;
            }

            campaign._type = type;

            return campaign;
        } catch (Throwable e) {
            MRGSLog.error("MRGSAdvertising error decoding campaign", e);
        }
        return null;
    }

    public enum ContentType {
        VIDEO,
        STATIC,
        PLAYABLE
    }

    /**
     * Returns a new copy on each call, so changes to the result don't reach the campaign.
     */
    @NonNull
    public List<String> geMuteTrackingLinks() {
        return new ArrayList<>(muteTrackingLinks);
    }

    /**
     * 0 when click_time is absent or null.
     */
    public int getClickInSeconds() {
        return _clickInSeconds;
    }

    @NonNull
    public List<String> getClickTrackingLinks() {
        return new ArrayList<>(clickTrackingLinks);
    }

    public String getCompanionClickThrough() {
        return companionClickThrough;
    }

    @NonNull
    public List<String> getCompanionClickTrackingLinks() {
        return new ArrayList<>(companionClickTrackingLinks);
    }

    @NonNull
    public List<String> getCompleteTrackingLinks() {
        return new ArrayList<>(completeTrackingLinks);
    }

    public String getErrorLink() {
        return errorLink;
    }

    public String getId() {
        return _id;
    }

    public String getImageFileHash1200() {
        return _imageFileHash1200;
    }

    public String getImageFileHash1920() {
        return _imageFileHash1920;
    }

    public String getImageFileHash2400() {
        return _imageFileHash2400;
    }

    public String getImageFileHash800() {
        return _imageFileHash800;
    }

    public String getImageHash() {
        return _imageFileHash;
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    public String getImageUrl1200() {
        return _imageUrl1200;
    }

    public String getImageUrl1920() {
        return _imageUrl1920;
    }

    public String getImageUrl2400() {
        return _imageUrl2400;
    }

    public String getImageUrl800() {
        return _imageUrl800;
    }

    @NonNull
    public List<String> getImpressionLinks() {
        return new ArrayList<>(impressionLinks);
    }

    public String getLink() {
        return _link;
    }

    public String getPlayableHash() {
        return _playableHash;
    }

    public String getPlayableUrl() {
        return _playableUrl;
    }

    /**
     * null means adPrice was absent or of an unsupported type.
     */
    public Double getPrice() {
        return price;
    }

    public double getSendTime() {
        return _sendTime;
    }

    public String getServerPayload() {
        return serverPayload;
    }

    public int getSkipSeconds() {
        return _skipSeconds;
    }

    @NonNull
    public List<String> getStartTrackingLinks() {
        return new ArrayList<>(startTrackingLinks);
    }

    public String getSubId() {
        return subId;
    }

    /**
     * _type is set only by fromMRGSMap, which always picks one of the three values.
     */
    @NonNull
    public ContentType getType() {
        return _type;
    }

    /**
     * May be non-null even when getVideoUrl is null, because an empty video URL is cleared while
     * its hash is kept.
     */
    public String getVideoHash() {
        return _videoFileHash;
    }

    public String getVideoUrl() {
        return _videoUrl;
    }

    public void setImageFileHash1200(String imageFileHash1200) {
        this._imageFileHash1200 = imageFileHash1200;
    }

    public void setImageFileHash1920(String imageFileHash1920) {
        this._imageFileHash1920 = imageFileHash1920;
    }

    public void setImageFileHash2400(String imageFileHash2400) {
        this._imageFileHash2400 = imageFileHash2400;
    }

    public void setImageFileHash800(String imageFileHash800) {
        this._imageFileHash800 = imageFileHash800;
    }

    public void setImageUrl1200(String imageUrl1200) {
        this._imageUrl1200 = imageUrl1200;
    }

    public void setImageUrl1920(String imageUrl1920) {
        this._imageUrl1920 = imageUrl1920;
    }

    public void setImageUrl2400(String imageUrl2400) {
        this._imageUrl2400 = imageUrl2400;
    }

    public void setImageUrl800(String imageUrl800) {
        this._imageUrl800 = imageUrl800;
    }

    /**
     * Writes the keys fromMRGSMap reads, so decoding the result rebuilds the campaign. The type is
     * not written; it is chosen again from the URLs on decode.
     */
    public MRGSMap toMRGSMap() {
        MRGSMap map = new MRGSMap();
        // id, sub_id, link and the base image are put even when null, while the keys below are
        // written only when set.
        map.put("id", getId());
        map.put("sub_id", getSubId());
        map.put("link", getLink());
        map.put("creative_file", getImageUrl());
        map.put("creative_file_hash", getImageHash());

        // Video is written whenever its URL is set, even with a null hash, so a video campaign
        // decodes back as VIDEO.
        if (_videoUrl != null) {
            map.put("creative_video_file", getVideoUrl());
            map.put("creative_video_file_hash", getVideoHash());
        }
        // Each sized image needs both URL and hash; a URL with a null hash is left out and comes
        // back null after a round trip.
        if (_imageUrl800 != null && _imageFileHash800 != null) {
            map.put("creative_file_800", getImageUrl800());
            map.put("creative_file_hash_800", getImageFileHash800());
        }
        if (_imageUrl1200 != null && _imageFileHash1200 != null) {
            map.put("creative_file_1200", getImageUrl1200());
            map.put("creative_file_hash_1200", getImageFileHash1200());
        }
        if (_imageUrl1920 != null && _imageFileHash1920 != null) {
            map.put("creative_file_1920", getImageUrl1920());
            map.put("creative_file_hash_1920", getImageFileHash1920());
        }
        if (_imageUrl2400 != null && _imageFileHash2400 != null) {
            map.put("creative_file_2400", getImageUrl2400());
            map.put("creative_file_hash_2400", getImageFileHash2400());
        }
        // A playable URL whose hash is null is not written, so decoding the result gives STATIC
        // unless a video URL is present.
        if (_playableUrl != null && _playableHash != null) {
            map.put("creative_html5_file", getPlayableUrl());
            map.put("creative_html5_file_hash", getPlayableHash());
        }
        // Written as a string; fromMRGSMap accepts both strings and numbers for skip_time.
        if (_skipSeconds > 0) {
            map.put("skip_time", String.valueOf(_skipSeconds));
        }
        if (_clickInSeconds > 0) {
            // Written as a string, the only non-null form fromMRGSMap accepts for click_time.
            map.put("click_time", String.valueOf(_clickInSeconds));
        }
        // Written as a double; fromMRGSMap reads any number back.
        if (_sendTime > 0) {
            map.put("send_time", _sendTime);
        }
        if (price != null) {
            // Written as the boxed Double; fromMRGSMap reads any Number back through doubleValue.
            map.put(J_AD_PRICE, price);
        }
        if (serverPayload != null) {
            map.put(J_SERVER_PAYLOAD, serverPayload);
        }
        // errorLink and companionClickThrough pass through MRGSStringUtils.isNotEmpty rather than
        // a plain null check, unlike serverPayload.
        if (MRGSStringUtils.isNotEmpty(errorLink)) {
            map.put(J_ERROR_LINK, errorLink);
        }
        // Empty lists are omitted; a missing key decodes to an empty list, so the round trip keeps
        // them empty. Each list is copied into a new MRGSList, so the map holds no reference to
        // the campaign's own lists.
        if (!impressionLinks.isEmpty()) {
            MRGSList links = new MRGSList();
            links.addAll(impressionLinks);
            map.put(J_IMPRESSION_LINKS, links);
        }
        if (!clickTrackingLinks.isEmpty()) {
            MRGSList links = new MRGSList();
            links.addAll(clickTrackingLinks);
            map.put(J_CLICK_TRACKING_LINKS, links);
        }
        if (!completeTrackingLinks.isEmpty()) {
            MRGSList links = new MRGSList();
            links.addAll(completeTrackingLinks);
            map.put(J_COMPLETE_TRACKING_LINKS, links);
        }
        if (!startTrackingLinks.isEmpty()) {
            MRGSList links = new MRGSList();
            links.addAll(startTrackingLinks);
            map.put(J_START_TRACKING_LINKS, links);
        }
        if (!muteTrackingLinks.isEmpty()) {
            MRGSList links = new MRGSList();
            links.addAll(muteTrackingLinks);
            map.put(J_MUTE_TRACKING_LINKS, links);
        }
        if (MRGSStringUtils.isNotEmpty(companionClickThrough)) {
            map.put(J_COMPANION_CLICK_THROUGH, companionClickThrough);
        }
        // Null items kept by the companion decode are copied here as well, and decoding the map
        // adds them again.
        if (!companionClickTrackingLinks.isEmpty()) {
            MRGSList links = new MRGSList();
            links.addAll(companionClickTrackingLinks);
            map.put(J_COMPANION_CLICK_TRACKING_LINKS, links);
        }

        return map;
    }
}
