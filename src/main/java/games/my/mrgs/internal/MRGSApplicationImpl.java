/*
 * Tracks the app's sessions, registration record and package metadata, and launches the platform
 * share sheet. startSession and endSession bracket each foreground session: they update the
 * running totals kept in MRGS user defaults and queue an applicationRun or applicationExit report
 * through MRGSTransferManager, while dateChange moves time into the totals when the day rolls
 * over. The registration record is archived, encoded with a key from MRGSDefine and stored as
 * Base64 under one user-defaults key; registerApplication writes it, and getInstallTime and
 * isEffectiveRegistration read it. Package name, label, version and build are looked up lazily and
 * cached in fields, which getDictionary then reads directly. share allows only one share dialog at
 * a time through a volatile flag that its result proxy clears.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSArchive;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.internal.utils.ShareUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.Date;
import java.util.HashMap;

/**
 * Session counters hold Unix seconds from MRGS.timeUnix, and the persisted totals live in user
 * defaults under the keys below.
 */
public final class MRGSApplicationImpl extends MRGSApplication {

    private static final String effectiveRegAlreadyGiven = "effectiveRegAlreadyGiven";
    private static final String loginTimeKey = "applicationLoginTime";
    private static final String serviceAppKey = "MRGServiceApplication";
    private static final String registerTimeKey = "applicationRegisterTime";
    private static final String bundleIdentifierKey = "applicationBundleIdentifier";
    // Keys For Session Tracking
    private static final String currentDayKey = "currentDayKey";
    private static final String todaySessionKey = "todaySessionKey";
    private static final String allSessionKey = "allSessionKey";

    /**
     * Stays empty until generateNewSessionId runs with a non-null app context.
     */
    @NonNull
    private String sessionId = "";

    /**
     * Unix second when the current session started; endSession, dateChange and getTotalSessionTime
     * all subtract it from the current time.
     */
    private int _currentSession = 0;

    private int _allSessions = 0;

    /**
     * Zero until the first endSession, so the first startSession always sees a gap of at least 300
     * seconds and creates a session id.
     */
    private int _logoutTime = 0;

    /**
     * Set only by markAsUpdated; when true, getDictionary adds registrationDate in seconds under
     * "updated".
     */
    private boolean markedAsUpdated = false;

    private long registrationDate = 0;

    private String packageName;
    private String applicationVersionCode;
    private String applicationVersionName;
    private String applicationLabel;
    private String appId;
    private String appSecret;
    /**
     * Volatile because share sets it on the caller's thread and the result proxy clears it on the
     * main thread or from the broadcast receiver.
     */
    private volatile boolean isShareDialogRunning = false;

    /**
     * Seeds the id from the secure ANDROID_ID, falls back to reading the same name from
     * Settings.System, and uses an empty string if both throw; with no context the old id is kept.
     */
    private void generateNewSessionId() {
        final Context context = MRGService.getAppContext();
        if (context != null) {
            String androidID;
            try {
                androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                try {
                    androidID = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                } catch (Exception ee) {
                    androidID = "";
                    ee.printStackTrace();
                }
            }
            generateSessionId(androidID);
            MRGSLog.d("generateNewSessionId: " + getSessionId());
        }
    }

    private void generateSessionId(final String id) {
        sessionId = MRGS.generateUniqueIdNew(id);
    }

    /**
     * Version and build are dropped from the reported application map, so session reports carry
     * only identity, label and update fields.
     */
    private MRGSMap getSendDictionary() {
        final MRGSMap appDict = getDictionary();
        appDict.remove("applicationVersion");
        appDict.remove("applicationBuild");
        return appDict;
    }

    /**
     * Reverses saveAppInfo: Base64 decode, MRGS.decode with the MRGSDefine key, then unarchive; a
     * result that is not an MRGSMap comes back as null.
     */
    private MRGSMap loadAppInfo(String str64) {
        byte[] data = Base64.decode(str64, Base64.DEFAULT);
        String key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
        byte[] dec = MRGS.decode(data, key.getBytes());
        Object result = MRGSArchive.unarchiveObjectWithData(dec);
        return (result instanceof MRGSMap) ? (MRGSMap) result : null;
    }

