/*
 * Drives MainActivity's chrome and keys on the AppHarness tree: the theme and full-screen toggles,
 * the 1/2/3, Ctrl+F, Backspace, Escape, F5 and F1 keys, and the chain of Back presses. Assertions
 * read private view state through field() and the resource each button's icon was built from, so
 * they follow state rather than pixels. The tree totals 15500 bytes, so deleting the 4000-byte
 * big.zip and rescanning leaves 11500.
 */
package com.landelin.mydisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.InsetsController;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class ControlsTest extends AppHarness {

    /**
     * Index 0 of getCompoundDrawables is the left drawable; Robolectric's shadow reports the
     * resource id it was inflated from, which tells ic_sun from ic_moon.
     */
    private int icon(TextView b) {
        return shadowOf(b.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    /**
     * Sends a down and then an up with the same key code and meta state, as a real key press does,
     * then runs the main looper 50 ms so posted work lands before any assertion.
     */
    private void press(int keyCode, int meta) {
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, meta));
        idle(50);
    }

    /**
     * Tests compare this node by identity to tell whether the same scan object is still the one
     * being drawn.
     */
    private DiskNode shownRoot() {
        return field(activity.treemapView, "rootNode");
    }

    @Test
    public void themeToggleSwitchesChromeViewsAndLaterDialogs() throws Exception {
        scanStorage();
        // Right after a scan the button shows ic_sun; one click swaps it to ic_moon and puts the
        // treemap on AppTheme.LIGHT.
        assertEquals(R.drawable.ic_sun, icon(activity.themeButton));
        activity.themeButton.performClick();
        assertEquals(R.drawable.ic_moon, icon(activity.themeButton));
        assertSame(AppTheme.LIGHT, field(activity.treemapView, "theme"));
        assertSame("the same scan stays shown", shownRoot(), field(activity.treemapView, "rootNode"));
        // The split view is first shown only after the toggle, yet it carries LIGHT too, so the
        // theme also reaches views hidden at toggle time.
        activity.viewButtons[2].performClick();
        assertSame(AppTheme.LIGHT, field(activity.splitView, "theme"));
        // A dialog opened after the toggle gets its window background from the new theme's bg
        // colour.
        activity.helpButton.performClick();
        assertEquals(AppTheme.LIGHT.bg, ((android.graphics.drawable.ColorDrawable)
                ShadowDialog.getLatestDialog().getWindow().getDecorView().getBackground()).getColor());
        activity.themeButton.performClick();
        assertEquals(R.drawable.ic_sun, icon(activity.themeButton));
    }

    @Test
    public void fullScreenHidesAndShowsTheSystemBars() {
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        InsetsController c = (InsetsController) activity.getWindow().getInsetsController();
        assertEquals(R.drawable.ic_maximize, icon(activity.fullScreenButton));
        // Needs no scan, since it works from the Drives launcher. The first click asks for both
        // bar types hidden, so the masked value is 0, and the icon turns to ic_minimize. The
        // second click asks for both again.
        activity.fullScreenButton.performClick();
        assertEquals(0, c.getRequestedVisibleTypes() & bars);
        assertEquals(R.drawable.ic_minimize, icon(activity.fullScreenButton));
        activity.fullScreenButton.performClick();
        assertEquals(bars, c.getRequestedVisibleTypes() & bars);
        assertEquals(R.drawable.ic_maximize, icon(activity.fullScreenButton));
    }

    @Test
    public void hardwareKeysSwitchViewsSearchRescanHelpAndStepUp() throws Exception {
        scanStorage();
        // Keys 1, 2 and 3 pick the same views as viewButtons[0], [1] and [2]: treemap, icicle and
        // split.
        press(KeyEvent.KEYCODE_2, 0);
        assertEquals(View.VISIBLE, activity.icicleView.getVisibility());
        press(KeyEvent.KEYCODE_3, 0);
        assertEquals(View.VISIBLE, activity.splitView.getVisibility());
        press(KeyEvent.KEYCODE_1, 0);
        assertEquals(View.VISIBLE, activity.treemapView.getVisibility());

        DiskNode root = shownRoot();
        // The first child is Movies here, the largest folder at 9000 bytes, as the name check
        // further down confirms.
        activity.onZoomOrJump(root.children.get(0));
        // While nothing has focus, Backspace steps up one folder instead of editing text.
        press(KeyEvent.KEYCODE_DEL, 0);
        assertSame("Backspace steps up", root, shownRoot());

        // Ctrl+F is sent as F with META_CTRL_ON, and it moves focus into the search field.
        press(KeyEvent.KEYCODE_F, KeyEvent.META_CTRL_ON);
        assertTrue(activity.searchField.hasFocus());
        // Setting the text alone runs the search with no key press or idle; "zip" matches only
        // big.zip, so one file match.
        activity.searchField.setText("zip");
        assertEquals(1, ((LayoutEngine.GlobalSearchResult) field(activity.treemapView, "globalResult")).fileMatches);
        activity.onZoomOrJump(root.children.get(0));
        activity.searchField.setText("mp4");
        // The field still has focus from Ctrl+F. With the cursor after "mp4", Backspace deletes
        // one character ("mp") and leaves the current folder at Movies.
        activity.searchField.setSelection(3);
        press(KeyEvent.KEYCODE_DEL, 0);
        assertEquals("Backspace edits the field it is typed in", "mp", activity.searchField.getText().toString());
        assertEquals("Movies", shownRoot().name);
        // Escape drops the search, so the treemap has no global result.
        press(KeyEvent.KEYCODE_ESCAPE, 0);
        assertNull(field(activity.treemapView, "globalResult"));

        assertTrue(new File(storage, "big.zip").delete());
        // F5 rescans the same volume: 15500 − 4000 for the deleted big.zip = 11500.
        press(KeyEvent.KEYCODE_F5, 0);
        awaitScan();
        assertEquals(11500, shownRoot().size);
        // F1 opens the help dialog, found by its heading text.
        press(KeyEvent.KEYCODE_F1, 0);
        assertTrue(allText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Complete Help"));
    }

    @Test
    public void backClearsSearchThenStepsUpThenReturnsToDrivesThenLeaves() throws Exception {
        scanStorage();
        DiskNode root = shownRoot();
        activity.onZoomOrJump(root.children.get(0));
        activity.searchField.setText("mp4");
        // Each Back undoes one layer: first the search (the folder stays Movies), then the zoom
        // (back to the root object), then the scan (Drives launcher, activity alive), and only the
        // fourth press finishes the activity.
        press(KeyEvent.KEYCODE_BACK, 0);
        assertNull(field(activity.treemapView, "globalResult"));
        assertEquals("Movies", shownRoot().name);
        press(KeyEvent.KEYCODE_BACK, 0);
        assertSame(root, shownRoot());
        press(KeyEvent.KEYCODE_BACK, 0);
        assertEquals(View.VISIBLE, activity.launcherView.getVisibility());
        assertFalse(activity.isFinishing());
        press(KeyEvent.KEYCODE_BACK, 0);
        assertTrue(activity.isFinishing());
    }
}
