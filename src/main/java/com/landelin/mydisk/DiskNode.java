/*
 * Models one scanned file or folder as a tree node and holds static helpers that map file
 * extensions to categories and format sizes and times for display. Each node keeps aggregate size
 * and file and folder counts for its subtree, and a parent link that ancestors() walks up.
 * sortRecursive orders every child list largest first. removeChild detaches a subtree and
 * subtracts its totals from every ancestor. categoryBreakdown walks the subtree and sums file
 * sizes per category key from the extension map.
 */
package com.landelin.mydisk;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// ───────────────────────────────────────────────────────────────────────────
// DATA MODEL — Node (a folder or a file) + helpers
// ───────────────────────────────────────────────────────────────────────────
public final class DiskNode {

    public final String name;
    public final String path;          // full path
    public final boolean isDir;
    /**
     * Aggregate for a folder. It is mutable because removeChild lowers it on this node and every
     * ancestor when a subtree is detached.
     */
    public long size;                  // bytes
    /**
     * Files in this subtree. removeChild subtracts 1 for a detached file, or the folder's own
     * fileCount for a detached folder.
     */
    public int fileCount;
    public int dirCount;
    public long mtimeMs;
    public final String extension;     // ".pdf"
    public final String category;      // key from CATEGORY_LABELS
    /**
     * Mutable because removeChild sets the detached child's parent to null. A null parent ends the
     * upward walks in ancestors() and removeChild.
     */
    public DiskNode parent;
    /**
     * Kept in size-descending order by sortRecursive and removeChild; filteredChildren and
     * categoryBreakdown read it in that order.
     */
    public final List<DiskNode> children = new ArrayList<>();
    public boolean accessError;
    public final boolean isGroup;                    // synthetic group node
    /**
     * Empty, never null, when the constructor receives null.
     */
    public final List<DiskNode> groupedNodes;        // what a group expands into

    public DiskNode(String name, String path, boolean isDir, long size,
                    int fileCount, int dirCount, long mtimeMs, String extension,
                    String category, DiskNode parent, boolean isGroup,
                    List<DiskNode> groupedNodes) {
        this.name = name;
        this.path = path;
        this.isDir = isDir;
        this.size = size;
        this.fileCount = fileCount;
        this.dirCount = dirCount;
        this.mtimeMs = mtimeMs;
        // Null becomes an empty string, so callers can test extension.isEmpty() without a null
        // check.
        this.extension = extension == null ? "" : extension;
        // A missing category falls back by kind: "folder" for directories and "other" for files,
        // both keys of CATEGORY_LABELS.
        this.category = category != null ? category : (isDir ? "folder" : "other");
        this.parent = parent;
        this.isGroup = isGroup;
        // A null argument becomes the shared immutable empty list, so it cannot be added to later.
        this.groupedNodes = groupedNodes == null ? Collections.emptyList() : groupedNodes;
    }

    // ── Extension → category map ───────────────────────────────────────────
    private static final Map<String, String> EXT_TO_CATEGORY = new HashMap<>();
    static {
        putExts("video", ".mp4", ".mkv", ".avi", ".mov", ".wmv", ".flv", ".webm", ".m4v",
                ".mpeg", ".mpg", ".ts", ".mts", ".3gp", ".vob");
        putExts("audio", ".mp3", ".wav", ".flac", ".aac", ".ogg", ".wma", ".m4a", ".opus",
                ".aiff", ".mid", ".midi");
        putExts("image", ".png", ".jpg", ".jpeg", ".gif", ".bmp", ".webp", ".tiff", ".tif",
                ".svg", ".ico", ".heic", ".raw", ".psd", ".ai", ".dng");
        putExts("archive", ".zip", ".rar", ".7z", ".tar", ".gz", ".bz2", ".xz", ".zst",
                ".iso", ".img", ".vhd", ".vhdx", ".vmdk", ".cab", ".dmg", ".obb");
        putExts("code", ".py", ".js", ".ts", ".tsx", ".jsx", ".c", ".cpp", ".h", ".hpp",
                ".cs", ".java", ".kt", ".go", ".rs", ".rb", ".php", ".html", ".css",
                ".scss", ".json", ".yaml", ".yml", ".toml", ".xml", ".sql", ".sh", ".bat",
                ".md", ".txt", ".log", ".csv", ".ini", ".cfg");
        putExts("document", ".pdf", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx",
                ".odt", ".ods", ".odp", ".rtf", ".epub");
        putExts("executable", ".apk", ".aab", ".xapk", ".dex", ".so", ".exe", ".dll",
                ".msi", ".sys", ".jar", ".pak", ".bin", ".dat", ".dmp", ".db", ".sqlite");
    }