    /**
     * The key bytes must match those in loadAppInfo, or the stored record can no longer be read
     * back.
     */
    private void saveAppInfo(MRGSMap value) {
        MRGSArchive archiver = MRGSArchive.archiveWithObject(value);
        String key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
        byte[] data = MRGS.encode(archiver.encodeObject(), key.getBytes());
        String str = Base64.encodeToString(data, Base64.DEFAULT);
        MRGS.setUserDefaults(serviceAppKey, str);
    }


    /**
     * Callback for controlling running time of application.
     * After the day has changed, it adds the current session to the total time and resets today's time.
     */
    void dateChange() {
        // Checking midnight
        if (MRGS.getUserDefaults(currentDayKey, 0) != MRGS.day()) {
            // Double-checked: the outer test skips locking on most calls, and the inner re-read
            // stops two threads from both adding the same delta.
            synchronized (this) {
                // Ensure that we not already set variables
                int savedDay = MRGS.getUserDefaults(currentDayKey, 0);
                if (savedDay != MRGS.day()) {
                    // For example, a session started 1000 seconds ago adds 1000 to the stored
                    // total; a gap over a full day or a negative gap adds nothing.
                    float sessionDelta = MRGS.timeUnix() - _currentSession;
                    if (sessionDelta > 60 * 60 * 24 || sessionDelta < 0) {
                        sessionDelta = 0;
                    }
                    _allSessions = MRGS.getUserDefaults(allSessionKey, 0);
                    _allSessions += sessionDelta;
                    // Restarting the session clock here keeps the time already added from being
                    // counted again by endSession or getTotalSessionTime.
                    _currentSession = MRGS.timeUnix();
                    MRGS.setUserDefaults(todaySessionKey, 0);
                    MRGS.setUserDefaults(allSessionKey, _allSessions);
                    MRGS.setUserDefaults(currentDayKey, MRGS.day());
                }
            }
        }
    }

    /**
     * Used for calculating sessions
     */
    void startSession() {
        _currentSession = MRGS.timeUnix();
        // A return within 300 seconds of the last endSession keeps the old session id; for
        // example, logout at 1000 and start at 1200 gives 200, so no new id.
        if ((_currentSession - _logoutTime) >= 300) {
            generateNewSessionId();
        }
        // Checking midnight
        if (MRGS.getUserDefaults(currentDayKey, 0) != MRGS.day()) {
            MRGS.setUserDefaults(todaySessionKey, 0);
            MRGS.setUserDefaults(currentDayKey, MRGS.day());
        }
        // Computed before the async device callback so it reflects the record as it stood when the
        // session started.
        final boolean isFirstLaunch = getInstallTime() <= 0;
        final MRGSDevice.Callback sendDictionaryCallback = new MRGSDevice.Callback() {
            @Override
            public void callback(final Object obj) {
                // Reports only when the device data arrives as an MRGSMap; any other value means
                // no applicationRun event is queued.
                if (obj instanceof MRGSMap) {
                    final MRGSMap get = new MRGSMap("action", "applicationRun");
                    final MRGSMap post = (MRGSMap) obj;
                    final MRGSMap app = getSendDictionary();
                    if (isFirstLaunch) {
                        app.put("isFirstLaunch", 1);
                    }
                    post.addObject("application", app);
                    MRGSMap data = new MRGSMap();
                    data.put("GET", get);
                    data.put("POST", post);
                    MRGSTransferManager.addToSendingBuffer(data);
                }
            }
        };
        MRGSDevice.getInstance().getSendDictionary(sendDictionaryCallback);
    }

