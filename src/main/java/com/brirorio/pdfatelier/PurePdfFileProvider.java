package com.brirorio.pdfatelier;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public final class PurePdfFileProvider extends ContentProvider {
    /**
     * Returned by query when the caller passes a null projection.
     */
    private static final String[] DEFAULT_COLUMNS = new String[]{
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE
    };
    /**
     * These names are the first URI path segment, so findRoot and rootForName must use the same
     * three strings.
     */
    private static final String ROOT_EXTERNAL = "external";
    private static final String ROOT_CACHE = "cache";
    private static final String ROOT_FILES = "files";

    @Override
    public boolean onCreate() {
        // There is no setup; resolveFile fetches the context on each call instead.
        return true;
    }

    static Uri getUriForFile(Context context, File file) {
        try {
            RootMatch match = findRoot(context, file);
            String relativePath = match.relativePath;
            Uri.Builder builder = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(context.getPackageName() + ".fileprovider")
                    .appendPath(match.name);
            if (!relativePath.isEmpty()) {
                // A backslash separator has to be escaped for the regex split; empty segments from
                // doubled separators are skipped so the URI has no empty path parts.
                String[] segments = relativePath.split(File.separator.equals("\\") ? "\\\\" : File.separator);
                for (String segment : segments) {
                    if (!segment.isEmpty()) {
                        builder.appendPath(segment);
                    }
                }
            }
            return builder.build();
        } catch (IOException exception) {
            throw new IllegalArgumentException("File is outside PurePDF shareable storage.", exception);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = resolveFile(uri);
        // A requested column other than the two openable ones stays null in the single row.
        String[] columns = projection == null ? DEFAULT_COLUMNS : projection;
        Object[] values = new Object[columns.length];
        for (int index = 0; index < columns.length; ++index) {
            String column = columns[index];
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                values[index] = file.getName();
            } else if (OpenableColumns.SIZE.equals(column)) {
                values[index] = file.length();
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = resolveFile(uri);
        // If the URL-based helper yields nothing, the text after the last dot is used, so "scan
        // 1.PDF" gives "PDF"; "report." has a dot in last place and falls through to octet-stream.
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        if (extension == null || extension.isEmpty()) {
            int dotIndex = file.getName().lastIndexOf('.');
            extension = dotIndex >= 0 && dotIndex < file.getName().length() - 1
                    ? file.getName().substring(dotIndex + 1)
                    : "";
        }
        if (!extension.isEmpty()) {
            // Lowercased because MimeTypeMap looks extensions up in lowercase.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
            if (mimeType != null) {
                return mimeType;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("PurePDF shared files are read-only.");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted or updated; zero rows are reported instead of throwing.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Mode "r" passes; "w", "wt", "rw" and "r+" are all turned away.
        if (mode.contains("w") || mode.contains("+")) {
            throw new FileNotFoundException("PurePDF shared files are read-only.");
        }
        File file = resolveFile(uri);
        if (!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private File resolveFile(Uri uri) {
        // getPathSegments returns decoded segments; the first names the storage root.
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("Missing PurePDF storage root.");
        }
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Provider is not attached.");
        }
        // Throws IllegalArgumentException for an unknown root name.
        File root = rootForName(context, segments.get(0));
        File file = root;
        // Each later segment is joined literally, so a ".." is only resolved by the
        // canonicalisation below.
        for (int index = 1; index < segments.size(); ++index) {
            file = new File(file, segments.get(index));
        }
        try {
            File canonicalRoot = root.getCanonicalFile();
            File canonicalFile = file.getCanonicalFile();
            // Reject paths that resolve outside their storage root (e.g. via "..").
            if (!isInside(canonicalFile, canonicalRoot)) {
                throw new SecurityException("PurePDF file URI escapes app storage.");
            }
            // The canonical form is returned, so symbolic links are already followed when the file
            // is opened.
            return canonicalFile;
        } catch (IOException exception) {
            throw new IllegalArgumentException("Could not resolve shared PurePDF file.", exception);
        }
    }

    /**
     * Roots are tried in the order external, cache, files, and the first containing root wins.
     */
    private static RootMatch findRoot(Context context, File file) throws IOException {
        File canonicalFile = file.getCanonicalFile();
        // getExternalFilesDir can return null when external storage is unavailable; matchRoot then
        // skips that root.
        RootMatch match = matchRoot(ROOT_EXTERNAL, context.getExternalFilesDir(null), canonicalFile);
        if (match != null) {
            return match;
        }
        match = matchRoot(ROOT_CACHE, context.getCacheDir(), canonicalFile);
        if (match != null) {
            return match;
        }
        match = matchRoot(ROOT_FILES, context.getFilesDir(), canonicalFile);
        if (match != null) {
            return match;
        }
        throw new IOException("No matching app storage root for " + canonicalFile.getAbsolutePath());
    }

    private static RootMatch matchRoot(String name, File root, File file) throws IOException {
        if (root == null) {
            return null;
        }
        File canonicalRoot = root.getCanonicalFile();
        if (!isInside(file, canonicalRoot)) {
            return null;
        }
        // Example: root /data/x/cache and file /data/x/cache/pdf/a.pdf give "pdf/a.pdf"; the +1
        // drops the separator after the root, and the root itself gives "".
        String rootPath = canonicalRoot.getPath();
        String filePath = file.getPath();
        String relativePath;
        if (filePath.equals(rootPath)) {
            relativePath = "";
        } else {
            relativePath = filePath.substring(rootPath.length() + 1);
        }
        return new RootMatch(name, relativePath);
    }

    private static File rootForName(Context context, String name) {
        // When external storage is unavailable the null root falls through to the exception below.
        if (ROOT_EXTERNAL.equals(name)) {
            File externalRoot = context.getExternalFilesDir(null);
            if (externalRoot != null) {
                return externalRoot;
            }
        } else if (ROOT_CACHE.equals(name)) {
            return context.getCacheDir();
        } else if (ROOT_FILES.equals(name)) {
            return context.getFilesDir();
        }
        throw new IllegalArgumentException("Unknown PurePDF storage root.");
    }

    /**
     * Plain string comparison on paths the callers have already canonicalised; requiring the
     * separator stops /cache2 from counting as inside /cache.
     */
    private static boolean isInside(File file, File root) {
        String filePath = file.getPath();
        String rootPath = root.getPath();
        return filePath.equals(rootPath) || filePath.startsWith(rootPath + File.separator);
    }

    /**
     * Pairs the root name with the path below it, in platform separators, for getUriForFile to
     * split.
     */
    private static final class RootMatch {
        final String name;
        final String relativePath;

        RootMatch(String name, String relativePath) {
            this.name = name;
            this.relativePath = relativePath;
        }
    }
}
