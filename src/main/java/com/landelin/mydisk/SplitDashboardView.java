/*
 * Builds a two-pane disk-usage dashboard: a scrollable ranked list of the current folder's items
 * or search results, and a donut chart with a file-type breakdown beneath it. setData derives the
 * list, donut slices, category totals and header text from the given root or search result, then
 * both panes redraw from those shared fields. A single activeNode is shared by both panes, so
 * selecting in one highlights the same node in the other through setActiveNode. Gestures in either
 * pane are turned into Callbacks calls for selection, navigation and context actions. The
 * container flips between side-by-side and stacked layouts to follow the view's aspect ratio.
 */
package com.landelin.mydisk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Advanced split-pane interactive dashboard view.
 *
 * LEFT PANE: Smooth scrollable ranked list of folders and files with gradient size bars,
 * active border focus states, and gesture interactions (scroll, fling, long-press, tap).
 *
 * RIGHT PANE: Interactive proportional Donut Chart with touch toggling and center summary stats,
 * synced 1:1 to match the interactive bar list selection.
 */
public final class SplitDashboardView extends LinearLayout {
    /**
     * Receives user intents from both panes; every call site checks for a null implementation
     * first, so passing null makes the view display-only.
     */
    public interface Callbacks {
        void onSelectNode(DiskNode node);
        void onZoomFolder(DiskNode node);
        void onJumpToParent(DiskNode node);
        void onNavigateUp();
        void onContextActions(DiskNode node);
    }

    /**
     * May be null; each use is guarded.
     */
    private final Callbacks callbacks;
    private final RankedBarListView barListView;
    private final DonutPaneView donutPaneView;
    private final TextView listHeader;
    private final TextView donutHeader;
    private final LinearLayout leftCard;
    private final LinearLayout rightCard;

    /**
     * Selection shared by both panes; null means nothing is selected, and the donut centre then
     * shows root or search totals instead.
     */
    private DiskNode activeNode;
    /**
     * Rows of the left list in display order; row index i is drawn at i * rowH and picks palette
     * colour i.
     */
    private List<DiskNode> items = new ArrayList<>();
    /**
     * Donut segments computed from items; sliceAt matches tap angles against their startDeg and
     * sweepDeg.
     */
    private List<LayoutEngine.DonutSlice> slices = new ArrayList<>();
    /**
     * At most six category totals, largest first; may be a subList view over a larger list built
     * in setData.
     */
    private List<DiskNode.CategoryStat> categories = new ArrayList<>();
    private DiskNode rootNode;
    private DiskNode scanRoot;
    private AppTheme theme = AppTheme.DARK;
    /**
     * Compared against "all" and "files" when choosing percentage bases and subtitle text.
     */
    private String filterMode = "all";
    /**
     * Non-null means the panes show search results rather than the plain contents of rootNode.
     */
    private LayoutEngine.GlobalSearchResult globalResult;