    /**
     * End of user session.
     */
    void endSession() {
        int now = MRGS.timeUnix();
        // Seconds since startSession or the last dateChange reset, added to both the all-time and
        // today totals before the exit report is queued.
        int effectiveSession = now - _currentSession;
        _logoutTime = now;

        // calculating all sessions
        _allSessions = MRGS.getUserDefaults(allSessionKey, 0);
        _allSessions += effectiveSession;

        // calculating session today
        int todaySessions = MRGS.getUserDefaults(todaySessionKey, 0);
        todaySessions += effectiveSession;

        MRGS.setUserDefaults(allSessionKey, _allSessions);
        MRGS.setUserDefaults(todaySessionKey, todaySessions);

        MRGSMap send = new MRGSMap();
        MRGSMap get = new MRGSMap("action", "applicationExit");
        MRGSMap post = new MRGSMap();
        post.addObject("session", effectiveSession);
        post.addObject("allSession", _allSessions);
        post.addObject("todaySession", todaySessions);
        post.addObject("application", getSendDictionary());
        send.put("GET", get);
        send.put("POST", post);
        MRGSTransferManager.addToSendingBuffer(send);
    }

    @NonNull
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Returns total session time, the saved time plus the current session.
     * @return count of seconds
     */
    public int getTotalSessionTime() {
        // Reads the saved total and adds the live session time without persisting it, so repeated
        // calls never double-count.
        return MRGS.getUserDefaults(allSessionKey, 0) + (MRGS.timeUnix() - _currentSession);
    }

    void setAppId(String appId) {
        this.appId = appId;
    }

    void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    /**
     * @return Returns package name of user application.
     */
    @Override
    public String getPackageName() {
        // Caches the first successful lookup; a failure logs and leaves the field null, so the
        // next call tries again.
        if (packageName == null) {
            try {
                packageName = MRGService.getAppContext().getPackageName();
            } catch (Throwable e) {
                MRGSLog.error("getPackageName", e);
            }
        }
        return packageName;
    }

    @Override
    public long getInstallTime() {
        final String str64 = MRGS.getUserDefaults(serviceAppKey, null);
        int coeff;
        try {
            // A missing record or missing registration time surfaces here as a
            // NullPointerException and is reported as -1.
            coeff = (Integer) loadAppInfo(str64).get(registerTimeKey);
        } catch (NullPointerException e) {
            return -1;
        }
        // The record stores Unix seconds, so 100 becomes 100000 milliseconds.
        return coeff * 1000L;
    }

    @Override
    public int getLauncherIconId(@NonNull Context context) {
        final PackageManager packageManager = context.getPackageManager();
        final String packageName = context.getPackageName();
        try {
            return packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).icon;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    @Override
    @NonNull
    public String getApplicationBundleName() {
        // The label is cached after the first successful lookup; until then each call queries the
        // PackageManager again.
        if (MRGSStringUtils.isNotEmpty(applicationLabel)) {
            return applicationLabel;
        }

        Context context = MRGService.getAppContext();
        if (context == null) {
            MRGSLog.d("Context is null, looks like MRGService wasn't initialised.");
            return "";
        }

        try {
            final PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager
                            .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                applicationLabel = packageManager.getApplicationLabel(applicationInfo).toString();
            }
        } catch (Throwable e) {
            MRGSLog.error("Exception on getApplicationBundleName - " + e.getMessage(), e);
        }

        String result = applicationLabel != null ? applicationLabel : "";
        return result;
    }

    @Override
    public String getApplicationVersion() {
        if (applicationVersionName == null) {
            try {
                Context context = MRGService.getAppContext();
                if (context != null) {
                    final String packageName = context.getPackageName();
                    final PackageManager pm = context.getPackageManager();
                    if (pm != null) {
                        applicationVersionName = pm
                            .getPackageInfo(packageName, 0).versionName;
                    }
                }
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                // A missing package leaves the cache null, so callers get null and the lookup
                // repeats on the next call.
                applicationVersionName = null;
            } catch (Throwable e) {
                MRGSLog.error("Exception on getApplicationVersion - " + e.getMessage(), e);
            }
        }
        return applicationVersionName;
    }

