/*
 * Groups static storage helpers: checking and requesting file access by API level, listing mounted
 * volumes with their sizes, listing the standard public folders, and handing files to other apps
 * through DiskFileProvider URIs. Volume listing merges three sources into one map keyed by path,
 * so each mount appears only once and the first label found for it is kept. The open and share
 * helpers return null on success or a message to show on failure. StorageDrive and QuickFolder are
 * immutable holders for the results.
 */
package com.landelin.mydisk;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StorageHelper {

    public static final int REQ_LEGACY_STORAGE = 1042;

    private StorageHelper() {}

    /**
     * On R and later, all-files access is a separate grant made in Settings, so only that grant is
     * checked; below R the runtime read permission is checked.
     */
    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Tries the app-specific all-files-access screen first, then the general one, and falls back
     * to the runtime dialog. A result tied to REQ_LEGACY_STORAGE comes back only on that last
     * path; after a Settings screen, access has to be checked again with hasStoragePermission.
     */
    public static void requestStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // startActivity throws if no activity handles the action, so each failure is caught
            // and the next option is tried.
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
                return;
            } catch (Exception ignored) {
            }
            try {
                activity.startActivity(new Intent(
                        Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                return;
            } catch (Exception ignored) {
            }
        }
        // Reached below R, or on R and later when both Settings intents failed.
        activity.requestPermissions(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, REQ_LEGACY_STORAGE);
    }

    public static List<StorageDrive> listStorageVolumes(Context context) {
        // A LinkedHashMap keeps insertion order, so primary storage is listed first, and it keys
        // each volume by its absolute path.
        Map<String, StorageDrive> seen = new LinkedHashMap<>();
        File primary = Environment.getExternalStorageDirectory();
        if (primary != null && primary.exists()) {
            addVolumeIfValid(seen, primary, "Internal Storage");
        }
        try {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (sm != null) {
                for (StorageVolume vol : sm.getStorageVolumes()) {
                    File dir = null;
                    // getDirectory exists only from R on. Below R, dir stays null and this loop
                    // adds nothing, so secondary volumes come only from the getExternalFilesDirs
                    // pass.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        dir = vol.getDirectory();
                    }
                    if (dir == null || !dir.exists()) continue;
                    String name = vol.getDescription(context);
                    if (name == null || name.trim().isEmpty()) {
                        name = vol.isPrimary() ? "Internal Storage" : "External Volume";
                    }
                    addVolumeIfValid(seen, dir, name);
                }
            }
        } catch (Throwable ignored) {
        }
        // App-specific directories have the form <root>/Android/data/<pkg>/files, and the text
        // before "/Android/" is taken as the volume root. For example,
        // /storage/X/Android/data/p/files gives /storage/X. An idx of 0 or -1 is skipped.
        try {
            File[] ext = context.getExternalFilesDirs(null);
            if (ext != null) {
                for (File f : ext) {
                    if (f == null) continue;
                    String p = f.getAbsolutePath();
                    int idx = p.indexOf("/Android/");
                    if (idx > 0) {
                        File root = new File(p.substring(0, idx));
                        if (root.exists() && !seen.containsKey(root.getAbsolutePath())) {
                            addVolumeIfValid(seen, root, "SD Card / External");
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return new ArrayList<>(seen.values());
    }

    /**
     * Adds nothing for a duplicate path, for a volume whose reported total is 0 or less, or for
     * any path where StatFs throws. Free space is the available byte count that StatFs reports.
     */
    private static void addVolumeIfValid(Map<String, StorageDrive> out, File dir, String label) {
        try {
            String path = dir.getAbsolutePath();
            if (out.containsKey(path)) return;
            StatFs stat = new StatFs(path);
            long total = stat.getTotalBytes();
            long free = stat.getAvailableBytes();
            if (total <= 0) return;
            out.put(path, new StorageDrive(path, label, total, free));
        } catch (Throwable ignored) {
        }
    }

    public static List<QuickFolder> getQuickFolders() {
        List<QuickFolder> folders = new ArrayList<>();
        // Each row holds a display label and an Environment directory constant. Only directories
        // that exist are returned, and they keep this order.
        String[][] map = {
                {"Downloads", Environment.DIRECTORY_DOWNLOADS},
                {"DCIM", Environment.DIRECTORY_DCIM},
                {"Pictures", Environment.DIRECTORY_PICTURES},
                {"Movies", Environment.DIRECTORY_MOVIES},
                {"Documents", Environment.DIRECTORY_DOCUMENTS},
                {"Music", Environment.DIRECTORY_MUSIC},
        };
        for (String[] row : map) {
            try {
                File d = Environment.getExternalStoragePublicDirectory(row[1]);
                if (d != null && d.isDirectory()) {
                    folders.add(new QuickFolder(row[0], d.getAbsolutePath()));
                }
            } catch (Throwable ignored) {
            }
        }
        return folders;
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("Path", text));
        }
    }

    public static String openFileExternally(Context context, File file) {
        try {
            Uri uri = DiskFileProvider.uriForFile(file);
            String type = context.getContentResolver().getType(uri);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, type != null ? type : "*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(Intent.createChooser(intent, "Open with")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return null;
        } catch (Exception e) {
            return e.getMessage() != null ? e.getMessage() : "No app available to open this file.";
        }
    }

    /**
     * Follows the same pattern as openFileExternally, sending the URI as EXTRA_STREAM and
     * returning null on success or a message on failure.
     */
    public static String shareFile(Context context, File file) {
        try {
            Uri uri = DiskFileProvider.uriForFile(file);
            String type = context.getContentResolver().getType(uri);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(type != null ? type : "*/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, "Share " + file.getName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return null;
        } catch (Exception e) {
            return e.getMessage() != null ? e.getMessage() : "Unable to share this file.";
        }
    }

    /**
     * Deletes depth-first, because File.delete fails on a directory that is not empty. The
     * children's results are ignored, so the return value only tells whether the top entry was
     * removed; it is false for null or for a missing file.
     */
    public static boolean deleteRecursive(File file) {
        if (file == null || !file.exists()) return false;
        if (file.isDirectory()) {
            File[] kids = file.listFiles();
            if (kids != null) {
                for (File k : kids) deleteRecursive(k);
            }
        }
        return file.delete();
    }

    public static final class StorageDrive {
        public final String path;
        public final String label;
        public final long totalBytes;
        public final long freeBytes;

        public StorageDrive(String path, String label, long totalBytes, long freeBytes) {
            this.path = path;
            this.label = label;
            this.totalBytes = totalBytes;
            this.freeBytes = freeBytes;
        }

        public long usedBytes() {
            // Clamped at 0 in case the free count is larger than the total.
            return Math.max(0, totalBytes - freeBytes);
        }

        /**
         * Returns a value from 0 to 100, computed in double so that long division cannot truncate
         * it. For example, a total of 64 GB with 16 GB free gives 48 GB used, or 75.0.
         */
        public float usedPct() {
            if (totalBytes <= 0) return 0f;
            return (float) ((double) usedBytes() / totalBytes * 100.0);
        }
    }

    public static final class QuickFolder {
        public final String label;
        public final String path;

        public QuickFolder(String label, String path) {
            this.label = label;
            this.path = path;
        }
    }
}
