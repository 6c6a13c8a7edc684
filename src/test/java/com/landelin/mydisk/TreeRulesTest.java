/*
 * Builds real files in a temporary folder, scans them with DirectoryScanner into a DiskNode tree,
 * and checks totals, child order, categories, progress reports, node removal, formatting helpers,
 * and StorageHelper's delete and usage figures. Each test writes its own files through write, so
 * tests share nothing but the folder the rule manages.
 */
package com.landelin.mydisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The scanner's totals and the tree and storage rules that the views and actions rest on. */
public class TreeRulesTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates any missing parent folders, then writes a zero-filled file of exactly size bytes, so
     * file lengths match the sums the tests expect.
     */
    private File write(String rel, int size) throws Exception {
        File f = new File(tmp.getRoot(), rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    @Test
    public void scannerSizesEveryLevelSortsLargestFirstAndSkipsLinks() throws Exception {
        write("a/b/c/deep.bin", 700);
        write("a/x.txt", 100);
        write("z/one.mp4", 300);
        write("top.zip", 50);
        // The link points back at the root, so the totals of 1150 bytes and 4 files only hold if
        // the scanner does not follow it.
        Files.createSymbolicLink(new File(tmp.getRoot(), "loop").toPath(), tmp.getRoot().toPath());
        List<DirectoryScanner.ScanProgress> seen = new ArrayList<>();
        DiskNode root = new DirectoryScanner(4).scan(tmp.getRoot().getPath(), (p, r) -> seen.add(p), 0);

        // 700 + 100 + 300 + 50 = 1150.
        assertEquals(1150, root.size);
        assertEquals(4, root.fileCount);
        assertEquals("a, b, c and z", 4, root.dirCount);
        // Children are ordered by size: a holds 800 bytes, z holds 300 and top.zip holds 50.
        assertEquals(List.of("a", "z", "top.zip"), List.of(root.children.get(0).name,
                root.children.get(1).name, root.children.get(2).name));
        DiskNode a = root.children.get(0);
        // a holds deep.bin (700) plus x.txt (100), and its dirCount of 2 counts b and c.
        assertEquals(800, a.size);
        assertEquals(2, a.dirCount);
        assertEquals("archive", root.children.get(2).category);
        // The last progress report must carry the done flag and the final totals.
        DirectoryScanner.ScanProgress last = seen.get(seen.size() - 1);
        assertTrue(last.done && !last.cancelled);
        assertEquals(4, last.filesScanned);
        assertEquals(1150, last.totalBytes);
    }

    @Test
    public void removingAFolderLowersSizesAndCountsUpTheTreeOnce() throws Exception {
        write("a/b/one.bin", 100);
        write("a/b/two.bin", 200);
        write("a/keep.bin", 250);
        write("c.bin", 400);
        DiskNode root = new DirectoryScanner(1).scan(tmp.getRoot().getPath(), null, 0);
        DiskNode a = root.children.get(0);
        DiskNode b = a.children.get(0);
        assertEquals("b", b.name);
        a.removeChild(b);
        // The second call must change nothing, because the totals below match a single removal of
        // b's 300 bytes: a drops from 550 to 250 and root from 950 to 650.
        a.removeChild(b);
        assertEquals(250, a.size);
        assertEquals(650, root.size);
        assertEquals(2, root.fileCount);
        // root.dirCount falls from 2 (a and b) to 1.
        assertEquals(1, root.dirCount);
        assertEquals(null, b.parent);
    }

    @Test
    public void namesSizesAndLabelsAsShown() {
        assertEquals("1023 B", DiskNode.formatBytes(1023));
        // 1536 / 1024 = 1.5 is shown with two decimals, while 150000 / 1024 ≈ 146.48 is shown with
        // none.
        assertEquals("1.50 KB", DiskNode.formatBytes(1536));
        assertEquals("146 KB", DiskNode.formatBytes(150000));
        assertEquals("0 B", DiskNode.formatBytes(-5));
        assertEquals(".gz", DiskNode.extractExtension("a.tar.GZ"));
        assertEquals("", DiskNode.extractExtension(".bashrc"));
        assertEquals("", DiskNode.extractExtension("file."));
        assertEquals("Other File", DiskNode.categoryLabel("nope"));
        assertEquals("—", DiskNode.formatTimestamp(0));
    }

    @Test
    public void storageDeletesDepthFirstAndReportsUse() throws Exception {
        write("d/e/f.bin", 10);
        File d = new File(tmp.getRoot(), "d");
        assertTrue(StorageHelper.deleteRecursive(d));
        assertFalse(d.exists());
        assertFalse(StorageHelper.deleteRecursive(d));
        StorageHelper.StorageDrive drive = new StorageHelper.StorageDrive("/s", "S", 64, 16);
        // The expected 75 percent equals (64 − 16) / 64.
        assertEquals(75f, drive.usedPct(), 0.001f);
        // Used bytes floor at 0 when the second figure exceeds the first.
        assertEquals(0, new StorageHelper.StorageDrive("/s", "S", 10, 20).usedBytes());
    }
}
