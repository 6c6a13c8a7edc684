/*
 * Walks a directory tree into DiskNode objects that carry size, file count and folder count for
 * each folder, and reports progress while it runs. scan lists the root on the calling thread, adds
 * its files directly and creates an empty placeholder node for each subfolder. It then sizes each
 * placeholder with scanSubtree, either one after another or on a fixed thread pool, and folds the
 * returned totals into the root on the calling thread. Workers share only the atomic counters, the
 * volatile current path and the cancel flag, which emitIfNeeded reads to build ScanProgress
 * snapshots. A cancel() from any thread makes every loop stop, leaving partial totals rebuilt from
 * whatever was listed.
 */
package com.landelin.mydisk;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Parallel directory sizer.
 *
 * <ul>
 *   <li>Top-level subdirectories are scanned in parallel via a bounded thread pool.</li>
 *   <li>Symbolic links are skipped.</li>
 *   <li>Cooperative cancellation via {@link AtomicBoolean} + checks inside every loop.</li>
 *   <li>Emits progress at most every {@code emitIntervalMs} milliseconds, apart from forced emits.</li>
 * </ul>
 */
public final class DirectoryScanner {

    /**
     * Clamped to at least 1 in the constructor, so 0 or a negative value behaves like 1 and gives
     * the sequential path.
     */
    private final int maxWorkers;
    /**
     * Shared between the thread calling cancel() and every worker. Each listing loop and the
     * subtree walk check it.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * The three counters feed progress snapshots only. Workers add to them in batches, so they can
     * lag the real walk.
     */
    private final AtomicInteger filesScanned = new AtomicInteger();
    private final AtomicInteger dirsScanned = new AtomicInteger();
    private final AtomicLong totalBytes = new AtomicLong();
    /**
     * Written by workers when they flush their batch and read by emitIfNeeded. With several
     * workers, the last writer wins.
     */
    private volatile String currentPath = "";

    public DirectoryScanner(int maxWorkers) {
        // Example: new DirectoryScanner(0) scans with one worker, on the calling thread.
        this.maxWorkers = Math.max(1, maxWorkers);
    }

    /**
     * Callable from any thread. scan and the workers stop at their next flag check, and scan still
     * returns a tree.
     */
    public void cancel() {
        cancelled.set(true);
    }

    public boolean isCancelled() {
        // Reads the flag, which scan clears when it starts, so this reports only a cancel made
        // during or after the latest scan.
        return cancelled.get();
    }

