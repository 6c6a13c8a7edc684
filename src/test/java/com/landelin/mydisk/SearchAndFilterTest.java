/*
 * Checks the search field and filter pills on the AppHarness tree. A search covers the whole scan
 * even from a zoomed folder, the badge shows counts and bytes, and clearing returns to the same
 * folder. Zooming into a match or tapping the icicle's top strip also ends a search, and the pills
 * set each view's filterMode and the search scope.
 */
package com.landelin.mydisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class SearchAndFilterTest extends AppHarness {

    /**
     * Null while no search is active.
     */
    private LayoutEngine.GlobalSearchResult treemapSearch() {
        return field(activity.treemapView, "globalResult");
    }

    @Test
    public void typingSearchesTheWholeScanAndTheClearButtonEndsIt() throws Exception {
        scanIntoIcicle();
        // Docs is zoomed in the icicle before switching to the treemap, yet "*.mp4" still finds
        // both files under Movies: the search spans the whole scan. clip.mp4 (6000) comes before
        // trailer.mp4 (3000), and the badge shows 9000 / 1024 = 8.79 KB.
        tap(activity.icicleView, icicleBar("Docs"));
        activity.viewButtons[0].performClick();

        activity.searchField.setText("*.mp4");
        LayoutEngine.GlobalSearchResult r = treemapSearch();
        assertEquals(2, r.items.size());
        assertEquals("clip.mp4", r.items.get(0).name);
        assertEquals(View.VISIBLE, activity.searchBadge.getVisibility());
        assertEquals("2 files · 8.79 KB", activity.searchBadge.getText().toString());

        // Clearing ends the search and hides the badge, but the zoom stays on Docs.
        activity.clearButton.performClick();
        assertNull(treemapSearch());
        assertEquals(View.GONE, activity.searchBadge.getVisibility());
        assertEquals("Docs", ((DiskNode) field(activity.treemapView, "rootNode")).name);
    }

    @Test
    public void zoomingIntoAMatchOrTappingTheIcicleTopStripEndsTheSearch() throws Exception {
        scanIntoIcicle();
        // "movies" matches the folder. Tapping its bar zooms in, drops the search and empties the
        // field.
        activity.searchField.setText("movies");
        tap(activity.icicleView, icicleBar("Movies"));
        assertNull(field(activity.icicleView, "globalResult"));
        assertEquals("", activity.searchField.getText().toString());
        assertEquals("Movies", ((DiskNode) field(activity.icicleView, "rootNode")).name);

        activity.searchField.setText("report");
        // bars.get(0) is the top strip for the current folder. With a search active, a tap on it
        // only clears the search, so the folder stays Movies.
        LayoutEngine.IcicleBar top = ((java.util.List<LayoutEngine.IcicleBar>) field(activity.icicleView, "bars")).get(0);
        tap(activity.icicleView, new float[]{top.x + top.w / 2, top.y + top.h / 2});
        assertNull(field(activity.icicleView, "globalResult"));
        assertEquals("the strip clears before it steps up", "Movies",
                ((DiskNode) field(activity.icicleView, "rootNode")).name);
    }

    @Test
    public void filterPillsSetTheFilterForTheViewsAndTheSearchScope() throws Exception {
        scanStorage();
        clickText(activity.filterPills[1], "Folders");
        assertTrue(activity.filterPills[1].isSelected() && !activity.filterPills[0].isSelected());
        assertEquals("folders", field(activity.treemapView, "filterMode"));
        activity.searchField.setText("o");
        assertEquals(3, treemapSearch().folderMatches);
        assertEquals(0, treemapSearch().fileMatches);

        activity.filterPills[2].performClick();
        assertEquals("files", treemapSearch().scope);
        assertEquals(2, treemapSearch().fileMatches);

        // With the search emptied, the split view under "files" lists all 5 files. Back on the all
        // pill it lists the root's 3 children.
        activity.searchField.setText("");
        activity.viewButtons[2].performClick();
        assertEquals("files", field(activity.splitView, "filterMode"));
        assertEquals(5, ((java.util.List<?>) field(activity.splitView, "items")).size());
        activity.filterPills[0].performClick();
        assertEquals(3, ((java.util.List<?>) field(activity.splitView, "items")).size());
    }
}
