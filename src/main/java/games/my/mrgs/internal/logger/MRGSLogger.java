/*
 * Logging contract: write a message, fetch the first log ready for sending, delete a log file,
 * toggle sending.
 */
package games.my.mrgs.internal.logger;

import androidx.annotation.NonNull;

import java.io.File;

public interface MRGSLogger {
    boolean deleteLogFile(@NonNull String filePath);

    File getFirstCompletedLog();

    void log(String message);

    void setSendingEnabled(boolean loggerSendingLogsEnabled);
}
