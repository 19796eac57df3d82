/*
 * Sends INFO messages through a java.util.logging Logger into a rotating set of log files run by
 * MRGSFilesHandler. Files being written stay in the app's writable path, and files ready for
 * sending go to the cache directory. The other methods pass straight to that handler, which
 * decides what can be fetched, deleted or moved for sending.
 */
package games.my.mrgs.internal.logger;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.MRGSFileManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class MRGSFileLogger implements MRGSLogger {
    private static final String LOGGER_NAME = "MRGSLogger";
    private static final String LOGS_DIRECTORY = "mrgservice/logs/";

    private final Logger logger;
    @NonNull
    private final MRGSFilesHandler fileHandler;

    public MRGSFileLogger(@NonNull Context context) throws Exception {
        this.logger = Logger.getLogger(LOGGER_NAME);
        this.logger.setLevel(Level.ALL);

        String appPath = MRGSFileManager.getWritableAppPath(context);
        String persistentDir = appPath + LOGS_DIRECTORY;
        String cacheDirPath = context.getCacheDir() + File.separator + LOGS_DIRECTORY;

        fileHandler = new MRGSFilesHandler(persistentDir, cacheDirPath);
        fileHandler.setFormatter(new MRGSLogBufferFormatter());
        logger.addHandler(fileHandler);
        // Without this, records would also reach the parent handlers and be written somewhere
        // besides the files.
        logger.setUseParentHandlers(false);
    }

    /**
     * Returns null instead of throwing when the handler can't be created, for example when the log
     * directory or file can't be made, so callers must check for null.
     */
    public static MRGSLogger newInstance(@NonNull Context context) {
        try {
            return new MRGSFileLogger(context);
        } catch (Exception e) {
            Log.e("MRGService", "Couldn't create a logger.", e);
            return null;
        }
    }

    @Override
    public boolean deleteLogFile(@NonNull String filePath) {
        return fileHandler.deleteLog(filePath);
    }

    @Override
    public File getFirstCompletedLog() {
        return fileHandler.getFirstCompletedLog();
    }

    @Override
    public void log(String message) {
        this.logger.log(Level.INFO, message);
    }

    @Override
    public void setSendingEnabled(boolean enabled) {
        fileHandler.setSendingEnabled(enabled);
    }

    private static class MRGSLogBufferFormatter extends Formatter {
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

        private String currentThreadInfo() {
            Thread thread = Thread.currentThread();
            return new StringBuffer(thread.getName())
                    .append("(")
                    .append(thread.getId())
                    .append(")")
                    .toString();
        }

        @Override
        public String format(LogRecord record) {
            Date date = new Date(record.getMillis());
            // Each record becomes one line: local time with milliseconds, the formatting thread's
            // name with its id in parentheses, then the raw message; 1000 is only the initial
            // buffer capacity.
            return new StringBuffer(1_000)
                    .append(dateFormat.format(date))
                    .append(" ")
                    .append(currentThreadInfo())
                    .append(": ")
                    .append(record.getMessage())
                    .append("\n")
                    .toString();
        }
    }
}
