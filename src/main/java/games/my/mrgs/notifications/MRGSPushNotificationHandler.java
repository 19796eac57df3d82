/*
 * Buffers notification callbacks (single clicks, single receipts and group clicks) until the app
 * registers a delegate, then replays them in arrival order. Pending events are also written to an
 * encoded file, so they can outlive the process. The single-notification wrapper is created when
 * this class loads, with the prefix "Push". Its constructor loads any saved events and then
 * deletes the file. While no delegate is set, each new event is added to the in-memory list and
 * the whole list is written again. Setting a non-null delegate replays the list and then clears
 * both the list and the file. The class also caches the push token, which it reads lazily from its
 * own encoded file.
 */
package games.my.mrgs.notifications;

import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class MRGSPushNotificationHandler {
    private static final String TAG = "[" + MRGSPushNotificationHandler.class.getSimpleName() + "] ";
    /**
     * Cached push token. An empty value means it has not been loaded yet, so getToken reads the
     * file again.
     */
    private static String token = "";

    /**
     * Creating the wrapper here means the first use of this class reads and then deletes the
     * pending-notification file.
     */
    private static MRGSPushNotificationDelegateWrappter _delegate = new MRGSPushNotificationDelegateWrappter("Push");

    public static MRGSPushNotificationDelegate getDelegate() {
        return _delegate;
    }

    /**
     * Returns the cached token, loading it from disk while the cache is empty. readToken returns
     * "" when the file is missing or cannot be decoded, so a device with no stored token re-reads
     * the file on every call.
     */
    public static String getToken() {
        if (MRGSStringUtils.isEmpty(token)) {
            token = readToken();
        }
        return token;
    }

    /**
     * The token lives in the pasteboard directory, not in the writable app path that holds the
     * pending lists.
     */
    static String getTokenPath() {
        return MRGSFileManager.getPastboardPath() + "token.dat";
    }

    /**
     * Reads the file at the writable app path plus key, decodes it, and deserializes one Java
     * object as the list. Returns null if the file is absent, decoding yields null, or
     * deserialization throws; the exception is logged. The cast is unchecked, so a wrong element
     * type only shows up when an element is used.
     */
    private static <T> List<T> loadList(String key) {
        MRGSLog.d("PushNotifications load: " + key);
        List<T> list = null;
        byte[] buf = MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath() + key);
        if (buf != null) {
            // The key must match the one saveList passes to encode, or the bytes will not
            // deserialize.
            buf = MRGS.decode(buf, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());
            if (buf != null) {
                try {
                    ByteArrayInputStream byteArray = new ByteArrayInputStream(buf);
                    ObjectInputStream unserializer = new ObjectInputStream(byteArray);
                    list = (List<T>) unserializer.readObject();
                } catch (Exception e) {
                    Log.e("MRGService", e.getMessage(), e);
                }
            }
        }
        return list;
    }

    /**
     * Decodes with a different key from the pending lists and builds the string with the platform
     * default charset. Returns "" if the file is missing or decoding returns null.
     */
    static String readToken() {
        byte[] buffer = MRGSFileManager.readFile(getTokenPath());
        if (buffer == null) return "";
        buffer = MRGS.decode(buffer, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
        if (buffer == null) return "";
        return new String(buffer, Charset.defaultCharset());
    }

    /**
     * Removes only the file; the caller's in-memory list is left as it is.
     */
    private static void resetPendingNotifications(String key) {
        MRGSLog.d("PushNotifications reset store");
        MRGSFileManager.deleteFile(MRGSFileManager.getWritableAppPath() + key);
    }

    /**
     * Writes the complete list each time rather than appending, so the file always mirrors the
     * current list. Every element, and everything it references, must be Serializable; otherwise
     * writeObject throws an IOException, which is logged, and nothing is written, although the
     * in-memory list still holds the event.
     */
    private static <T> void saveList(List<T> list, String key) {
        MRGSLog.d("PushNotifications save size: " + list.size());
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        try {
            ObjectOutputStream objOut = new ObjectOutputStream(byteOut);
            objOut.writeObject(list);
            byte[] buffer = byteOut.toByteArray();
            buffer = MRGS.encode(buffer, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());
            MRGSFileManager.writeFile(buffer, MRGSFileManager.getWritableAppPath() + key);
        } catch (IOException e) {
            MRGSLog.error(e);
        }
    }

    /**
     * Passing a non-null delegate also delivers any queued notifications to it straight away.
     */
    public static void setDelegate(MRGSPushNotificationDelegate delegate) {
        _delegate.setDelegate(delegate);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public interface OnShouldShowNotificationListener {
        boolean onShouldShowNotification(@NonNull MRGSPushNotification notification, boolean isLocal);
    }

    public interface MRGSPushNotificationDelegate {
        void clickOnNotification(int idNotify, String title, String msg, MRGSMap developerPayload, boolean isLocal);
        void receivedNotification(int idNotify, String title, String msg, MRGSMap developerPayload, boolean isLocal);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static class MRGSNotificationPermissionListenerWrapper implements MRGSNotificationPermissionListener {
        /**
         * Holds a permission result while no listener is attached. The result is delivered once a
         * listener is set.
         */
        private MRGSNotificationPermissionListener exListener;
        /**
         * A Boolean rather than a boolean, so that null means no result is waiting.
         */
        private Boolean isGranted;
        /**
         * With no listener, the result is stored and overwrites any earlier stored result. With a
         * listener, the result is passed straight through.
         */
        @Override
        public void onGrandNotificationsResult(boolean isGranted) {
            if (exListener == null) {
                this.isGranted = isGranted;
            } else {
                exListener.onGrandNotificationsResult(isGranted);
            }
        }

        public void setListener(MRGSNotificationPermissionListener exListener) {
            MRGSLog.d("PushNotificationCenterAuthorization set listener: " + exListener);
            this.exListener = exListener;
            // The stored result is delivered once and then cleared, so a later listener does not
            // receive it again.
            if (this.exListener != null && isGranted != null) {
                this.exListener.onGrandNotificationsResult(isGranted);
                this.isGranted = null;
            }
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static class MRGSPushNotificationDelegateWrappter implements MRGSPushNotificationDelegate {
        /**
         * The application's delegate. While it is null, events are queued instead of delivered.
         */
        private MRGSPushNotificationDelegate _exDelegate;

        /**
         * Combined with the prefix to form the file name. For example, "Push" + suffix gives
         * "PushpendingNotifications.buf".
         */
        private static final String NOTIFICATIONS_FILE_SUFFIX = "pendingNotifications.buf";
        /**
         * synchronizedList makes each individual add, clear and isEmpty call synchronized on the
         * list.
         */
        private final List<PendingNotify> _pendingNotify;
        private final String              _notificationsFile;

        /**
         * Loads the events saved by an earlier run, then deletes the file at once. The events stay
         * only in memory until a new event rewrites the file or a delegate consumes them.
         */
        public MRGSPushNotificationDelegateWrappter(String keyPrefix) {
            // Init containers and load pending notifications
            _notificationsFile = keyPrefix + NOTIFICATIONS_FILE_SUFFIX;
            _pendingNotify = Collections.synchronizedList(new ArrayList<PendingNotify>());
            List<PendingNotify> list = loadList(_notificationsFile);
            if (list != null) {
                _pendingNotify.addAll(list);
                MRGSLog.d("PushNotifications addAll size: " + _pendingNotify.size());
            }
            resetPendingNotifications(_notificationsFile);
        }

        /**
         * The cast requires MRGService.getInstance() to return an MRGServiceImpl; otherwise it
         * throws a ClassCastException.
         */
        private void notifyOfClickOnNotification(MRGSMap developerPayload) {
            ((MRGServiceImpl) MRGService.getInstance()).onNotificationClicked(developerPayload);
        }

        @Override
        public void clickOnNotification(int idNotify, String title, String msg, MRGSMap developerPayload, boolean isLocal) {
            // The click metric is recorded for every click, whether the click is queued or
            // delivered.
            MRGSMetrics.addMetric(MRGSMetrics.NOTIFICATION_CLICK, 1, 0, idNotify);
            // Save payload if no delegate
            if (_exDelegate == null) {
                MRGSLog.d("PushNotifications clickOnNotificationGroup store");
                _pendingNotify.add(new PendingNotify(idNotify, title, msg, developerPayload, isLocal, PendingNotify.METHOD.CLICK_NOTIFICATION));
                saveList(_pendingNotify, _notificationsFile);
            }

            // Pass event to ex delegate
            if (_exDelegate != null) {
                MRGSLog.d("PushNotifications clickOnNotificationGroup to extended delegate");
                _exDelegate.clickOnNotification(idNotify, title, msg, developerPayload, isLocal);
            }
            // The service is told about every click immediately, even a queued one. setDelegate
            // calls this again when the queued click is replayed.
            notifyOfClickOnNotification(developerPayload);
        }

        @Override
        public void receivedNotification(int idNotify, String title, String msg, MRGSMap developerPayload, boolean isLocal) {
            // Save payload if no delegate
            if (_exDelegate == null) {
                MRGSLog.d("PushNotifications receivedNotification store");
                _pendingNotify.add(new PendingNotify(idNotify, title, msg, developerPayload, isLocal, PendingNotify.METHOD.RECEIVED_NOTIFICATION));
                saveList(_pendingNotify, _notificationsFile);
            }

            // Pass event to ex delegate
            if (_exDelegate != null) {
                MRGSLog.d("PushNotifications receivedNotification to extended delegate");
                _exDelegate.receivedNotification(idNotify, title, msg, developerPayload, isLocal);
            }
        }

        /**
         * Passing null only unregisters the delegate, so later events queue again. A non-null
         * delegate receives every queued event in insertion order. Clicks are replayed through
         * clickOnNotification plus the service notification; receipts are replayed through
         * receivedNotification.
         */
        public void setDelegate(MRGSPushNotificationDelegate delegate) {
            MRGSLog.d("PushNotifications setDelegateEx " + delegate);
            _exDelegate = delegate;
            if (_exDelegate == null) {
                return;
            }

            // Check pending notifications
            if (_pendingNotify.isEmpty()) {
                return;
            }

            MRGSLog.d(String.format("PushNotifications setDelegateEx has %d pending notifications. Sending to delegate ", _pendingNotify.size()));

            // Send pending notifications
            for (PendingNotify notify : _pendingNotify) {
                switch (notify._method) {
                    case CLICK_NOTIFICATION:
                        MRGSLog.d("PushNotifications ex notify click");
                        _exDelegate.clickOnNotification(notify._idNotify, notify._title, notify._msg, notify._developerPayload, notify._isLocal);
                        notifyOfClickOnNotification(notify._developerPayload);
                        break;
                    case RECEIVED_NOTIFICATION:
                        MRGSLog.d("PushNotifications ex notify receive");
                        _exDelegate.receivedNotification(notify._idNotify, notify._title, notify._msg, notify._developerPayload, notify._isLocal);
                        break;
                }
            }

            // Reset pending notifications
            _pendingNotify.clear();
            // Clearing the list and deleting the file ensures that replayed events are not
            // delivered a second time by a later setDelegate or a later run.
            resetPendingNotifications(_notificationsFile);
        }

        /////////////////////////////////////////////////////////////////////////////////////////////
        /////////////////////////////////////////////////////////////////////////////////////////////
        private static class PendingNotify implements Serializable {
            /**
             * Snapshot of one callback's arguments, plus which callback it was. It is Serializable
             * so saveList can write it. With no serialVersionUID, the default computed one
             * applies, so changing the fields can make old files fail to load; loadList then logs
             * the error and returns null.
             */
            final int _idNotify;
            final String _title;
            final String _msg;
            final boolean _isLocal;
            final METHOD _method;
            final MRGSMap _developerPayload;

            /**
             * Chooses which delegate method the replay loop in setDelegate calls.
             */
            enum METHOD {
                CLICK_NOTIFICATION,
                RECEIVED_NOTIFICATION
            }

            PendingNotify(int idNotify, String title, String msg, MRGSMap developerPayload, boolean isLocal, METHOD method) {
                _idNotify = idNotify;
                _title = title;
                _msg = msg;
                _isLocal = isLocal;
                _method = method;
                _developerPayload = developerPayload;
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static class MRGSPushNotificationGroupDelegateWrapper implements MRGSPushNotificationGroupDelegate {
        /**
         * Same queue-and-replay pattern for group clicks. This wrapper records no metrics, does
         * not notify the service, and keeps its events in an unsynchronized LinkedList.
         */
        private MRGSPushNotificationGroupDelegate _exDelegate;

        /**
         * Uses a different suffix from the single-notification wrapper, so both wrappers can share
         * a prefix without writing to the same file.
         */
        private static final String NOTIFICATIONS_FILE_SUFFIX = "pendingGroupNotifications.buf";
        private final LinkedList<PendingNotification> _pendingNotifications;
        private final String                          _notificationsFile;

        /**
         * Loads and then deletes the saved file, exactly like the single-notification wrapper.
         */
        public MRGSPushNotificationGroupDelegateWrapper(String keyPrefix) {
            // Init containers and load pending notifications
            _notificationsFile = keyPrefix + NOTIFICATIONS_FILE_SUFFIX;
            _pendingNotifications = new LinkedList<PendingNotification>();
            List<PendingNotification> list = loadList(_notificationsFile);
            if (list != null) {
                _pendingNotifications.addAll(list);
            }
            resetPendingNotifications(_notificationsFile);
        }

        @Override
        public void clickOnNotificationGroup(int groupId, List<Integer> notificationIds, List<MRGSMap> developerPayloads, boolean isLocal) {
            // Save payload if no delegate
            if (_exDelegate == null) {
                MRGSLog.d("MRGSPushNotificationGroupDelegateWrapper clickOnNotificationGroup store pending notification");
                _pendingNotifications.add(new PendingNotification(groupId, notificationIds, developerPayloads, isLocal));
                saveList(_pendingNotifications, _notificationsFile);
            }

            // Pass event to ex delegate
            if (_exDelegate != null) {
                MRGSLog.d("MRGSPushNotificationGroupDelegateWrapper clickOnNotificationGroup to extended delegate");
                _exDelegate.clickOnNotificationGroup(groupId, notificationIds, developerPayloads, isLocal);
            }
        }

        /**
         * Passing null only unregisters. A non-null delegate receives every queued group click in
         * order, after which the queue and the file are cleared.
         */
        public void setDelegate(MRGSPushNotificationGroupDelegate delegate) {
            MRGSLog.d("MRGSPushNotificationGroupDelegateWrapper setDelegate " + delegate);
            _exDelegate = delegate;
            if (_exDelegate == null) {
                return;
            }

            // Check pending notifications
            if (_pendingNotifications.isEmpty()) {
                return;
            }

            MRGSLog.d(String.format("MRGSPushNotificationGroupDelegateWrapper setDelegate has %d pending notifications. Sending to delegate ", _pendingNotifications.size()));

            // Send pending notifications
            for (PendingNotification notification : _pendingNotifications) {
                _exDelegate.clickOnNotificationGroup(notification._groupId, notification._notificationIds, notification._developerPayload, notification._isLocal);
            }

            // Clear pending notifications
            _pendingNotifications.clear();
            resetPendingNotifications(_notificationsFile);
        }

        /////////////////////////////////////////////////////////////////////////////////////////////
        /////////////////////////////////////////////////////////////////////////////////////////////
        private static class PendingNotification implements Serializable {
            /**
             * Keeps the caller's id and payload lists by reference, without copying. Both lists
             * must be serializable for saveList to succeed.
             */
            final int _groupId;
            final List<Integer> _notificationIds;
            final boolean _isLocal;
            final List<MRGSMap> _developerPayload;

            public PendingNotification(int groupId, List<Integer> notificationIds, List<MRGSMap> developerPayloads, boolean isLocal) {
                _groupId = groupId;
                _notificationIds = notificationIds;
                _isLocal = isLocal;
                _developerPayload = developerPayloads;
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public interface MRGSPushNotificationGroupDelegate {
        void clickOnNotificationGroup(int groupId, List<Integer> notificationIds, List<MRGSMap> developerPayloads, boolean isLocal);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////
}
