/*
 * Robolectric tests that drive the file action sheet from a tap in the icicle view down to its
 * effect. Most tests scan into the icicle, open the sheet for Movies/clip.mp4 through sheetFor,
 * and click one of its entries by text. They then check what came of it: the chooser intent with
 * its provider URI and MIME type, the clipboard text and toast, the file on disk and the node
 * sizes after a delete, or the folder shown after Jump to Folder. Scanning, tapping, clicking by
 * text, idling and field reads come from AppHarness, and storage is the folder the files sit in.
 */
package com.landelin.mydisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class ActionsTest extends AppHarness {

    /**
     * Relative to storage, so each test can rebuild the same File that the sheet's actions
     * receive.
     */
    private final String clip = "Movies/clip.mp4";

    /** Selects the file in the icicle and taps it again, which opens its action sheet. */
    private Dialog sheetFor(String folder, String name) throws Exception {
        scanIntoIcicle();
        tap(activity.icicleView, icicleBar(folder));
        tap(activity.icicleView, icicleBar(name));
        tap(activity.icicleView, icicleBar(name));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Open and Share both start a chooser, so the intent under test is the one wrapped in its
     * EXTRA_INTENT extra.
     */
    private Intent chosen() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void openStartsAChooserForTheProviderUriAndType() throws Exception {
        clickText(sheetFor("Movies", "clip.mp4").getWindow().getDecorView(), "Open File");
        Intent view = chosen();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(DiskFileProvider.uriForFile(new File(storage, clip)), view.getData());
        assertEquals("video/mp4", view.getType());
        // Without the read-grant flag the chosen app could not open the content URI that the
        // provider hands it.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void openAndShareStartFromANonActivityContext() {
        // An application context, not the activity: both helpers still return null, which
        // toastIfSet takes as nothing to report.
        Context app = activity.getApplicationContext();
        File file = new File(storage, clip);
        assertEquals(null, StorageHelper.openFileExternally(app, file));
        assertEquals(null, StorageHelper.shareFile(app, file));
    }

    @Test
    public void shareSendsTheProviderUriAsStream() throws Exception {
        clickText(sheetFor("Movies", "clip.mp4").getWindow().getDecorView(), "Share File");
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(DiskFileProvider.uriForFile(new File(storage, clip)),
                (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("video/mp4", send.getType());
    }

    @Test
    public void copyPutsTheFullPathOnTheClipboard() throws Exception {
        clickText(sheetFor("Movies", "clip.mp4").getWindow().getDecorView(), "Copy Full Path");
        ClipboardManager cm = activity.getSystemService(ClipboardManager.class);
        assertEquals(new File(storage, clip).getAbsolutePath(), cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Path copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesTheFileAndLowersSizesUpTheTree() throws Exception {
        // The sheet's delete entry is clicked by its leading text, and the confirm dialog's
        // positive button then runs onDeleteConfirmed.
        clickText(sheetFor("Movies", "clip.mp4").getWindow().getDecorView(), "Delete (");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(new File(storage, clip).exists());
        DiskNode movies = field(activity.icicleView, "rootNode");
        assertEquals(1, movies.children.size());
        // Worked numbers: Movies is 9000 bytes before the delete and 3000 after, so clip.mp4 is
        // 6000, and its parent drops by the same 6000, from 15500 to 9500.
        assertEquals(3000, movies.size);
        assertEquals(9500, movies.parent.size);
        assertEquals(4, movies.parent.fileCount);
    }

    @Test
    public void aFailedDeleteIsReportedAndKeepsTheNode() throws Exception {
        Dialog sheet = sheetFor("Movies", "clip.mp4");
        // The file is removed behind the sheet's back, so deleteRecursive fails and the tree must
        // keep the node with Movies still at 9000.
        assertTrue(new File(storage, clip).delete());
        clickText(sheet.getWindow().getDecorView(), "Delete (");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not delete"));
        assertEquals(9000, ((DiskNode) field(activity.icicleView, "rootNode")).size);
    }

    @Test
    public void zoomOrJumpGoesToTheFilesFolder() throws Exception {
        Dialog sheet = sheetFor("Movies", "clip.mp4");
        // Up first moves the view to the parent of Movies, so landing back on Movies proves the
        // jump went to the file's own folder.
        activity.upButton.performClick();
        clickText(sheet.getWindow().getDecorView(), "Jump to Folder");
        assertEquals("Movies", ((DiskNode) field(activity.icicleView, "rootNode")).name);
    }

    @Test
    public void helpAndAboutOpenTheirDialogs() {
        activity.helpButton.performClick();
        // Each dialog is identified only by a phrase found in the text of its window.
        assertTrue(allText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Complete Help & Feature Guide"));
        activity.aboutButton.performClick();
        assertTrue(allText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Modern Full-Screen Graphical Disk Usage Analyzer"));
    }
}