    private static void putExts(String category, String... exts) {
        for (String e : exts) EXT_TO_CATEGORY.put(e, category);
    }

    /**
     * Returns the last dot and everything after it, lowercased, e.g. "Report.PDF" gives ".pdf" and
     * "a.tar.gz" gives ".gz". A name with no dot, a dot only at index 0 (".bashrc"), or a trailing
     * dot ("file.") gives "".
     */
    public static String extractExtension(String fileName) {
        if (fileName == null) return "";
        int dot = fileName.lastIndexOf('.');
        if (dot <= 0 || dot == fileName.length() - 1) return "";
        return fileName.substring(dot).toLowerCase(Locale.ROOT);
    }

    public static String categorizeExtension(String extension) {
        if (extension == null || extension.isEmpty()) return "other";
        // Lowercasing again lets callers pass extensions that did not come from extractExtension;
        // any unknown extension maps to "other".
        String cat = EXT_TO_CATEGORY.get(extension.toLowerCase(Locale.ROOT));
        return cat != null ? cat : "other";
    }

    public static final Map<String, String> CATEGORY_LABELS = new HashMap<>();
    static {
        CATEGORY_LABELS.put("folder", "Folder");
        CATEGORY_LABELS.put("video", "Video");
        CATEGORY_LABELS.put("audio", "Audio");
        CATEGORY_LABELS.put("image", "Image");
        CATEGORY_LABELS.put("archive", "Archive / Disk Image");
        CATEGORY_LABELS.put("code", "Code / Text");
        CATEGORY_LABELS.put("document", "Document");
        CATEGORY_LABELS.put("executable", "App / Binary / System");
        CATEGORY_LABELS.put("other", "Other File");
    }

    /**
     * Unknown or null keys fall back to the "other" label, so callers always get display text.
     */
    public static String categoryLabel(String category) {
        String v = CATEGORY_LABELS.get(category);
        return v != null ? v : "Other File";
    }

    /**
     * Divides by 1024 until the value drops below 1024 or PB is reached, then picks decimals by
     * magnitude. For example, 1536 gives 1.5, shown as "1.50 KB". 150000 gives about 146.5, shown
     * as "146 KB". Negative input is treated as 0.
     */
    public static String formatBytes(long n) {
        if (n < 0) n = 0;
        if (n < 1024) return n + " B";
        double value = n;
        String[] units = {"KB", "MB", "GB", "TB", "PB"};
        for (String unit : units) {
            value /= 1024.0;
            // PB is the last unit, so anything larger still returns in PB, e.g. "2048 PB", rather
            // than running out of units.
            if (value < 1024.0 || unit.equals("PB")) {
                if (value >= 100) return String.format(Locale.US, "%.0f %s", value, unit);
                if (value >= 10) return String.format(Locale.US, "%.1f %s", value, unit);
                return String.format(Locale.US, "%.2f %s", value, unit);
            }
        }
        return n + " B";
    }

