/*
 * Draws a folder tree as nested rectangular bars and turns taps into navigation through the
 * Callbacks interface. setData stores the root, filter, theme and optional search result and asks
 * LayoutEngine.computeIcicle for the bar list; size changes re-run that layout. Every gesture
 * hit-tests the current bar list and routes the bar by kind: the root bar goes up, folders zoom
 * in, and files or groups are selected. onDraw paints each bar with theme colours whose alpha
 * depends on depth, selection and ancestry. Selection is held only as a reference into the bar
 * list, so every relayout clears it.
 */
package com.landelin.mydisk;

import android.content.Context;
import android.graphics.Canvas;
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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

// ───────────────────────────────────────────────────────────────────────────
// ICICLE VIEW — custom-drawn Marimekko canvas
// ───────────────────────────────────────────────────────────────────────────
public final class IcicleView extends View {

    /**
     * Receives every navigation request; the view never changes the tree itself. May be null, and
     * every call site checks for that.
     */
    public interface Callbacks {
        /** Tap on a file or group: select the node. */
        void onSelectNode(DiskNode node);
        /** Tap on a folder: drill into it (zoom). */
        void onZoomFolder(DiskNode folder);
        /** Tap on the current-folder bar: zoom one level up. */
        void onNavigateUp();
        /** Double tap on a file: jump to its parent. */
        void onJumpToParent(DiskNode node);
        /** Open the per-node action sheet. */
        void onContextActions(DiskNode node);
    }

    private final Callbacks callbacks;
    private final GestureDetector gestureDetector;

    /**
     * Null until setData runs; while it is null, onDraw paints only the background and the layout
     * stays empty.
     */
    private DiskNode rootNode;
    private AppTheme theme = AppTheme.DARK;
    private String filterMode = "all";
    /**
     * Non-null while a search is active. It changes the root bar's title, the empty-result message
     * and the percentage denominator.
     */
    private LayoutEngine.GlobalSearchResult globalResult;
    private List<LayoutEngine.IcicleBar> bars = new ArrayList<>();
    /**
     * Compared by reference with bars from hitTest, so it must point into the current bars list.
     * Both setData and rebuildLayout reset it.
     */
    private LayoutEngine.IcicleBar selectedBar;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint monoPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint emptyPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Built once because its lengths depend only on screen density.
     */
    private final DashPathEffect fileDash;

    public IcicleView(Context context, Callbacks callbacks) {
        super(context);
        this.callbacks = callbacks;

        // Files are drawn with a dashed outline instead of a flat stroke, which
        // makes them distinguishable from folders at a glance.
        strokePaint.setStyle(Paint.Style.STROKE);
        sheenPaint.setStyle(Paint.Style.STROKE);
        sheenPaint.setStrokeWidth(AppTheme.dpf(context, 1));
        // About 4dp dash and 2.5dp gap, scaled to the device.
        fileDash = new DashPathEffect(new float[]{
                AppTheme.dpf(context, 4), AppTheme.dpf(context, 2.5f)}, 0);

        titlePaint.setTextSize(AppTheme.spf(context, 12));
        titlePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        monoPaint.setTextSize(AppTheme.spf(context, 10.5f));
        monoPaint.setTypeface(Typeface.MONOSPACE);
        emptyPaint.setTextSize(AppTheme.spf(context, 14));
        emptyPaint.setTextAlign(Paint.Align.CENTER);

        gestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        // Returning true claims the gesture; without it GestureDetector would not
                        // report the later tap, double-tap and long-press events.
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        // Fires only once the double-tap timeout has passed, so a double tap does
                        // not also run this single-tap path.
                        LayoutEngine.IcicleBar bar = hitTest(e.getX(), e.getY());
                        if (bar == null) return false;
                        if (bar.isRoot) {
                            if (IcicleView.this.callbacks != null) IcicleView.this.callbacks.onNavigateUp();
                        } else if (bar.node.isDir && !bar.node.isGroup) {
                            if (IcicleView.this.callbacks != null) IcicleView.this.callbacks.onZoomFolder(bar.node);
                        } else {
                            // Read before selectedBar changes, so a second single tap on the same
                            // bar is detected and opens the action sheet.
                            boolean already = bar == selectedBar;
                            selectedBar = bar;
                            invalidate();
                            if (IcicleView.this.callbacks != null) {
                                IcicleView.this.callbacks.onSelectNode(bar.node);
                                // A second tap on an already-selected file
                                // opens its context-action sheet.
                                if (already && !bar.node.isGroup) {
                                    IcicleView.this.callbacks.onContextActions(bar.node);
                                }
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        LayoutEngine.IcicleBar bar = hitTest(e.getX(), e.getY());
                        // Only plain file bars react. Returning false for other bars leaves the
                        // event unconsumed.
                        if (bar == null || bar.isRoot || bar.node.isDir || bar.node.isGroup) return false;
                        if (bar.node.parent != null) {
                            if (IcicleView.this.callbacks != null) {
                                IcicleView.this.callbacks.onJumpToParent(bar.node);
                            }
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        LayoutEngine.IcicleBar bar = hitTest(e.getX(), e.getY());
                        // Long press on a folder selects it and opens actions; groups and the root
                        // bar are ignored.
                        if (bar == null || bar.isRoot || bar.node.isGroup) return;
                        selectedBar = bar;
                        invalidate();
                        if (IcicleView.this.callbacks != null) {
                            IcicleView.this.callbacks.onSelectNode(bar.node);
                            IcicleView.this.callbacks.onContextActions(bar.node);
                        }
                    }
                });
    }

