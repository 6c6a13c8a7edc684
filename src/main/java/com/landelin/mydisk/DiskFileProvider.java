/*
 * Serves on-device files to other apps through content URIs that carry the file's absolute path in
 * a "p" query parameter. uriForFile builds such a URI, and query, getType and openFile read it
 * back. query and openFile resolve the path through resolveFile to an existing regular file. Only
 * reads are supported: openFile always opens read-only, and insert, update and delete change
 * nothing.
 */
package com.landelin.mydisk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * Minimal read-only provider for on-device files.
 *
 * <p>The file is identified by the {@code p} query parameter, which {@link #uriForFile(File)}
 * sets to the file's absolute path.
 */
public final class DiskFileProvider extends ContentProvider {

    /**
     * The system routes a URI to this provider only when the same authority is declared for it in
     * the manifest.
     */
    public static final String AUTHORITY = "com.landelin.mydisk.fileprovider";

    /**
     * The path is percent-encoded into the query, and getQueryParameter decodes it on the
     * receiving side.
     */
    public static Uri uriForFile(File f) {
        return new Uri.Builder()
                .scheme("content")
                .authority(AUTHORITY)
                .appendQueryParameter("p", f.getAbsolutePath())
                .build();
    }

    /**
     * Canonicalizing resolves ".." segments and links before the checks. A missing or blank
     * parameter, a missing file, a directory or a path that cannot be canonicalized all end in
     * FileNotFoundException.
     */
    private File resolveFile(Uri uri) throws FileNotFoundException {
        String path = uri.getQueryParameter("p");
        if (path == null || path.trim().isEmpty()) {
            throw new FileNotFoundException("Missing file path");
        }
        try {
            File f = new File(path).getCanonicalFile();
            if (!f.exists() || !f.isFile()) {
                throw new FileNotFoundException("File not found: " + path);
            }
            return f;
        } catch (IOException e) {
            throw new FileNotFoundException("Invalid path: " + path);
        }
    }

    /**
     * There is no state to set up, so creation always succeeds.
     */
    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs,
                        String sortOrder) {
        try {
            File f = resolveFile(uri);
            // With no projection, the name and size columns are returned. Any other requested
            // column stays null, so {DISPLAY_NAME, "x"} gives the name and null.
            String[] projCols = projection != null ? projection
                    : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(projCols, 1);
            Object[] row = new Object[projCols.length];
            for (int i = 0; i < projCols.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projCols[i])) row[i] = f.getName();
                else if (OpenableColumns.SIZE.equals(projCols[i])) row[i] = f.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException e) {
            // An unresolvable URI yields an empty cursor with the default columns rather than
            // null.
            return new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, 0);
        }
    }

    @Override
    public String getType(Uri uri) {
        String path = uri.getQueryParameter("p");
        if (path != null) {
            // The extension's first character is dropped and the rest is lowercased before the
            // lookup, so "Photo.JPG" resolves like "photo.jpg". The file is not checked for
            // existence here.
            String ext = DiskNode.extractExtension(new File(path).getName());
            if (!ext.isEmpty()) {
                String resolved = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        ext.substring(1).toLowerCase(Locale.ROOT));
                if (resolved != null) return resolved;
            }
        }
        // Used when there is no parameter, no extension, or no known MIME type.
        return "application/octet-stream";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletion is not supported, so no rows are reported as removed.
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int update(Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) { return 0; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = resolveFile(uri);
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
