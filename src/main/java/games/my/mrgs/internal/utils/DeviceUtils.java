/*
 * Static helpers that read device identifiers, device state and app metadata, with most of them
 * turning failures or unusable values into null, false or 0 rather than letting them reach the
 * caller. The advertising and vendor IDs come from their client wrappers and are filtered against
 * IdClient.INVALID_IDS, while the Android ID is withheld whenever isAnonymizationEnabled is set.
 * getDeviceIdBlocking turns the callback-based OpenUDID lookup into a bounded synchronous wait on
 * the shared executor. The user agent is cached in static state and looked up a limited number of
 * times, so callers may ask for it repeatedly at little cost.
 */
package games.my.mrgs.internal.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class DeviceUtils
{
    /**
     * Caps getUserAgent lookups; once three have been started, even an empty result is kept and no
     * further lookup is made.
     */
    private static final int USER_AGENT_MAX_ATTEMPTS = 3;

    /**
     * Cached user agent shared by all callers; it stays empty until a lookup yields a non-null
     * value.
     */
    private static Optional<String> userAgent = Optional.empty();
    /**
     * Counts lookups started, including ones that threw or returned null; it is read outside the
     * lock as a fast check and read again inside it.
     */
    private static int userAgentAttempts = 0;

    /**
     * When true, getAndroidId, and therefore hasAndroidId, reports no Android ID.
     */
    public static boolean isAnonymizationEnabled = false;

    private DeviceUtils() {}

    @Nullable
    public static String getAdvertisingId()
    {
        String advertisingID = AdvertisingIdClientWrapper.getClient().getId();
        // A null ID and any value listed in INVALID_IDS both come back as null, so callers only
        // ever see an ID that passed the filter.
        return advertisingID != null && !IdClient.INVALID_IDS.contains(advertisingID) ? advertisingID
            : null;
    }

    @Nullable
    public static String getAndroidId()
    {
        try
        {
            // Anonymization is checked first, so the device is not queried while it is on; any
            // exception from the lookup also yields null.
            return isAnonymizationEnabled ? null : MRGSDevice.getInstance().getAndroidId();
        }
        catch(Exception ignored) { return null; }
    }

    public static boolean hasAndroidId()
    {
        // True only for a non-empty ID, so anonymization, a failed lookup and an empty string all
        // count as absent.
        return MRGSStringUtils.isNotEmpty(getAndroidId());
    }

    public static boolean hasAdvertisingId()
    {
        // Applies the same filter as getAdvertisingId, reading the client again instead of calling
        // that method.
        String advertisingID = AdvertisingIdClientWrapper.getClient().getId();
        return advertisingID != null && !IdClient.INVALID_IDS.contains(advertisingID);
    }

    @Nullable
    public static String getDeviceIdBlocking()
    {
        // The Callable bridges the asynchronous getOpenUDID callback: it starts the lookup, then
        // polls every 100 ms until the callback has stored a result.
        FutureTask<String> futureTask = new FutureTask<>(new Callable<String>()
        {
            // Volatile because the callback may write these fields on a different thread from the
            // one polling in call().
            private volatile String result;
            private volatile boolean isDone = false;
            private volatile boolean isRunning = false;

            private void onDeviceId(String result)
            {
                this.result = result;
                isDone = true;
            }

            @Override
            public String call() throws Exception
            {
                // Starts the lookup only on the first entry into call().
                if(!isRunning)
                {
                    isRunning = true;
                    MRGSDevice.getInstance().getOpenUDID(this::onDeviceId);
                }
                while(!isDone) Thread.sleep(100);
                // Null here means the callback itself delivered null.
                return result;
            }
        });

        try
        {
            MRGSThreadUtil.getExecutor().submit(futureTask);
            // Waits at most 15 seconds; the sleep loop has no bound of its own, so this timeout is
            // what releases the caller when the callback never fires.
            return futureTask.get(15, TimeUnit.SECONDS);
        }
        catch(ExecutionException | InterruptedException | TimeoutException exception)
        {
            MRGSLog.vp("DeviceUtils#getDeviceIdBlocking exception: " + exception);
            // cancel(true) interrupts the worker, which ends Thread.sleep with
            // InterruptedException and frees the executor thread.
            futureTask.cancel(true);
            return null;
        }
    }

    @Nullable
    public static String getVendorId()
    {
        String vendorID = VendorIdClientWrapper.getClient().getId();
        // Same invalid-ID filter as the advertising ID, so unusable vendor IDs are reported as
        // null.
        return vendorID != null && !IdClient.INVALID_IDS.contains(vendorID) ? vendorID : null;
    }

    public static boolean hasVendorId()
    {
        String vendorID = VendorIdClientWrapper.getClient().getId();
        return vendorID != null && !IdClient.INVALID_IDS.contains(vendorID);
    }

    public static boolean isTestDevice()
    {
        try
        {
            // Any exception from the service is reported as not a test device.
            return MRGService.getInstance().isTestDevice();
        }
        catch(Exception ignored) { return false; }
    }

    public static boolean isNetworkAvailable()
    {
        try
        {
            // Any reachability value other than 0 counts as online, and an exception counts as
            // offline.
            return MRGSDevice.getInstance().getReachability() != 0;
        }
        catch(Exception ignored) { return false; }
    }

    public static int getTargetVersion(@NonNull Context context)
    {
        try
        {
            // Reads this app's own targetSdkVersion; when the package lookup fails, 0 is returned,
            // so a comparison against an API level sees the lowest possible value.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).targetSdkVersion;
        }
        catch (PackageManager.NameNotFoundException exception)
        {
            MRGSLog.vp("DeviceUtils#getTargetVerion exception: " + exception);
            return 0;
        }
    }

    @NonNull
    public static Optional<String> getUserAgent(@Nullable Context context)
    {
        // Double-checked lookup: the outer test skips the lock once a value is cached or the
        // attempts are used up, and a null context never starts an attempt.
        if(!userAgent.isPresent() && userAgentAttempts < USER_AGENT_MAX_ATTEMPTS && context != null)
        {
            synchronized(DeviceUtils.class)
            {
                if(!userAgent.isPresent() && userAgentAttempts < USER_AGENT_MAX_ATTEMPTS)
                {
                    // Counted before the lookup so a throwing lookup still uses up an attempt; for
                    // example, three failures in a row leave the count at 3 and stop any further
                    // tries.
                    userAgentAttempts++;
                    try
                    {
                        // Uses WebView's default user agent, falling back to the JVM http.agent
                        // property if that throws; an empty result lets a later call try again
                        // while attempts remain.
                        userAgent = Optional.ofNullable(WebSettings.getDefaultUserAgent(context));
                    }
                    catch(Throwable exception)
                    {
                        MRGSLog.vp("DeviceUtils#getUserAgent exception: " + exception);
                        userAgent = Optional.ofNullable(System.getProperty("http.agent"));
                    }
                }
            }
        }
        return userAgent;
    }

    public static boolean isPortraitOrientation(@NonNull Context context)
    {
        // Only ORIENTATION_PORTRAIT counts, so landscape and undefined orientations both give
        // false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
