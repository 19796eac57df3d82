/*
 * Writes log records to .log files named by creation time and rotates them by size, keeping a
 * bounded set of recent files for later sending. The constructor first restores files left from
 * earlier runs into two queues, then opens a fresh file in the persistent directory. Each publish
 * flushes and checks the metered byte count; once the limit is reached, changeLogFile closes the
 * file, queues it as active and opens a new one. A full active queue gives up its oldest file,
 * which is moved to the cache directory when sending is enabled and deleted otherwise.
 */
package games.my.mrgs.internal.logger;

import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.MRGSFileManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.ErrorManager;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Stream handler that writes a sequence of logs to set of files in
 * automatically rotating set of log files.
 */
final class MRGSFilesHandler extends StreamHandler {
    static final String LOG_FILE_NAME_EXTENSION = ".log";

    /**
     * Size limit in bytes, 64 * 1024 = 65536; a file rotates after the record that brings it to
     * this size, so it can run over by up to one record.
     */
    private static final int DEFAULT_LIMIT_100_KB = 64 * 1024;
    private static final int DEFAULT_LOGS_ACTIVE_QUEUE_SIZE = 3;
    private static final int DEFAULT_LOGS_COMPLETED_QUEUE_SIZE = 40;

    private final String persistentDir;
    private final String cacheDir;
    private final int limit;
    /**
     * The file being written is not in this queue until it is rotated; when the queue is full,
     * changeLogFile removes one entry before adding, since add on a full LinkedBlockingQueue
     * throws.
     */
    private final LinkedBlockingQueue<File> activeLogs = new LinkedBlockingQueue<>(DEFAULT_LOGS_ACTIVE_QUEUE_SIZE);
    private final LinkedBlockingQueue<File> completedLogs = new LinkedBlockingQueue<>(DEFAULT_LOGS_COMPLETED_QUEUE_SIZE);
    private File logFile;
    private MeteredStream meter;
    private boolean isSendingEnabled = false;

    public MRGSFilesHandler(String persistentDir, String cacheDir) throws IOException, SecurityException {
        this(persistentDir, cacheDir, DEFAULT_LIMIT_100_KB);
    }

    public MRGSFilesHandler(String persistentDir, String cacheDir, int limit) throws IOException, SecurityException {
        // An empty directory path or a negative limit is rejected; a limit of zero turns rotation
        // off in publish.
        if (persistentDir.length() < 1 || limit < 0) {
            throw new IllegalArgumentException();
        }
        this.persistentDir = persistentDir;
        this.cacheDir = cacheDir;
        this.limit = limit;
        // Restoring before startLogging keeps the newly created empty file out of the listing, so
        // it is neither queued nor deleted as an old log.
        restoreLogs();
        startLogging();
    }

    private File createLogFile(String path) throws IOException {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String fileName = System.currentTimeMillis() + LOG_FILE_NAME_EXTENSION;
        File logFile = new File(dir, fileName);

        if (!logFile.exists()) {
            logFile.createNewFile();
        }

        return logFile;
    }

    private void open(File logFile, boolean append) throws IOException {
        // When appending, the meter starts at the file's current length, so bytes already on disk
        // count toward the limit.
        int written = append ? (int) logFile.length() : 0;
        FileOutputStream fout = new FileOutputStream(logFile.toString(), append);
        BufferedOutputStream out = new BufferedOutputStream(fout);
        meter = new MeteredStream(out, written);
        setOutputStream(meter);
    }

    // Restores the newest logs into the queues and deletes the ones that don't fit.
    private void restoreLogs() {
        File logDir = new File(persistentDir);
        if (logDir.exists() && logDir.isDirectory()) {
            File[] logFiles = logDir.listFiles((dir, name) -> name.endsWith(LOG_FILE_NAME_EXTENSION));
            sortLogs(logFiles);

            if (logFiles != null && logFiles.length > 0) {
                List<File> restoringFiles = new ArrayList<>(Math.min(logFiles.length, DEFAULT_LOGS_ACTIVE_QUEUE_SIZE));

                // Walks back from the newest file: the first three are inserted at the front to
                // keep oldest-first order, and all older ones are deleted. For example, files t1
                // to t5 leave t3, t4, t5 queued and delete t1 and t2.
                long i = logFiles.length - 1;
                long count = 0;
                while (i >= 0) {
                    if (count < DEFAULT_LOGS_ACTIVE_QUEUE_SIZE) {
                        restoringFiles.add(0, logFiles[(int) i]);
                    } else {
                        MRGSFileManager.deleteFileSilently(logFiles[(int) i]);
                    }
                    --i;
                    ++count;
                }

                activeLogs.addAll(restoringFiles);
            }
        }

        File cacheLogDir = new File(cacheDir);
        if (cacheLogDir.exists() && cacheLogDir.isDirectory()) {
            File[] logFiles = cacheLogDir.listFiles((dir, name) -> name.endsWith(LOG_FILE_NAME_EXTENSION));
            sortLogs(logFiles);

            if (logFiles != null && logFiles.length > 0) {
                List<File> restoringFiles = new ArrayList<>(Math.min(logFiles.length, DEFAULT_LOGS_COMPLETED_QUEUE_SIZE));

                // Same pass for the cache directory, keeping the newest forty as completed logs.
                long i = logFiles.length - 1;
                long count = 0;
                while (i >= 0) {
                    if (count < DEFAULT_LOGS_COMPLETED_QUEUE_SIZE) {
                        restoringFiles.add(0, logFiles[(int) i]);
                    } else {
                        MRGSFileManager.deleteFileSilently(logFiles[(int) i]);
                    }
                    --i;
                    ++count;
                }

                completedLogs.addAll(restoringFiles);
            }
        }
    }

