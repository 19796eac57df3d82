package games.my.mrgs.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File access for the SDK. Paths handed out end with "/", so callers append a file name.
 */
public final class MRGSFileManager {
    private static final String PASTBOARD_DIRECTORY = "mrgs_pastboard/";

    private MRGSFileManager() {}

    /**
     * @return the whole file, or null when it is missing or cannot be read
     */
    @Nullable
    public static byte[] readFile(@NonNull String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            int offset = 0;
            int count;
            while (offset < data.length && (count = inputStream.read(data, offset, data.length - offset)) != -1) {
                offset += count;
            }
            return data;
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager cannot read " + path, e);
            return null;
        } finally {
            MRGSStreamUtils.closeSilently(inputStream);
        }
    }

    /**
     * Replaces the file with the data, creating missing parent folders.
     *
     * @return true when the whole buffer was written
     */
    public static boolean writeFile(@NonNull byte[] data, @NonNull String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            outputStream.write(data);
            outputStream.flush();
            return true;
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager cannot write " + path, e);
            return false;
        } finally {
            MRGSStreamUtils.closeSilently(outputStream);
        }
    }

    public static void deleteFile(@NonNull String path) {
        deleteFileSilently(new File(path));
    }

    /**
     * @return true when the file was deleted
     */
    public static boolean deleteFileSilently(@Nullable File file) {
        try {
            return file != null && file.delete();
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Moves the file into the folder, creating it if needed, keeping the file's name.
     *
     * @return the moved file, or null when the move failed
     */
    @Nullable
    public static File moveFile(@NonNull File file, @NonNull File directory) {
        directory.mkdirs();
        File destination = new File(directory, file.getName());
        if (file.renameTo(destination)) {
            return destination;
        }
        // Renaming fails across file systems; copy and delete instead.
        byte[] data = readFile(file.getPath());
        if (data != null && writeFile(data, destination.getPath())) {
            deleteFileSilently(file);
            return destination;
        }
        return null;
    }

    @NonNull
    public static String fileToString(@NonNull File file) throws IOException {
        return MRGSStreamUtils.streamToString(new FileInputStream(file));
    }

    /**
     * The app's private files folder, of the context that MRGService was set up with.
     */
    @NonNull
    public static String getWritableAppPath() {
        return getWritableAppPath(MRGService.getAppContext());
    }

    @NonNull
    public static String getWritableAppPath(@NonNull Context context) {
        return context.getFilesDir().getAbsolutePath() + "/";
    }

    /**
     * Folder for the SDK's own records (user, tokens, payloads, transactions), inside the app's
     * files folder.
     */
    @NonNull
    public static String getPastboardPath() {
        return getWritableAppPath() + PASTBOARD_DIRECTORY;
    }
}
