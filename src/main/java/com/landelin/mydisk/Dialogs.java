/*
 * Builds every modal screen as a view tree made in code and shows it in a Dialog from
 * createFramelessDialog, so none of them has a system title bar. The help guide fills the screen
 * with an opaque theme background and hides the system bars once shown. About, the action sheet
 * and the folder picker use a transparent window instead: a tinted scrim FrameLayout dismisses on
 * tap, while a clickable card in the middle swallows its own taps. User choices leave only through
 * the ActionListener and FolderPickListener callbacks, always after the dialog has been dismissed.
 * Colors are read from the AppTheme argument once, when each dialog is built.
 */
package com.landelin.mydisk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Modal dialog screens for myDisk: Folder Picker (storage browser),
 * Actions Sheet (zoom / open / share / copy path / delete),
 * Help panel, and About card.
 * All dialogs render themed, full-screen-capable custom backgrounds without
 * system default title bars.
 */
public final class Dialogs {

    /**
     * A private constructor with no other constructors means the class is only a holder of static
     * factory methods and is never instantiated.
     */
    private Dialogs() {
    }

    /** Interface to handle actions triggered in the action sheet. */
    public interface ActionListener {
        /**
         * The action sheet calls this for a folder and for a file that has a parent, passing the
         * tapped node itself in both cases, so the receiver has to check isDir to choose between
         * zooming and jumping to the parent.
         */
        void onZoomOrJump(DiskNode node);
        /**
         * Offered only for files, never for folders.
         */
        void onOpen(DiskNode node);
        /**
         * Also offered only for files; the sheet is already dismissed when this runs.
         */
        void onShare(DiskNode node);
        /**
         * Always offered, for both folders and files, including a node whose parent is null.
         */
        void onCopyPath(DiskNode node);
        /**
         * Runs only from the positive button of the second confirmation AlertDialog; cancelling
         * that dialog calls nothing, and the sheet itself was dismissed before the confirmation
         * appeared.
         */
        void onDeleteConfirmed(DiskNode node);
    }

    /**
     * Interface for selecting a folder path for scanning.
     */
    public interface FolderPickListener {
        /**
         * Receives the absolute path of the directory the picker is currently showing when the
         * scan button is pressed; Cancel, Up, scrim taps and row taps never call it.
         */
        void onFolderSelected(String path);
    }