    @Override
    public String getApplicationBuild() {
        if (applicationVersionCode == null) {
            try {
                final Context context = MRGService.getAppContext();
                if (context != null) {
                    final PackageManager pm = context.getPackageManager();
                    if (pm != null) {
                        // versionCode is turned into a decimal string and cached like the version
                        // name.
                        applicationVersionCode = "" + pm
                              .getPackageInfo(context.getPackageName(), 0).versionCode;
                    }
                }
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                applicationVersionCode = null;
            } catch (Throwable e) {
                Log.e("MRGSApplication", "getApplicationBuild " + e.getMessage(), e);
            }
        }
        return applicationVersionCode;
    }

    @Override
    @NonNull
    public String getAppSecret() {
        return appSecret == null ? "" : appSecret;
    }

    @Override
    public String getAppId() {
        return appId == null ? "" : appId;
    }

    @Override
    @NonNull
    public MRGSMap getDictionary() {
        // Each getter is called first so that its cached field is filled before being read
        // directly on the next line.
        final MRGSMap result = new MRGSMap();
        if (getPackageName() != null) {
            result.put(bundleIdentifierKey, packageName);
        }

        final String bundleName = getApplicationBundleName();

        if (MRGSStringUtils.isNotEmpty(bundleName)) {
            result.put("applicationBundleName", bundleName);
            result.put("applicationBundleDisplayName", bundleName);
        }
        if (getApplicationVersion() != null) {
            result.put("applicationVersion", applicationVersionName);
        }
        if (getApplicationBuild() != null) {
            result.put("applicationBuild", applicationVersionCode);
        }
        if (markedAsUpdated) {
            result.put("updated", registrationDate);
        }
        return result;
    }

    /*
     * Returns true once if the last login was made not earlier than 24 hours after registration and not later
     * than 7 days after that.
     */
    boolean isEffectiveRegistration() {
        final String str64 = MRGS.getUserDefaults(serviceAppKey, null);
        // The window starts 86400 seconds after registration and lasts 604800 more: registered at
        // 0 and last login at 100000 gives 86400 <= 100000 <= 691200, so true.
        final MRGSMap application = loadAppInfo(str64);
        if (application == null) {
            return false;
        }
        // if we already given that, we should return here a negative value
        if (MRGS.getUserDefaults(effectiveRegAlreadyGiven, false)) {
            return false;
        }
        final int now = (Integer) application.get(loginTimeKey);
        final int registered = (Integer) application.get(registerTimeKey) + 86400;
        boolean result = registered <= now && now <= registered + 604800;
        if (result) {
            MRGS.setUserDefaults(effectiveRegAlreadyGiven, true);
        }
        return result;
    }

    @Override
    public void markAsUpdated(Date installOrUpdateDate) {
        markedAsUpdated = true;
        // Converts milliseconds to whole seconds; a null date records 0.
        registrationDate = installOrUpdateDate != null ? installOrUpdateDate.getTime() / 1000 : 0;
    }

    /*
     * @return true if registered just now
     */
    synchronized boolean registerApplication() {
        int date = MRGS.timeUnix();
        final String str64 = MRGS.getUserDefaults(serviceAppKey, null);
        // An existing record only gets its login time refreshed; if it cannot be decoded, nothing
        // is rewritten and the call still returns false.
        if (str64 != null) {
            final MRGSMap application = loadAppInfo(str64);
            if (application != null) {
                application.addObject(loginTimeKey, date);
                saveAppInfo(application);
            }
            return false;
        }
        // create
        final MRGSMap application = new MRGSMap();
        application.addObject(bundleIdentifierKey, getPackageName());
        application.addObject(registerTimeKey, date);
        application.addObject(loginTimeKey, date);
        saveAppInfo(application);
        return true;
    }

    @Override
    public void share(@NonNull Context context, @NonNull MRGSShareOptions options) {
        share(context, options, null);
    }

