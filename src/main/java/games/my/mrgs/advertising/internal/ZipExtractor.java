/*
 * Unpacks a zip archive into a folder. Each entry's path is resolved to a canonical path and
 * checked against the destination before anything is written, and each file entry is streamed to
 * disk. The first failure stops the unpack, and the outcome is reported as a boolean.
 */
package games.my.mrgs.advertising.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a playable campaign archive into its campaign folder.
 */
final class ZipExtractor {

    private ZipExtractor() {
    }

    /**
     * Extracts every entry, keeping the archive's folders.
     */
    static boolean unpackZip(@NonNull String destDirAbsolutePath, @NonNull File zipFile) {
        final File destDir = new File(destDirAbsolutePath);
        try (ZipFile zip = new ZipFile(zipFile)) {
            final Enumeration<? extends ZipEntry> entries = zip.entries();
            // Canonical paths resolve "..", "." and symbolic links, so the comparison below works
            // on the real locations.
            final String destCanonical = destDir.getCanonicalPath();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                final File target = new File(destDir, entry.getName());
                final String targetCanonical = target.getCanonicalPath();
                // The target must be the destination itself or lie under it plus a separator. The
                // separator matters: "/cache/campaign2/x" starts with "/cache/campaign" but not
                // with "/cache/campaign/", so it is rejected.
                if (!targetCanonical.equals(destCanonical)
                        && !targetCanonical.startsWith(destCanonical + File.separator)) {
                    // The whole unpack stops and reports false, and entries already written are
                    // left on disk.
                    throw new IOException("Entry is outside the target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are created here because an archive need not list directory
                // entries before the files inside them.
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
                    MRGSStreamUtils.copy(in, out);
                }
            }
            // true is returned only after every entry was written; any IOException while opening,
            // checking or copying becomes false below.
            return true;
        } catch (IOException e) {
            MRGSLog.error("MRGSAdvertising cannot unpack " + zipFile.getAbsolutePath(), e);
            return false;
        }
    }
}
