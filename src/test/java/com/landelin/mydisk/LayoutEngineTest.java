/*
 * Builds a DiskNode tree by hand, with no scan and no Android, and checks LayoutEngine's static
 * helpers. These are searchGlobalNodes with each query form and scope, globMatch, match counts and
 * byte totals under a result limit, icicle tail grouping, and the donut slice sweep. Sizes are
 * chosen so each total is easy to trace: Videos 1200, DCIM 100, root 1550.
 */
package com.landelin.mydisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The search and grouping rules that the views and the search field rest on. */
public class LayoutEngineTest {

    /**
     * A folder starts at size 0 and grows only through file(). The root gets the path "/s", and
     * each child gets its parent's path plus "/" and its name.
     */
    private static DiskNode dir(DiskNode parent, String name) {
        DiskNode d = new DiskNode(name, parent == null ? "/s" : parent.path + "/" + name, true,
                0, 0, 0, 0, "", "folder", parent, false, null);
        if (parent != null) parent.children.add(d);
        return d;
    }

    /**
     * Adds the size and one file to the parent and every ancestor, so folder totals hold without a
     * scan. For example, holiday_clip.mp4 adds 900 to Videos and to the root.
     */
    private static DiskNode file(DiskNode parent, String name, long size) {
        String ext = DiskNode.extractExtension(name);
        DiskNode f = new DiskNode(name, parent.path + "/" + name, false, size, 1, 0, 0, ext,
                DiskNode.categorizeExtension(ext), parent, false, null);
        parent.children.add(f);
        for (DiskNode a = parent; a != null; a = a.parent) { a.size += size; a.fileCount++; }
        return f;
    }

    private static List<String> names(LayoutEngine.GlobalSearchResult r) {
        List<String> out = new ArrayList<>();
        for (DiskNode n : r.items) out.add(n.name);
        return out;
    }

    private final DiskNode root = dir(null, "s");
    private final DiskNode videos = dir(root, "Videos");
    private final DiskNode dcim = dir(root, "DCIM");
    {
        file(videos, "holiday_clip.mp4", 900);
        file(videos, "clip.mkv", 300);
        file(root, "my_video.webm", 200);
        file(dcim, "IMG_001.jpg", 100);
        file(root, "img_notes.txt", 50);
        // Sorted once, after every size is in, so child order reflects final totals.
        root.sortRecursive();
    }

    @Test
    public void queryFormsOfTheHelpScreen() {
        // "video" matches without regard to case, catching the Videos folder and my_video.webm;
        // "*.mp4" is a glob; "clip mp4" needs every word, so clip.mkv drops out; "dcim/img" and
        // "DCIM\img" match a folder then a name with either slash; the "folders" scope keeps only
        // Videos.
        assertEquals(List.of("Videos", "my_video.webm"), names(LayoutEngine.searchGlobalNodes(root, "video", "all", 10)));
        assertEquals(List.of("holiday_clip.mp4"), names(LayoutEngine.searchGlobalNodes(root, "*.mp4", "all", 10)));
        assertEquals(List.of("holiday_clip.mp4"), names(LayoutEngine.searchGlobalNodes(root, "clip mp4", "all", 10)));
        assertEquals(List.of("IMG_001.jpg"), names(LayoutEngine.searchGlobalNodes(root, "dcim/img", "all", 10)));
        assertEquals(List.of("IMG_001.jpg"), names(LayoutEngine.searchGlobalNodes(root, "DCIM\\img", "all", 10)));
        assertEquals(List.of("Videos"), names(LayoutEngine.searchGlobalNodes(root, "video", "folders", 10)));
    }

    @Test
    public void globAnchorsBothEndsAndBacktracks() {
        // In "a*bc" the star must take "bc", not "", since the pattern must reach the string's
        // end; trailing stars can match nothing; "?" needs exactly one character, so "" fails.
        assertTrue(LayoutEngine.globMatch("abcbc", "a*bc"));
        assertTrue(LayoutEngine.globMatch("a.mp4", "?.mp4"));
        assertFalse(LayoutEngine.globMatch("a.mp4.part", "*.mp4"));
        assertTrue(LayoutEngine.globMatch("abc", "abc**"));
        assertFalse(LayoutEngine.globMatch("", "?"));
    }

    @Test
    public void nestedMatchesCountOnceInBytesAndTheLimitKeepsTheTotal() {
        // "i" matches 7 nodes: Videos, DCIM and all five files. The limit of 2 cuts items, but
        // totalMatches stays 7. Files inside a matched folder add no bytes: Videos 1200 +
        // my_video.webm 200 + DCIM 100 + img_notes.txt 50 = 1550.
        LayoutEngine.GlobalSearchResult r = LayoutEngine.searchGlobalNodes(root, "i", "all", 2);
        assertEquals(2, r.items.size());
        assertEquals(7, r.totalMatches);
        assertEquals("the folders hold three of the files, which add nothing", 1200 + 200 + 100 + 50, r.totalBytes);
        assertEquals("2 folders, 5 files", r.summaryCounts());
        assertEquals("0 matches", LayoutEngine.searchGlobalNodes(root, "zzz", "all", 2).summaryCounts());
    }

    @Test
    public void smallTailItemsFoldIntoOneGroup() {
        // One 10000-byte file and five 50-byte ones. t1 to t4 fold into one group node of 4 × 50 =
        // 200 bytes named after their count.
        DiskNode big = dir(null, "big");
        file(big, "a.bin", 10000);
        for (int i = 0; i < 5; i++) file(big, "t" + i + ".bin", 50);
        List<LayoutEngine.IcicleBar> bars = LayoutEngine.computeIcicle(big, 0, 0, 1000, 500, "all", 5, 4, null);
        assertEquals("the root, a.bin, t0.bin (the first two always stay) and the group", 4, bars.size());
        assertEquals("[4 smaller items]", bars.get(3).node.name);
        assertEquals(200, bars.get(3).node.size);

        float sweep = 0;
        // Whatever the gap and minimum arguments, the slice sweeps over the children must add up
        // to a full circle.
        for (LayoutEngine.DonutSlice s : LayoutEngine.computeDonutSlices(big.children, big, 10, 0.015)) sweep += s.sweepDeg;
        assertEquals(360f, sweep, 0.01f);
    }
}
