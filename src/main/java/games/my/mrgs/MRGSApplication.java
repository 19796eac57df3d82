/*
 * An abstract API whose one instance is an MRGSApplicationImpl, created when the class loads.
 */
package games.my.mrgs;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.Date;

/**
 * Information about the host application, and sharing from it.
 */
public abstract class MRGSApplication {
    /**
     * This is created eagerly when the class is loaded, and getInstance returns the same object on
     * every call.
     */
    private static final MRGSApplication instance = new MRGSApplicationImpl();

    @NonNull
    public static MRGSApplication getInstance() {
        return instance;
    }

    public abstract String getPackageName();

    public abstract long getInstallTime();

    public abstract int getLauncherIconId(@NonNull Context context);

    @NonNull
    public abstract String getApplicationBundleName();

    public abstract String getApplicationVersion();

    public abstract String getApplicationBuild();

    @NonNull
    public abstract String getAppSecret();

    public abstract String getAppId();

    @NonNull
    public abstract MRGSMap getDictionary();

    public abstract void markAsUpdated(Date installOrUpdateDate);

    public abstract void share(@NonNull Context context, @NonNull MRGSShareOptions options);

    public abstract void share(@NonNull Context context, @NonNull MRGSShareOptions options, BiConsumer<MRGSShareResult, MRGSError> callback);
}