    private void sortLogs(File[] arrayForSort) {
        if (arrayForSort != null && arrayForSort.length > 0) {
            // Orders by the number before the first dot, the creation time in milliseconds, oldest
            // first; a name that doesn't parse is logged and compared as equal.
            Arrays.sort(arrayForSort, (o1, o2) -> {
                try {
                    String firstName = o1.getName().split("\\.")[0];
                    String secondName = o2.getName().split("\\.")[0];

                    return Long.compare(Long.parseLong(firstName), Long.parseLong(secondName));
                } catch (Exception e) {
                    Log.e("MRGService", "Couldn't sort logs, cause " + e);
                }

                return 0;
            });
        }
    }

    private void startLogging() throws IOException, SecurityException {
        // The name comes from the current time; if a file of that name already exists it is reused
        // and appended to.
        logFile = createLogFile(persistentDir);
        open(logFile, true);
    }

    synchronized void changeLogFile() {
        // Level OFF makes isLoggable reject records while the stream is swapped; the old level is
        // restored at the end, even when opening the next file fails.
        Level lvl = getLevel();
        setLevel(Level.OFF);
        super.close();

        try {
            if (activeLogs.size() >= DEFAULT_LOGS_ACTIVE_QUEUE_SIZE) {
                if (isSendingEnabled) {
                    // At capacity the oldest completed file is removed and deleted to make room.
                    if (completedLogs.size() >= DEFAULT_LOGS_COMPLETED_QUEUE_SIZE) {
                        File logToRemove = completedLogs.poll();
                        MRGSFileManager.deleteFileSilently(logToRemove);
                    }

                    File logForSending = activeLogs.poll();
                    if (logForSending != null) {
                        File destination = new File(cacheDir);
                        // If the move returns null, the file is left out of both queues.
                        File fileForSend = MRGSFileManager.moveFile(logForSending, destination);

                        if (fileForSend != null) {
                            completedLogs.add(fileForSend);
                        }
                    }
                } else {
                    File logToRemove = activeLogs.poll();
                    MRGSFileManager.deleteFileSilently(logToRemove);
                }
            }

            activeLogs.add(logFile);

            // Create new log file
            logFile = createLogFile(persistentDir);
            // The fresh file is opened without append, so the meter restarts at zero.
            open(logFile, false);
        } catch (Exception ex) {
            reportError(null, ex, ErrorManager.OPEN_FAILURE);
        }
        setLevel(lvl);
    }

    /**
     * Deletes the log file with the given name and removes it from its queue.
     *
     * @return true if the file was deleted and removed from the queue.
     */
    public boolean deleteLog(@NonNull String filePath) {
        // Matches on the file name only, searching the completed queue first; the result is true
        // only when both the deletion and the queue removal succeed. The file being written is in
        // neither queue, so it never matches.
        for (File file : completedLogs) {
            if (file.getName().equals(filePath)) {
                boolean fileDeleted = MRGSFileManager.deleteFileSilently(file);
                boolean fileRemovedFromQueue = completedLogs.remove(file);
                return fileRemovedFromQueue & fileDeleted;
            }
        }

        for (File file : activeLogs) {
            if (file.getName().equals(filePath)) {
                boolean fileDeleted = MRGSFileManager.deleteFileSilently(file);
                boolean fileRemovedFromQueue = activeLogs.remove(file);
                return fileRemovedFromQueue & fileDeleted;
            }
        }

        return false;
    }

    /**
     * Searching for next log file from the front of active queue, first logs files from {@link #completedLogs}
     * and if it is empty and sending is activated, looking for logs in {@link #activeLogs}.
     *
     * @return first log file, if is available,
     * otherwise {@code null}.
     */
    public File getFirstCompletedLog() {
        if (!completedLogs.isEmpty()) {
            // peek leaves the file queued, so it stays first until deleteLog removes it.
            return completedLogs.peek();
        } else {
            if (isSendingEnabled && !activeLogs.isEmpty()) {
                return activeLogs.peek();
            }

            return null;
        }
    }

    /**
     * Format and publish a {@link LogRecord}, switching to a new log file once the size limit is reached.
     *
     * @param record description of the log event. A null record is
     *               silently ignored and is not published
     */
    @Override
    public synchronized void publish(LogRecord record) {
        // Checked up front so that a null record, or one rejected by level or filter, never
        // triggers the flush or the size check.
        if (!isLoggable(record)) {
            return;
        }
        super.publish(record);
        // Flushing pushes the formatted text through to MeteredStream, so written includes this
        // record before it is compared with the limit.
        flush();
        if (limit > 0 && meter.written >= limit) {
            changeLogFile();
        }
    }

    public void setSendingEnabled(boolean isSendingEnabled) {
        this.isSendingEnabled = isSendingEnabled;
    }

    /**
     * Counts every byte passed to the wrapped stream, starting from the count open supplies;
     * publish compares this count with the limit.
     */
    private static class MeteredStream extends OutputStream {
        private final OutputStream out;
        private int written;

        MeteredStream(OutputStream out, int written) {
            this.out = out;
            this.written = written;
        }

        public void write(int b) throws IOException {
            out.write(b);
            written++;
        }

        public void write(byte[] buff) throws IOException {
            out.write(buff);
            written += buff.length;
        }

        public void write(byte[] buff, int off, int len) throws IOException {
            out.write(buff, off, len);
            written += len;
        }

        public void flush() throws IOException {
            out.flush();
        }

        public void close() throws IOException {
            out.close();
        }
    }
}
