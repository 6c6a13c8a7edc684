/*
 * Draws a treemap of DiskNode rectangles and turns touches on it into Callbacks events. setData
 * stores the data and settings, clears the selection and asks LayoutEngine.computeTreemap for a
 * fresh list of rects; onSizeChanged repeats that layout step. onDraw walks that list in order,
 * painting fill, accents, border and labels for each rect. The gesture listener finds the touched
 * rect with hitTest and updates selectedRect, which onDraw then highlights. Every rebuild replaces
 * the rect objects, so the selection is cleared each time.
 */
package com.landelin.mydisk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Size-proportional treemap of nested folders and files with tap zoom,
 * double-tap parent reveal, and context actions.
 */
public final class TreemapView extends View {

    /**
     * Tap on a non-group folder, or on a group nested below rootNode, calls onZoomFolder. Tapping
     * a file or a top-level group, or any long press, calls onSelectNode. A second tap on the
     * selected file, or a long press, calls onContextActions. Double-tapping a file that has a
     * parent calls onJumpToParent.
     */
    public interface Callbacks {
        void onZoomFolder(DiskNode folder);
        void onSelectNode(DiskNode node);
        void onContextActions(DiskNode node);
        void onJumpToParent(DiskNode file);
    }

    private DiskNode rootNode;
    private DiskNode scanRoot;
    private AppTheme theme = AppTheme.DARK;
    private String filterMode = "all";
    private boolean isScanning = false;
    /**
     * When non-null, changes the empty-state message and adds each node's path relative to
     * scanRoot to its size line.
     */
    private LayoutEngine.GlobalSearchResult globalResult;

    /**
     * Replaced wholesale by rebuildLayout. Later entries are drawn over earlier ones and also win
     * hit-test ties.
     */
    private List<LayoutEngine.TreemapRect> rects = new ArrayList<>();
    /**
     * Compared by reference against entries of rects, so it only stays meaningful until the next
     * rebuild.
     */
    private LayoutEngine.TreemapRect selectedRect;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pillBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint hdrPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint leafPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint monoPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint pillTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint emptyPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dash pattern of 4dp on and 2.5dp off, built once and reused for unselected file borders.
     */
    private final DashPathEffect fileDash;

    private final GestureDetector gestureDetector;
    private Callbacks callbacks;

