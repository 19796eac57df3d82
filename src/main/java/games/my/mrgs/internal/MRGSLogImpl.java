/*
 * A single shared instance backs the logging calls. Each public method picks a logcat priority and
 * passes the message to write, which prints it and, once a logger is set, copies it to that
 * logger. function() first finds the calling class and method from the stack.
 */
package games.my.mrgs.internal;

import android.util.Log;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.logger.MRGSLogger;

/**
 * Writes each line to logcat under MRGSLog.LOG_TAG and to the file logger once MRGService has set
 * it.
 */
public final class MRGSLogImpl {
    private static final MRGSLogImpl instance = new MRGSLogImpl();

    @Nullable
    private volatile MRGSLogger logger;

    private MRGSLogImpl() {
    }

    public static MRGSLogImpl getInstance() {
        return instance;
    }

    public void setLogger(@Nullable MRGSLogger logger) {
        this.logger = logger;
    }

    public void d(String message) {
        write(Log.DEBUG, message, null);
    }

    public void v(String message) {
        write(Log.VERBOSE, message, null);
    }

    public void vp(String message) {
        write(Log.VERBOSE, message, null);
    }

    public void warning(String message) {
        write(Log.WARN, message, null);
    }

    public void error(String message) {
        write(Log.ERROR, message, null);
    }

    public void error(Throwable throwable) {
        write(Log.ERROR, String.valueOf(throwable), throwable);
    }

    public void error(String message, Throwable throwable) {
        write(Log.ERROR, message, throwable);
    }

    public void function() {
        write(Log.DEBUG, caller(), null);
    }

    public void function(boolean isBackground) {
        write(Log.DEBUG, caller() + (isBackground ? " [background]" : ""), null);
    }

    public void printStackTrace(String context) {
        write(Log.DEBUG, context + "\n" + Log.getStackTraceString(new Throwable()), null);
    }

    /**
     * The method that called MRGSLog.function(): the first frame outside the logging classes.
     */
    private static String caller() {
        // Frames run from the innermost outward, so skipping the logging classes, Thread and
        // dalvik frames leaves the first outside caller. If every frame is skipped, the result is
        // empty.
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            final String className = element.getClassName();
            if (!className.equals(MRGSLogImpl.class.getName()) && !className.equals(MRGSLog.class.getName())
                    && !className.equals(Thread.class.getName()) && !className.startsWith("dalvik.")) {
                // Keeps only the simple class name: class games.my.mrgs.Foo with method bar gives
                // "Foo#bar".
                return className.substring(className.lastIndexOf('.') + 1) + "#" + element.getMethodName();
            }
        }
        return "";
    }

    private void write(int priority, String message, @Nullable Throwable throwable) {
        // The stack trace is appended to the message, so logcat and the file logger get the same
        // text; String.valueOf turns a null line into "null" only for logcat.
        final String line = throwable != null ? message + "\n" + Log.getStackTraceString(throwable) : message;
        Log.println(priority, MRGSLog.LOG_TAG, String.valueOf(line));
        final MRGSLogger fileLogger = logger;
        if (fileLogger != null) {
            fileLogger.log(line);
        }
    }
}
