/*
 * Stream helpers. copy moves bytes from an input to an output in 8192-byte chunks. streamToString
 * collects an input in memory through copy and decodes it as UTF-8. closeSilently closes a stream
 * and swallows any IOException.
 */
package games.my.mrgs.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MRGSStreamUtils {
    private static final int BUFFER_SIZE = 8192;

    private MRGSStreamUtils() {}

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    @NonNull
    public static String streamToString(@NonNull InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            copy(inputStream, outputStream);
            return outputStream.toString("UTF-8");
        } finally {
            // Runs whether the copy or the decoding succeeded or threw, so the input is closed in
            // both cases. A close failure is swallowed and cannot replace the original exception.
            closeSilently(inputStream);
        }
    }

    /**
     * Copies everything left in the input to the output. Neither stream is closed.
     */
    public static void copy(@NonNull InputStream inputStream, @NonNull OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = inputStream.read(buffer)) != -1) {
            // Writes only the bytes this read filled. If every read fills the buffer, a 20000-byte
            // input is written as 8192, 8192, then 3616 bytes before read returns -1.
            outputStream.write(buffer, 0, count);
        }
    }

    /**
     * Null is accepted and ignored.
     */
    public static void closeSilently(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
