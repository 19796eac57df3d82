/*
 * Describes a deprecated chat-message event sent to a fixed chat endpoint. It keeps the message
 * text and a list of Recipient objects. When getEventParams is called, it adds an event name, the
 * message and a JSON array built from each recipient's JSON form on top of the base class's
 * parameters. Recipient wraps a single JSONObject holding its identifiers, and its getters and
 * setters read and write that object directly.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Описание события для отправки сообщения в виртуальный чат.
 */
@Deprecated
@SuppressWarnings("deprecation")
public class MRGSTrackerChatMessageEvent extends MRGSTrackerEvent {

    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_RECIPIENTS = "recipients";
    private static final String DEFAULT_EVENT_NAME = "chat";
    private static final String DEFAULT_ENDPOINT = "/event/chat/add/";
    private static final String PARAM_EVENT_NAME = "eventName";

    private final String message;
    /**
     * Stored as given, not copied, so later changes the caller makes to the list appear in the
     * next getEventParams call; getEventParams also tolerates null here.
     */
    private final List<Recipient> recipients;

    /**
     * Создает новое событие для отправки сообщения в виртуальный чат без списка адресатов.
     *
     * @param message Сообщение для отправки.
     */
    public MRGSTrackerChatMessageEvent(@NonNull String message) {
        // Uses an empty list, which getEventParams turns into an empty recipients array.
        this(message, Collections.<Recipient>emptyList());
    }

    /**
     * Создаёт новое событие отправки сообщения в виртуальный чат для определенного списка адресатов.
     *
     * @param message    Сообщение для отправки.
     * @param recipients Массив адресатов.
     */
    @SuppressWarnings("WeakerAccess")
    public MRGSTrackerChatMessageEvent(@NonNull String message,
                                       @NonNull List<Recipient> recipients) {
        // Every instance is bound to DEFAULT_ENDPOINT; callers cannot choose another endpoint.
        super(DEFAULT_ENDPOINT);

        this.message = message;
        this.recipients = recipients;
    }

    /**
     * Returns parameter hash
     *
     * @return {Map}
     */
    @Override
    Map<String, Object> getEventParams() {
        // Starts from the base class's map and adds the chat-specific keys to it.
        Map<String, Object> params = super.getEventParams();
        // The name and message go through TrackerUtils.optParam, while recipients are put directly
        // below.
        TrackerUtils.optParam(params, PARAM_EVENT_NAME, DEFAULT_EVENT_NAME);
        TrackerUtils.optParam(params, PARAM_MESSAGE, message);

        JSONArray recipientsArray = new JSONArray();
        // A null list and an empty list both produce an empty array, so the recipients key is
        // always present in the result.
        if (recipients != null) {
            for (Recipient r : recipients) {
                // Each Recipient contributes its live JSONObject, not a copy, so the array shares
                // state with that Recipient.
                recipientsArray.put(r.toJson());
            }
        }
        params.put(PARAM_RECIPIENTS, recipientsArray);

        return params;
    }

    public String getMessage() {
        return message;
    }

    public List<Recipient> getRecipients() {
        return recipients;
    }

    /**
     * Описывает адресата сообщения.
     */
    @SuppressWarnings("WeakerAccess")
    public static class Recipient {

        public static final String PARAM_USER_ID = "userId";
        public static final String PARAM_DEVICE_ID = "deviceId";
        public static final String PARAM_IDFA = "idfa";
        public static final String PARAM_IDFV = "idfv";
        public static final String PARAM_MY_GAMES_USER_ID = "myGamesUserId";

        /**
         * Single store for all identifiers, keyed by the PARAM_ constants; a key is present only
         * after a non-null value was put for it.
         */
        private final JSONObject params;

        public Recipient(@NonNull String userId) {
            this.params = new JSONObject();
            try {
                // putOpt skips null values, so a null userId yields a Recipient with no userId key
                // at all.
                params.putOpt(PARAM_USER_ID, userId);
            } catch (JSONException e) {
                MRGSLog.error(e);
            }
        }

        @NonNull
        public String getDeviceId() {
            // optString returns an empty string when the key is absent, which keeps these getters
            // non-null.
            return params.optString(PARAM_DEVICE_ID);
        }

        @NonNull
        public String getIdfa() {
            return params.optString(PARAM_IDFA);
        }

        @NonNull
        public String getIdfv() {
            return params.optString(PARAM_IDFV);
        }

        @NonNull
        public String getMyGamesUserId() {
            return params.optString(PARAM_MY_GAMES_USER_ID);
        }

        @NonNull
        public String getUserId() {
            return params.optString(PARAM_USER_ID);
        }

        public void setDeviceId(String value) {
            try {
                // A null value is ignored by putOpt, so passing null cannot clear an identifier
                // that was set earlier.
                params.putOpt(PARAM_DEVICE_ID, value);
            } catch (JSONException e) {
                MRGSLog.error(e);
            }
        }

        public void setIdfa(String value) {
            try {
                params.putOpt(PARAM_IDFA, value);
            } catch (JSONException e) {
                MRGSLog.error(e);
            }
        }

        public void setIdfv(String value) {
            try {
                params.putOpt(PARAM_IDFV, value);
            } catch (JSONException e) {
                MRGSLog.error(e);
            }
        }

        public void setMyGamesUserId(String value) {
            try {
                params.putOpt(PARAM_MY_GAMES_USER_ID, value);
            } catch (JSONException e) {
                MRGSLog.error(e);
            }
        }

        public void setUserId(@NonNull String value) {
            try {
                params.putOpt(PARAM_USER_ID, value);
            } catch (JSONException e) {
                MRGSLog.error(e);
            }
        }

        @NonNull
        public JSONObject toJson() {
            // Returns the internal object itself, so edits made through it and later setter calls
            // change the same JSON that getEventParams puts into the array.
            return params;
        }
    }
}