    @Override
    public void share(
        @NonNull Context context,
        @NonNull MRGSShareOptions shareOptions,
        BiConsumer<MRGSShareResult, MRGSError> shareCallback) {

        MRGSLog.function();

        Preconditions.checkNotNull(context, "Context cannot be null.");
        Preconditions.checkNotNull(shareOptions, "MRGSShareOptions cannot be null.");

        // Each early rejection reports NOT_SHARED with its own code (-1 busy, -2 empty options, -3
        // no FileProvider) and posts the callback to the UI thread.
        if (isShareDialogRunning) {
            MRGSLog.d("MRGSApplication#share failed, cause: Share dialog is running.");
            if (shareCallback != null) {
                final MRGSShareResult result = new ShareResultImpl(MRGSShareResult.Status.NOT_SHARED, null);
                final MRGSError error = new MRGSError(-1, "Share dialog is running.");
                MRGSThreadUtil.runOnUiThread(() -> shareCallback.accept(result, error));
            }
            return;
        }

        if (ShareUtils.isShareConfigEmpty(shareOptions)) {
            MRGSLog.d("MRGSApplication#share failed, cause: MRGSShareOptions doesn't have any data.");
            if (shareCallback != null) {
                final MRGSShareResult result = new ShareResultImpl(MRGSShareResult.Status.NOT_SHARED, null);
                final MRGSError error = new MRGSError(-2, "MRGSShareOptions doesn't have any data.");
                MRGSThreadUtil.runOnUiThread(() -> shareCallback.accept(result, error));
            }
            return;
        }

        // if files exist, a FileProvider must be declared in the application manifest
        if (shareOptions.getFiles().size() > 0 && ShareUtils.getFileProviderAuthority(context) == null) {
            MRGSLog.d("MRGSApplication#share failed, cause: Couldn't find FileProvider.");
            if (shareCallback != null) {
                final MRGSShareResult result = new ShareResultImpl(MRGSShareResult.Status.NOT_SHARED, null);
                final MRGSError error = new MRGSError(-3, "Couldn't find FileProvider in manifest.");
                MRGSThreadUtil.runOnUiThread(() -> shareCallback.accept(result, error));
            }
            return;
        }

        // Set before the activity starts so a second call is rejected; only callbackProxy clears
        // it, so a result that never arrives leaves sharing blocked.
        isShareDialogRunning = true;
        final BiConsumer<MRGSShareResult, MRGSError> callbackProxy = new ShareResultCallback() {
            @Override
            public void onResult(@NonNull MRGSShareResult shareResult, MRGSError error) {
                // Clears both the busy flag and the static listener, whichever of the two result
                // paths calls it first.
                isShareDialogRunning = false;
                MRGSShareBroadcastReceiver.shareResultListener = null;
                MRGSLog.d("MRGSApplication#share result: result - " + shareResult + ", error: " + error);
                if (shareCallback != null) {
                    shareCallback.accept(shareResult, error);
                }
            }
        };

        // On API 22 and up the broadcast receiver may also deliver the result through this
        // listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            MRGSShareBroadcastReceiver.shareResultListener = callbackProxy;
        }

        // Runs on the main looper so the proxy and the caller's callback are invoked on the UI
        // thread.
        final ResultReceiver resultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                MRGSShareResult.Status status;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    status = (resultCode == Activity.RESULT_OK) ? MRGSShareResult.Status.SHARED : MRGSShareResult.Status.NOT_SHARED;
                } else {
                    // Below API 22 a non-OK code is reported as UNKNOWN rather than NOT_SHARED.
                    status = (resultCode == Activity.RESULT_OK) ? MRGSShareResult.Status.SHARED : MRGSShareResult.Status.UNKNOWN;
                }
                MRGSShareResult result = new ShareResultImpl(status, null);
                callbackProxy.accept(result, null);
            }
        };

        MRGSShareActivityProxy.start(context, shareOptions, resultReceiver);
    }
}
