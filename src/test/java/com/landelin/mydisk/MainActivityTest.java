package com.landelin.mydisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class MainActivityTest extends AppHarness {

    /**
     * Looks only at rootLayout's direct children, which is where the splash overlay sits.
     */
    private boolean hasSplash(MainActivity a) {
        for (int i = 0; i < a.rootLayout.getChildCount(); i++) {
            if (a.rootLayout.getChildAt(i) instanceof SplashOverlayView) return true;
        }
        return false;
    }

    @Test
    public void splashEndsByItselfOrOnATap() {
        // AppHarness idled 2000 ms after setup, long enough for the splash to end by itself.
        assertFalse("the splash ends by itself", hasSplash(activity));
        // A second activity idled only 100 ms still shows the splash. Child 1 of its rootLayout is
        // taken to be the overlay, and clicking it ends the splash within 400 ms.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        assertTrue(hasSplash(second));
        second.rootLayout.getChildAt(1).performClick();
        idle(400);
        assertFalse("a tap ends the splash before its bar fills", hasSplash(second));
    }

    @Test
    public void drivesLauncherListsVolumesQuickFoldersAndAsksForAccess() {
        // The launcher lists the volume with its absolute path and a used/free line, plus Quick
        // Folders including Downloads. No grant row shows while access is allowed.
        String shown = allText(activity.launcherView);
        assertTrue(shown.contains("Internal Storage"));
        assertTrue(shown.contains(storage.getAbsolutePath()));
        assertTrue(shown.contains(" used of ") && shown.contains(" free"));
        assertTrue(shown.contains("Quick Folders") && shown.contains("Downloads"));
        assertFalse(shown.contains("Grant All Files Access"));

        AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
        int uid = activity.getApplicationInfo().uid;
        // Denying OP_MANAGE_EXTERNAL_STORAGE and cycling pause/resume rebuilds the launcher with a
        // grant row. Its click starts the system's all-files-access settings screen.
        shadowOf(ops).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, uid, activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        controller.pause().resume();
        assertTrue(clickText(activity.launcherView, "Grant All Files Access"));
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(activity).getNextStartedActivity().getAction());

        // Allowing the op again and resuming removes the row, so access is checked on each resume.
        shadowOf(ops).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, uid, activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        controller.pause().resume();
        assertFalse("access is checked again on resume", allText(activity.launcherView).contains("Grant All Files Access"));
    }

    @Test
    public void scanShowsLiveThenFinalTreeAndRescanSeesChanges() throws Exception {
        // No awaitScan yet, so the assertions below see the scan in progress: the view is in
        // scanning mode and the stop button shows.
        clickText(activity.launcherView, "Internal Storage");
        assertTrue("the view draws the tree live", (Boolean) field(activity.treemapView, "isScanning"));
        assertEquals(View.VISIBLE, activity.stopButton.getVisibility());
        awaitScan();

        DiskNode root = field(activity.treemapView, "rootNode");
        assertEquals(storage.getAbsolutePath(), root.path);
        // 6000 + 3000 + 2000 + 500 + 4000 = 15500 bytes, which is 15.1 KB at 1024 bytes per KB.
        // The 3 folders are Movies, Docs and notes.
        assertEquals(15500, root.size);
        assertFalse((Boolean) field(activity.treemapView, "isScanning"));
        String status = activity.statusText.getText().toString();
        assertTrue(status, status.startsWith("Scan complete") && status.contains("5 files")
                && status.contains("3 folders") && status.contains("15.1 KB"));
        assertEquals(View.GONE, activity.stopButton.getVisibility());

        // A rescan walks the disk again, so the deleted 4000-byte file drops the total to 11500.
        assertTrue(new File(storage, "big.zip").delete());
        activity.rescanButton.performClick();
        awaitScan();
        assertEquals(11500, ((DiskNode) field(activity.treemapView, "rootNode")).size);
    }

    @Test
    public void openPicksAFolderStartingAtTheCurrentOne() throws Exception {
        scanIntoIcicle();
        // Tapping Docs zooms into it, so the picker opens at Docs's path. "Scan This Folder" makes
        // Docs the new scan root: 2000 + 500 = 2500.
        tap(activity.icicleView, icicleBar("Docs"));
        activity.openButton.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(allText(picker.getWindow().getDecorView()).contains(new File(storage, "Docs").getAbsolutePath()));
        clickText(picker.getWindow().getDecorView(), "Scan This Folder");
        awaitScan();
        DiskNode root = field(activity.icicleView, "rootNode");
        assertEquals(new File(storage, "Docs").getAbsolutePath(), root.path);
        assertEquals(2500, root.size);
    }

    @Test
    public void viewButtonsShowOneViewWithTheCurrentFolder() throws Exception {
        scanStorage();
        DiskNode root = field(activity.treemapView, "rootNode");
        // viewButtons[2] shows the split view and hides the treemap; the selected state moves with
        // it. The split view gets the same root object, and its 3 items are the root's children
        // Movies, big.zip and Docs under the "all" filter.
        activity.viewButtons[2].performClick();
        assertEquals(View.VISIBLE, activity.splitView.getVisibility());
        assertEquals(View.GONE, activity.treemapView.getVisibility());
        assertTrue(activity.viewButtons[2].isSelected() && !activity.viewButtons[0].isSelected());
        assertSame(root, field(activity.splitView, "rootNode"));
        assertEquals(3, ((java.util.List<?>) field(activity.splitView, "items")).size());
        activity.viewButtons[1].performClick();
        assertEquals(View.VISIBLE, activity.icicleView.getVisibility());
        assertEquals(View.GONE, activity.splitView.getVisibility());
        assertSame(root, field(activity.icicleView, "rootNode"));
    }

    @Test
    public void zoomUpJumpAndBreadcrumbsMoveTheCurrentFolder() throws Exception {
        scanIntoIcicle();
        // A tap on a folder bar zooms into that folder, and the breadcrumbs then list each level;
        // the up button steps back one.
        tap(activity.icicleView, icicleBar("Docs"));
        assertEquals("Docs", ((DiskNode) field(activity.icicleView, "rootNode")).name);
        tap(activity.icicleView, icicleBar("notes"));
        assertTrue(allText(activity.breadcrumbs).contains("Docs") && allText(activity.breadcrumbs).contains("notes"));
        activity.upButton.performClick();
        assertEquals("Docs", ((DiskNode) field(activity.icicleView, "rootNode")).name);

        // A double tap on a file jumps to the folder holding it. A tap on that folder's own bar,
        // now the top strip, steps up to Docs, and the breadcrumb named after the storage
        // directory returns to the scan root.
        doubleTap(activity.icicleView, icicleBar("todo.txt"));
        assertEquals("double tap jumps to the file's folder", "notes", ((DiskNode) field(activity.icicleView, "rootNode")).name);
        tap(activity.icicleView, icicleBar("notes"));
        assertEquals("the top strip steps up", "Docs", ((DiskNode) field(activity.icicleView, "rootNode")).name);
        clickText(activity.breadcrumbs, storage.getName());
        assertEquals(storage.getAbsolutePath(), ((DiskNode) field(activity.icicleView, "rootNode")).path);
    }

    @Test
    public void tapSelectsAFileIntoTheStatusBarAndASecondTapOpensItsActions() throws Exception {
        scanIntoIcicle();
        // A single tap on a file selects it into the status line: name, size (4000 / 1024 = 3.91
        // KB), category, then the absolute path.
        tap(activity.icicleView, icicleBar("big.zip"));
        String status = activity.statusText.getText().toString();
        assertTrue(status, status.startsWith("big.zip  ·  3.91 KB  ·  Archive / Disk Image  ·  ")
                && status.endsWith(new File(storage, "big.zip").getAbsolutePath()));
        tap(activity.icicleView, icicleBar("Movies"));
        // After zooming into Movies, the first tap on clip.mp4 selects it and the second opens an
        // action sheet that starts with the file name and offers Copy Full Path.
        tap(activity.icicleView, icicleBar("clip.mp4"));
        tap(activity.icicleView, icicleBar("clip.mp4"));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull(sheet);
        assertTrue(sheet.isShowing());
        String actions = allText(sheet.getWindow().getDecorView());
        assertTrue(actions, actions.startsWith("clip.mp4") && actions.contains("Copy Full Path"));
    }
}
