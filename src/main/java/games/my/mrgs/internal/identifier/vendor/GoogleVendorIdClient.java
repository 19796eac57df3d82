package games.my.mrgs.internal.identifier.vendor;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Task;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.identifier.IdClient;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Implementation for obtaining device vendor identifier via the {@link AppSet} client's app set id info
 */
public final class GoogleVendorIdClient implements IdClient {

    /**
     * A single thread runs the polling TaskRunner so the caller can wait on it with a timeout.
     */
    private final ExecutorService executorService;
    private volatile Info info;
    private static volatile IdClient instance;

    GoogleVendorIdClient() {
        executorService = Executors.newSingleThreadExecutor();
        info = null;
    }

    @NonNull
    public static IdClient getClient() {
        IdClient ref = instance;
        if (ref == null) {
            synchronized (GoogleVendorIdClient.class) {
                ref = instance;
                if (ref == null) {
                    ref = new GoogleVendorIdClient();
                    instance = ref;
                }
            }
        }

        return ref;
    }

    @Override
    public String getId() {
        return info != null ? info.getId() : null;
    }

    /**
     * Method must not be called from the main thread
     *
     * @param context Context
     * @return Synchronously returns an object holding the VendorId
     * @throws Exception            May throw whatever the {@link AppSet} client's app set id task throws
     * @throws NoClassDefFoundError Possible exception in case of {@link AppSet} will be excluded from bundle
     */
    @NonNull
    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        MRGSLog.function();

        // Same once-only cache as the advertising clients. Failures, including the 15 second
        // timeout, leave info null so a later call retries.
        Info ref = info;
        if (ref == null) {
            synchronized (this) {
                ref = info;
                if (ref == null) {
                    final String id = fetchAppSetIdBlocking(context);
                    ref = new GoogleInfo(id);
                    info = ref;
                }
            }
        }

        return ref;
    }

    @Override
    public boolean hasId() {
        return info != null && info.getId() != null;
    }

    /**
     * Blocks for up to 15 seconds. FutureTask.get throws TimeoutException on expiry and wraps
     * anything TaskRunner throws in ExecutionException.
     */
    String fetchAppSetIdBlocking(@NonNull Context context) throws Exception, NoClassDefFoundError {
        final Task<AppSetIdInfo> getIdTask = AppSet.getClient(context).getAppSetIdInfo();
        final FutureTask<AppSetIdInfo> futureTask = new FutureTask<>(new TaskRunner(getIdTask));
        // The Future returned by submit is ignored. The result is read from futureTask itself,
        // which the executor runs.
        executorService.submit(futureTask);
        try {
            return futureTask.get(15, TimeUnit.SECONDS).getId();
        } finally {
            futureTask.cancel(true);
        }
    }

    private static final class GoogleInfo implements Info {

        private final boolean isLimitAdTrackingEnabled;
        private final String vendorId;

        @Override
        public String getId() {
            return vendorId;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return isLimitAdTrackingEnabled;
        }

        @Override
        public @NonNull
        String toString() {
            return "GoogleVendor.Info{" +
                    "vendorId='" + vendorId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }

        /**
         * Only the id comes from the task; isLimitAdTrackingEnabled is always false here.
         */
        private GoogleInfo(@NonNull String info) {
            isLimitAdTrackingEnabled = false;
            vendorId = info;
        }
    }

    private static class TaskRunner implements Callable<AppSetIdInfo> {

        final Task<AppSetIdInfo> task;

        private TaskRunner(@NonNull Task<AppSetIdInfo> task) {
            this.task = task;
        }

        /**
         * Runs on the executor thread. Returns the result once the task is complete and successful;
         * otherwise it always throws, using IllegalStateException when the task holds no exception.
         */
        @Override
        public AppSetIdInfo call() throws Exception {

            // poll until the task is complete
            while (!task.isComplete()) {
                // Sleeps 500 ms, so about 30 checks fit in the 15 second wait of
                // fetchAppSetIdBlocking. An interrupt ends the sleep with InterruptedException.
                Thread.sleep(500);
            }
            if (task.isSuccessful()) {
                return task.getResult();
            } else {
                Exception e = task.getException();
                if (e != null) {
                    throw e;
                } else {
                    throw new IllegalStateException();
                }
            }
        }
    }

}
