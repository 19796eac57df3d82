package games.my.mrgs.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Optional;

public final class MRGSImageUtils {
    private MRGSImageUtils() {}

    /**
     * Reads only the image's bounds.
     *
     * @return (0, 0, width, height), or an empty Rect when the file is not a readable image
     */
    @NonNull
    public static Rect getBitmapSize(@Nullable String filePath) {
        if (filePath == null) {
            return new Rect();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return new Rect();
        }
        return new Rect(0, 0, options.outWidth, options.outHeight);
    }

    /**
     * How many times the image is larger than the target on its less shrunk side; at least 1.
     * Decoding with this as inSampleSize keeps the image at least as large as the target.
     */
    public static float getScaleFactor(int imageWidth, int imageHeight, int targetWidth, int targetHeight) {
        if (targetWidth <= 0 || targetHeight <= 0) {
            return 1f;
        }
        float factor = Math.min((float) imageWidth / targetWidth, (float) imageHeight / targetHeight);
        return Math.max(1f, factor);
    }

    /**
     * Decodes the image subsampled to about the screen's size.
     */
    @NonNull
    public static Optional<Bitmap> loadScaledBitmapFromFilePath(@NonNull String filePath, int imageWidth, int imageHeight,
                                                              int screenWidth, int screenHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = (int) getScaleFactor(imageWidth, imageHeight, screenWidth, screenHeight);
            return Optional.ofNullable(BitmapFactory.decodeFile(filePath, options));
        } catch (OutOfMemoryError e) {
            MRGSLog.error("MRGSImageUtils cannot load " + filePath, e);
            return Optional.empty();
        }
    }

    /**
     * @return the bitmap scaled to exactly width x height, or empty when that fails
     */
    @NonNull
    public static Optional<Bitmap> scaleBitmap(@NonNull Bitmap bitmap, int width, int height) {
        try {
            return Optional.ofNullable(Bitmap.createScaledBitmap(bitmap, width, height, true));
        } catch (IllegalArgumentException | OutOfMemoryError e) {
            MRGSLog.error("MRGSImageUtils cannot scale bitmap", e);
            return Optional.empty();
        }
    }
}