    /**
     * Builds both cards once; they are later reordered and re-parameterised but never recreated,
     * so their children and backgrounds persist across orientation changes.
     */
    public SplitDashboardView(Context context, Callbacks callbacks) {
        super(context);
        this.callbacks = callbacks;
        int p = AppTheme.dp(context, 10);
        setPadding(p, p, p, p);

        // Start horizontal; onSizeChanged switches orientation to match the view's aspect ratio.
        setOrientation(LinearLayout.HORIZONTAL);

        leftCard = new LinearLayout(context);
        leftCard.setOrientation(LinearLayout.VERTICAL);
        listHeader = new TextView(context);
        listHeader.setTextSize(12);
        listHeader.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        listHeader.setPadding(AppTheme.dp(context, 14), AppTheme.dp(context, 10), AppTheme.dp(context, 14), AppTheme.dp(context, 4));
        // The list gets height 0 with weight 1 so it fills whatever the header leaves.
        leftCard.addView(listHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        barListView = new RankedBarListView(context);
        leftCard.addView(barListView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        rightCard = new LinearLayout(context);
        rightCard.setOrientation(LinearLayout.VERTICAL);
        donutHeader = new TextView(context);
        donutHeader.setText("Proportional Breakdown & File Types");
        donutHeader.setTextSize(12);
        donutHeader.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        donutHeader.setPadding(AppTheme.dp(context, 14), AppTheme.dp(context, 10), AppTheme.dp(context, 14), AppTheme.dp(context, 2));
        rightCard.addView(donutHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        donutPaneView = new DonutPaneView(context);
        rightCard.addView(donutPaneView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        // Added with default params here; the applyResponsiveOrientation call below replaces them
        // with weighted params.
        addView(leftCard);
        addView(rightCard);

        // Initial orientation setup based on default landscape dimensions.
        applyResponsiveOrientation(1000, 600);
    }

    /**
     * Deferred with post so that reordering children and replacing layout params happens after the
     * current layout pass instead of during it; zero sizes are ignored because they carry no
     * aspect ratio.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            post(() -> applyResponsiveOrientation(w, h));
        }
    }

    /**
     * Square views count as landscape because of the >= test. Children are removed and re-added
     * only when the wrong card is first; otherwise only their weights and margins change. Example:
     * 1000x600 gives the list 58/100 of the width and the donut 42/100, with half the 10dp padding
     * as a gap on each side of the split.
     */
    private void applyResponsiveOrientation(int w, int h) {
        int p = AppTheme.dp(getContext(), 10);
        boolean isLandscape = w >= h;
        setOrientation(isLandscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        // Width is 0 with a weight so the 58:42 split governs the horizontal space.
        if (isLandscape) {
            // Landscape: Horizontal Split (File List on Left ~58%, Pies on Right ~42%)
            LayoutParams listParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 58f);
            listParams.setMargins(0, 0, p / 2, 0);
            
            LayoutParams donutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 42f);
            donutParams.setMargins(p / 2, 0, 0, 0);

            // Re-arrange views safely
            if (getChildAt(0) != leftCard) {
                removeAllViews();
                addView(leftCard, listParams);
                addView(rightCard, donutParams);
            } else {
                leftCard.setLayoutParams(listParams);
                rightCard.setLayoutParams(donutParams);
            }
        } else {
            // Portrait: Vertical Split (Pies on Top ~44%, File List on Bottom ~56%)
            LayoutParams donutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 44f);
            donutParams.setMargins(0, 0, 0, p / 2);

            LayoutParams listParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 56f);
            listParams.setMargins(0, p / 2, 0, 0);

            // Re-arrange views safely
            if (getChildAt(0) != rightCard) {
                removeAllViews();
                addView(rightCard, donutParams);
                addView(leftCard, listParams);
            } else {
                rightCard.setLayoutParams(donutParams);
                leftCard.setLayoutParams(listParams);
            }
        }
    }

    /**
     * Replaces all display state and clears any selection without firing onSelectNode. A null
     * rootNode empties items, slices and categories, which leaves the list's empty message and a
     * blank donut pane. Theme colours are reapplied on every call, so switching themes also goes
     * through here.
     */
    public void setData(DiskNode rootNode,
                        DiskNode scanRoot,
                        String filterMode,
                        AppTheme theme,
                        LayoutEngine.GlobalSearchResult globalResult) {
        this.rootNode = rootNode;
        this.scanRoot = scanRoot;
        this.filterMode = filterMode;
        this.theme = theme;
        this.globalResult = globalResult;
        this.activeNode = null;

        // Apply themed backgrounds and header colors
        setBackgroundColor(theme.bg);
        Context ctx = getContext();
        leftCard.setBackground(AppTheme.roundedBg(ctx, theme.surface, theme.border, 1f, 14f));
        rightCard.setBackground(AppTheme.roundedBg(ctx, theme.surface, theme.border, 1f, 14f));
        listHeader.setTextColor(theme.muted);
        donutHeader.setTextColor(theme.muted);

        // The list header text is not changed on this path, so it keeps whatever text the previous
        // call set.
        if (rootNode == null) {
            items = new ArrayList<>();
            slices = new ArrayList<>();
            categories = new ArrayList<>();
        } else {
            items = LayoutEngine.getDisplayItems(rootNode, filterMode, globalResult);
            // Parameters 10 and 0.015 are passed straight to LayoutEngine; how slices are grouped
            // from them is decided there.
            slices = LayoutEngine.computeDonutSlices(items, rootNode, 10, 0.015);

            // Search results can contain both a folder and things inside it, so category totals
            // are built from the results themselves rather than from rootNode.
            if (globalResult != null) {
                // Aggregate categories across the result list, skipping items whose ancestor is also listed
                Set<DiskNode> itemSet = new HashSet<>(items);
                Map<String, Long> stats = new HashMap<>();
                // Walks each item's parent chain; if any ancestor is also a result the item is
                // skipped, because that ancestor's breakdown already counts its bytes. Example:
                // folder A of 10 MB and its 2 MB file b both match, so only A contributes and b's
                // 2 MB is not counted twice.
                for (DiskNode item : items) {
                    boolean hasAncestor = false;
                    DiskNode a = item.parent;
                    while (a != null) {
                        if (itemSet.contains(a)) { hasAncestor = true; break; }
                        a = a.parent;
                    }
                    if (hasAncestor) continue;
                    // Folders add every category from their own breakdown; files add their whole
                    // size to their single category.
                    if (item.isDir) {
                        for (DiskNode.CategoryStat stat : item.categoryBreakdown()) {
                            Long prev = stats.get(stat.category);
                            stats.put(stat.category, (prev != null ? prev : 0L) + stat.bytes);
                        }
                    } else {
                        Long prev = stats.get(item.category);
                        stats.put(item.category, (prev != null ? prev : 0L) + item.size);
                    }
                }
                List<DiskNode.CategoryStat> catList = new ArrayList<>();
                for (Map.Entry<String, Long> entry : stats.entrySet()) {
                    catList.add(new DiskNode.CategoryStat(entry.getKey(), entry.getValue()));
                }
                // Sorted by bytes descending so that the cut to six below keeps the largest
                // categories.
                catList.sort((a, b) -> Long.compare(b.bytes, a.bytes));
                categories = catList.size() > 6 ? catList.subList(0, 6) : catList;
                String countsStr = globalResult.summaryCounts();
                // When the search found more matches than the list holds, the header says so, for
                // example "top 200 of" followed by the summary counts.
                if (globalResult.totalMatches > items.size()) {
                    countsStr = "top " + items.size() + " of " + countsStr;
                }
                listHeader.setText("Search Results: \"" + globalResult.query + "\"  \u00b7  "
                        + countsStr + " (" + DiskNode.formatBytes(globalResult.totalBytes) + ")");
            } else {
                // Outside search, categories come from the whole root folder, whatever filterMode
                // is showing in the list.
                List<DiskNode.CategoryStat> fullCats = rootNode.categoryBreakdown();
                categories = fullCats.size() > 6 ? fullCats.subList(0, 6) : fullCats;

                int folderCount = 0, fileCount = 0;
                for (DiskNode item : items) { if (item.isDir) folderCount++; else fileCount++; }
                if ("files".equals(filterMode)) {
                    listHeader.setText(String.format(Locale.US, "Top Individual Files  \u00b7  %,d largest files", fileCount));
                } else {
                    listHeader.setText(String.format(Locale.US, "Ranked Items  \u00b7  %,d folders, %,d files", folderCount, fileCount));
                }
            }
        }

        // New data can be much shorter than the old list, so scrolling starts again from the top
        // and any running fling is stopped.
        barListView.resetScroll();
        barListView.invalidate();
        donutPaneView.invalidate();
    }

    /**
     * Returns early on the same node, so onSelectNode fires only when the selection actually
     * changes; tap handlers that need to know about a repeat tap read activeNode before calling
     * this.
     */
    private void setActiveNode(DiskNode node) {
        if (node == activeNode) return;
        activeNode = node;
        if (callbacks != null) callbacks.onSelectNode(node);
        barListView.invalidate();
        donutPaneView.invalidate();
    }

    // =========================================================================
    // LEFT PANE: RANKED BAR LIST VIEW
    // =========================================================================
    private final class RankedBarListView extends View {
        /**
         * Content offset in pixels, kept between 0 and maxScroll() by clampScroll.
         */
        private float scrollY = 0f;
        private final Paint fillP = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokeP = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint dirP = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint fileP = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint subP = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint monoP = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint badgeP = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint emptyP = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final OverScroller scroller;
        private final GestureDetector gd;
        /**
         * Fixed row pitch; hit-testing, visible-range culling and scroll limits all rely on every
         * row being exactly this tall.
         */
        private final float rowH;

        RankedBarListView(Context context) {
            super(context);
            rowH = AppTheme.dpf(context, 56);
            scroller = new OverScroller(context);
            strokeP.setStyle(Paint.Style.STROKE);
            
            dirP.setTextSize(AppTheme.spf(context, 12.5f));
            dirP.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            
            fileP.setTextSize(AppTheme.spf(context, 12.5f));
            
            subP.setTextSize(AppTheme.spf(context, 10.5f));
            
            monoP.setTextSize(AppTheme.spf(context, 11.5f));
            monoP.setTypeface(Typeface.MONOSPACE);
            monoP.setTextAlign(Paint.Align.RIGHT);
            
            badgeP.setTextSize(AppTheme.spf(context, 9f));
            badgeP.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            badgeP.setTextAlign(Paint.Align.CENTER);
            
            emptyP.setTextSize(AppTheme.spf(context, 13f));
            emptyP.setTextAlign(Paint.Align.CENTER);

            // Every touch in the list is interpreted by this detector; nothing else in the view
            // reads MotionEvents.
            gd = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // A touch stops any running fling, so the list halts under the finger.
                    if (!scroller.isFinished()) {
                        scroller.abortAnimation();
                    }
                    // Returning true claims the gesture; otherwise the rest of the touch sequence
                    // would not reach the detector.
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    // dy is the distance since the previous scroll event and is positive when the
                    // finger moves up, which moves further down the list.
                    scrollY = clampScroll(scrollY + dy);
                    invalidate();
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                    // Velocity is negated because content moves against the finger; vertical
                    // bounds are 0 to maxScroll(), and computeScroll reads the positions the
                    // scroller produces while the fling runs.
                    scroller.fling(0, Math.round(scrollY), 0, Math.round(-vy), 0, 0, 0, Math.round(maxScroll()));
                    postInvalidateOnAnimation();
                    return true;
                }

                // Confirmed taps fire only once a double tap has been ruled out, so these actions
                // do not overlap with onDoubleTap.
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    DiskNode node = nodeAt(e.getY());
                    if (node == null) return false;

                    // Tapping a real folder navigates into it directly
                    if (node.isDir && !node.isGroup) {
                        if (callbacks != null) callbacks.onZoomFolder(node);
                    } else {
                        boolean alreadyActive = (node == activeNode);
                        setActiveNode(node);
                        // Open context action menu on tap if it's already selected
                        if (alreadyActive && !node.isGroup && callbacks != null) {
                            callbacks.onContextActions(node);
                        }
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    DiskNode node = nodeAt(e.getY());
                    // Only real files with a parent react to a double tap; folders and group rows
                    // let it fall through.
                    if (node != null && !node.isDir && !node.isGroup) {
                        if (node.parent != null && callbacks != null) {
                            callbacks.onJumpToParent(node);
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    DiskNode node = nodeAt(e.getY());
                    // Group rows get no context menu; other rows are selected first so both panes
                    // highlight the node the menu acts on.
                    if (node != null && !node.isGroup) {
                        setActiveNode(node);
                        if (callbacks != null) callbacks.onContextActions(node);
                    }
                }
            });
        }

        void resetScroll() {
            scroller.abortAnimation();
            scrollY = 0f;
        }

        /**
         * Content height is all rows plus 14dp of padding (6dp above the first row and the rest
         * below the last). Example at 1dp = 1px: 20 rows of 56 give 1134 - 500 = 634 for a
         * 500px-tall view; short lists give 0, so no scrolling.
         */
        private float maxScroll() {
            return Math.max(0f, items.size() * rowH + AppTheme.dpf(getContext(), 14) - getHeight());
        }

        private float clampScroll(float y) {
            return Math.max(0f, Math.min(maxScroll(), y));
        }

        private DiskNode nodeAt(float y) {
            // Undoes the 6dp top offset used in onDraw. Example: y=100 with scrollY=0 gives
            // (100-6)/56 = 1, so the second row. Positions in the padding above the first row
            // truncate to index 0 rather than going negative, and positions past the last row
            // return null.
            int idx = (int) ((y + scrollY - AppTheme.dpf(getContext(), 6)) / rowH);
            if (idx >= 0 && idx < items.size()) {
                return items.get(idx);
            }
            return null;
        }

        @Override
        public void computeScroll() {
            // Runs on each animation frame while a fling is active; the result is clamped in case
            // the scroller reports a position outside the current limits.
            if (scroller.computeScrollOffset()) {
                scrollY = clampScroll(scroller.getCurrY());
                postInvalidateOnAnimation();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Falls back to the default View handling only when the detector does not consume the
            // event.
            return gd.onTouchEvent(e) || super.onTouchEvent(e);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Context ctx = getContext();
            float w = getWidth(), h = getHeight();
            // Views too small to draw anything useful are skipped.
            if (w < 30 || h < 30) return;

            if (items.isEmpty()) {
                emptyP.setColor(theme.muted);
                String msg = (globalResult != null)
                        ? "No folders or files match \"" + globalResult.query + "\"."
                        : "No folders or files in this directory.";
                canvas.drawText(msg, w / 2, h / 2, emptyP);
                return;
            }

            float dens = AppTheme.dpf(ctx, 1);
            float padL = AppTheme.dpf(ctx, 14);
            float contentW = Math.max(60f, w - padL * 2);
            // Only rows near the viewport are drawn, with one extra row above and two below.
            // Example: scrollY=300, h=500, rowH=56 draws rows 4 up to 15 (the upper bound 16 is
            // exclusive), capped at the item count.
            int firstVisible = Math.max(0, (int) (scrollY / rowH) - 1);
            int lastVisible = Math.min(items.size(), (int) ((scrollY + h) / rowH) + 2);

            // The first item's size is used as the full-width reference for every size bar; the
            // floor of 1 avoids dividing by zero when it is empty.
            long maxVal = Math.max(items.get(0).size, 1L);
            // Percentage base: the search total for results, the root folder's size under "all",
            // otherwise the sum of the listed items. Example: a 512 MB item under a 2 GB root
            // shows 25.0%.
            long parentTotal = (globalResult != null)
                    ? Math.max(globalResult.totalBytes, 1L)
                    : ("all".equals(filterMode)
                        ? Math.max(rootNode != null ? rootNode.size : 1L, 1L)
                        : Math.max(items.stream().mapToLong(i -> i.size).sum(), 1L));

            RectF rowRect = new RectF();
            RectF badgeRect = new RectF();
            RectF barBgRect = new RectF();
            RectF barFillRect = new RectF();

            for (int i = firstVisible; i < lastVisible; i++) {
                DiskNode node = items.get(i);
                // Rows start 6dp below the top edge, matching the offset that nodeAt subtracts.
                float top = i * rowH + AppTheme.dpf(ctx, 6) - scrollY;
                boolean active = (node == activeNode);
                // Colour depends on row position, not on the node, so the same node can change
                // colour when its rank changes.
                int color = theme.folderPalette[i % theme.folderPalette.length];

                // 1. Draw highlight selection or alternating stripe background
                rowRect.set(
                        AppTheme.dpf(ctx, 7),
                        top,
                        w - AppTheme.dpf(ctx, 7),
                        top + rowH - AppTheme.dpf(ctx, 4)
                );

                // The selected row gets a filled rounded background plus an outline in its palette
                // colour; unselected odd rows get a faint stripe.
                if (active) {
                    fillP.setColor(theme.hoverBg);
                    canvas.drawRoundRect(rowRect, 10 * dens, 10 * dens, fillP);
                    strokeP.setColor(AppTheme.withAlpha(color, 195));
                    strokeP.setStrokeWidth(1.2f * dens);
                    canvas.drawRoundRect(rowRect, 10 * dens, 10 * dens, strokeP);
                } else if (i % 2 == 1) {
                    fillP.setColor(AppTheme.withAlpha(theme.surfaceAlt, 175));
                    canvas.drawRoundRect(rowRect, 10 * dens, 10 * dens, fillP);
                }

                // 2. Draw Extension/Type Badge Capsule [from left]
                String badgeText = "DIR";
                // Files show their extension minus its first character, upper-cased, or "FILE"
                // when it is empty; folders show "DIR". Text is cut to five characters to fit the
                // 42dp badge.
                if (!node.isDir) {
                    badgeText = node.extension.isEmpty() ? "FILE" : node.extension.substring(1).toUpperCase(Locale.ROOT);
                }
                if (badgeText.length() > 5) {
                    badgeText = badgeText.substring(0, 5);
                }

                float blBadgeW = AppTheme.dpf(ctx, 42);
                float blBadgeH = AppTheme.dpf(ctx, 26);
                float bx = padL;
                float by = top + AppTheme.dpf(ctx, 7);
                // The badge runs from 7dp to 26dp below the row top, so it is 19dp tall.
                badgeRect.set(bx, by, bx + blBadgeW, top + blBadgeH);

                // Alpha for the badge fill: folders are tinted more strongly than files, and dark
                // themes more strongly than light ones.
                int badgeAlpha = node.isDir
                        ? (theme.isDark ? 76 : 44)
                        : (theme.isDark ? 52 : 30);
                fillP.setColor(AppTheme.withAlpha(color, badgeAlpha));
                canvas.drawRoundRect(badgeRect, 6 * dens, 6 * dens, fillP);
                strokeP.setColor(AppTheme.withAlpha(color, 185));
                strokeP.setStrokeWidth(1 * dens);
                canvas.drawRoundRect(badgeRect, 6 * dens, 6 * dens, strokeP);

                badgeP.setColor(theme.fg);
                // Moving the baseline by half of (ascent + descent) centres the glyphs vertically
                // on the badge.
                float bTextY = badgeRect.centerY() - (badgeP.descent() + badgeP.ascent()) / 2f;
                canvas.drawText(badgeText, badgeRect.centerX(), bTextY, badgeP);

                // 3. Prepare coordinates for right-aligned information to properly stack
                String rightText = String.format(Locale.US, "%s \u00b7 %4.1f%%",
                        DiskNode.formatBytes(node.size), (node.size * 100.0 / parentTotal));
                float rbW = monoP.measureText(rightText) + AppTheme.dpf(ctx, 10);
                monoP.setColor(active ? theme.fg : theme.muted);
                // Uses dirP metrics so the right-hand size text and the name share one baseline
                // level with the badge centre.
                float rightTextY = badgeRect.centerY() - (dirP.descent() + dirP.ascent()) / 2f;
                canvas.drawText(rightText, padL + contentW, rightTextY, monoP);

                // 4. Draw Text Description (Name + Relative Parent Sub-text)
                float cx = bx + blBadgeW + AppTheme.dpf(ctx, 10);
                // Name width is whatever remains after the badge, the right-hand text and a 14dp
                // gap, never below 20px.
                float maxW = Math.max(20f, contentW - blBadgeW - rbW - AppTheme.dpf(ctx, 14));

                TextPaint nP = node.isDir ? dirP : fileP;
                nP.setColor(theme.fg);

                String subStr = "";
                // Subtitle choice: search results show where the item sits relative to scanRoot,
                // plus a file count for folders; the "files" filter shows the parent path for
                // files not directly in rootNode; other folders show their file count; everything
                // else has none.
                if (globalResult != null) {
                    subStr = LayoutEngine.relativeParent(node, scanRoot);
                    if (node.isDir) {
                        subStr = subStr.isEmpty()
                                ? String.format(Locale.US, "%,d files", node.fileCount)
                                : String.format(Locale.US, "%s \u00b7 %,d files", subStr, node.fileCount);
                    }
                } else if ("files".equals(filterMode) && node.parent != null && node.parent != rootNode) {
                    subStr = LayoutEngine.relativeParent(node, rootNode);
                } else if (node.isDir) {
                    subStr = String.format(Locale.US, "%,d files", node.fileCount);
                }

                float nameWidth = nP.measureText(node.name);
                // The subtitle is drawn only when the whole name fits with at least 36dp to spare;
                // it then sits 8dp after the name and is ellipsized to the remaining width.
                // Otherwise only the name is drawn, ellipsized to maxW.
                if (!subStr.isEmpty() && nameWidth + AppTheme.dpf(ctx, 36) < maxW) {
                    canvas.drawText(node.name, cx, rightTextY, nP);
                    subP.setColor(theme.muted);
                    float subW = maxW - nameWidth - AppTheme.dpf(ctx, 8);
                    CharSequence trimmed = TextUtils.ellipsize(subStr, subP, subW, TextUtils.TruncateAt.END);
                    canvas.drawText(trimmed.toString(), cx + nameWidth + AppTheme.dpf(ctx, 8), rightTextY, subP);
                } else {
                    CharSequence trimmed = TextUtils.ellipsize(node.name, nP, maxW, TextUtils.TruncateAt.END);
                    canvas.drawText(trimmed.toString(), cx, rightTextY, nP);
                }

                // 5. Draw Size proportion bar gauge
                float barY = top + AppTheme.dpf(ctx, 35);
                float barH = AppTheme.dpf(ctx, 7.5f);

                // A full-width track is drawn first, and the size bar on top of it.
                barBgRect.set(padL, barY, padL + contentW, barY + barH);
                fillP.setColor(AppTheme.withAlpha(theme.bg, 225));
                canvas.drawRoundRect(barBgRect, barH / 2f, barH / 2f, fillP);

                if (node.size > 0) {
                    // Bar length is proportional to size against the first item. Example: 300 MB
                    // against a 1.2 GB first item fills a quarter of contentW. It is at least barH
                    // long, so small items still show a round dot.
                    float actualW = (float) (contentW * (node.size / (double) maxVal));
                    barFillRect.set(padL, barY, padL + Math.max(barH, actualW), barY + barH);
                    fillP.setShader(new LinearGradient(
                            barFillRect.left, barFillRect.top, barFillRect.right, barFillRect.top,
                            color, AppTheme.lighten(color, 32), Shader.TileMode.CLAMP
                    ));
                    canvas.drawRoundRect(barFillRect, barH / 2f, barH / 2f, fillP);
                    // The shader is cleared because fillP is reused for plain fills on later rows
                    // and in the scrollbar.
                    fillP.setShader(null);
                }
            }

            // Custom scrollbar bar
            float maxS = maxScroll();
            // The thumb is shown only when the content is taller than the view.
            if (maxS > 0f) {
                float totalHPx = items.size() * rowH + AppTheme.dpf(ctx, 14);
                // Thumb length is the visible fraction of the content, at least 28dp. Its top maps
                // scrollY from 0 to maxS onto a track inset 4dp at each end. Example: h=500,
                // content 1134, maxS=634 gives a thumb about 220 long; at scrollY=317 its top is
                // at 0.5 * (500-220-8) + 4 = 140.
                float thumbH = Math.max(AppTheme.dpf(ctx, 28), (h / totalHPx) * h);
                float thumbY = (scrollY / maxS) * (h - thumbH - AppTheme.dpf(ctx, 8)) + AppTheme.dpf(ctx, 4);
                float thumbW = AppTheme.dpf(ctx, 4);
                
                fillP.setColor(AppTheme.withAlpha(theme.muted, 95));
                canvas.drawRoundRect(w - thumbW - AppTheme.dpf(ctx, 2), thumbY, w - AppTheme.dpf(ctx, 2), thumbY + thumbH, thumbW / 2f, thumbW / 2f, fillP);
            }
        }
    }

    // =========================================================================
    // RIGHT PANE: PROPORTIONAL DONUT CHART + CATEGORY BREAKDOWNS
    // =========================================================================
    private final class DonutPaneView extends View {
        /**
         * Ring geometry set during onDraw and read by the tap handlers, so hit-testing always uses
         * the layout of the last drawn frame.
         */
        private float cx, cy;
        private float outerR, innerR;
        private final Paint fillP = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokeP = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint cNameP = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint cSizeP = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint cSubP = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint secP = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint catP = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint catMonoP = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final GestureDetector gd;

        DonutPaneView(Context context) {
            super(context);
            strokeP.setStyle(Paint.Style.STROKE);
            
            cNameP.setTextSize(AppTheme.spf(context, 12.5f));
            cNameP.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            cNameP.setTextAlign(Paint.Align.CENTER);
            
            cSizeP.setTextSize(AppTheme.spf(context, 14.5f));
            cSizeP.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            cSizeP.setTextAlign(Paint.Align.CENTER);
            
            cSubP.setTextSize(AppTheme.spf(context, 10.5f));
            cSubP.setTextAlign(Paint.Align.CENTER);
            
            secP.setTextSize(AppTheme.spf(context, 11.5f));
            secP.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            
            catP.setTextSize(AppTheme.spf(context, 10.5f));
            
            catMonoP.setTextSize(AppTheme.spf(context, 10f));
            catMonoP.setTypeface(Typeface.MONOSPACE);
            catMonoP.setTextAlign(Paint.Align.RIGHT);

            // Every touch in the donut pane goes through this detector; onDown returns true so the
            // gesture keeps reaching it.
            gd = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    double dx = e.getX() - cx;
                    double dy = e.getY() - cy;
                    double d = Math.hypot(dx, dy);

                    // Tapped inner hole -> trigger navigation UP
                    if (d < innerR) {
                        if (callbacks != null) callbacks.onNavigateUp();
                        return true;
                    }

                    // Tapped on segment
                    DiskNode hit = sliceAt(e.getX(), e.getY());
                    if (hit == null) return false;

                    // Navigate into folder if tapped again while active
                    if (hit == activeNode && hit.isDir && !hit.isGroup) {
                        if (callbacks != null) callbacks.onZoomFolder(hit);
                    } else {
                        setActiveNode(hit);
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    DiskNode node = sliceAt(e.getX(), e.getY());
                    // Double tap opens a folder slice straight away, or jumps to a file's parent;
                    // group slices are ignored.
                    if (node != null && !node.isGroup) {
                        if (node.isDir && callbacks != null) {
                            callbacks.onZoomFolder(node);
                            return true;
                        } else if (!node.isDir && node.parent != null && callbacks != null) {
                            callbacks.onJumpToParent(node);
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    DiskNode node = sliceAt(e.getX(), e.getY());
                    if (node != null && !node.isGroup) {
                        setActiveNode(node);
                        if (callbacks != null) callbacks.onContextActions(node);
                    }
                }
            });
        }

        /**
         * Returns the node under a point on the ring, or null in the hole or farther than 14dp
         * past the outer radius; the margin covers the 8dp pop-out of the selected slice.
         */
        private DiskNode sliceAt(float x, float y) {
            double dist = Math.hypot(x - cx, y - cy);
            if (dist < innerR || dist > outerR + AppTheme.dpf(getContext(), 14)) return null;

            // atan2 gives angles from -180 to 180 measured clockwise in screen coordinates (y
            // points down); angles below -90 are shifted up by 360, so the range becomes -90 to
            // 270. Slices are matched by simple containment in that range.
            double mouseDeg = Math.toDegrees(Math.atan2(y - cy, x - cx));
            if (mouseDeg < -90.0) mouseDeg += 360.0;

            for (LayoutEngine.DonutSlice s : slices) {
                if (mouseDeg >= s.startDeg && mouseDeg <= s.startDeg + s.sweepDeg) {
                    return s.node;
                }
            }
            return null;
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            return gd.onTouchEvent(e) || super.onTouchEvent(e);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Context ctx = getContext();
            float w = getWidth(), h = getHeight();
            // Nothing is drawn without a root or in a pane too small for the ring and labels.
            if (rootNode == null || w < 80 || h < 100) return;

            float dens = AppTheme.dpf(ctx, 1);

            // Split the card height between the donut and the file type breakdown below it
            float donutAreaH = h < AppTheme.dpf(ctx, 290)
                    ? Math.min(AppTheme.dpf(ctx, 96), h * 0.34f)
                    : Math.min(AppTheme.dpf(ctx, 195), Math.max(AppTheme.dpf(ctx, 118), h * 0.35f));
            // The ring region is always at least 110dp tall, even if that pushes the category list
            // partly out of view.
            float categoryTopY = Math.max(AppTheme.dpf(ctx, 110), h - donutAreaH);

            cx = w / 2f;
            cy = categoryTopY / 2f;
            // The ring is centred in the upper region, its radius limited by 38% of the width and
            // 42% of that region's height, and never below 40dp. Example: w=300, region 260 gives
            // min(114, 109.2) = 109.2, and the hole radius is 65.5.
            outerR = Math.max(AppTheme.dpf(ctx, 40), Math.min(w * 0.38f, categoryTopY * 0.42f));
            innerR = outerR * 0.60f;

            RectF orect = new RectF();
            RectF irect = new RectF();
            Path spath = new Path();

            // With no slices a plain grey ring is drawn, so the centre labels still have a
            // backdrop.
            if (slices.isEmpty()) {
                fillP.setColor(theme.border);
                canvas.drawCircle(cx, cy, outerR, fillP);
                fillP.setColor(theme.surface);
                canvas.drawCircle(cx, cy, innerR, fillP);
            } else {
                for (LayoutEngine.DonutSlice s : slices) {
                    boolean active = (activeNode == s.node);
                    // The selected slice pops out 8dp at the outer edge and 2dp inward at the
                    // hole.
                    float outer = outerR + (active ? AppTheme.dpf(ctx, 8) : 0f);
                    float inner = innerR - (active ? AppTheme.dpf(ctx, 2) : 0f);
                    
                    int color = s.node.isGroup
                            ? theme.muted
                            : theme.folderPalette[s.topIndex % theme.folderPalette.length];
                    // Once anything is selected, all other slices drop to alpha 140, so the
                    // selected one stands out.
                    int baseAlpha = active ? 255 : (activeNode == null ? 255 : 140);

                    // Tiny slices get at least 0.8 degrees so they remain visible and tappable. A
                    // sweep that is nearly a full circle is capped at 359.6, so its outer and
                    // inner arcs stay separate and the ring path does not collapse.
                    float sweep = Math.max(0.8f, s.sweepDeg);
                    if (sweep >= 359.8f) sweep = 359.6f;

                    orect.set(cx - outer, cy - outer, cx + outer, cy + outer);
                    irect.set(cx - inner, cy - inner, cx + inner, cy + inner);
                    spath.reset();

                    // Traces the outer arc forward, then the inner arc backward, and closes the
                    // shape into one ring segment.
                    spath.arcTo(orect, s.startDeg, sweep, true);
                    spath.arcTo(irect, s.startDeg + sweep, -sweep, false);
                    spath.close();

                    // Radial gradient fill, fading toward the inner edge
                    fillP.setShader(new RadialGradient(
                            cx, cy, outer,
                            new int[]{
                                    AppTheme.withAlpha(color, Math.max(115, baseAlpha - 35)),
                                    AppTheme.withAlpha(color, baseAlpha)
                            },
                            new float[]{0.55f, 1f},
                            Shader.TileMode.CLAMP
                    ));
                    canvas.drawPath(spath, fillP);
                    fillP.setShader(null);

                    // Separator stroke between slices
                    strokeP.setColor(theme.surface);
                    strokeP.setStrokeWidth(2f * dens);
                    canvas.drawPath(spath, strokeP);
                }
            }

            // Draw Inner Center Label Overlays inside bounds
            float maxCenW = innerR * 1.68f;
            String titleStr, sizeStr, subStr;

            if (activeNode != null) {
                // The percentage base matches the list's search or root totals, floored at 1 to
                // avoid dividing by zero. Under other filters it is still the root size, so it can
                // differ from the list's own percentage.
                long parentSize = Math.max(globalResult != null ? globalResult.totalBytes : rootNode.size, 1L);
                titleStr = activeNode.name;
                sizeStr = DiskNode.formatBytes(activeNode.size);
                double pct = activeNode.size * 100.0 / parentSize;
                String typeStr = activeNode.isDir ? "Folder"
                        : (activeNode.extension.isEmpty() ? "File" : activeNode.extension.substring(1).toUpperCase(Locale.ROOT));
                subStr = String.format(Locale.US, "%.1f%% \u00b7 %s", pct, typeStr);
            } else if (globalResult != null) {
                titleStr = "\"" + globalResult.query + "\"";
                sizeStr = DiskNode.formatBytes(globalResult.totalBytes);
                subStr = globalResult.summaryCounts();
            } else {
                titleStr = rootNode.name;
                sizeStr = DiskNode.formatBytes(rootNode.size);
                subStr = String.format(Locale.US, "%,d files \u00b7 %,d folders", rootNode.fileCount, rootNode.dirCount);
            }

            cNameP.setColor(theme.fg);
            // Title, size and subtitle are stacked around the ring centre at -12dp, +8dp and
            // +24dp; only the title and subtitle are ellipsized.
            canvas.drawText(TextUtils.ellipsize(titleStr, cNameP, maxCenW, TextUtils.TruncateAt.END).toString(), cx, cy - AppTheme.dpf(ctx, 12), cNameP);
            cSizeP.setColor(theme.accent);
            canvas.drawText(sizeStr, cx, cy + AppTheme.dpf(ctx, 8), cSizeP);
            cSubP.setColor(theme.muted);
            canvas.drawText(TextUtils.ellipsize(subStr, cSubP, maxCenW, TextUtils.TruncateAt.END).toString(), cx, cy + AppTheme.dpf(ctx, 24), cSubP);

            // File Type Split Breakdown segmented context gauges
            float lineY = categoryTopY + 2 * dens;
            strokeP.setColor(theme.border);
            strokeP.setStrokeWidth(dens);
            canvas.drawLine(AppTheme.dpf(ctx, 16), lineY, w - AppTheme.dpf(ctx, 16), lineY, strokeP);

            secP.setColor(theme.muted);
            canvas.drawText(
                    (globalResult != null) ? "File Types in Search Results" : "File Types in Current Folder",
                    AppTheme.dpf(ctx, 16),
                    lineY + AppTheme.dpf(ctx, 18),
                    secP
            );

            // Percentages are shares of the categories shown (at most six), not of the whole
            // folder, so the visible rows always add up to 100%. The floor of 1 avoids dividing by
            // zero when the list is empty.
            long totalCatB = 0;
            for (DiskNode.CategoryStat stat : categories) totalCatB += stat.bytes;
            if (totalCatB <= 0) totalCatB = 1;

            float rowY = lineY + AppTheme.dpf(ctx, 35);
            float leftBound = AppTheme.dpf(ctx, 16);
            float rightBound = w - AppTheme.dpf(ctx, 16);
            float wBoxMax = Math.max(40f, rightBound - leftBound);
            // Row spacing divides the space left below the heading among the categories, held
            // between 21dp and 27dp.
            float rowHeight = Math.max(AppTheme.dpf(ctx, 21), Math.min(AppTheme.dpf(ctx, 27), (h - rowY - AppTheme.dpf(ctx, 8)) / Math.max(categories.size(), 1)));

            for (DiskNode.CategoryStat stat : categories) {
                // Stops at the first row that would not fit above the bottom edge, so remaining
                // categories are dropped rather than clipped.
                if (rowY + AppTheme.dpf(ctx, 12) > h) break;
                int catCol = theme.categoryColor(stat.category);
                String label = DiskNode.categoryLabel(stat.category);
                double pc = stat.bytes * 100.0 / totalCatB;

                fillP.setColor(catCol);
                canvas.drawCircle(leftBound + AppTheme.dpf(ctx, 4), rowY - AppTheme.dpf(ctx, 3.5f), AppTheme.dpf(ctx, 3.8f), fillP);

                catP.setColor(theme.fg);
                // The label gets all but 130dp of the row width, leaving room for the
                // right-aligned size and percentage, and never less than 50px.
                CharSequence catTrimText = TextUtils.ellipsize(label, catP, Math.max(50f, wBoxMax - AppTheme.dpf(ctx, 130)), TextUtils.TruncateAt.END);
                canvas.drawText(catTrimText.toString(), leftBound + AppTheme.dpf(ctx, 14), rowY, catP);

                catMonoP.setColor(theme.muted);
                canvas.drawText(String.format(Locale.US, "%s (%4.1f%%)", DiskNode.formatBytes(stat.bytes), pc), rightBound, rowY, catMonoP);

                float barTop = rowY + AppTheme.dpf(ctx, 5);
                float barH = AppTheme.dpf(ctx, 4);
                fillP.setColor(AppTheme.withAlpha(theme.bg, 225));
                canvas.drawRoundRect(leftBound, barTop, rightBound, barTop + barH, barH / 2f, barH / 2f, fillP);

                // The bar length is the category's share of the full row width, at least barH long
                // so even tiny categories show a dot.
                float aw = Math.max(barH, (float) (wBoxMax * (stat.bytes / (double) totalCatB)));
                fillP.setColor(catCol);
                canvas.drawRoundRect(leftBound, barTop, leftBound + aw, barTop + barH, barH / 2f, barH / 2f, fillP);
                rowY += rowHeight;
            }
        }
    }
}
