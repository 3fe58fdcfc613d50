package com.brirorio.pdfatelier;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File naming for exports. Exports go where PurePdfFileProvider can share them.
 */
final class FileUtils {
    private FileUtils() {
    }

    /**
     * Creates a new empty file in "exports" under the external files folder, or under the files
     * folder when external storage is unavailable. A name taken within the same second gets "-2",
     * "-3"… before the extension.
     */
    static File createExportFile(Context context, String prefix, String extension) throws IOException {
        File external = context.getExternalFilesDir(null);
        File folder = new File(external != null ? external : context.getFilesDir(), "exports");
        folder.mkdirs();
        String name = prefix + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File file = new File(folder, name + extension);
        for (int suffix = 2; !file.createNewFile(); suffix++) {
            file = new File(folder, name + "-" + suffix + extension);
        }
        return file;
    }

    /**
     * Drops the last ".ext". A name without a dot, or whose only dot leads, stays whole.
     */
    static String stripExtension(String name) {
        int dotIndex = name.lastIndexOf('.');
        return dotIndex > 0 ? name.substring(0, dotIndex) : name;
    }

    /**
     * Replaces each run of characters other than letters, digits, '-', '_' and '.' with '_', so the
     * result is fit for file and zip entry names. An empty result becomes "document".
     */
    static String sanitizeBaseName(String name) {
        String safe = name.replaceAll("[^\\p{L}\\p{N}._-]+", "_");
        return safe.isEmpty() ? "document" : safe;
    }
}