    /** Provide fresh data and re-run layout. */
    public void setData(DiskNode root, String filterMode, AppTheme theme,
                        LayoutEngine.GlobalSearchResult globalResult) {
        this.rootNode = root;
        this.filterMode = filterMode;
        this.theme = theme;
        this.globalResult = globalResult;
        // The old bar objects are replaced by the new layout, so a kept reference would never
        // match again.
        this.selectedBar = null;
        rebuildLayout();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rebuildLayout();
    }

    private void rebuildLayout() {
        bars.clear();
        selectedBar = null;
        int w = getWidth(), h = getHeight();
        // Skips layout until the view has a root and at least 20 pixels each way. Before the first
        // measure the size is 0, and onSizeChanged will call this again.
        if (rootNode == null || w < 20 || h < 20) return;
        float pad = AppTheme.dpf(getContext(), 10);
        float gap = AppTheme.dpf(getContext(), 7);
        float minBar = AppTheme.dpf(getContext(), 9);
        // The layout area is the view minus a 10dp inset on every side, with 7dp gaps and a 9dp
        // minimum bar size, all scaled to the screen.
        bars = LayoutEngine.computeIcicle(rootNode, pad, pad,
                w - 2 * pad, h - 2 * pad, filterMode,
                5, gap, globalResult, minBar);
    }