    /**
     * Every dialog here starts from this window setup, and the caller adds content afterwards.
     * With fullScreen true the window is painted with bgColor. With fullScreen false, bgColor is
     * ignored and the window is transparent, so the caller's own scrim view is the only backdrop.
     * In both cases the window is stretched over the whole screen.
     */
    private static Dialog createFramelessDialog(Activity activity, boolean fullScreen, int bgColor) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar);
        Window window = dialog.getWindow();
        if (window != null) {
            // requestFeature must run before any content is set on the window; callers call
            // setContentView only after this method returns, which keeps that order.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(fullScreen ? bgColor : Color.TRANSPARENT));
            // Matching the parent in both directions lets the scrim or the opaque background cover
            // the entire display rather than a centered box.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Lays the window out against the full screen area, so the background also reaches
            // behind the system bars.
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            // Display cutout modes exist only from API 28 on; there, short-edge mode lets the
            // window draw into the notch area, and older releases skip the block.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            }
        }
        return dialog;
    }

    /** Displays a full-screen help & features guide */
    public static void showHelp(Activity activity, AppTheme theme) {
        // Opaque window in theme.bg, so nothing of the activity below shows through; immersive
        // mode is applied only after show at the end of this method.
        Dialog dialog = createFramelessDialog(activity, true, theme.bg);

        // The shell is a vertical column of top bar, one divider line and a scroll area that takes
        // the remaining height.
        LinearLayout shell = new LinearLayout(activity);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(theme.bg);

        LinearLayout topBar = new LinearLayout(activity);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setBackgroundColor(theme.toolbarBg);
        topBar.setPadding(AppTheme.dp(activity, 18), AppTheme.dp(activity, 12), AppTheme.dp(activity, 18), AppTheme.dp(activity, 12));

        ImageView helpIcon = new ImageView(activity);
        helpIcon.setImageDrawable(AppTheme.tintedIcon(activity, R.drawable.ic_help, theme.accent, 22));
        // The anonymous LayoutParams subclass with an instance initializer sets the right-hand gap
        // inline; the same pattern is used for the other icon and pill margins below.
        topBar.addView(helpIcon, new LinearLayout.LayoutParams(AppTheme.dp(activity, 22), AppTheme.dp(activity, 22)) {{
            setMargins(0, 0, AppTheme.dp(activity, 12), 0);
        }});

        LinearLayout titleBox = new LinearLayout(activity);
        titleBox.setOrientation(LinearLayout.VERTICAL);

        TextView titleTv = new TextView(activity);
        titleTv.setText("myDisk — Complete Help & Feature Guide");
        titleTv.setTextColor(theme.fg);
        titleTv.setTextSize(16);
        titleTv.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        titleBox.addView(titleTv);

        TextView subTv = new TextView(activity);
        subTv.setText("Scan drives, explore folders & files across 3 switchable views, search globally, and free up storage");
        subTv.setTextColor(theme.muted);
        subTv.setTextSize(11.5f);
        titleBox.addView(subTv);

        // Zero width with weight 1 gives the title column all spare width and pushes the Close
        // button to the right edge.
        topBar.addView(titleBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Close is the only way out apart from system back, since this full-screen dialog has no
        // scrim to tap.
        TextView closeBtn = makePrimaryButton(activity, theme, "Close", R.drawable.ic_close);
        closeBtn.setOnClickListener(v -> dialog.dismiss());
        topBar.addView(closeBtn);

        shell.addView(topBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View hr = new View(activity);
        hr.setBackgroundColor(theme.border);
        // Math.max keeps the divider at least one pixel tall even if the dp conversion of 1 comes
        // out as 0.
        shell.addView(hr, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, AppTheme.dp(activity, 1))));

        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(theme.bg);
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        int p18 = AppTheme.dp(activity, 18);
        // The bottom padding is larger than the other sides so the last card does not sit flush
        // against the bottom when scrolled to the end.
        container.setPadding(p18, p18, p18, AppTheme.dp(activity, 32));

        // Section 1: 3 Switchable Graphical Views
        LinearLayout card1 = makeHelpSectionCard(activity, theme, R.drawable.ic_treemap,
                "1. Three Switchable Graphical Views",
                "Switch views anytime from the top toolbar (or hardware keys 1, 2, 3).");
        // Each view card is tinted from theme.folderPalette at indexes 0, 1 and 3, so the palette
        // needs at least four entries or this throws ArrayIndexOutOfBoundsException.
        addSubViewCard(activity, theme, card1, R.drawable.ic_treemap, theme.folderPalette[0], "View 1 · Squarified Treemap (Default)",
                new String[]{
                        "Nested proportional rectangles up to 3 levels deep so you see the entire storage volume at one glance.",
                        "Folders appear as tinted containers with headers and nested contents inside.",
                        "Individual files stand out with a left color bar, subtle diagonal sheen, dashed border, and extension pill (MP4, APK, ZIP…).",
                        "Tiny tail items are bundled into a clean [N smaller items] block so large folders render smoothly."
                });
        addSubViewCard(activity, theme, card1, R.drawable.ic_icicle, theme.folderPalette[1], "View 2 · Hierarchical Icicle Chart",
                new String[]{
                        "Stacks up to 5 depth levels top-to-bottom as full-width proportional horizontal strips.",
                        "Optimized for left-to-right name and percentage legibility across deep directory branches.",
                        "Selecting any bar highlights its entire ancestor chain; tap the top strip to step up or clear search."
                });
        addSubViewCard(activity, theme, card1, R.drawable.ic_split, theme.folderPalette[3], "View 3 · Split Bar + Donut Dashboard",
                new String[]{
                        "Smoothly scrollable ranked bar list sorted largest-first with DIR / .EXT pills and gradient progress bars.",
                        "Synchronized anti-aliased vector Donut chart (tap a slice to inspect, tap center to step up).",
                        "File Types breakdown summarizes space by Video, Archive/Disk Image, App/Binary, Image, Audio, Code, and Documents."
                });
        container.addView(card1);

        // Section 2: Generic Global Inline Search
        LinearLayout card2 = makeHelpSectionCard(activity, theme, R.drawable.ic_search,
                "2. Generic Global Inline Search (Top Toolbar)",
                "Searches the entire scanned drive/folder from any depth and shows matching folders and files together.");
        TextView searchDesc = new TextView(activity);
        searchDesc.setText("Type directly into the top toolbar search pill. Matching folders and files render live across all 3 views with a live match count and deduplicated size badge.");
        searchDesc.setTextColor(theme.muted);
        searchDesc.setTextSize(12.5f);
        searchDesc.setPadding(0, 0, 0, AppTheme.dp(activity, 10));
        card2.addView(searchDesc);

        // Each row is a pair of example query and explanation; row[0] goes into a monospace pill
        // and row[1] into the text column beside it.
        String[][] searchRows = {
                {"video", "Plain text — matches folders (e.g. Videos) and files containing 'video'"},
                {"*.mp4", "Wildcard glob — finds all .mp4 files anywhere in the scanned volume"},
                {"clip mp4", "Multi-term AND — matches names containing both 'clip' and 'mp4'"},
                {"dcim/img", "Path-aware — include / or \\ to match against relative folder paths"}
        };
        // Rows are built in array order, so reordering searchRows reorders the rows on screen.
        for (String[] row : searchRows) {
            LinearLayout r = new LinearLayout(activity);
            r.setOrientation(LinearLayout.HORIZONTAL);
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.setPadding(0, AppTheme.dp(activity, 4), 0, AppTheme.dp(activity, 4));
            TextView tv1 = new TextView(activity);
            tv1.setText(row[0]);
            tv1.setTextColor(theme.accent);
            tv1.setTextSize(11.5f);
            tv1.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            tv1.setGravity(Gravity.CENTER);
            tv1.setBackground(AppTheme.roundedBg(activity, theme.pillBg, theme.border, 1, 6));
            tv1.setPadding(AppTheme.dp(activity, 8), AppTheme.dp(activity, 4), AppTheme.dp(activity, 8), AppTheme.dp(activity, 4));
            // A fixed 90dp pill width keeps the explanation column aligned across rows; a longer
            // query wraps inside its pill instead of widening it.
            r.addView(tv1, new LinearLayout.LayoutParams(AppTheme.dp(activity, 90), ViewGroup.LayoutParams.WRAP_CONTENT) {{
                setMargins(0, 0, AppTheme.dp(activity, 12), 0);
            }});
            TextView act = new TextView(activity);
            act.setText(row[1]);
            act.setTextColor(theme.fg);
            act.setTextSize(12);
            // Zero width with weight 1 makes the explanation fill the rest of the row and wrap
            // within it.
            r.addView(act, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            card2.addView(r);
        }

        TextView tip = new TextView(activity);
        tip.setText("Tip: Tap a matching folder to zoom into it, double-tap a matching file to jump to its folder, or tap × / Clear Search to return.");
        tip.setTextColor(theme.accent);
        tip.setTextSize(12);
        tip.setPadding(0, AppTheme.dp(activity, 8), 0, 0);
        card2.addView(tip);
        container.addView(card2);

        // Section 3: Storage Volumes, Filters & Actions
        LinearLayout card3 = makeHelpSectionCard(activity, theme, R.drawable.ic_folder,
                "3. Storage Volumes, Filters & Actions",
                "Fast parallel scanning with full Android storage support.");
        // Unlike the other tables, these rows become one paragraph each, with the label in bold
        // and followed by a colon.
        String[][] volumesRows = {
                {"All Files Access", "Grant All Files Access on the Drives launcher so myDisk can scan Internal Storage, SD Cards, and USB OTG volumes completely."},
                {"Open & Drives", "Tap Drives to switch storage volumes or Quick Folders (Downloads, DCIM, Movies, Pictures, Documents, Music), or tap Open to browse any folder."},
                {"Fast Parallel Scanning", "Multi-threaded scanning updates views live while scanning, lets you Stop early, and skips symlinks to avoid double-counting."},
                {"Filter Pills (All · Folders · Top Files)", "View folders and files together (All), isolate subfolders (Folders), or surface the largest individual files anywhere inside the current folder (Top Files)."},
                {"Long-Press Actions", "Long-press any folder or file (or tap an already-selected file) to Zoom / Jump to Containing Folder, Open, Share, Copy Full Path, or Delete with confirmation and instant tree update."}
        };
        for (String[] row : volumesRows) {
            TextView rv = new TextView(activity);
            // Both strings are concatenated into HTML without escaping, so any text added here
            // containing < or & is parsed as markup rather than shown literally.
            rv.setText(Html.fromHtml("<b>" + row[0] + ":</b>  " + row[1], Html.FROM_HTML_MODE_LEGACY));
            rv.setTextColor(theme.muted);
            rv.setTextSize(12.5f);
            rv.setPadding(0, AppTheme.dp(activity, 4), 0, AppTheme.dp(activity, 4));
            card3.addView(rv);
        }
        container.addView(card3);

        // Section 4: Touch Gestures & Keyboard Shortcuts
        LinearLayout card4 = makeHelpSectionCard(activity, theme, R.drawable.ic_info,
                "4. Touch Gestures & Keyboard Shortcuts",
                "Works smoothly on touchscreens, tablets, and hardware keyboards.");
        // Same two-column layout as the search table, but with a wider 145dp pill and the stronger
        // border color, because these labels are longer.
        String[][] gesturesRows = {
                {"Tap Folder", "Zoom straight into that folder"},
                {"Tap File", "Inspect file details in status bar (tap again to open Actions)"},
                {"Double-Tap File", "Jump directly to the file's containing folder"},
                {"Long-Press Item", "Open Actions sheet (Open, Share, Copy Path, Delete)"},
                {"Tap Breadcrumb / ↑ Up", "Jump to any parent folder or step up one level"},
                {"System Back Button", "Clears active search, steps up one folder, or returns to Drives"},
                {"Theme & Fullscreen", "Toggle Obsidian Dark / Porcelain Light & Immersive Full-Screen in top bar"},
                {"Hardware Keys", "1/2/3 Views · Ctrl+F Search · F5 Rescan · F1 Help · Backspace Up · Esc Clear"}
        };
        for (String[] row : gesturesRows) {
            LinearLayout r = new LinearLayout(activity);
            r.setOrientation(LinearLayout.HORIZONTAL);
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.setPadding(0, AppTheme.dp(activity, 4), 0, AppTheme.dp(activity, 4));
            TextView tv1 = new TextView(activity);
            tv1.setText(row[0]);
            tv1.setTextColor(theme.fg);
            tv1.setTextSize(11);
            tv1.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            tv1.setGravity(Gravity.CENTER);
            tv1.setBackground(AppTheme.roundedBg(activity, theme.pillBg, theme.borderStrong, 1, 6));
            tv1.setPadding(AppTheme.dp(activity, 8), AppTheme.dp(activity, 4), AppTheme.dp(activity, 8), AppTheme.dp(activity, 4));
            // Fixed 145dp width keeps the description column at the same x position for every
            // gesture row.
            r.addView(tv1, new LinearLayout.LayoutParams(AppTheme.dp(activity, 145), ViewGroup.LayoutParams.WRAP_CONTENT) {{
                setMargins(0, 0, AppTheme.dp(activity, 12), 0);
            }});
            TextView res = new TextView(activity);
            res.setText(row[1]);
            res.setTextColor(theme.muted);
            res.setTextSize(12);
            r.addView(res, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            card4.addView(r);
        }
        container.addView(card4);

        // ScrollView is a FrameLayout, so its child takes FrameLayout params; wrap-content height
        // lets the container grow past the viewport and become scrollable.
        scroll.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the scroll area take all the height left below the bar
        // and divider.
        shell.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // The content is set only after the window feature was requested in createFramelessDialog,
        // which keeps the required order.
        dialog.setContentView(shell);
        dialog.show();
        // Called after show, so the window is already attached when its system bars are hidden.
        applyImmersiveToDialog(dialog);
    }

    /**
     * Returns the card with only its header row added; callers then append their own rows and add
     * the card to the container themselves. Its layout params are set on the view itself, so a
     * plain container.addView(card) keeps the 14dp gap below each card.
     */
    private static LinearLayout makeHelpSectionCard(Context ctx, AppTheme theme, int iconRes, String title, String subtitle) {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        // Surface fill with a thin border and 14 radius gives the outer section cards a larger
        // corner than the 10-radius sub-cards inside them.
        card.setBackground(AppTheme.roundedBg(ctx, theme.surface, theme.border, 1, 14));
        card.setPadding(AppTheme.dp(ctx, 18), AppTheme.dp(ctx, 16), AppTheme.dp(ctx, 18), AppTheme.dp(ctx, 16));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, AppTheme.dp(ctx, 14));
        card.setLayoutParams(lp);

        LinearLayout headerRow = new LinearLayout(ctx);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        headerRow.setPadding(0, 0, 0, AppTheme.dp(ctx, 10));

        ImageView icon = new ImageView(ctx);
        icon.setImageDrawable(AppTheme.tintedIcon(ctx, iconRes, theme.accent, 19));
        headerRow.addView(icon, new LinearLayout.LayoutParams(AppTheme.dp(ctx, 19), AppTheme.dp(ctx, 19)) {{
            setMargins(0, 0, AppTheme.dp(ctx, 10), 0);
        }});

        LinearLayout textCol = new LinearLayout(ctx);
        textCol.setOrientation(LinearLayout.VERTICAL);
        TextView t1 = new TextView(ctx);
        t1.setText(title);
        t1.setTextColor(theme.fg);
        t1.setTextSize(14);
        t1.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        textCol.addView(t1);

        TextView t2 = new TextView(ctx);
        t2.setText(subtitle);
        t2.setTextColor(theme.muted);
        t2.setTextSize(11.5f);
        textCol.addView(t2);

        // Zero width with weight 1 lets the title and subtitle wrap next to the fixed 19dp icon
        // instead of running off the card.
        headerRow.addView(textCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(headerRow);
        return card;
    }

    /**
     * Unlike makeHelpSectionCard, this adds the finished sub-card to parent itself, passing lp to
     * addView rather than setting it on the view. iconColor tints only the header icon; the
     * bullet text always uses theme.muted.
     */
    private static void addSubViewCard(Context ctx, AppTheme theme, LinearLayout parent, int iconRes, int iconColor, String title, String[] bullets) {
        LinearLayout subCard = new LinearLayout(ctx);
        subCard.setOrientation(LinearLayout.VERTICAL);
        subCard.setBackground(AppTheme.roundedBg(ctx, theme.surfaceAlt, theme.border, 1, 10));
        subCard.setPadding(AppTheme.dp(ctx, 14), AppTheme.dp(ctx, 12), AppTheme.dp(ctx, 14), AppTheme.dp(ctx, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, AppTheme.dp(ctx, 10));

        LinearLayout headerRow = new LinearLayout(ctx);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        headerRow.setPadding(0, 0, 0, AppTheme.dp(ctx, 6));

        ImageView ic = new ImageView(ctx);
        ic.setImageDrawable(AppTheme.tintedIcon(ctx, iconRes, iconColor, 16));
        headerRow.addView(ic, new LinearLayout.LayoutParams(AppTheme.dp(ctx, 16), AppTheme.dp(ctx, 16)) {{
            setMargins(0, 0, AppTheme.dp(ctx, 8), 0);
        }});

        TextView t = new TextView(ctx);
        t.setText(title);
        t.setTextColor(theme.fg);
        t.setTextSize(12.5f);
        t.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        headerRow.addView(t);
        subCard.addView(headerRow);

        // Each bullet becomes its own TextView prefixed with a bullet mark; an empty array leaves
        // a sub-card holding only its header.
        for (String b : bullets) {
            TextView bv = new TextView(ctx);
            bv.setText("•  " + b);
            bv.setTextColor(theme.muted);
            bv.setTextSize(12);
            bv.setPadding(0, AppTheme.dp(ctx, 2), 0, AppTheme.dp(ctx, 2));
            subCard.addView(bv);
        }

        parent.addView(subCard, lp);
    }

    /** Displays About details card */
    public static void showAbout(Activity activity, AppTheme theme) {
        // Transparent window: the only backdrop is the scrim color painted on root below.
        Dialog dialog = createFramelessDialog(activity, false, Color.TRANSPARENT);

        FrameLayout root = new FrameLayout(activity);
        // The scrim components and alpha depend only on isDark; the dark theme uses alpha 190 and
        // the light theme 120, so the dark scrim is the more opaque one.
        int scrimR = theme.isDark ? 4 : 15, scrimG = theme.isDark ? 7 : 23, scrimB = theme.isDark ? 14 : 42;
        root.setBackgroundColor(Color.argb(theme.isDark ? 190 : 120, scrimR, scrimG, scrimB));
        // A tap that lands on root outside the scroll content dismisses the About card.
        root.setOnClickListener(v -> dialog.dismiss());

        ScrollView sv = new ScrollView(activity);
        // fillViewport stretches wrap to at least the viewport height, so its centered gravity can
        // center a short card vertically on the screen.
        sv.setFillViewport(true);
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.CENTER);
        int p22 = AppTheme.dp(activity, 22);
        wrap.setPadding(p22, p22, p22, p22);
        // wrap covers the padding around the card too, so taps there also dismiss.
        wrap.setOnClickListener(v -> dialog.dismiss());

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(AppTheme.roundedBg(activity, theme.surface, theme.borderStrong, 1.2f, 18));
        card.setPadding(AppTheme.dp(activity, 26), AppTheme.dp(activity, 26), AppTheme.dp(activity, 26), AppTheme.dp(activity, 22));
        // Making the card clickable means taps inside it are consumed by the card and never reach
        // the dismiss listeners on wrap and root.
        card.setClickable(true);

        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.ic_logo);
        LinearLayout.LayoutParams llLogo = new LinearLayout.LayoutParams(AppTheme.dp(activity, 60), AppTheme.dp(activity, 60));
        llLogo.setMargins(0, 0, 0, AppTheme.dp(activity, 10));
        card.addView(logo, llLogo);

        LinearLayout nameRow = new LinearLayout(activity);
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView name = new TextView(activity);
        name.setText("myDisk");
        name.setTextColor(theme.fg);
        name.setTextSize(23);
        name.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        nameRow.addView(name);

        TextView badge = new TextView(activity);
        badge.setText("v1.0.0");
        badge.setTextColor(theme.accent);
        badge.setTextSize(11);
        badge.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        badge.setBackground(AppTheme.roundedBg(activity, theme.surfaceAlt, theme.borderStrong, 1, 10));
        badge.setPadding(AppTheme.dp(activity, 9), AppTheme.dp(activity, 2), AppTheme.dp(activity, 9), AppTheme.dp(activity, 2));
        nameRow.addView(badge, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {{
            setMargins(AppTheme.dp(activity, 10), 0, 0, 0);
        }});
        card.addView(nameRow);

        TextView tag = new TextView(activity);
        tag.setText("Modern Full-Screen Graphical Disk Usage Analyzer");
        tag.setTextColor(theme.accent);
        tag.setTextSize(12.5f);
        tag.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        tag.setGravity(Gravity.CENTER);
        tag.setPadding(0, AppTheme.dp(activity, 6), 0, AppTheme.dp(activity, 6));
        card.addView(tag);

        TextView desc = new TextView(activity);
        desc.setText("Visualize both folders and individual files across switchable Squarified Treemap, Hierarchical Icicle, and Split Bar + Donut views — complete with generic global search, fast parallel storage scanning, and safe file actions.");
        desc.setTextColor(theme.muted);
        desc.setTextSize(12);
        desc.setGravity(Gravity.CENTER);
        desc.setPadding(0, 0, 0, AppTheme.dp(activity, 14));
        card.addView(desc);

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setBackground(AppTheme.roundedBg(activity, theme.surfaceAlt, theme.border, 1, 12));
        int pi14 = AppTheme.dp(activity, 14);
        info.setPadding(pi14, AppTheme.dp(activity, 12), pi14, AppTheme.dp(activity, 12));

        // The Android version, API level, manufacturer and model rows are read from Build each
        // time the dialog opens.
        String[][] infoRows = {
                {"Version", "myDisk 1.0.0"},
                {"UI Engine", "Native Android Hardware Canvas"},
                {"Android OS", "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"},
                {"Device", Build.MANUFACTURER + " " + Build.MODEL},
                {"Views", "Treemap · Icicle · Bar + Donut"}
        };
        for (String[] row : infoRows) {
            LinearLayout r = new LinearLayout(activity);
            r.setOrientation(LinearLayout.HORIZONTAL);
            r.setPadding(0, AppTheme.dp(activity, 3.5f), 0, AppTheme.dp(activity, 3.5f));
            TextView lbl = new TextView(activity);
            lbl.setText(row[0]);
            lbl.setTextColor(theme.muted);
            lbl.setTextSize(11.5f);
            lbl.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            r.addView(lbl);
            TextView val = new TextView(activity);
            val.setText(row[1]);
            val.setTextColor(theme.fg);
            val.setTextSize(11.5f);
            val.setTypeface(Typeface.MONOSPACE);
            val.setGravity(Gravity.END);
            // Single line with an end ellipsis, so a long device string is cut off at the right
            // instead of wrapping under the label.
            val.setSingleLine(true);
            val.setEllipsize(TextUtils.TruncateAt.END);
            // Zero width with weight 1 gives the value all width the label leaves; together with
            // end gravity this right-aligns the values.
            r.addView(val, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            info.addView(r);
        }
        card.addView(info, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) {{
            setMargins(0, 0, 0, AppTheme.dp(activity, 16));
        }});

        // An icon resource of 0 makes makePrimaryButton skip the icon, leaving a text-only button.
        TextView closeBtn = makePrimaryButton(activity, theme, "Close", 0);
        closeBtn.setMinWidth(AppTheme.dp(activity, 130));
        closeBtn.setGravity(Gravity.CENTER);
        closeBtn.setOnClickListener(v -> dialog.dismiss());
        card.addView(closeBtn);

        // The card is as wide as the screen less a side margin, capped for large displays. For
        // example, with dp(460) = 1380 px, dp(40) = 120 px and a 1080 px wide display, width =
        // min(1380, 960) = 960 px.
        int width = Math.min(AppTheme.dp(activity, 460), activity.getResources().getDisplayMetrics().widthPixels - AppTheme.dp(activity, 40));
        wrap.addView(card, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        sv.addView(wrap);
        root.addView(sv);

        dialog.setContentView(root);
        dialog.show();
    }

    /** Action sheet for a folder or file item */
    public static void showActionSheet(Activity activity, AppTheme theme, DiskNode node, ActionListener listener) {
        // Same transparent-window and scrim arrangement as showAbout, so taps outside the card
        // cancel without calling the listener.
        Dialog dialog = createFramelessDialog(activity, false, Color.TRANSPARENT);

        FrameLayout root = new FrameLayout(activity);
        int scrimRed = theme.isDark ? 4 : 15, scrimGreen = theme.isDark ? 7 : 23, scrimBlue = theme.isDark ? 14 : 42;
        // The alphas here are 185 for dark and 115 for light, a little lighter than the About
        // scrim.
        root.setBackgroundColor(Color.argb(theme.isDark ? 185 : 115, scrimRed, scrimGreen, scrimBlue));
        root.setOnClickListener(v -> dialog.dismiss());

        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.CENTER);
        int p20 = AppTheme.dp(activity, 20);
        wrap.setPadding(p20, p20, p20, p20);
        wrap.setOnClickListener(v -> dialog.dismiss());

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(AppTheme.roundedBg(activity, theme.surface, theme.borderStrong, 1.2f, 16));
        card.setPadding(AppTheme.dp(activity, 20), AppTheme.dp(activity, 18), AppTheme.dp(activity, 20), AppTheme.dp(activity, 18));
        // Clickable so taps on the node details do not fall through to the dismissing wrap and
        // root.
        card.setClickable(true);

        TextView title = new TextView(activity);
        title.setText(node.name);
        title.setTextColor(theme.fg);
        title.setTextSize(15);
        title.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        // Long names are limited to two lines with an ellipsis at the end, keeping the action rows
        // in view.
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(title);

        // Folders are always labelled "Folder"; files take their label from DiskNode.categoryLabel
        // of their category.
        String itemType = node.isDir ? "Folder" : DiskNode.categoryLabel(node.category);
        // A folder line reads size, "Folder" and its counts, for example "… · Folder · 1,234
        // files, 56 folders"; a file line ends with its formatted modification time instead.
        // Locale.US fixes the comma grouping whatever the device locale is.
        String desc = DiskNode.formatBytes(node.size) + "  ·  " + itemType +
                (node.isDir ? String.format(Locale.US, "  ·  %,d files, %,d folders",
                        node.fileCount, node.dirCount)
                        : "  ·  " + DiskNode.formatTimestamp(node.mtimeMs));
        TextView info = new TextView(activity);
        info.setText(desc);
        info.setTextColor(theme.accent);
        info.setTextSize(11.5f);
        info.setTypeface(Typeface.MONOSPACE);
        info.setPadding(0, AppTheme.dp(activity, 4), 0, AppTheme.dp(activity, 4));
        card.addView(info);

        TextView pathInfo = new TextView(activity);
        pathInfo.setText(node.path);
        pathInfo.setTextColor(theme.muted);
        pathInfo.setTextSize(11);
        pathInfo.setPadding(0, 0, 0, AppTheme.dp(activity, 14));
        card.addView(pathInfo);

        // There is at most one navigation row: zoom for folders, jump for files with a parent, and
        // none for a file without a parent.
        if (node.isDir) {
            addActionRow(activity, theme, card, "Zoom into '" + node.name + "'", theme.fg, theme.surfaceAlt, () -> {
                // Each row dismisses the sheet before calling the listener, so the listener's work
                // happens with the sheet already gone.
                dialog.dismiss();
                listener.onZoomOrJump(node);
            });
        } else if (node.parent != null) {
            addActionRow(activity, theme, card, "Jump to Folder '" + node.parent.name + "'", theme.fg, theme.surfaceAlt, () -> {
                dialog.dismiss();
                listener.onZoomOrJump(node);
            });
        }

        // Open and Share are only offered for files.
        if (!node.isDir) {
            addActionRow(activity, theme, card, "Open File", theme.fg, theme.surfaceAlt, () -> {
                dialog.dismiss();
                listener.onOpen(node);
            });
            addActionRow(activity, theme, card, "Share File", theme.fg, theme.surfaceAlt, () -> {
                dialog.dismiss();
                listener.onShare(node);
            });
        }

        // Copy Full Path is always offered, whatever kind of node it is and whether or not it has
        // a parent.
        addActionRow(activity, theme, card, "Copy Full Path", theme.fg, theme.surfaceAlt, () -> {
            dialog.dismiss();
            listener.onCopyPath(node);
        });

        // Delete is offered only when the node has a parent, so a node without one, such as the
        // top of a scan, cannot be deleted from here.
        if (node.parent != null) {
            // The row uses the danger color for its text and the same color at a low alpha, 36 on
            // dark and 24 on light, as its fill.
            addActionRow(activity, theme, card, "Delete (" + DiskNode.formatBytes(node.size) + ")…", theme.danger, AppTheme.withAlpha(theme.danger, theme.isDark ? 36 : 24), () -> {
                dialog.dismiss();
                // The confirmation is a separate AlertDialog opened after the sheet is gone;
                // Cancel has no handler and just closes it, and only Delete reaches
                // onDeleteConfirmed. The message repeats the full path and size so the user sees
                // exactly what will be removed.
                new AlertDialog.Builder(activity)
                        .setTitle("Delete " + (node.isDir ? "Folder" : "File"))
                        .setMessage("Permanently delete this " + (node.isDir ? "folder and all its contents" : "file") + "?\n\n" + node.path + "\nSize: " + DiskNode.formatBytes(node.size))
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Delete", (d, w) -> listener.onDeleteConfirmed(node))
                        .show();
            });
        }

        // A transparent background also drops the row border in addActionRow, so Cancel reads as a
        // plain text row.
        addActionRow(activity, theme, card, "Cancel", theme.muted, Color.TRANSPARENT, dialog::dismiss);

        // Same sizing rule as About, with a 420dp cap and a 36dp total margin, e.g. dp(420) = 1260
        // px on a 1080 px display with dp(36) = 108 px gives min(1260, 972) = 972 px.
        int width = Math.min(AppTheme.dp(activity, 420), activity.getResources().getDisplayMetrics().widthPixels - AppTheme.dp(activity, 36));
        wrap.addView(card, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(wrap);

        dialog.setContentView(root);
        dialog.show();
    }

    /**
     * Adds one full-width tappable row to parent and runs onClick on tap. The border uses
     * theme.border unless bgColor is fully transparent, in which case the border is transparent
     * too; the press ripple is the accent color at alpha 60.
     */
    private static void addActionRow(Context ctx, AppTheme theme, LinearLayout parent, String title, int color, int bgColor, Runnable onClick) {
        TextView tv = new TextView(ctx);
        tv.setText(title);
        tv.setTextColor(color);
        tv.setTextSize(13);
        tv.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        tv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        tv.setPadding(AppTheme.dp(ctx, 14), AppTheme.dp(ctx, 11), AppTheme.dp(ctx, 14), AppTheme.dp(ctx, 11));
        tv.setBackground(AppTheme.rippleRounded(ctx, bgColor, bgColor == Color.TRANSPARENT ? Color.TRANSPARENT : theme.border, 1, 9, AppTheme.withAlpha(theme.accent, 60)));
        tv.setOnClickListener(v -> onClick.run());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, AppTheme.dp(ctx, 3), 0, AppTheme.dp(ctx, 3));
        parent.addView(tv, lp);
    }

    /** Folder browser dialog to select a folder for scanning */
    public static void showFolderPicker(Activity activity, AppTheme theme, String startPath, FolderPickListener listener) {
        // Transparent window with the shared scrim; only "Scan This Folder" reports a result.
        Dialog dialog = createFramelessDialog(activity, false, Color.TRANSPARENT);

        // The start directory is startPath when it names an existing directory, otherwise the
        // external storage directory. For example, a null or missing startPath falls back to
        // external storage.
        File initialDir = (startPath != null && new File(startPath).isDirectory())
                ? new File(startPath) : Environment.getExternalStorageDirectory();
        // A last fallback to the filesystem root covers an external storage directory that is null
        // or not a directory.
        if (initialDir == null || !initialDir.isDirectory()) {
            initialDir = new File("/");
        }
        // A one-element array serves as a mutable holder because lambdas may only capture
        // effectively final locals; the rows and Up write the current directory here, and the
        // render and select handlers read it.
        final File[] currentDirRef = {initialDir};

        FrameLayout root = new FrameLayout(activity);
        int scrimRed = theme.isDark ? 4 : 15, scrimGreen = theme.isDark ? 7 : 23, scrimBlue = theme.isDark ? 14 : 42;
        root.setBackgroundColor(Color.argb(theme.isDark ? 185 : 115, scrimRed, scrimGreen, scrimBlue));
        // Scrim taps dismiss without calling the listener, like Cancel.
        root.setOnClickListener(v -> dialog.dismiss());

        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.CENTER);
        wrap.setPadding(AppTheme.dp(activity, 20), AppTheme.dp(activity, 24), AppTheme.dp(activity, 20), AppTheme.dp(activity, 24));
        wrap.setOnClickListener(v -> dialog.dismiss());

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(AppTheme.roundedBg(activity, theme.surface, theme.borderStrong, 1.2f, 16));
        card.setPadding(AppTheme.dp(activity, 18), AppTheme.dp(activity, 16), AppTheme.dp(activity, 18), AppTheme.dp(activity, 16));
        // Clickable so taps on the header, path or list padding are consumed by the card instead
        // of dismissing the dialog.
        card.setClickable(true);

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView title = new TextView(activity);
        title.setText("Browse Folder to Scan");
        title.setTextColor(theme.fg);
        title.setTextSize(15);
        title.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView upBtn = new TextView(activity);
        upBtn.setText("↑ Up");
        upBtn.setTextColor(theme.fg);
        upBtn.setTextSize(12);
        upBtn.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        upBtn.setBackground(AppTheme.rippleRounded(activity, theme.surfaceAlt, theme.border, 1, 8, AppTheme.withAlpha(theme.accent, 60)));
        upBtn.setPadding(AppTheme.dp(activity, 12), AppTheme.dp(activity, 6), AppTheme.dp(activity, 12), AppTheme.dp(activity, 6));
        header.addView(upBtn);
        card.addView(header);

        TextView currentPathTv = new TextView(activity);
        currentPathTv.setTextColor(theme.accent);
        currentPathTv.setTextSize(11.5f);
        currentPathTv.setTypeface(Typeface.MONOSPACE);
        currentPathTv.setPadding(0, AppTheme.dp(activity, 6), 0, AppTheme.dp(activity, 10));
        card.addView(currentPathTv);

        ScrollView scroll = new ScrollView(activity);
        scroll.setBackground(AppTheme.roundedBg(activity, theme.bg, theme.border, 1, 10));
        LinearLayout listLayout = new LinearLayout(activity);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        int p8 = AppTheme.dp(activity, 8);
        listLayout.setPadding(p8, p8, p8, p8);
        scroll.addView(listLayout);

        // The same one-element array trick lets the render Runnable refer to itself, because the
        // row click handlers it creates must call it again.
        final Runnable[] renderFolderList = new Runnable[1];
        renderFolderList[0] = () -> {
            // The path label shows the absolute path of whatever directory is now current, before
            // the list is rebuilt.
            currentPathTv.setText(currentDirRef[0].getAbsolutePath());
            // Every render replaces all rows, so navigation never reuses the previous directory's
            // views.
            listLayout.removeAllViews();

            // listFiles returns null when the directory can't be read; that case is treated as
            // empty, so an unreadable directory shows the "No subfolders" message.
            File[] files = currentDirRef[0].listFiles();
            List<File> directories = new ArrayList<>();
            if (files != null) {
                for (File file : files) {
                    // Only directories are listed; plain files are skipped, because the picker
                    // selects a folder and never a file.
                    if (file.isDirectory()) {
                        directories.add(file);
                    }
                }
            }
            // Sorted by the lowercase name under Locale.ROOT so the order is case-insensitive and
            // does not change with the device language; "download", "Android" and "DCIM" appear as
            // Android, DCIM, download.
            directories.sort(Comparator.comparing(f -> f.getName().toLowerCase(Locale.ROOT)));

            if (directories.isEmpty()) {
                TextView emptyTv = new TextView(activity);
                emptyTv.setText("No subfolders inside this directory.");
                emptyTv.setTextColor(theme.muted);
                emptyTv.setTextSize(12);
                emptyTv.setPadding(AppTheme.dp(activity, 12), AppTheme.dp(activity, 16), AppTheme.dp(activity, 12), AppTheme.dp(activity, 16));
                listLayout.addView(emptyTv);
            } else {
                for (File sub : directories) {
                    LinearLayout row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setBackground(AppTheme.rippleRounded(activity, theme.surface, theme.border, 0.8f, 8, AppTheme.withAlpha(theme.accent, 55)));
                    row.setPadding(AppTheme.dp(activity, 12), AppTheme.dp(activity, 10), AppTheme.dp(activity, 12), AppTheme.dp(activity, 10));

                    ImageView fi = new ImageView(activity);
                    fi.setImageDrawable(AppTheme.tintedIcon(activity, R.drawable.ic_folder, theme.accent, 16));
                    row.addView(fi, new LinearLayout.LayoutParams(AppTheme.dp(activity, 16), AppTheme.dp(activity, 16)) {{
                        setMargins(0, 0, AppTheme.dp(activity, 10), 0);
                    }});

                    TextView nm = new TextView(activity);
                    nm.setText(sub.getName());
                    nm.setTextColor(theme.fg);
                    nm.setTextSize(13);
                    nm.setSingleLine(true);
                    nm.setEllipsize(TextUtils.TruncateAt.END);
                    row.addView(nm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                    // Tapping a row makes that subfolder current and re-renders the list in place;
                    // nothing is reported to the listener until the scan button is pressed.
                    row.setOnClickListener(v -> {
                        currentDirRef[0] = sub;
                        renderFolderList[0].run();
                    });

                    LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rowLp.setMargins(0, AppTheme.dp(activity, 2.5f), 0, AppTheme.dp(activity, 2.5f));
                    listLayout.addView(row, rowLp);
                }
            }
            // The scroll position is reset so each new listing starts at its first entry rather
            // than at the previous directory's offset.
            scroll.scrollTo(0, 0);
        };

        // getParentFile returns null at the filesystem root, so Up does nothing there; a parent
        // that does not exist is also ignored and the current directory is kept.
        upBtn.setOnClickListener(v -> {
            File parent = currentDirRef[0].getParentFile();
            if (parent != null && parent.exists()) {
                currentDirRef[0] = parent;
                renderFolderList[0].run();
            }
        });

        // The first render fills the list before the scroll view is added to the card, which works
        // because it only touches listLayout and the path label.
        renderFolderList[0].run();
        // The list height is the smaller of 400dp and half the screen height. For example, with
        // dp(400) = 1200 px and a 2000 px tall display, the list is min(1200, 1000) = 1000 px
        // tall.
        int listHeight = Math.min(AppTheme.dp(activity, 400), activity.getResources().getDisplayMetrics().heightPixels / 2);
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listHeight);
        scrollLp.setMargins(0, 0, 0, AppTheme.dp(activity, 14));
        card.addView(scroll, scrollLp);

        LinearLayout bottomRow = new LinearLayout(activity);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        bottomRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

        TextView cancelBtn = new TextView(activity);
        cancelBtn.setText("Cancel");
        cancelBtn.setTextColor(theme.muted);
        cancelBtn.setTextSize(13);
        cancelBtn.setPadding(AppTheme.dp(activity, 16), AppTheme.dp(activity, 9), AppTheme.dp(activity, 16), AppTheme.dp(activity, 9));
        cancelBtn.setOnClickListener(v -> dialog.dismiss());
        bottomRow.addView(cancelBtn);

        // The scan button reports the directory currently shown, even one with no subfolders.
        TextView selectBtn = makePrimaryButton(activity, theme, "Scan This Folder", R.drawable.ic_folder);
        selectBtn.setOnClickListener(v -> {
            // The dialog is dismissed before the listener receives the path, matching the action
            // sheet's order.
            dialog.dismiss();
            listener.onFolderSelected(currentDirRef[0].getAbsolutePath());
        });
        bottomRow.addView(selectBtn);
        card.addView(bottomRow);

        // Widest of the three cards, capped at 520dp with a 32dp total margin, e.g. min(1560, 1080
        // − 96) = 984 px when dp(520) = 1560 px and dp(32) = 96 px.
        int width = Math.min(AppTheme.dp(activity, 520), activity.getResources().getDisplayMetrics().widthPixels - AppTheme.dp(activity, 32));
        wrap.addView(card, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(wrap);

        dialog.setContentView(root);
        dialog.show();
    }

    /**
     * Used only by showHelp. On API 30 and above it hides the status and navigation bars, which
     * reappear briefly when swiped in; older releases and a null window or controller leave the
     * bars visible.
     */
    private static void applyImmersiveToDialog(Dialog dialog) {
        Window w = dialog.getWindow();
        if (w == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController c = w.getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    /** Shared primary button factory */
    public static TextView makePrimaryButton(Context ctx, AppTheme theme, String label, int iconRes) {
        // Shared with other screens, since it is public and takes a plain Context. The label and
        // icon are drawn in accentFg on a gradient pill running from accent to accentEnd. An
        // iconRes of 0 leaves the button text-only. setCompoundDrawables draws the icon with the
        // bounds it already has, so the drawable from tintedIcon must come with its bounds set.
        TextView tv = new TextView(ctx);
        tv.setText(label);
        tv.setTextColor(theme.accentFg);
        tv.setTextSize(12.5f);
        tv.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        tv.setGravity(Gravity.CENTER);
        tv.setBackground(AppTheme.gradientPill(ctx, theme.accent, theme.accentEnd, 10));
        tv.setPadding(AppTheme.dp(ctx, 16), AppTheme.dp(ctx, 8), AppTheme.dp(ctx, 16), AppTheme.dp(ctx, 8));
        if (iconRes != 0) {
            tv.setCompoundDrawables(AppTheme.tintedIcon(ctx, iconRes, theme.accentFg, 15), null, null, null);
            tv.setCompoundDrawablePadding(AppTheme.dp(ctx, 7));
        }
        return tv;
    }
}
