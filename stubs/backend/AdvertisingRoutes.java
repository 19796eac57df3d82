// Stand-in for the SDK's backend server: the cross-promo campaigns and their media files.
package backend;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The campaigns are the data in stubs/backend/advertising/campaigns.json, their files lie beside
 * it and are served under /c/{campaign}/{file} with their MD5 as the ETag. A check
 * (iuas_check_campaign) gets the campaign of the kind asked for (forcevideo: video, or playable
 * too with html5Supported) that the client's watch_history shows least, among the ids in state
 * "advertisingCampaigns" (all at start; empty: no campaign). A test check (iuas_test_campaign)
 * gets the campaign of its iuas_id. A file named in state "advertisingDamaged" is served cut short
 * under its intact ETag. Shows, clicks and tracking links (/t/...) are recorded like every request.
 */
final class AdvertisingRoutes {
    static final File DATA = new File("stubs/backend/advertising");
    private static final String[] MEDIA_KEYS = {"creative_file", "creative_video_file", "creative_html5_file"};

    private AdvertisingRoutes() {
    }

    static void install(Backend backend) {
        final List<String> ids = new ArrayList<>();
        for (Object campaign : campaigns(backend)) {
            ids.add(String.valueOf(((Map<?, ?>) campaign).get("id")));
        }
        backend.state.put("advertisingCampaigns", ids);

        backend.route("iuas_check_campaign", request -> {
            final boolean onlyVideo = "1".equals(request.field("forcevideo"));
            final boolean playable = "1".equals(request.field("html5Supported"));
            final Object history = request.field("watch_history");
            Map<?, ?> chosen = null;
            int chosenShows = Integer.MAX_VALUE;
            for (Object item : campaigns(backend)) {
                final Map<?, ?> campaign = (Map<?, ?>) item;
                final boolean video = campaign.containsKey("creative_video_file");
                if (!((List<?>) backend.state.get("advertisingCampaigns")).contains(campaign.get("id"))
                        || onlyVideo && !video && !(playable && campaign.containsKey("creative_html5_file"))) {
                    continue;
                }
                final Object shown = history instanceof Map ? ((Map<?, ?>) history).get(campaign.get("id")) : null;
                final int shows = shown instanceof Map ? Integer.parseInt(String.valueOf(((Map<?, ?>) shown).get("count"))) : 0;
                if (shows < chosenShows) {
                    chosen = campaign;
                    chosenShows = shows;
                }
            }
            return chosen != null ? chosen : Map.of("errorText", "no campaign");
        });
        backend.route("iuas_test_campaign", request -> {
            for (Object campaign : campaigns(backend)) {
                if (String.valueOf(((Map<?, ?>) campaign).get("id")).equals(request.field("iuas_id"))) {
                    return campaign;
                }
            }
            return Map.of("errorText", "no campaign " + request.field("iuas_id"));
        });
        backend.route("c", request -> {
            final String[] segments = request.path.split("/");
            final File file = new File(DATA, segments[segments.length - 1]);
            if (segments.length != 4 || !file.isFile()) {
                return new Backend.Reply(404, "text/plain", new byte[0]);
            }
            final byte[] body = read(file);
            final String etag = "\"" + md5(body) + "\"";
            final boolean damaged = file.getName().equals(backend.state.get("advertisingDamaged"));
            final byte[] sent = request.method.equals("HEAD") ? new byte[0] : damaged ? Arrays.copyOf(body, body.length - 1) : body;
            return new Backend.Reply(200, "application/octet-stream", sent).header("ETag", etag);
        });
    }

    /** The campaigns as the server answers them: URLs on this server, the MD5 of each file. */
    private static List<?> campaigns(Backend backend) {
        final String json = new String(read(new File(DATA, "campaigns.json")), StandardCharsets.UTF_8);
        final List<?> campaigns = (List<?>) Backend.parseJson(json.replace("{host}", backend.url()));
        for (Object item : campaigns) {
            @SuppressWarnings("unchecked") final Map<String, Object> campaign = (Map<String, Object>) item;
            for (String key : MEDIA_KEYS) {
                final Object url = campaign.get(key);
                if (url != null) {
                    final String name = String.valueOf(url).substring(String.valueOf(url).lastIndexOf('/') + 1);
                    campaign.put(key + "_hash", md5(read(new File(DATA, name))));
                }
            }
        }
        return campaigns;
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException("advertising data missing: " + file, e);
        }
    }

    static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