    /**
     * Returns true when the entry is a symbolic link, which the scanner skips.
     * Entries whose link status cannot be read are treated as regular entries.
     */
    private static boolean isSymlinkSafe(File entry) {
        // Symlinks are skipped so that a link pointing back up the tree cannot cause an endless
        // walk or count the same bytes twice.
        try {
            return Files.isSymbolicLink(entry.toPath());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Scans {@code rootPath}, sizing its subdirectories in parallel, and returns the populated root node.
     *
     * @param rootPath          file-system root to scan (e.g. {@code /storage/emulated/0}).
     * @param listener          optional progress callback, invoked on the calling thread.
     * @param emitIntervalMs    minimum time between non-forced progress emits.
     */
    public DiskNode scan(String rootPath, ProgressListener listener, long emitIntervalMs) {
        // Clearing the flag and counters lets one scanner run several scans without totals from a
        // previous run leaking in.
        cancelled.set(false);
        filesScanned.set(0);
        dirsScanned.set(0);
        totalBytes.set(0);

        File rootDir = new File(rootPath);
        String rootAbsolutePath = rootDir.getAbsolutePath();
        currentPath = rootAbsolutePath;
        long t0 = System.nanoTime();
        // A one-element array lets emitIfNeeded update the last emit time that this method and its
        // later calls share.
        long[] lastEmitAt = new long[]{ System.currentTimeMillis() };

        String rootName = rootDir.getName();
        // The usual primary storage path gets a readable label. A root whose name is empty, such
        // as "/", uses its absolute path instead.
        if ("/storage/emulated/0".equals(rootAbsolutePath)) {
            rootName = "Internal Storage";
        } else if (rootName == null || rootName.isEmpty()) {
            rootName = rootAbsolutePath;
        }

        DiskNode root = new DiskNode(
                rootName, rootAbsolutePath, true, 0, 0, 0, rootDir.lastModified(),
                "", "folder", null, false, null);

        // Pre-populate direct children placeholders so the UI paints them immediately during the scan.
        List<DiskNode> dirsToSize = new ArrayList<>();
        // listFiles returns null for an unreadable path or a non-directory. The root is then
        // flagged with accessError and no sizing runs.
        File[] rawChildren = rootDir.listFiles();
        if (rawChildren != null) {
            for (File child : rawChildren) {
                if (cancelled.get()) break;
                if (isSymlinkSafe(child)) continue;
                try {
                    // A placeholder and its root.dirCount increment count this folder itself.
                    // scanSubtree's third value counts only the folders below it, so adding both
                    // gives the full count.
                    if (child.isDirectory()) {
                        DiskNode placeholder = new DiskNode(
                                child.getName(), child.getAbsolutePath(), true, 0, 0, 0,
                                child.lastModified(), "", "folder", root, false, null);
                        root.children.add(placeholder);
                        dirsToSize.add(placeholder);
                        root.dirCount++;
                        dirsScanned.incrementAndGet();
                    } else if (child.isFile()) {
                        // File entries at the root level are sized here and counted straight into
                        // both the root and the shared counters.
                        long size = Math.max(0, child.length());
                        String ext = DiskNode.extractExtension(child.getName());
                        DiskNode node = new DiskNode(
                                child.getName(), child.getAbsolutePath(), false,
                                size, 1, 0, child.lastModified(), ext,
                                DiskNode.categorizeExtension(ext), root, false, null);
                        root.children.add(node);
                        root.size += size;
                        root.fileCount += 1;
                        filesScanned.incrementAndGet();
                        totalBytes.addAndGet(size);
                    }
                } catch (SecurityException se) {
                    // Permission failure — skip entry, user still sees sibling data.
                }
            }
        } else {
            root.accessError = true;
        }
        // Forced, so the UI gets the root's files and empty folder placeholders at once, whatever
        // the interval.
        emitIfNeeded(listener, root, t0, lastEmitAt, emitIntervalMs, true, false);

        if (!dirsToSize.isEmpty() && !cancelled.get()) {
            // Threads are capped by both the limit and the work. For example, maxWorkers 4 with 2
            // folders gives 2 threads, and maxWorkers 1 takes the sequential branch.
            int poolSize = Math.min(maxWorkers, dirsToSize.size());
            if (poolSize <= 1) {
                // sequential fallback — avoid executor overhead when only one worker is used.
                for (DiskNode dir : dirsToSize) {
                    if (cancelled.get()) break;
                    // Each stats array is {size, fileCount, dirCount} for one subtree, and is
                    // added into the root's totals.
                    long[] stats = scanSubtree(dir);
                    root.size += stats[0];
                    root.fileCount += (int) stats[1];
                    root.dirCount += (int) stats[2];
                    emitIfNeeded(listener, root, t0, lastEmitAt, emitIntervalMs, false, false);
                }
            } else {
                // Each task walks a different placeholder's subtree. Only this thread adds results
                // into the root's fields.
                ExecutorService pool = Executors.newFixedThreadPool(poolSize);
                try {
                    List<Future<long[]>> pending = new ArrayList<>();
                    for (DiskNode dir : dirsToSize) {
                        pending.add(pool.submit(() -> scanSubtree(dir)));
                    }
                    // Drain as each completes so the UI progresses smoothly.
                    while (!pending.isEmpty()) {
                        List<Future<long[]>> remaining = new ArrayList<>();
                        for (Future<long[]> f : pending) {
                            if (f.isDone()) {
                                try {
                                    long[] stats = f.get();
                                    root.size += stats[0];
                                    root.fileCount += (int) stats[1];
                                    root.dirCount += (int) stats[2];
                                } catch (Exception ignored) { }
                            } else {
                                remaining.add(f);
                            }
                        }
                        emitIfNeeded(listener, root, t0, lastEmitAt, emitIntervalMs, false, false);
                        if (!remaining.isEmpty()) {
                            try {
                                // The 50ms pause runs only while tasks remain, so the last pass
                                // does not wait.
                                Thread.sleep(50);
                            } catch (InterruptedException ie) {
                                // Restores the interrupt flag and stops waiting. Subtrees not yet
                                // folded are left out of the root totals.
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                        pending = remaining;
                    }
                } finally {
                    // Runs on every exit path. It interrupts any still-running workers and
                    // releases the pool threads.
                    pool.shutdownNow();
                }
            }
        }

        // Called only after every total has been folded in, just before the final emit.
        root.sortRecursive();
        // The final forced emit carries done=true. Its cancelled field reports whether the scan
        // was stopped.
        emitIfNeeded(listener, root, t0, lastEmitAt, emitIntervalMs, true, true);
        return root;
    }

    /**
     * Runs only on the thread that called scan. Non-forced calls are throttled: with a 250ms
     * interval and a last emit at 1000ms, a call at 1200ms is skipped and one at 1250ms emits.
     */
    private void emitIfNeeded(
            ProgressListener listener,
            DiskNode currentRoot,
            long t0,
            long[] lastEmitAt,
            long emitIntervalMs,
            boolean force,
            boolean done) {
        if (listener == null) return;
        long nowMs = System.currentTimeMillis();
        if (!force && (nowMs - lastEmitAt[0]) < emitIntervalMs) return;
        lastEmitAt[0] = nowMs;
        // Elapsed time uses nanoTime so clock changes do not skew it. The throttle uses wall-clock
        // milliseconds.
        double elapsed = (System.nanoTime() - t0) / 1e9;
        ScanProgress prog = new ScanProgress(
                filesScanned.get(),
                dirsScanned.get(),
                totalBytes.get(),
                currentPath,
                elapsed,
                done,
                cancelled.get());
        listener.onProgress(prog, currentRoot);
    }

    /**
     * Populates {@code node.size / fileCount / dirCount} by walking its subtree iteratively.
     * Returns {@code {size, fileCount, dirCount}}.
     */
    private long[] scanSubtree(DiskNode startNode) {
        Deque<DiskNode> stack = new ArrayDeque<>();
        // Kept in step with stack: each push and pop on one is matched on the other, so the pair
        // acts as one stack of (node, after-children) entries.
        Deque<Boolean> afterChildren = new ArrayDeque<>();
        stack.push(startNode);
        afterChildren.push(false);

        // Track batched progress to avoid hammering atomics inside tight loops.
        long localFiles = 0;
        long localDirs = 0;
        long localBytes = 0;
        String localCurrent = startNode.path;

        while (!stack.isEmpty() && !cancelled.get()) {
            DiskNode node = stack.pop();
            boolean isAfter = afterChildren.pop();

            // Example: a folder holding a 10-byte file and a subfolder with size 30, 2 files and 1
            // folder gets size 40, 3 files and 2 folders.
            if (isAfter) {
                long newSize = 0;
                int newFileCount = 0;
                int newDirCount = 0;
                for (DiskNode child : node.children) {
                    newSize += child.size;
                    if (child.isDir) {
                        newFileCount += child.fileCount;
                        newDirCount += 1 + child.dirCount;
                    } else {
                        newFileCount += 1;
                    }
                }
                node.size = newSize;
                node.fileCount = newFileCount;
                node.dirCount = newDirCount;
                continue;
            }

            // The folder is pushed back under its subfolders, so its summing pass pops only after
            // all of them have been summed.
            stack.push(node);
            afterChildren.push(true);

            localCurrent = node.path;
            File dir = new File(node.path);
            File[] rawChildren = dir.listFiles();
            if (rawChildren == null) {
                // Leaves this folder with no children, so its summing pass gives 0 bytes, 0 files
                // and 0 folders.
                node.accessError = true;
            } else {
                List<DiskNode> subdirNodes = new ArrayList<>();
                for (File child : rawChildren) {
                    if (cancelled.get()) break;
                    if (isSymlinkSafe(child)) continue;
                    try {
                        if (child.isDirectory()) {
                            DiskNode subdir = new DiskNode(
                                    child.getName(), child.getAbsolutePath(), true,
                                    0, 0, 0, child.lastModified(), "", "folder",
                                    node, false, null);
                            node.children.add(subdir);
                            subdirNodes.add(subdir);
                            localDirs++;
                        } else if (child.isFile()) {
                            long size = Math.max(0, child.length());
                            String ext = DiskNode.extractExtension(child.getName());
                            DiskNode fileNode = new DiskNode(
                                    child.getName(), child.getAbsolutePath(), false,
                                    size, 1, 0, child.lastModified(), ext,
                                    DiskNode.categorizeExtension(ext), node, false, null);
                            node.children.add(fileNode);
                            localFiles++;
                            localBytes += size;
                        }
                    } catch (SecurityException se) {
                        // skip
                    }
                }

                for (DiskNode sub : subdirNodes) {
                    stack.push(sub);
                    afterChildren.push(false);
                }
            }

            // Periodically flush counters to globals so the progress UI stays fresh.
            if (localFiles + localDirs >= 200) {
                filesScanned.addAndGet((int) localFiles);
                dirsScanned.addAndGet((int) localDirs);
                totalBytes.addAndGet(localBytes);
                currentPath = localCurrent;
                localFiles = 0;
                localDirs = 0;
                localBytes = 0;
            }
        }

        // Cancellation can leave summing passes unrun, so folder totals would stay at 0. This
        // rebuilds them from the children already listed.
        if (cancelled.get()) {
            recomputePartial(startNode);
        }

        // Final flush of whatever remains.
        if (localFiles > 0 || localDirs > 0 || localBytes > 0) {
            filesScanned.addAndGet((int) localFiles);
            dirsScanned.addAndGet((int) localDirs);
            totalBytes.addAndGet(localBytes);
            currentPath = localCurrent;
        }

        // Read from the node, so the values are the same whether they came from the walk or from
        // recomputePartial.
        return new long[]{startNode.size, startNode.fileCount, startNode.dirCount};
    }

    /** Iteratively rebuild size/fileCount/dirCount for a partially cancelled subtree. */
    private static void recomputePartial(DiskNode root) {
        List<DiskNode> postorder = new ArrayList<>();
        Deque<DiskNode> stack = new ArrayDeque<>();
        stack.push(root);
        while (!stack.isEmpty()) {
            DiskNode n = stack.pop();
            postorder.add(n);
            for (DiskNode c : n.children) {
                if (c.isDir) stack.push(c);
            }
        }
        for (int i = postorder.size() - 1; i >= 0; i--) {
            DiskNode n = postorder.get(i);
            if (!n.isDir) continue;
            long newSize = 0;
            int newFileCount = 0;
            int newDirCount = 0;
            for (DiskNode c : n.children) {
                newSize += c.size;
                if (c.isDir) {
                    newFileCount += c.fileCount;
                    newDirCount += 1 + c.dirCount;
                } else {
                    newFileCount += 1;
                }
            }
            n.size = newSize;
            n.fileCount = newFileCount;
            n.dirCount = newDirCount;
        }
    }

    /** Snapshot delivered to UI. */
    public static final class ScanProgress {
        public final int filesScanned;
        public final int dirsScanned;
        public final long totalBytes;
        public final String currentPath;
        public final double elapsedSeconds;
        public final boolean done;
        public final boolean cancelled;

        public ScanProgress(int filesScanned, int dirsScanned, long totalBytes, String currentPath,
                            double elapsedSeconds, boolean done, boolean cancelled) {
            this.filesScanned = filesScanned;
            this.dirsScanned = dirsScanned;
            this.totalBytes = totalBytes;
            this.currentPath = currentPath;
            this.elapsedSeconds = elapsedSeconds;
            this.done = done;
            this.cancelled = cancelled;
        }
    }

    /**
     * Called on the thread running scan. currentRoot is the same live tree that scan returns, not
     * a copy.
     */
    public interface ProgressListener {
        void onProgress(ScanProgress progress, DiskNode currentRoot);
    }
}