    /**
     * Zero or negative times show a dash. The pattern uses the JVM default time zone, and a new
     * formatter is made on each call.
     */
    public static String formatTimestamp(long mtimeMs) {
        if (mtimeMs <= 0) return "—";
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(mtimeMs));
        } catch (Exception e) {
            return "—";
        }
    }

    /** Root-first list of nodes up to and including this node. */
    public List<DiskNode> ancestors() {
        // Collects this node first, then each parent, then reverses, so index 0 is the topmost
        // node reachable and the last element is this node.
        List<DiskNode> out = new ArrayList<>();
        DiskNode cur = this;
        while (cur != null) {
            out.add(cur);
            cur = cur.parent;
        }
        Collections.reverse(out);
        return out;
    }

    /**
     * List.sort is stable, so children of equal size keep their relative order.
     */
    public static final Comparator<DiskNode> BY_SIZE_DESC =
            (a, b) -> Long.compare(b.size, a.size);

    /** Sort children of this subtree by size descending (iterative DFS). */
    public void sortRecursive() {
        // Uses an explicit stack instead of recursion, so very deep folder trees cannot overflow
        // the call stack. Only folders with children are pushed.
        ArrayDeque<DiskNode> stack = new ArrayDeque<>();
        stack.push(this);
        while (!stack.isEmpty()) {
            DiskNode n = stack.pop();
            if (!n.children.isEmpty()) {
                n.children.sort(BY_SIZE_DESC);
                for (DiskNode c : n.children) {
                    if (c.isDir && !c.children.isEmpty()) stack.push(c);
                }
            }
        }
    }

    /** Detach a child, subtracting its size from this node and all ancestors. */
    public void removeChild(DiskNode child) {
        // Does nothing if the node is not a direct child of this node, so a repeated call changes
        // no counts.
        if (!children.remove(child)) return;
        long delta = child.size;
        // For example, removing a folder holding 10 files and 2 subfolders subtracts 10 files and
        // 3 folders (its subfolders plus itself). Removing a single file subtracts 1 file and 0
        // folders.
        int df = child.isDir ? child.fileCount : 1;
        int dd = child.isDir ? child.dirCount + 1 : 0;
        DiskNode cur = this;
        while (cur != null) {
            // Clamping at zero keeps totals non-negative even if the stored counts were already
            // lower than the child's.
            cur.size = Math.max(0, cur.size - delta);
            cur.fileCount = Math.max(0, cur.fileCount - df);
            cur.dirCount = Math.max(0, cur.dirCount - dd);
            cur = cur.parent;
        }
        // Only this node's child list is re-sorted. Ancestors' sizes drop, but their position
        // among their own siblings is not updated here.
        children.sort(BY_SIZE_DESC);
        child.parent = null;
    }

    /** Children filtered by a browser mode: all | folders | files. */
    public List<DiskNode> filteredChildren(String filter) {
        // Any filter other than "folders" or "files", including null, returns every child. The
        // result is a new list, so changing it leaves children untouched.
        List<DiskNode> out = new ArrayList<>();
        for (DiskNode c : children) {
            if ("folders".equals(filter) && !c.isDir) continue;
            if ("files".equals(filter) && c.isDir) continue;
            out.add(c);
        }
        return out;
    }

    /** Category size breakdown for files in this subtree (largest categories first). */
    public List<CategoryStat> categoryBreakdown() {
        // Only non-directory nodes add to the sums; directories are expanded through their
        // children. An empty folder gives an empty list, and calling it on a file gives one entry
        // with that file's size.
        Map<String, Long> sizes = new HashMap<>();
        ArrayDeque<DiskNode> stack = new ArrayDeque<>();
        stack.push(this);
        while (!stack.isEmpty()) {
            DiskNode n = stack.pop();
            if (!n.isDir) {
                Long cur = sizes.get(n.category);
                sizes.put(n.category, (cur != null ? cur : 0L) + n.size);
            } else {
                for (DiskNode c : n.children) stack.push(c);
            }
        }
        List<CategoryStat> out = new ArrayList<>();
        for (Map.Entry<String, Long> e : sizes.entrySet()) {
            out.add(new CategoryStat(e.getKey(), e.getValue()));
        }
        // Largest category first. HashMap iteration order is unspecified, so categories of equal
        // size come out in no fixed order.
        out.sort((a, b) -> Long.compare(b.bytes, a.bytes));
        return out;
    }

    /** Immutable category/size pair. */
    public static final class CategoryStat {
        public final String category;
        public final long bytes;

        public CategoryStat(String category, long bytes) {
            this.category = category;
            this.bytes = bytes;
        }
    }
}