    /**
     * Edges are inclusive, and the first bar in list order wins where bars overlap or touch.
     */
    private LayoutEngine.IcicleBar hitTest(float x, float y) {
        for (LayoutEngine.IcicleBar bar : bars) {
            if (x >= bar.x && x <= bar.x + bar.w && y >= bar.y && y <= bar.y + bar.h) return bar;
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Unhandled events fall back to View's default handling.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Context ctx = getContext();
        float w = getWidth(), h = getHeight();
        canvas.drawColor(theme.bg);
        if (rootNode == null) return;

        // A search that produces at most one bar is shown as a centred no-match message instead of
        // the bar diagram.
        if (bars.size() <= 1 && globalResult != null) {
            emptyPaint.setColor(theme.muted);
            canvas.drawText("No folders or files match \"" + globalResult.query + "\".",
                    w / 2, h / 2, emptyPaint);
            return;
        }

        // The percentage denominator is the search total when one is present, otherwise the root
        // size. It is clamped to at least 1 to avoid dividing by zero for an empty root.
        long total = globalResult != null && globalResult.totalBytes > 0
                ? globalResult.totalBytes : Math.max(rootNode.size, 1);
        boolean dark = theme.isDark;
        float bw = AppTheme.dpf(ctx, 1);
        float sheenSpacing = AppTheme.dpf(ctx, 11);

        // Ancestors of the selected node get a subtle highlight
        Set<DiskNode> ancestors = null;
        // The set includes the selected node itself and every node above it. emphasized below
        // excludes the root bar.
        if (selectedBar != null) ancestors = new HashSet<>(selectedBar.node.ancestors());

        RectF rect = new RectF();
        Path clip = new Path();

        for (LayoutEngine.IcicleBar bar : bars) {
            DiskNode node = bar.node;
            // Insets the bar horizontally by a stroke width: 1.4dp, reduced to a quarter of what
            // remains after 2dp on narrow bars. At 2 px per dp, a 10 px bar gives min(2.8, 1.5) =
            // 1.5, leaving a 7 px rectangle.
            float strokeW = Math.min(bw * 1.4f, Math.max(0, bar.w - bw * 2) * 0.25f);
            rect.set(bar.x + strokeW, bar.y, bar.x + bar.w - strokeW, bar.y + bar.h);
            float rw = rect.width(), rh = rect.height();
            // Bars narrower than 1.5 px or shorter than 6 px are skipped completely; they cannot
            // be drawn, but hitTest still finds them.
            if (rw < 1.5f || rh < 6) continue;

            // The corner radius is at most 8dp and at most 40% of the shorter side, so small bars
            // stay rounded without the corners overlapping.
            float radius = Math.min(AppTheme.dpf(ctx, 8), Math.min(rw / 2.5f, rh / 2.5f));
            clip.reset();
            clip.addRoundRect(rect, radius, radius, Path.Direction.CW);

            boolean isFile = !node.isDir && !node.isGroup;
            boolean selected = bar == selectedBar;
            boolean emphasized = !bar.isRoot && ancestors != null && ancestors.contains(node);

            int fillTop, fillBot, stroke;
            int accent;
            if (bar.isRoot) {
                accent = theme.accent;
                fillTop = theme.surfaceAlt;
                fillBot = theme.surface;
                stroke = selected ? theme.accent : theme.borderStrong;
            } else if (node.isGroup) {
                accent = theme.muted;
                fillTop = AppTheme.withAlpha(theme.muted, 56);
                fillBot = AppTheme.withAlpha(theme.muted, 30);
                stroke = AppTheme.withAlpha(theme.borderStrong, 180);
            } else {
                // topIndex wraps around the palette, so any index picks a valid colour.
                accent = theme.folderPalette[bar.topIndex % theme.folderPalette.length];
                // Deeper nodes get progressively fainter tints
                float fade = Math.max(0.45f, 1.0f - (bar.depth - 1) * 0.14f);
                // Example: dark theme, unselected, depth 3 gives round(84 * 0.72) = 60 for the top
                // alpha.
                int topA = Math.round((dark ? (selected ? 120 : 84) : (selected ? 90 : 62)) * fade);
                int botA = Math.round((dark ? (selected ? 76 : 48) : (selected ? 52 : 34)) * fade);
                if (isFile) {
                    // Files get a denser top than folders at the same depth, capped at alpha 148.
                    topA = Math.min(148, topA + 22);
                }
                fillTop = AppTheme.withAlpha(accent, topA);
                fillBot = AppTheme.withAlpha(accent, botA);
                stroke = AppTheme.withAlpha(accent, (selected || emphasized) ? 230 : 145);
            }

            // A vertical gradient from the top colour to the bottom colour, clipped to the rounded
            // path. The shader is cleared right after so that later fills use plain colours.
            fillPaint.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                    fillTop, fillBot, Shader.TileMode.CLAMP));
            canvas.drawPath(clip, fillPaint);
            fillPaint.setShader(null);

            // Parallel beveled sheen (diagonal hatching) + left accent bar for files
            if (isFile) {
                // Hatching and the left accent bar appear only on files at least 16dp wide;
                // narrower files get just the fill and outline.
                if (rw >= bw * 16) {
                    canvas.save();
                    canvas.clipPath(clip);
                    sheenPaint.setColor(AppTheme.withAlpha(accent, dark ? 22 : 26));
                    // Each line rises rh over a run of rh, giving 45-degree strokes. Starting rh
                    // to the left and ending rh to the right ensures the clipped area is fully
                    // covered.
                    for (float x = rect.left - rh; x < rect.right + rh; x += sheenSpacing) {
                        canvas.drawLine(x, rect.bottom, x + rh, rect.top, sheenPaint);
                    }
                    fillPaint.setColor(AppTheme.withAlpha(accent, 232));
                    canvas.drawRect(rect.left, rect.top, rect.left + bw * 3.5f, rect.bottom, fillPaint);
                    canvas.restore();
                }
            } else if (bar.isRoot) {
                canvas.save();
                canvas.clipPath(clip);
                fillPaint.setColor(theme.accent);
                canvas.drawRect(rect.left, rect.top, rect.left + bw * 4.5f, rect.bottom, fillPaint);
                canvas.restore();
            } else if (node.isDir && !node.isGroup && rw >= bw * 10) {
                canvas.save();
                canvas.clipPath(clip);
                fillPaint.setColor(AppTheme.withAlpha(accent, 210));
                canvas.drawRect(rect.left, rect.top, rect.right, rect.top + bw * 3, fillPaint);
                canvas.restore();
            }

            // Outline (dashed for files).
            strokePaint.setColor(selected ? theme.fg : stroke);
            strokePaint.setStrokeWidth(selected ? bw * 2.0f : (emphasized ? bw * 1.5f : bw));
            // Dashes appear only on unselected files wider than 16dp; the effect is cleared for
            // every other bar because the paint is shared.
            strokePaint.setPathEffect(isFile && !selected && rw > bw * 16 ? fileDash : null);
            canvas.drawPath(clip, strokePaint);

            // Labels (hidden when too small)
            if (rw >= bw * 48) {
                float tx = AppTheme.dpf(ctx, 11);
                float maxText = rw - tx - AppTheme.dpf(ctx, 8);
                String title;
                if (bar.isRoot) {
                    if (globalResult != null) {
                        // During a search the root bar acts as the clear-search control; otherwise
                        // it offers going up, or shows "Root" when there is no parent.
                        title = "× Clear Search  ·  " + node.name;
                    } else {
                        String prefix = node.parent != null ? "↑ Up to Parent  ·  " : "Root  ·  ";
                        title = prefix + node.path;
                    }
                } else {
                    title = node.name;
                }
                titlePaint.setColor(theme.fg);
                String titleFit = TextUtils.ellipsize(title, titlePaint, maxText, TextUtils.TruncateAt.END).toString();
                // Bars at least 44dp tall get a title plus a size line; shorter bars get only the
                // title, centred vertically.
                if (rh >= bw * 44) {
                    float cy = rect.centerY();
                    canvas.drawText(titleFit, rect.left + tx, cy - AppTheme.dpf(ctx, 3), titlePaint);
                    // The share is node size over total, e.g. 250 MB of 1000 MB gives "250 MB
                    // (25.0%)".
                    String sub = String.format(Locale.US, "%s (%.1f%%)",
                            DiskNode.formatBytes(node.size), (node.size / (double) total) * 100.0);
                    // The extension check guarantees substring(1) has a character to drop, so
                    // ".pdf" becomes "PDF". It is added only when at least 115dp of text room is
                    // available.
                    if (isFile && !node.extension.isEmpty() && maxText >= bw * 115) {
                        // Files also show their extension.
                        sub += " · " + node.extension.substring(1).toUpperCase(Locale.ROOT);
                    }
                    monoPaint.setColor(theme.muted);
                    canvas.drawText(TextUtils.ellipsize(sub, monoPaint, maxText,
                                    TextUtils.TruncateAt.END).toString(),
                            rect.left + tx, cy + AppTheme.dpf(ctx, 14), monoPaint);
                } else {
                    // Ascent is negative, so subtracting half of descent plus ascent moves the
                    // baseline down so the glyphs sit centred on the rectangle's middle.
                    float cy = rect.centerY() - (titlePaint.descent() + titlePaint.ascent()) / 2;
                    canvas.drawText(titleFit, rect.left + tx, cy, titlePaint);
                }
            }
        }
    }
}
