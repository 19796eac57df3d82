/*
 * Keeps the current user's record (userId, loginTime, registerTime) as an MRGSMap, cached in a
 * volatile Optional and persisted as one encoded archive file. Every read goes through
 * getCurrentUserInfoOptional, which loads the file on first use under the lock on this. setUserId
 * updates or replaces the record, saves it and queues a "userLogin" request. logoutCurrentUser
 * clears both the cache and the file. The remaining methods build GET/POST maps and queue them in
 * MRGSTransferManager's sending buffer.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSArchive;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGSUser;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Function;
import games.my.mrgs.utils.optional.Optional;
import games.my.mrgs.utils.optional.Supplier;

import java.io.File;
import java.util.UUID;

public final class MRGSUsersImpl extends MRGSUsers {

    /**
     * Appended to the base name "mrgsuser" in getUserInfoPath.
     */
    private static final String _extension = ".properties";

    /**
     * Empty means either not loaded yet or logged out. It is volatile so the unlocked first check
     * in getCurrentUserInfoOptional sees records written under the lock.
     */
    private volatile Optional<MRGSMap> currentUserInfo = Optional.empty();

    /**
     * registerTime and loginTime both start at the current MRGS.timeUnix(). Only a change of user
     * id creates a new entry, so registerTime is reset only then.
     */
    @NonNull
    private MRGSMap createUserEntry(String userId) {
        MRGSLog.function();
        MRGSMap user = new MRGSMap();
        user.addObject("userId", userId);
        user.addObject("loginTime", MRGS.timeUnix());
        user.addObject("registerTime", MRGS.timeUnix());
        return user;
    }

    /**
     * Double-checked loading: only a caller that finds the cache empty takes the lock and reads
     * the file. When no file exists, loadUserInfo stays empty, so every later call reads the file
     * again until a user is set.
     */
    @NonNull
    private Optional<MRGSMap> getCurrentUserInfoOptional() {
        if (!currentUserInfo.isPresent()) {
            synchronized (this) {
                if (!currentUserInfo.isPresent()) {
                    currentUserInfo = loadUserInfo();
                }
            }
        }
        return currentUserInfo;
    }

    /**
     * Returns File.delete's result, which is false when there was no file to delete.
     */
    private boolean resetUserInfo() {
        return new File(getUserInfoPath()).delete();
    }

    /**
     * Queues GET {action: userLogin} with POST {user: info}, then asks MRGSServerData to load its
     * data.
     */
    private void sendUserInfo(final MRGSMap info) {
        MRGSLog.function();
        final MRGSMap data = new MRGSMap();
        final MRGSMap getData = new MRGSMap("action", "userLogin");
        data.addObject("GET", getData);
        final MRGSMap postData = new MRGSMap();
        postData.addObject("user", info);
        data.addObject("POST", postData);
        MRGSTransferManager.addToSendingBuffer(data);

        MRGSServerData.getInstance().loadData();
    }

    @Override
    public String generateUserIdentifier() {
        // Returns a new MD5 of a random UUID on each call. It does not change the current user.
        return MRGS.md5(UUID.randomUUID().toString());
    }

    @Override
    public MRGSUser getCurrentUser() {
        final MRGSMap mrgsMap = getCurrentUserInfoOptional().orElse(null);
        if (mrgsMap == null) {
            MRGSLog.d("MRGSUsers#getCurrentUser user is null");
            return null;
        }
        return MRGSUserImpl.from(mrgsMap);
    }

    @Override
    public String getCurrentUserId() {
        // orElseGet is used so the log line is written only when there is no user.
        return getCurrentUserIdOptional().orElseGet(new Supplier<String>() {
            @Override
            public String get() {
                MRGSLog.d("MRGSUsers#getCurrentUserId user is null");
                return null;
            }
        });
    }

    @NonNull
    @Override
    public Optional<String> getCurrentUserIdOptional() {
        // Casts the stored "userId" value to String, so a value of another type throws
        // ClassCastException here.
        return getCurrentUserInfoOptional()
                .map(new Function<MRGSMap, String>() {
                    @Override
                    public String apply(MRGSMap userInfo) {
                        return (String) userInfo.get("userId");
                    }
                });
    }

    String getUserInfoPath() {
        // The pasteboard path and the file name are joined directly, with no separator added.
        return MRGSFileManager.getPastboardPath() + "mrgsuser" + _extension;
    }

    @NonNull
    Optional<MRGSMap> loadUserInfo() {
        // Any exception while reading, decoding or casting is logged and treated like a missing
        // file, so a corrupt file reads as "no user".
        try {
            byte[] data = MRGSFileManager.readFile(getUserInfoPath());
            if (data == null) {
                return Optional.empty();
            }

            // Uses the same MRGSDefine key as saveUsersInfo, so the two must change together or
            // saved files stop decoding.
            byte[] decoded = MRGS.decode(data, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
            if (decoded != null) {
                MRGSArchive archive = MRGSArchive.archiveWithData(decoded);
                MRGSMap info = (MRGSMap) archive.decodeObject();
                return Optional.ofNullable(info);
            }
        } catch (Exception ex) {
            MRGSLog.error("MRGSUsers loadUsersInfo error decoding userinfo", ex);
        }

        return Optional.empty();
    }

    @Override
    public void logoutCurrentUser() {
        // Clearing the cache and deleting the file under the same lock that the lazy load takes
        // means a concurrent load cannot re-read the old file between the two steps.
        synchronized (this) {
            currentUserInfo = Optional.empty();
            resetUserInfo();
        }
    }

    @Override
    public void markUserAsCheater(int want, int have) {
        // Passes a null comment, so the request carries no "comment" key.
        markUserAsCheater(want, have, null);
    }

    /**
     * Synchronized on the same monitor as the lazy load. Returns true only when a record was
     * present and writeFile reported success.
     */
    synchronized boolean saveUsersInfo(final Optional<MRGSMap> usersInfo) {
        try {
            if (!usersInfo.isPresent()) {
                MRGSLog.error("can`t save, usersInfo is null");
                return false;
            }
            MRGSMap userInfo = usersInfo.get();
            MRGSArchive archive = MRGSArchive.archiveWithObject(userInfo);
            byte[] data = archive.encodeObject();
            data = MRGS.encode(data, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
            return MRGSFileManager.writeFile(data, getUserInfoPath());
        } catch (Exception ex) {
            MRGSLog.error("can`t save, usersInfo is null " + ex.getMessage(), ex);
            return false;
        }
    }

    @Override
    public void sendUserJsonData(String jsonData) {
        if (!MRGSStringUtils.isEmpty(jsonData)) {
            MRGSMap data = new MRGSMap();

            MRGSMap GETData = new MRGSMap("action", "userJsonData");
            MRGSMap POSTData = new MRGSMap();
            // Sends "" as userId when no user is set.
            POSTData.addObject("userId", getCurrentUserIdOptional().orElse(""));
            POSTData.addObject("jsonDada", jsonData);

            data.put("GET", GETData);
            data.put("POST", POSTData);

            MRGSTransferManager.addToSendingBuffer(data);
        }
    }

    @Override
    public void setUserId(String userId) {
        // setUserIdInternal returns true only after saving a present record, so
        // currentUserInfo.get() finds a value here.
        synchronized (this) {
            if (setUserIdInternal(userId)) {
                sendUserInfo(currentUserInfo.get());
                MRGSIntegrationCheck.getInstance().userAuthorizationSuccessful();
            } else {
                MRGSLog.d("MRGSUsers#setUserId returned false");
            }
        }
    }

    /**
     * Flow: reject an empty id, dispatch the id, then compare it with the stored id. The
     * comparison triggers a lazy load, so a record on disk counts even before the first read.
     * Example: stored "a", setUserId("a") keeps registerTime and refreshes loginTime;
     * setUserId("b") replaces the whole record.
     */
    boolean setUserIdInternal(String userId) {
        MRGSLog.d("MRGSUsers.setUserId: " + userId);

        if (MRGSStringUtils.isEmpty(userId)) {
            MRGSLog.error("userId must not be null or empty");
            return false;
        }

        // The dispatch happens before the comparison, so repeating the same id still notifies
        // these listeners.
        MRGSMobTrackingDispatcher.dispatchUserId(userId);
        ((MRGServiceImpl) MRGService.getInstance()).setCustomerUserId(userId);

        String previousUserId = getCurrentUserIdOptional().orElse("");
        if (previousUserId.equals(userId)) {
            // Mutates the cached map in place; the new loginTime reaches disk through
            // saveUsersInfo below.
            currentUserInfo.ifPresent(new Consumer<MRGSMap>() {
                @Override
                public void accept(MRGSMap map) {
                    map.setObject("loginTime", MRGS.timeUnix());
                }
            });

        } else {
            currentUserInfo = Optional.of(createUserEntry(userId));
        }
        return saveUsersInfo(currentUserInfo);
    }

    @Override
    public void markUserAsCheater(int want, int have, String comment) {
        // Queues GET {action: userCheater} with POST {params: {want, have[, comment]}}. No user id
        // is attached here.
        MRGSMap get = new MRGSMap("action", "userCheater");

        MRGSMap params = new MRGSMap();
        params.addObject("want", want);
        params.addObject("have", have);

        if (comment != null) {
            params.addObject("comment", comment);
        }

        MRGSMap post = new MRGSMap("params", params);

        MRGSMap data = new MRGSMap();
        data.put("GET", get);
        data.put("POST", post);

        MRGSTransferManager.addToSendingBuffer(data);
    }
}
