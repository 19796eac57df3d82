/*
 * Estimates server time in seconds as an offset from SystemClock.elapsedRealtime, which counts
 * from boot and is unaffected by changes to the wall clock. setServerTime stores that offset plus
 * a backup offset against wall time. On the first call only, it also persists both offsets with
 * the current boot time to SharedPreferences. getServerTime restores the persisted offset lazily,
 * but only while the boot time still matches. getInaccurateServerTime falls back to wall time plus
 * the backup offset.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.SystemClock;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;

import java.util.Date;

public final class ServerTimeManager extends ContextWrapper {

    /**
     * Single shared instance, created by getInstance.
     */
    private static ServerTimeManager INSTANCE;

    private static final String CACHED_DELTA_PREFS = "mrgs_server_time_delta";
    private static final String BOOT_TIME_KEY = "boot";
    private static final String REALTIME_DELTA_KEY = "realtime";
    private static final String BACKUP_DELTA_KEY = "wall";
    /**
     * Tolerance in seconds when comparing boot times, because boot time is derived from two clocks
     * read at slightly different moments.
     */
    private static final long BOOT_TIME_DETECTION_ALLOWANCE = 5;

    /**
     * NaN means no offset is known. Both fields are volatile because they are read without the
     * lock.
     */
    private volatile double serverTimeDelta = Double.NaN;
    private volatile double backupDelta = Double.NaN;

    private ServerTimeManager() {
        super(null);
    }

    private ServerTimeManager(Context base) {
        super(base);
    }

    public static synchronized ServerTimeManager getInstance(Context context) {
        if (INSTANCE == null) {
            // Keeps the application context rather than the caller's context.
            INSTANCE = new ServerTimeManager(context.getApplicationContext());
        }
        return INSTANCE;
    }

    public int getInaccurateServerTime() {
        long serverTime = getServerTime();
        // 0 means no offset is known. If backupDelta is also NaN, (int) NaN is 0, so the result is
        // plain MRGS.timeUnix().
        if (serverTime != 0) {
            return (int) serverTime;
        }
        return MRGS.timeUnix() + (int) backupDelta;
    }

    public long getServerTime() {
        double cachedDelta = getCachedDelta();
        if (Double.isNaN(cachedDelta))
            return 0L;
        return computeTime(cachedDelta);
    }


    public void setServerTime(long timestamp) {
        synchronized (this) {
            final double serverTime = timestamp;
            final long currentRealtime = SystemClock.elapsedRealtime();
            // Example: a server time of 1,000,000 at an elapsed time of 5,000,000 ms gives a delta
            // of 995,000. Later, at 8,000,000 ms elapsed, computeTime returns 1,003,000.
            final double newDelta = serverTime - currentRealtime / 1000.0;
            final long wallTime = System.currentTimeMillis();
            final double newBackupDelta = serverTime - wallTime / 1000.0;
            final double currentDelta = serverTimeDelta;
            boolean hasCurrentDelta = !Double.isNaN(currentDelta);

            // A change of 1 second or less is ignored, and in that case backupDelta is not
            // refreshed either.
            if (hasCurrentDelta && Math.abs(currentDelta - newDelta) <= 1.0) {
                // Not enough difference in currently stored delta.
                return;
            }

            serverTimeDelta = newDelta;
            backupDelta = newBackupDelta;

            // Writes to preferences only when no delta was known, including one loaded from cache.
            // Later corrections stay in memory only.
            if (!hasCurrentDelta) {
                // Truncated to whole seconds before storing.
                long cachedDelta = (long) newDelta;
                MRGSLog.d("Saving server time delta: " + cachedDelta);
                SharedPreferences shared = getSharedPreferences(CACHED_DELTA_PREFS, MODE_PRIVATE);
                SharedPreferences.Editor editor = shared.edit();
                editor.putLong(BOOT_TIME_KEY, getCurrentBootTime());
                editor.putLong(REALTIME_DELTA_KEY, cachedDelta);
                editor.putLong(BACKUP_DELTA_KEY, (long) newBackupDelta);
                editor.apply();
            }
        }
    }

    private double getCachedDelta() {
        double delta = serverTimeDelta;
        if (Double.isNaN(delta)) {
            synchronized (this) {
                delta = serverTimeDelta;
                if (Double.isNaN(delta)) {
                    delta = loadCachedDeltas();
                    // NaN is stored when nothing valid is cached, so each later call reads the
                    // preferences again.
                    serverTimeDelta = delta;
                }
            }
        }
        return delta;
    }

    private double loadCachedDeltas() {
        SharedPreferences shared = getSharedPreferences(CACHED_DELTA_PREFS, MODE_PRIVATE);
        if (shared.contains(BOOT_TIME_KEY)) {
            // The backup delta is restored even when the boot check below fails.
            backupDelta = shared.getLong(BACKUP_DELTA_KEY, 0);
            long cachedBootTime = shared.getLong(BOOT_TIME_KEY, 0);
            long cachedDelta = shared.getLong(REALTIME_DELTA_KEY, 0);
            long currentBootTime = getCurrentBootTime();
            // A matching boot time (within 5 s) means the device has not rebooted, so
            // elapsedRealtime still counts from the same origin. After a reboot the cached delta
            // is ignored.
            if (Math.abs(cachedBootTime - currentBootTime) < BOOT_TIME_DETECTION_ALLOWANCE) {
                MRGSLog.d("Cached time delta: " + cachedDelta + ". Now is " + new Date(computeTime(cachedDelta) * 1000));
                return cachedDelta;
            }
        }
        return Double.NaN;
    }

    private long getCurrentBootTime() {
        // Wall time minus elapsed time, in seconds. Changing the device clock shifts this value,
        // which also invalidates the cache.
        return (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000;
    }

    private static long computeTime(double delta) {
        return (long) (SystemClock.elapsedRealtime() / 1000.0 + delta);
    }
}
