/*
 * Obtains the Huawei ODID as the vendor identifier and caches it in one process-wide client,
 * turning the asynchronous HMS task into a blocking call with a time limit. getClient returns the
 * shared instance, creating it on first use under a class lock. getInfo fetches once under the
 * instance lock through fetchOdidBlocking, which hands a polling TaskRunner to a single-thread
 * executor and waits up to 15 seconds for it. The id is wrapped in HuaweiInfo and stored in the
 * volatile info field, which getId and hasId read without fetching.
 */
package games.my.mrgs.internal.identifier.vendor;

import android.content.Context;

import androidx.annotation.NonNull;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.opendevice.OpenDevice;
import com.huawei.hms.support.api.opendevice.OdidResult;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.identifier.IdClient;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Implementation for obtaining device vendor identifier via the ODID of {@link OpenDevice#getOpenDeviceClient(Context)}
 */
public final class HuaweiVendorIdClient implements IdClient {

    /**
     * One worker thread per client, so waits for the ODID run one after another on it; a poll that
     * is still running delays the next fetch until it is cancelled.
     */
    private final ExecutorService executorService;
    private volatile Info info;
    private static volatile IdClient instance;

    HuaweiVendorIdClient() {
        executorService = Executors.newSingleThreadExecutor();
        info = null;
    }

    @NonNull
    public static IdClient getClient() {
        IdClient ref = instance;
        if (ref == null) {
            synchronized (HuaweiVendorIdClient.class) {
                ref = instance;
                if (ref == null) {
                    ref = new HuaweiVendorIdClient();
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
     * @throws Exception            May throw whatever the ODID task of {@link OpenDevice#getOpenDeviceClient(Context)} throws
     * @throws NoClassDefFoundError Possible exception in case of {@link OpenDevice} will be excluded from bundle
     */
    @NonNull
    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        MRGSLog.function();

        Info ref = info;
        if (ref == null) {
            synchronized (this) {
                ref = info;
                if (ref == null) {
                    // A timeout or a failed task throws here, leaving info null so a later getInfo
                    // retries.
                    final String id = fetchOdidBlocking(context);
                    ref = new HuaweiInfo(id);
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

    String fetchOdidBlocking(@NonNull Context context) throws Exception {
        final Task<OdidResult> getIdTask = OpenDevice.getOpenDeviceClient(context).getOdid();
        // The FutureTask itself is kept, rather than the Future that submit returns, so this
        // method can wait on and cancel that exact task.
        final FutureTask<OdidResult> futureTask = new FutureTask<>(new TaskRunner(getIdTask));
        executorService.submit(futureTask);
        try {
            // After 15 seconds this throws TimeoutException; a failure inside TaskRunner arrives
            // wrapped in ExecutionException.
            return futureTask.get(15, TimeUnit.SECONDS).getId();
        } finally {
            // Has no effect once the task has finished; after a timeout it interrupts the worker's
            // sleep, so the polling loop ends and the thread is free for the next request.
            futureTask.cancel(true);
        }
    }

    private static final class HuaweiInfo implements Info {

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
            return "HuaweiVendor.Info{" +
                    "vendorId='" + vendorId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }

        private HuaweiInfo(@NonNull String info) {
            // The ODID result carries no ad-tracking flag, so the flag is always false here.
            isLimitAdTrackingEnabled = false;
            vendorId = info;
        }
    }

    /**
     * Runs on the executor thread and turns the HMS task into a value or an exception for the
     * waiting FutureTask.
     */
    private static class TaskRunner implements Callable<OdidResult> {

        final Task<OdidResult> task;

        private TaskRunner(@NonNull Task<OdidResult> task) {
            this.task = task;
        }

        @Override
        public OdidResult call() throws Exception {

            // poll until the task is complete
            while (!task.isComplete()) {
                // Polls every half second; an interrupt from cancel makes sleep throw
                // InterruptedException, which ends the loop.
                Thread.sleep(500);
            }
            if (task.isSuccessful()) {
                return task.getResult();
            } else {
                Exception e = task.getException();
                if (e != null) {
                    throw e;
                } else {
                    // A task that failed without storing an exception still ends in a thrown
                    // failure.
                    throw new IllegalStateException();
                }
            }
        }
    }

}
