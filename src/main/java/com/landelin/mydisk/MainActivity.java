/*
 * The one screen of myDisk. It builds its whole view tree in code, coloured from the current
 * AppTheme, and joins the other classes: StorageHelper fills the Drives launcher, DirectoryScanner
 * scans on a background thread and posts its snapshots here, and the three views (created once,
 * one shown at a time) draw the current folder, the filter and any search result. Taps in the
 * views come back through ViewCallbacks, the action sheet's choices through ActionListener, and
 * the folder picker's choice through FolderPickListener. Theme changes rebuild the chrome around
 * the same three views.
 */
package com.landelin.mydisk;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Every field below is read and written on the UI thread; the scan's worker thread reaches them
 * only through runOnUiThread in startScan.
 */
public final class MainActivity extends Activity
        implements Dialogs.ActionListener, Dialogs.FolderPickListener {

    /** Most matches a search hands to the views; the badge still counts all of them. */
    static final int SEARCH_LIMIT = 200;
    /**
     * Handed to DirectoryScanner.scan with the progress callback; each report it makes becomes one
     * onScanProgress call on the UI thread.
     */
    private static final long EMIT_INTERVAL_MS = 150;
    /**
     * FILTERS, FILTER_LABELS, VIEW_ICONS and VIEW_LABELS are index-aligned: index i is the i-th
     * pill or view button, and viewMode indexes the view arrays.
     */
    private static final String[] FILTERS = {"all", "folders", "files"};
    private static final String[] FILTER_LABELS = {"All", "Folders", "Top Files"};
    private static final int[] VIEW_ICONS = {R.drawable.ic_treemap, R.drawable.ic_icicle, R.drawable.ic_split};
    private static final String[] VIEW_LABELS = {"Treemap", "Icicle", "Bar + Donut"};

    private AppTheme theme = AppTheme.DARK;
    /**
     * Root of the latest scan's tree, null until its first snapshot arrives; while null,
     * applySearch yields no result.
     */
    private DiskNode scanRoot;
    /**
     * The folder the views show; it is reset to the root on a new snapshot root and again when the
     * scan finishes.
     */
    private DiskNode current;
    /**
     * Holds one of FILTERS; styleChrome marks the pill whose string equals it.
     */
    private String filter = "all";
    /**
     * Non-null only while the field holds a non-blank query and a tree exists; most paths end a
     * search by clearing the field, so the watcher recomputes this value.
     */
    private LayoutEngine.GlobalSearchResult searchResult;
    private int viewMode = 0;
    /**
     * True at start, so the Drives launcher is the first thing shown.
     */
    private boolean launcherShown = true;
    private boolean fullScreen = false;
    /**
     * The newest scanner; onScanProgress compares reports against this reference to drop those of
     * replaced scans.
     */
    private DirectoryScanner scanner;
    private boolean scanning = false;
    /**
     * Kept for Rescan and F5; null until the first scan, when both do nothing.
     */
    private String scanPath;
    /**
     * Copied into statusText by each styleChrome call.
     */
    private String statusLine = "Pick a drive or folder to scan.";

    // The three views live as long as the activity; the chrome around them is rebuilt per theme.
    TreemapView treemapView;
    IcicleView icicleView;
    SplitDashboardView splitView;
    /**
     * Replaced by every buildUi call and swapped in with setContentView.
     */
    FrameLayout rootLayout;
    ScrollView launcherView;
    LinearLayout breadcrumbs;
    EditText searchField;
    TextView searchBadge;
    TextView clearButton;
    TextView statusText;
    TextView stopButton;
    TextView homeButton, openButton, rescanButton, upButton, themeButton, fullScreenButton,
            helpButton, aboutButton;
    /**
     * Final arrays whose slots each buildUi refills with fresh buttons and pills.
     */
    final TextView[] viewButtons = new TextView[3];
    final TextView[] filterPills = new TextView[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One callbacks object serves all three views.
        ViewCallbacks callbacks = new ViewCallbacks();
        treemapView = new TreemapView(this, callbacks);
        icicleView = new IcicleView(this, callbacks);
        splitView = new SplitDashboardView(this, callbacks);
        // The views must exist first, because buildUi moves them into its content frame.
        buildUi();
        // Added after the shell, so the splash draws on top; a theme rebuild makes a new
        // rootLayout without it.
        rootLayout.addView(new SplashOverlayView(this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Access may have been granted in Settings while the app was in the background.
        if (launcherShown) showLauncher();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Redraws the launcher so its access note and Grant button reflect the answer.
        if (requestCode == StorageHelper.REQ_LEGACY_STORAGE && launcherShown) showLauncher();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running scan so its worker is not left scanning after the activity goes.
        if (scanner != null) scanner.cancel();
        super.onDestroy();
    }

    // ═══════ Chrome ═══════

    /** Builds toolbar, breadcrumb and filter row, content area and status bar from the theme. */
    private void buildUi() {
        // Read before the old field is replaced, so a theme rebuild keeps the typed query; the
        // first call finds no field and uses an empty string.
        String query = searchField != null ? searchField.getText().toString() : "";
        rootLayout = new FrameLayout(this);
        LinearLayout shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(theme.bg);

        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        int p8 = AppTheme.dp(this, 8);
        toolbar.setPadding(p8, p8, p8, p8);
        homeButton = toolButton(toolbar, "Drives", v -> showLauncher());
        // The lambdas read fields when tapped, not when built; here the picker starts at the
        // current folder's path, or at null before any scan.
        openButton = toolButton(toolbar, "Open", v -> Dialogs.showFolderPicker(
                this, theme, current != null ? current.path : null, this));
        rescanButton = toolButton(toolbar, "Rescan", v -> rescan());
        upButton = toolButton(toolbar, "Up", v -> stepUp());
        for (int i = 0; i < 3; i++) {
            // A final copy of the loop index, since a lambda can capture only effectively final
            // locals.
            final int mode = i;
            viewButtons[i] = toolButton(toolbar, VIEW_LABELS[i], v -> setViewMode(mode));
        }

        searchField = new EditText(this);
        searchField.setSingleLine(true);
        searchField.setHint("Search all folders & files");
        searchField.setTextSize(13);
        searchField.setTextColor(theme.fg);
        searchField.setHintTextColor(theme.muted);
        searchField.setBackground(AppTheme.roundedBg(this, theme.pillBg, theme.border, 1, 10));
        searchField.setPadding(AppTheme.dp(this, 10), AppTheme.dp(this, 6), AppTheme.dp(this, 10), AppTheme.dp(this, 6));
        searchField.setCompoundDrawables(AppTheme.tintedIcon(this, R.drawable.ic_search, theme.muted, 15), null, null, null);
        searchField.setCompoundDrawablePadding(AppTheme.dp(this, 6));
        searchField.setText(query);
        toolbar.addView(searchField, new LinearLayout.LayoutParams(AppTheme.dp(this, 190), ViewGroup.LayoutParams.WRAP_CONTENT));
        searchBadge = new TextView(this);
        searchBadge.setTextColor(theme.accent);
        searchBadge.setTextSize(11);
        searchBadge.setTypeface(Typeface.MONOSPACE);
        searchBadge.setPadding(AppTheme.dp(this, 8), 0, AppTheme.dp(this, 4), 0);
        toolbar.addView(searchBadge);
        // Only empties the field; the watcher then runs applySearch, which yields a null result
        // for the blank query.
        clearButton = toolButton(toolbar, "Clear Search", v -> searchField.setText(""));
        // Added after setText above, so a rebuild keeps the query without searching twice.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Each edit reruns the search over the whole scanned tree and refreshes the shown
            // view.
            @Override public void afterTextChanged(Editable s) { applySearch(); }
        });

        themeButton = toolButton(toolbar, "Theme", v -> {
            // Rebuilds the whole chrome in the new colours, then redraws the launcher, whose rows
            // take their colours when built, or hands the new theme to the shown view.
            theme = theme.isDark ? AppTheme.LIGHT : AppTheme.DARK;
            buildUi();
            if (launcherShown) showLauncher(); else refreshView();
        });
        fullScreenButton = toolButton(toolbar, "Full Screen", v -> {
            fullScreen = !fullScreen;
            // Restyled afterwards so the button shows its active pill and swaps its maximize and
            // minimize icons.
            applyFullScreen();
            styleChrome();
        });
        helpButton = toolButton(toolbar, "Help", v -> Dialogs.showHelp(this, theme));
        aboutButton = toolButton(toolbar, "About", v -> Dialogs.showAbout(this, theme));
        // Scrolls sideways when the buttons are wider than the screen.
        HorizontalScrollView toolbarScroll = new HorizontalScrollView(this);
        toolbarScroll.setBackgroundColor(theme.toolbarBg);
        toolbarScroll.addView(toolbar);
        shell.addView(toolbarScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout navRow = new LinearLayout(this);
        navRow.setGravity(Gravity.CENTER_VERTICAL);
        navRow.setPadding(p8, AppTheme.dp(this, 4), p8, AppTheme.dp(this, 4));
        HorizontalScrollView crumbScroll = new HorizontalScrollView(this);
        breadcrumbs = new LinearLayout(this);
        breadcrumbs.setGravity(Gravity.CENTER_VERTICAL);
        crumbScroll.addView(breadcrumbs);
        // Weight 1 gives the breadcrumbs whatever width the three pills leave.
        navRow.addView(crumbScroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        for (int i = 0; i < 3; i++) {
            final String f = FILTERS[i];
            TextView pill = new TextView(this);
            pill.setText(FILTER_LABELS[i]);
            pill.setTextSize(12);
            pill.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            pill.setPadding(AppTheme.dp(this, 12), AppTheme.dp(this, 5), AppTheme.dp(this, 12), AppTheme.dp(this, 5));
            pill.setOnClickListener(v -> setFilter(f));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(AppTheme.dp(this, 4), 0, 0, 0);
            navRow.addView(pill, lp);
            filterPills[i] = pill;
        }
        shell.addView(navRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout content = new FrameLayout(this);
        launcherView = new ScrollView(this);
        content.addView(launcherView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        for (View v : new View[]{treemapView, icicleView, splitView}) {
            // A view can have only one parent, so each view is detached from the previous content
            // frame before it joins this one; addView would throw otherwise.
            if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
            content.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Zero height with weight 1 makes the content fill the space between the nav row and the
        // status bar.
        shell.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout statusBar = new LinearLayout(this);
        statusBar.setGravity(Gravity.CENTER_VERTICAL);
        statusBar.setBackgroundColor(theme.toolbarBg);
        statusBar.setPadding(AppTheme.dp(this, 12), AppTheme.dp(this, 6), AppTheme.dp(this, 8), AppTheme.dp(this, 6));
        statusText = new TextView(this);
        statusText.setTextColor(theme.muted);
        statusText.setTextSize(11.5f);
        statusText.setMaxLines(2);
        statusText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        statusBar.addView(statusText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        stopButton = Dialogs.makePrimaryButton(this, theme, "Stop", R.drawable.ic_close);
        // Only asks the scanner to stop; scanning turns false when its final report arrives in
        // onScanProgress.
        stopButton.setOnClickListener(v -> { if (scanner != null) scanner.cancel(); });
        statusBar.addView(stopButton);
        shell.addView(statusBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        rootLayout.addView(shell, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);
        // Controls are created unstyled, so colours, icons and visibility come only from this
        // call.
        styleChrome();
    }

    /** A toolbar button shows its word beside its icon, as Dialogs.makePrimaryButton's do. */
    private TextView toolButton(LinearLayout bar, String label, View.OnClickListener click) {
        TextView b = new TextView(this);
        b.setText(label);
        // The label doubles as the accessibility description.
        b.setContentDescription(label);
        b.setTextSize(12.5f);
        b.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        b.setGravity(Gravity.CENTER);
        b.setCompoundDrawablePadding(AppTheme.dp(this, 6));
        int p = AppTheme.dp(this, 8);
        b.setPadding(AppTheme.dp(this, 10), p, AppTheme.dp(this, 12), p);
        b.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AppTheme.dp(this, 38));
        lp.setMargins(0, 0, AppTheme.dp(this, 4), 0);
        bar.addView(b, lp);
        return b;
    }

    /** The selected state marks the active control, and the accent pill draws it. */
    private void styleToolButton(TextView b, int iconRes, boolean active) {
        b.setSelected(active);
        int color = active ? theme.accentFg : theme.fg;
        b.setTextColor(color);
        // The icon is rebuilt at 20 dp on each call and tinted with the same colour as the text.
        b.setCompoundDrawables(AppTheme.tintedIcon(this, iconRes, color, 20), null, null, null);
        b.setBackground(active ? AppTheme.gradientPill(this, theme.accent, theme.accentEnd, 9)
                : AppTheme.rippleRounded(this, theme.surface, theme.border, 1, 9, AppTheme.withAlpha(theme.accent, 60)));
    }

    /** Restyles every control whose look follows the state, and the breadcrumb and status bar. */
    private void styleChrome() {
        // Drives is marked active exactly while the launcher is shown.
        styleToolButton(homeButton, R.drawable.ic_home, launcherShown);
        styleToolButton(openButton, R.drawable.ic_folder, false);
        styleToolButton(rescanButton, R.drawable.ic_refresh, false);
        styleToolButton(upButton, R.drawable.ic_up, false);
        for (int i = 0; i < 3; i++) {
            // A view button is active only when its index equals viewMode and the launcher is
            // hidden.
            styleToolButton(viewButtons[i], VIEW_ICONS[i], !launcherShown && viewMode == i);
            boolean on = FILTERS[i].equals(filter);
            filterPills[i].setSelected(on);
            filterPills[i].setTextColor(on ? theme.accentFg : theme.muted);
            filterPills[i].setBackground(on ? AppTheme.gradientPill(this, theme.accent, theme.accentEnd, 12)
                    : AppTheme.rippleRounded(this, theme.pillBg, theme.border, 1, 12, AppTheme.withAlpha(theme.accent, 60)));
        }
        styleToolButton(clearButton, R.drawable.ic_close, false);
        styleToolButton(themeButton, theme.isDark ? R.drawable.ic_sun : R.drawable.ic_moon, false);
        styleToolButton(fullScreenButton, fullScreen ? R.drawable.ic_minimize : R.drawable.ic_maximize, fullScreen);
        styleToolButton(helpButton, R.drawable.ic_help, false);
        styleToolButton(aboutButton, R.drawable.ic_info, false);

        boolean searching = searchResult != null;
        searchBadge.setVisibility(searching ? View.VISIBLE : View.GONE);
        clearButton.setVisibility(searching ? View.VISIBLE : View.GONE);
        if (searching) {
            // The badge shows the result's summary counts and total size, joined by a dot.
            searchBadge.setText(searchResult.summaryCounts() + " · "
                    + DiskNode.formatBytes(searchResult.totalBytes));
        }
        // Stop shows only while a scan is running.
        stopButton.setVisibility(scanning ? View.VISIBLE : View.GONE);
        statusText.setText(statusLine);

        // The breadcrumbs are rebuilt on every call and left empty on the launcher or before the
        // first snapshot.
        breadcrumbs.removeAllViews();
        if (current == null || launcherShown) return;
        List<DiskNode> chain = current.ancestors();
        // The chain is drawn from index 0 with a separator before every crumb but the first, and
        // the last crumb is bold in the accent colour; two nodes give "first  ›  second".
        for (int i = 0; i < chain.size(); i++) {
            DiskNode node = chain.get(i);
            boolean last = i == chain.size() - 1;
            if (i > 0) {
                TextView sep = new TextView(this);
                sep.setText("  ›  ");
                sep.setTextColor(theme.muted);
                breadcrumbs.addView(sep);
            }
            TextView crumb = new TextView(this);
            crumb.setText(node.name);
            crumb.setTextSize(12.5f);
            crumb.setTextColor(last ? theme.accent : theme.fg);
            crumb.setTypeface(Typeface.create(Typeface.SANS_SERIF, last ? Typeface.BOLD : Typeface.NORMAL));
            // Tapping any crumb jumps straight to that folder.
            crumb.setOnClickListener(v -> showFolder(node));
            breadcrumbs.addView(crumb);
        }
    }

    /**
     * Hides or shows the status and navigation bars as Dialogs does for its help window: on API 30
     * and above, with the bars coming back briefly on a swipe; older releases keep them.
     */
    private void applyFullScreen() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        WindowInsetsController c = getWindow().getInsetsController();
        // Without a controller the request is skipped.
        if (c == null) return;
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        if (fullScreen) {
            c.hide(bars);
            c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            c.show(bars);
        }
    }

    // ═══════ Drives launcher ═══════

    private void showLauncher() {
        // Set first, so styleChrome and later onResume calls treat the launcher as up.
        launcherShown = true;
        for (View v : new View[]{treemapView, icicleView, splitView}) v.setVisibility(View.GONE);
        launcherView.setVisibility(View.VISIBLE);
        // The launcher's contents are rebuilt on each call, whether from onResume, a theme change
        // or a permission answer.
        launcherView.removeAllViews();
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int p16 = AppTheme.dp(this, 16);
        col.setPadding(p16, p16, p16, p16);

        // The access note and the Grant button appear only while storage permission is missing.
        if (!StorageHelper.hasStoragePermission(this)) {
            TextView note = sectionTitle(col, "myDisk needs All Files Access to scan every folder on your storage.");
            note.setTextColor(theme.warning);
            TextView grant = Dialogs.makePrimaryButton(this, theme, "Grant All Files Access", R.drawable.ic_drive);
            grant.setOnClickListener(v -> StorageHelper.requestStoragePermission(this));
            col.addView(grant, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        sectionTitle(col, "Drives");
        List<StorageHelper.StorageDrive> drives = StorageHelper.listStorageVolumes(this);
        for (StorageHelper.StorageDrive d : drives) {
            LinearLayout text = launcherRow(col, R.drawable.ic_drive, d.label, d.path);
            TextView usage = new TextView(this);
            usage.setText(DiskNode.formatBytes(d.usedBytes()) + " used of " + DiskNode.formatBytes(d.totalBytes)
                    + "  ·  " + DiskNode.formatBytes(d.freeBytes) + " free");
            usage.setTextColor(theme.fg);
            usage.setTextSize(11.5f);
            text.addView(usage);
            // The used share is a weighted fill beside a weighted remainder on a rounded track.
            LinearLayout track = new LinearLayout(this);
            track.setBackground(AppTheme.roundedBg(this, theme.pillBg, theme.border, 1, 4));
            View used = new View(this);
            used.setBackground(AppTheme.roundedBg(this, theme.accent, 0, 0, 4));
            track.addView(used, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, d.usedPct()));
            // The two weights sum to 100, so a drive at 75% used gets weights 75 and 25, and the
            // fill covers three quarters of the track.
            track.addView(new View(this), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 100f - d.usedPct()));
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppTheme.dp(this, 6));
            tlp.setMargins(0, AppTheme.dp(this, 6), 0, 0);
            text.addView(track, tlp);
        }
        // With no volumes, a muted note replaces the list.
        if (drives.isEmpty()) sectionTitle(col, "No storage volumes found.").setTextColor(theme.muted);
        List<StorageHelper.QuickFolder> folders = StorageHelper.getQuickFolders();
        // The heading is added only if there is at least one quick folder.
        if (!folders.isEmpty()) sectionTitle(col, "Quick Folders");
        for (StorageHelper.QuickFolder q : folders) launcherRow(col, R.drawable.ic_folder, q.label, q.path);
        launcherView.addView(col);
        // Restyles the chrome so Drives shows as active and the breadcrumbs empty.
        styleChrome();
    }

    private TextView sectionTitle(LinearLayout col, String text) {
        // The title is returned so callers can recolour it, as the permission note and the
        // empty-volume note do.
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(theme.fg);
        t.setTextSize(14);
        t.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        t.setPadding(0, AppTheme.dp(this, 12), 0, AppTheme.dp(this, 8));
        col.addView(t);
        return t;
    }

    /** Adds a tappable row that scans path, and returns its text column for extra lines. */
    private LinearLayout launcherRow(LinearLayout col, int iconRes, String label, String path) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(AppTheme.rippleRounded(this, theme.surface, theme.border, 1, 12, AppTheme.withAlpha(theme.accent, 60)));
        int p12 = AppTheme.dp(this, 12);
        row.setPadding(p12, p12, p12, p12);
        // Tapping any row starts a scan of its path, replacing any running scan.
        row.setOnClickListener(v -> startScan(path));
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(AppTheme.tintedIcon(this, iconRes, theme.accent, 26));
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(AppTheme.dp(this, 26), AppTheme.dp(this, 26));
        ilp.setMargins(0, 0, p12, 0);
        row.addView(icon, ilp);
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(this);
        name.setText(label);
        name.setTextColor(theme.fg);
        name.setTextSize(14);
        name.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        text.addView(name);
        TextView p = new TextView(this);
        p.setText(path);
        p.setTextColor(theme.muted);
        p.setTextSize(11);
        text.addView(p);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, AppTheme.dp(this, 4), 0, AppTheme.dp(this, 4));
        col.addView(row, lp);
        // The caller appends the usage line and bar to this column.
        return text;
    }

    // ═══════ Scanning ═══════

    private void startScan(String path) {
        // The old scanner's reports that arrive later are dropped by the identity check in
        // onScanProgress.
        if (scanner != null) scanner.cancel();
        // A fresh scanner for each scan, built with the device's processor count.
        DirectoryScanner s = new DirectoryScanner(Runtime.getRuntime().availableProcessors());
        // The local copy is captured by the callback, so each report carries the scanner that sent
        // it.
        scanner = s;
        scanPath = path;
        scanning = true;
        scanRoot = null;
        // The views get a null tree until the first snapshot arrives.
        current = null;
        launcherShown = false;
        statusLine = "Scanning " + path + "…";
        // A search of the old tree ends; clearing the field refreshes through its watcher.
        if (searchField.length() > 0) searchField.setText("");
        else refreshView();
        // The progress callback runs on the worker, so it hops to the UI thread with runOnUiThread
        // before any state is touched.
        Thread worker = new Thread(() -> s.scan(path,
                (progress, root) -> runOnUiThread(() -> onScanProgress(s, progress, root)),
                EMIT_INTERVAL_MS), "mydisk-scan");
        worker.start();
    }

    private void rescan() {
        // Rescans the last path, whether it came from the launcher or from the folder picker.
        if (scanPath != null) startScan(scanPath);
    }

    private void onScanProgress(DirectoryScanner s, DirectoryScanner.ScanProgress p, DiskNode root) {
        // A scan replaced by a newer one still reports until it stops; those reports are dropped.
        if (s != scanner) return;
        // Only a new root object resets current; while the root stays the same, the user can
        // browse folders mid-scan.
        if (scanRoot != root) {
            scanRoot = root;
            current = root;
        }
        // Locale.US fixes the grouping, so 12345 files read "12,345 files".
        String counts = String.format(Locale.US, "%,d files  ·  %,d folders  ·  %s  ·  %.1f s",
                p.filesScanned, p.dirsScanned, DiskNode.formatBytes(p.totalBytes), p.elapsedSeconds);
        if (p.done) {
            scanning = false;
            // On finishing, current returns to the root, so any folder opened during the scan is
            // left.
            current = root;
            statusLine = (p.cancelled ? "Scan stopped  ·  " : "Scan complete  ·  ") + counts;
            // applySearch, not just refreshView, so any query reruns over the finished tree before
            // the views redraw.
            applySearch();
        } else {
            statusLine = "Scanning  ·  " + counts + "  ·  " + p.currentPath;
            // Progress reports only redraw; a search typed mid-scan ran against the partial tree
            // at that moment.
            refreshView();
        }
    }

    // ═══════ Views, navigation, search and filters ═══════

    /** Hands the current state to the shown view and restyles the chrome. */
    private void refreshView() {
        View shown = viewMode == 0 ? treemapView : viewMode == 1 ? icicleView : splitView;
        // While the launcher is up, only the chrome is restyled and the views are left untouched.
        if (!launcherShown) {
            launcherView.setVisibility(View.GONE);
            for (View v : new View[]{treemapView, icicleView, splitView}) {
                v.setVisibility(v == shown ? View.VISIBLE : View.GONE);
            }
            // Only the treemap gets the scanning flag, and the icicle gets no root, so each view
            // receives just what its setData takes.
            if (viewMode == 0) treemapView.setData(current, scanRoot, filter, theme, scanning, searchResult);
            else if (viewMode == 1) icicleView.setData(current, filter, theme, searchResult);
            else splitView.setData(current, scanRoot, filter, theme, searchResult);
        }
        styleChrome();
    }

    private void setViewMode(int mode) {
        viewMode = mode;
        // The launcher stays up until something has been scanned.
        if (scanRoot != null || scanning) launcherShown = false;
        refreshView();
    }

    private void setFilter(String f) {
        // The filter also scopes the search, so the search reruns, and that refreshes the view.
        filter = f;
        applySearch();
    }

    /** Runs the field's query over the whole scanned tree, with the filter as its scope. */
    private void applySearch() {
        // Trimmed, so a query of only spaces counts as empty and yields no result.
        String q = searchField.getText().toString().trim();
        searchResult = q.isEmpty() || scanRoot == null ? null
                : LayoutEngine.searchGlobalNodes(scanRoot, q, filter, SEARCH_LIMIT);
        refreshView();
    }

    /** Makes folder current; an active search ends, and the field's watcher then refreshes. */
    private void showFolder(DiskNode folder) {
        // Guards against a null parent, as when Jump or Up is used at the scan root.
        if (folder == null) return;
        current = folder;
        if (searchResult != null) searchField.setText("");
        else refreshView();
    }

    private void stepUp() {
        // At the root, or before a scan, nothing happens.
        if (current != null && current.parent != null) showFolder(current.parent);
    }

    private void showDetails(DiskNode node) {
        // Folders report their file and folder counts, and files their category and modified time.
        String kind = node.isDir
                ? String.format(Locale.US, "Folder  ·  %,d files, %,d folders", node.fileCount, node.dirCount)
                : DiskNode.categoryLabel(node.category) + "  ·  " + DiskNode.formatTimestamp(node.mtimeMs);
        statusLine = node.name + "  ·  " + DiskNode.formatBytes(node.size) + "  ·  " + kind + "  ·  " + node.path;
        // Writes straight to the status bar; since statusLine also changes, later styleChrome
        // calls keep showing these details.
        statusText.setText(statusLine);
    }

    /**
     * Activity already has a boolean onNavigateUp, so the views' Callbacks, which share their
     * method names, are implemented here rather than by the activity itself.
     */
    private final class ViewCallbacks
            implements TreemapView.Callbacks, IcicleView.Callbacks, SplitDashboardView.Callbacks {
        @Override public void onZoomFolder(DiskNode folder) { showFolder(folder); }
        @Override public void onSelectNode(DiskNode node) { showDetails(node); }
        /**
         * A file at the root has a null parent, which showFolder ignores.
         */
        @Override public void onJumpToParent(DiskNode file) { showFolder(file.parent); }
        @Override public void onContextActions(DiskNode node) {
            // The activity is the listener, so the sheet's choices arrive in the Dialog listeners
            // below.
            Dialogs.showActionSheet(MainActivity.this, theme, node, MainActivity.this);
        }
        @Override public void onNavigateUp() {
            // As with Back, Up first ends a search and only then climbs a folder.
            if (searchResult != null) searchField.setText("");
            else stepUp();
        }
    }

    // ═══════ Dialog listeners ═══════

    @Override
    public void onFolderSelected(String path) {
        startScan(path);
    }

    @Override
    public void onZoomOrJump(DiskNode node) {
        // A file opens the folder that holds it, and a folder opens itself.
        showFolder(node.isDir ? node : node.parent);
    }

    @Override
    public void onOpen(DiskNode node) {
        // The helper returns a message to show, or null when there is nothing to report.
        toastIfSet(StorageHelper.openFileExternally(this, new File(node.path)));
    }

    @Override
    public void onShare(DiskNode node) {
        toastIfSet(StorageHelper.shareFile(this, new File(node.path)));
    }

    @Override
    public void onCopyPath(DiskNode node) {
        StorageHelper.copyToClipboard(this, node.path);
        Toast.makeText(this, "Path copied", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDeleteConfirmed(DiskNode node) {
        // The parent is taken before the node is detached from the tree.
        DiskNode parent = node.parent;
        // The disk is changed first, and the tree only on success, so a failed delete keeps the
        // node and its sizes.
        if (!StorageHelper.deleteRecursive(new File(node.path))) {
            Toast.makeText(this, "Could not delete " + node.path, Toast.LENGTH_LONG).show();
            return;
        }
        // ActionsTest expects every ancestor's size and file count to drop by the deleted amount.
        parent.removeChild(node);
        // A search result can show a folder above the current one; deleting it leaves its parent.
        if (current.ancestors().get(0) != scanRoot) current = parent;
        statusLine = "Deleted " + node.name + "  ·  " + DiskNode.formatBytes(node.size) + " freed";
        // Reruns any search so its results drop the deleted node, then refreshes the view.
        applySearch();
    }

    private void toastIfSet(String message) {
        if (message != null) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // ═══════ Keys and Back ═══════

    /** Esc reaches the activity first, since the search field would otherwise take it as text. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_ESCAPE) return super.dispatchKeyEvent(event);
        // Only the down event clears the field, but both down and up are consumed, so Esc never
        // reaches the field or the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) searchField.setText("");
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Ctrl+F moves focus to the search field.
        if (keyCode == KeyEvent.KEYCODE_F && event.isCtrlPressed()) {
            searchField.requestFocus();
            return true;
        }
        switch (keyCode) {
            // Keys 1, 2 and 3 choose the views in VIEW_LABELS order.
            case KeyEvent.KEYCODE_1: setViewMode(0); return true;
            case KeyEvent.KEYCODE_2: setViewMode(1); return true;
            case KeyEvent.KEYCODE_3: setViewMode(2); return true;
            case KeyEvent.KEYCODE_F5: rescan(); return true;
            case KeyEvent.KEYCODE_F1: Dialogs.showHelp(this, theme); return true;
            case KeyEvent.KEYCODE_DEL:
                // While the search field has focus, Del falls through to the default handling
                // instead of stepping up.
                if (searchField.hasFocus()) break;
                stepUp();
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Clears a search, else steps up, else leaves a scan for the Drives launcher, else exits. */
    @Override
    public void onBackPressed() {
        if (searchResult != null) searchField.setText("");
        else if (!launcherShown && current != null && current.parent != null) showFolder(current.parent);
        else if (!launcherShown) showLauncher();
        else super.onBackPressed();
    }
}