    public TreemapView(Context ctx, Callbacks cb) {
        super(ctx);
        this.callbacks = cb;
        strokePaint.setStyle(Paint.Style.STROKE);
        sheenPaint.setStyle(Paint.Style.STROKE);
        sheenPaint.setStrokeWidth(AppTheme.dpf(ctx, 1f));
        fileDash = new DashPathEffect(new float[]{
                AppTheme.dpf(ctx, 4f),
                AppTheme.dpf(ctx, 2.5f)
        }, 0f);

        hdrPaint.setTextSize(AppTheme.spf(ctx, 12f));
        hdrPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        leafPaint.setTextSize(AppTheme.spf(ctx, 11.5f));
        leafPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

        monoPaint.setTextSize(AppTheme.spf(ctx, 10.5f));
        monoPaint.setTypeface(Typeface.MONOSPACE);

        pillTextPaint.setTextSize(AppTheme.spf(ctx, 9f));
        pillTextPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        pillTextPaint.setColor(Color.WHITE);
        pillTextPaint.setTextAlign(Paint.Align.CENTER);

        emptyPaint.setTextSize(AppTheme.spf(ctx, 14f));
        emptyPaint.setTextAlign(Paint.Align.CENTER);

        gestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) { return true; }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                LayoutEngine.TreemapRect hit = hitTest(e.getX(), e.getY());
                if (hit == null) return false;
                if (hit.node.isDir && !hit.node.isGroup) {
                    if (callbacks != null) callbacks.onZoomFolder(hit.node);
                } else if (hit.node.isGroup) {
                    selectedRect = hit;
                    invalidate();
                    if (callbacks != null) {
                        if (hit.node.parent == null || hit.node.parent == rootNode) {
                            callbacks.onSelectNode(hit.node);
                        } else {
                            callbacks.onZoomFolder(hit.node.parent);
                        }
                    }
                } else {
                    // A second tap on the already selected file opens its context actions.
                    boolean alreadySelected = hit == selectedRect;
                    selectedRect = hit;
                    invalidate();
                    if (callbacks != null) {
                        callbacks.onSelectNode(hit.node);
                        if (alreadySelected) {
                            callbacks.onContextActions(hit.node);
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                LayoutEngine.TreemapRect hit = hitTest(e.getX(), e.getY());
                // Only files with a parent qualify. Returning false on anything else lets the
                // event go unhandled.
                if (hit == null || hit.node.isDir || hit.node.isGroup || hit.node.parent == null) return false;
                if (callbacks != null) callbacks.onJumpToParent(hit.node);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                LayoutEngine.TreemapRect hit = hitTest(e.getX(), e.getY());
                // Unlike a single tap, a long press on a folder selects it and opens actions
                // instead of zooming.
                if (hit != null && !hit.node.isGroup) {
                    selectedRect = hit;
                    invalidate();
                    if (callbacks != null) {
                        callbacks.onSelectNode(hit.node);
                        callbacks.onContextActions(hit.node);
                    }
                }
            }
        });
    }

    /**
     * All fields are assigned before rebuildLayout runs, because the layout reads rootNode,
     * filterMode and globalResult.
     */
    public void setData(DiskNode rootNode, DiskNode scanRoot, String filterMode,
                        AppTheme theme, boolean isScanning,
                        LayoutEngine.GlobalSearchResult globalResult) {
        this.rootNode = rootNode;
        this.scanRoot = scanRoot;
        this.filterMode = filterMode;
        this.theme = theme;
        this.isScanning = isScanning;
        this.globalResult = globalResult;
        selectedRect = null;
        rebuildLayout();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        rebuildLayout();
    }

    /**
     * Leaves rects empty when there is no root or the view is under 20px in either direction. The
     * treemap is inset 8dp on every side. For example, a 1080px width at density 3 gives a 24px
     * pad and a 1032px layout width. The remaining arguments are passed through unchanged.
     */
    private void rebuildLayout() {
        rects.clear();
        selectedRect = null;
        int w = getWidth();
        int h = getHeight();
        if (rootNode == null || w < 20 || h < 20) return;
        Context ctx = getContext();
        float pad = AppTheme.dpf(ctx, 8f);
        float hdr = AppTheme.dpf(ctx, 24f);
        float innerPad = AppTheme.dpf(ctx, 4.5f);
        rects = LayoutEngine.computeTreemap(rootNode, pad, pad, w - pad * 2, h - pad * 2,
                filterMode, 3, hdr, innerPad, globalResult);
    }

    /** Returns the deepest rect containing the point, or null. */
    private LayoutEngine.TreemapRect hitTest(float px, float py) {
        // Linear scan with inclusive edges. Because of the >= on depth, a deeper rect beats its
        // ancestors, and among equal depths the later rect wins.
        LayoutEngine.TreemapRect best = null;
        for (LayoutEngine.TreemapRect r : rects) {
            if (px >= r.x && px <= r.x + r.w && py >= r.y && py <= r.y + r.h) {
                if (best == null || r.depth >= best.depth) best = r;
            }
        }
        return best;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the detector does not consume still reach the default View handling.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Context ctx = getContext();
        float W = getWidth(), H = getHeight();
        canvas.drawColor(theme.bg);

        if (rootNode == null) return;

        // Covers an empty layout from scanning, from a global search with no matches, or from a
        // folder with nothing of non-zero size.
        if (rects.isEmpty()) {
            String msg;
            if (isScanning) msg = "Scanning " + rootNode.path + "\u2026";
            else if (globalResult != null) {
                String root = scanRoot != null ? scanRoot.name : "storage";
                msg = "No folders or files across " + root + " match \"" + globalResult.query + "\".";
            } else {
                msg = "This folder contains no non-zero files or subfolders.";
            }
            emptyPaint.setColor(theme.muted);
            canvas.drawText(msg, W / 2f, H / 2f, emptyPaint);
            return;
        }

        boolean isDark = theme.isDark;
        float hairline = AppTheme.dpf(ctx, 1f);
        float hdrH = AppTheme.dpf(ctx, 22f);
        float stripeW = AppTheme.dpf(ctx, 3.5f);
        float sheenStep = AppTheme.dpf(ctx, 11f);
        RectF fillRect = new RectF();
        RectF pillRect = new RectF();
        Path rectPath = new Path();

        for (LayoutEngine.TreemapRect r : rects) {
            DiskNode n = r.node;
            // Insets each rect by 2.5dp at depth 1 and 1.5dp deeper down, so the outlines of
            // nested rects sit inside their parent's. Rects under 3px after the inset are skipped
            // entirely.
            float gap = AppTheme.dpf(ctx, r.depth == 1 ? 2.5f : 1.5f);
            fillRect.set(r.x + gap, r.y + gap, r.x + r.w - gap, r.y + r.h - gap);
            float dw = fillRect.width(), dh = fillRect.height();
            if (dw < 3f || dh < 3f) continue;
            // Corner radius is 8dp, 6dp or 4dp by depth, capped at 40% of the smaller side. For
            // example, a 20x10px rect is capped at a radius of 4px.
            float radius = Math.min(
                    AppTheme.dpf(ctx, r.depth == 1 ? 8f : (r.depth == 2 ? 6f : 4f)),
                    Math.min(dw / 2.5f, dh / 2.5f));
            rectPath.reset();
            rectPath.addRoundRect(fillRect, radius, radius, Path.Direction.CW);

            boolean isLeaf = !n.isDir && !n.isGroup;
            boolean isSelected = r == selectedRect;
            // Groups use the muted color. Others cycle the palette by topIndex, so with 8 colors a
            // topIndex of 10 picks entry 2.
            int baseColor = n.isGroup
                    ? theme.muted
                    : theme.folderPalette[r.topIndex % theme.folderPalette.length];
            int topAlpha, bottomAlpha, strokeColor;

            // Alphas run from 0 to 255. Groups are faint and fixed. Files are the strongest.
            // Folders with drawn children are the faintest so their contents stand out. Childless
            // folders sit in between. Selection raises each value.
            if (n.isGroup) {
                topAlpha = isDark ? 56 : 38;
                bottomAlpha = isDark ? 30 : 20;
                strokeColor = AppTheme.withAlpha(theme.borderStrong, 185);
            } else if (isLeaf) {
                topAlpha = isDark ? (isSelected ? 120 : 84) : (isSelected ? 90 : 62);
                bottomAlpha = isDark ? (isSelected ? 80 : 54) : (isSelected ? 58 : 36);
                strokeColor = AppTheme.withAlpha(baseColor, isSelected ? 235 : 160);
            } else if (r.hasRenderedChildren) {
                topAlpha = isDark ? (isSelected ? 58 : 38) : (isSelected ? 44 : 26);
                bottomAlpha = isDark ? (isSelected ? 34 : 20) : (isSelected ? 24 : 14);
                strokeColor = AppTheme.withAlpha(baseColor, isSelected ? 225 : 140);
            } else {
                topAlpha = isDark ? (isSelected ? 104 : 70) : (isSelected ? 80 : 52);
                bottomAlpha = isDark ? (isSelected ? 66 : 42) : (isSelected ? 48 : 28);
                strokeColor = AppTheme.withAlpha(baseColor, isSelected ? 225 : 140);
            }

            // Vertical gradient of the same color, from topAlpha at the top to bottomAlpha at the
            // bottom. The shader is cleared afterwards because a set shader overrides the plain
            // colors later used with fillPaint for stripes and header bands.
            fillPaint.setShader(new LinearGradient(fillRect.left, fillRect.top,
                    fillRect.left, fillRect.bottom,
                    AppTheme.withAlpha(baseColor, topAlpha),
                    AppTheme.withAlpha(baseColor, bottomAlpha), Shader.TileMode.CLAMP));
            canvas.drawPath(rectPath, fillPaint);
            fillPaint.setShader(null);

            if (isLeaf) {
                // Files at least 22dp by 16dp get faint diagonal lines every 11dp and a 3.5dp
                // accent stripe on the left, all clipped to the rounded shape. Starting dh to the
                // left and ending dh to the right makes each line rise at 45 degrees and cover
                // every corner.
                if (dw >= hairline * 22f && dh >= hairline * 16f) {
                    canvas.save();
                    canvas.clipPath(rectPath);
                    sheenPaint.setColor(AppTheme.withAlpha(baseColor, isDark ? 24 : 28));
                    for (float x = fillRect.left - dh; x < fillRect.right + dh; x += sheenStep) {
                        canvas.drawLine(x, fillRect.bottom, x + dh, fillRect.top, sheenPaint);
                    }
                    fillPaint.setColor(AppTheme.withAlpha(baseColor, 232));
                    canvas.drawRect(fillRect.left, fillRect.top, fillRect.left + stripeW, fillRect.bottom, fillPaint);
                    canvas.restore();
                }
            } else if (n.isDir && !n.isGroup && r.hasRenderedChildren && dw >= hairline * 48f) {
                canvas.save();
                canvas.clipPath(rectPath);
                fillPaint.setColor(AppTheme.withAlpha(baseColor, isDark ? 68 : 48));
                canvas.drawRect(fillRect.left, fillRect.top, fillRect.right, fillRect.top + hdrH, fillPaint);
                canvas.restore();
            }

            // Selected rects get a doubled stroke in fg (dark theme) or accent (light theme). Only
            // unselected files wider and taller than 20dp get the dashed border.
            strokePaint.setColor(isSelected ? (isDark ? theme.fg : theme.accent) : strokeColor);
            strokePaint.setStrokeWidth(isSelected ? hairline * 2f : hairline);
            strokePaint.setPathEffect(isLeaf && !isSelected && dw > hairline * 20f && dh > hairline * 20f
                    ? fileDash : null);
            canvas.drawPath(rectPath, strokePaint);

            // No labels are drawn on rects under 46dp wide or 22dp tall.
            if (dw < hairline * 46f || dh < hairline * 22f) continue;
            float pad = AppTheme.dpf(ctx, isLeaf ? 9f : 7.5f);

            // Folders with drawn children show only a header line, with the name at the left and
            // the size right-aligned. The size appears only when the width exceeds its text width
            // plus 68dp. Otherwise the name gets all but 8dp of the remaining width.
            if (r.hasRenderedChildren) {
                String sz = DiskNode.formatBytes(n.size);
                float szW = monoPaint.measureText(sz) + AppTheme.dpf(ctx, 12f);
                boolean showSize = dw > szW + AppTheme.dpf(ctx, 56f);
                float nameMax = dw - pad - (showSize ? szW : AppTheme.dpf(ctx, 8f));
                hdrPaint.setColor(theme.fg);
                String lbl = TextUtils.ellipsize(n.name, hdrPaint, nameMax, TextUtils.TruncateAt.END).toString();
                // 68% of the 22dp header puts the baseline about 15dp below the top.
                float baseline = fillRect.top + hdrH * 0.68f;
                canvas.drawText(lbl, fillRect.left + pad, baseline, hdrPaint);
                if (showSize) {
                    monoPaint.setColor(theme.muted);
                    monoPaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(sz, fillRect.right - AppTheme.dpf(ctx, 7f), baseline, monoPaint);
                    // Restored because the same paint draws left-aligned size lines for other
                    // rects later in the loop.
                    monoPaint.setTextAlign(Paint.Align.LEFT);
                }
                continue;
            }

            float pillSpace = 0f;
            // Files at least 110dp by 38dp that have an extension get a badge in the top-right
            // corner. The badge shows the extension without its first character, uppercased and
            // cut to 5 characters. It is the text width plus 11dp wide and 16dp tall.
            if (isLeaf && !n.extension.isEmpty() && dw >= 110f * hairline && dh >= 38f * hairline) {
                String ext = n.extension.substring(1).toUpperCase(Locale.ROOT);
                if (ext.length() > 5) ext = ext.substring(0, 5);
                float tw = pillTextPaint.measureText(ext) + AppTheme.dpf(ctx, 11f);
                float ph = AppTheme.dpf(ctx, 16f);
                pillRect.set(
                        fillRect.right - tw - AppTheme.dpf(ctx, 6f),
                        fillRect.top + AppTheme.dpf(ctx, 5.5f),
                        fillRect.right - AppTheme.dpf(ctx, 6f),
                        fillRect.top + AppTheme.dpf(ctx, 5.5f) + ph);
                pillBgPaint.setColor(AppTheme.withAlpha(baseColor, isDark ? 200 : 175));
                canvas.drawRoundRect(pillRect, AppTheme.dpf(ctx, 5f), AppTheme.dpf(ctx, 5f), pillBgPaint);
                // Moves the baseline by half the ascent-plus-descent, so the glyphs sit centered
                // in the badge.
                float py = pillRect.centerY() - (pillTextPaint.descent() + pillTextPaint.ascent()) / 2f;
                canvas.drawText(ext, pillRect.centerX(), py, pillTextPaint);
                // Keeps the name clear of the badge, with 11dp to spare.
                pillSpace = tw + AppTheme.dpf(ctx, 11f);
            }

            // Top-level rects use the bold header paint and deeper ones use the regular leaf
            // paint.
            TextPaint namePaint = r.depth == 1 ? hdrPaint : leafPaint;
            namePaint.setColor(theme.fg);
            float nameMax = dw - pad - pillSpace - AppTheme.dpf(ctx, 7f);
            // The width is clamped to zero because a wide badge can push nameMax negative.
            String name = TextUtils.ellipsize(n.name, namePaint, Math.max(0f, nameMax),
                    TextUtils.TruncateAt.END).toString();
            float baseY = fillRect.top + AppTheme.dpf(ctx, 16f);
            canvas.drawText(name, fillRect.left + pad, baseY, namePaint);

            // Size line sits 15dp below the name and only on rects at least 36dp tall. During a
            // global search, rects at least 140dp wide also append the node's relative parent path
            // after a middle dot, when that path is non-empty.
            if (dh >= 36f * hairline) {
                String sz = DiskNode.formatBytes(n.size);
                if (globalResult != null && dw >= 140f * hairline) {
                    String relParent = LayoutEngine.relativeParent(n, scanRoot);
                    if (!relParent.isEmpty()) sz = sz + " \u00b7 " + relParent;
                }
                monoPaint.setColor(theme.muted);
                canvas.drawText(TextUtils.ellipsize(sz, monoPaint, Math.max(0f, dw - pad - AppTheme.dpf(ctx, 7f)),
                        TextUtils.TruncateAt.END).toString(), fillRect.left + pad, baseY + AppTheme.dpf(ctx, 15f), monoPaint);
            }
        }
    }
}
