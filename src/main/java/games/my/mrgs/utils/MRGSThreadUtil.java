package games.my.mrgs.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The main thread and the SDK's background threads. Background work runs on a pool that grows as
 * needed, so a task may block on another one.
 */
public final class MRGSThreadUtil {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            Thread thread = new Thread(runnable, "MRGS-background-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    private MRGSThreadUtil() {}

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Posts the task to the main thread, even when called there.
     */
    public static void runOnUiThread(@NonNull Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Runs the task at once on the main thread, or posts it there from any other thread.
     */
    public static void invokeInUiThread(@NonNull Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void invokeInBackground(@NonNull Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    /**
     * Runs the task in the background and hands its result to the callback on the main thread.
     * A failed task or a null result gives an empty Optional.
     */
    public static <T> void invokeInBackground(@NonNull final Callable<T> task, @NonNull final Consumer<Optional<T>> resultOnUi) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                try {
                    result = task.call();
                } catch (Exception e) {
                    MRGSLog.error("MRGSThreadUtil background task failed", e);
                }
                final Optional<T> optional = Optional.ofNullable(result);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resultOnUi.accept(optional);
                    }
                });
            }
        });
    }

    @NonNull
    public static ExecutorService getExecutor() {
        return EXECUTOR;
    }

    public static void sleepSilently(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
