package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * Logs an uncaught exception of a thread, while crash reports are enabled, and then hands it on to
 * the handler the thread had before.
 */
public final class MRGSCrashReports {

    private MRGSCrashReports() {
    }

    public static void subscribe(@NonNull final Thread thread) {
        final Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
                if (MRGService.getInstance().isCrashReportEnabled()) {
                    MRGSLog.error("Uncaught exception in thread " + t.getName(), e);
                }
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });
    }
}
