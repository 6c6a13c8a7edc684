/*
 * Holds two fixed color palettes, dark and light, as parsed ARGB ints, and builds backgrounds,
 * ripples, tinted icons and dp/sp sizes in code. Each palette is built once, during class
 * initialization, by a factory that passes hex strings to the private constructor. The constructor
 * parses every string with Color.parseColor, so a malformed string makes class initialization
 * fail. Callers read the public fields of DARK or LIGHT and pass those ints into the static
 * helpers, which share no state with the instances.
 */
package com.landelin.mydisk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Theme tokens with programmatic Drawable rendering.
 *
 * <p>Instances of this class are immutable snapshots of a palette. {@link #DARK} and {@link #LIGHT}
 * are the built-in instances. All Drawables / Ripples are produced on demand in code, so no XML
 * resources are required.
 *
 * <ul>
 *   <li><b>Dark</b>: deep slate-blue base (#090C12) with layered surfaces and a blue accent.</li>
 *   <li><b>Light</b>: neutral base (#F1F4F9), white surfaces and a deep-blue accent.</li>
 * </ul>
 */
public final class AppTheme {

    /**
     * DARK is created before LIGHT. Both exist as soon as the class is initialized and are never
     * reassigned.
     */
    public static final AppTheme DARK = createDark();
    public static final AppTheme LIGHT = createLight();

    // background & surfaces
    public final int bg;
    public final int surface;
    public final int surfaceAlt;
    public final int toolbarBg;
    public final int hoverBg;
    public final int pillBg;
    public final int border;
    public final int borderStrong;

    // text
    public final int fg;
    public final int muted;

    // accent
    public final int accent;
    public final int accentEnd;    // gradient end
    public final int accentFg;

    // semantic
    public final int danger;
    public final int success;
    public final int warning;

    // categorical palettes
    public final int[] folderPalette;
    /**
     * Keyed by category strings such as "video" or "code". Read it through categoryColor so that
     * unknown keys get a fallback.
     */
    public final Map<String, Integer> categoryColors;

    public final boolean isDark;
    public final String name;

    private AppTheme(
            String name, boolean isDark,
            String bgHex, String toolbarBgHex, String surfaceHex, String surfaceAltHex,
            String hoverBgHex, String pillBgHex, String borderHex, String borderStrongHex,
            String fgHex, String mutedHex, String accentHex, String accentEndHex,
            String accentFgHex, String dangerHex, String successHex, String warningHex,
            String[] folderHex, Map<String, String> catHex) {
        this.name = name;
        this.isDark = isDark;
        this.bg = Color.parseColor(bgHex);
        this.toolbarBg = Color.parseColor(toolbarBgHex);
        this.surface = Color.parseColor(surfaceHex);
        this.surfaceAlt = Color.parseColor(surfaceAltHex);
        this.hoverBg = Color.parseColor(hoverBgHex);
        this.pillBg = Color.parseColor(pillBgHex);
        this.border = Color.parseColor(borderHex);
        this.borderStrong = Color.parseColor(borderStrongHex);
        this.fg = Color.parseColor(fgHex);
        this.muted = Color.parseColor(mutedHex);
        this.accent = Color.parseColor(accentHex);
        this.accentEnd = Color.parseColor(accentEndHex);
        this.accentFg = Color.parseColor(accentFgHex);
        this.danger = Color.parseColor(dangerHex);
        this.success = Color.parseColor(successHex);
        this.warning = Color.parseColor(warningHex);
        // Folder colors keep the order of the hex array, so input index i becomes palette index i.
        // An empty array gives an empty palette.
        this.folderPalette = new int[folderHex.length];
        for (int i = 0; i < folderHex.length; i++) {
            this.folderPalette[i] = Color.parseColor(folderHex[i]);
        }
        // Parsed values go into a new map, so later changes to the caller's string map do not
        // reach this theme.
        this.categoryColors = new HashMap<>();
        for (Map.Entry<String, String> e : catHex.entrySet()) {
            this.categoryColors.put(e.getKey(), Color.parseColor(e.getValue()));
        }
    }

    /**
     * Looks the key up in categoryColors and falls back to the muted text color. For example,
     * "video" returns the palette's video color, while "unknown" or null returns muted.
     */
    public int categoryColor(String key) {
        Integer c = categoryColors.get(key);
        return c != null ? c : muted;
    }

    // ═══════ Dark palette ═══════
    private static AppTheme createDark() {
        // The "folder" key matches the category the scanner assigns to directory nodes. The other
        // keys are looked up through categoryColor.
        Map<String, String> cat = new HashMap<>();
        cat.put("folder", "#3B82F6");
        cat.put("video", "#EC4899");
        cat.put("audio", "#A855F7");
        cat.put("image", "#06B6D4");
        cat.put("archive", "#F59E0B");
        cat.put("code", "#10B981");
        cat.put("document", "#6366F1");
        cat.put("executable", "#F97316");
        cat.put("other", "#64748B");
        // Arguments are positional and must follow the constructor's order: name and dark flag,
        // then bg, toolbarBg, surface, surfaceAlt, hoverBg, pillBg, border, borderStrong, fg,
        // muted, accent, accentEnd, accentFg, danger, success, warning, folder palette, category
        // map. Note that toolbarBg comes before surface, unlike the field order.
        return new AppTheme(
                "dark", true,
                // background stack — deep slate
                "#090C12", "#0E131D", "#121826", "#182032",
                "#1F2940", "#0A0E16",
                "#1E2738", "#2F3E59",
                // text
                "#F1F5F9", "#8B9BB4",
                // accent (blue → indigo gradient)
                "#3B82F6", "#6366F1", "#FFFFFF",
                // semantic
                "#F43F5E", "#10B981", "#F59E0B",
                // folder palette — saturated, readable on dark surfaces
                new String[]{"#3B82F6", "#10B981", "#F59E0B", "#8B5CF6", "#EC4899",
                        "#06B6D4", "#F97316", "#6366F1", "#14B8A6", "#84CC16"},
                cat);
    }

    // ═══════ Light palette ═══════
    private static AppTheme createLight() {
        // Uses the same nine category keys as the dark palette, so categoryColor resolves the same
        // names in both themes.
        Map<String, String> cat = new HashMap<>();
        cat.put("folder", "#2563EB");
        cat.put("video", "#DB2777");
        cat.put("audio", "#9333EA");
        cat.put("image", "#0891B2");
        cat.put("archive", "#D97706");
        cat.put("code", "#059669");
        cat.put("document", "#4F46E5");
        cat.put("executable", "#EA580C");
        cat.put("other", "#475569");
        // Uses the same positional order as the dark factory. Swapping two hex strings here
        // silently swaps two theme roles rather than failing.
        return new AppTheme(
                "light", false,
                // background stack — soft gray
                "#F1F4F9", "#FFFFFF", "#FFFFFF", "#F8FAFC",
                "#EAF0F8", "#EEF2F7",
                "#DFE6F0", "#C5D1E2",
                // text
                "#0F172A", "#5B6B82",
                // accent (royal blue → indigo gradient)
                "#2563EB", "#4F46E5", "#FFFFFF",
                // semantic
                "#E11D48", "#059669", "#D97706",
                // folder palette — vivid, distinct
                new String[]{"#2563EB", "#059669", "#D97706", "#7C3AED", "#DB2777",
                        "#0891B2", "#EA580C", "#4F46E5", "#0D9488", "#65A30D"},
                cat);
    }

    // ═══════ Drawable & metric helpers ═══════

    public static int dp(Context ctx, float value) {
        // Converts dp to whole pixels using the display density, rounding to the nearest integer.
        // At density 2.0, dp(ctx, 1.5) gives 3 and dp(ctx, 0.2) gives 0.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, ctx.getResources().getDisplayMetrics()));
    }

    /**
     * Same conversion as dp but without rounding, for APIs that take float pixels such as corner
     * radii.
     */
    public static float dpf(Context ctx, float value) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, ctx.getResources().getDisplayMetrics());
    }

    /**
     * Converts sp to pixels, which applies the user's font scale as well as density.
     */
    public static float spf(Context ctx, float value) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, value, ctx.getResources().getDisplayMetrics());
    }

    /**
     * Builds a new rounded rectangle on each call, so a caller can change the returned drawable
     * without affecting other views.
     */
    public static Drawable roundedBg(
            Context ctx, int fillColor, int strokeColor, float strokeWidthDp, float cornerDp) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(fillColor);
        gd.setCornerRadius(dpf(ctx, cornerDp));
        // A stroke is drawn only when the width is positive and the stroke color is not fully
        // transparent. The pixel width is at least 1, so a 0.2dp stroke at density 2.0 still draws
        // 1px.
        if (strokeWidthDp > 0 && Color.alpha(strokeColor) > 0) {
            gd.setStroke(Math.max(1, dp(ctx, strokeWidthDp)), strokeColor);
        }
        return gd;
    }

    /** Rippled, rounded background used by interactive controls. */
    public static Drawable rippleRounded(
            Context ctx, int fillColor, int strokeColor, float strokeWidthDp, float cornerDp,
            int rippleColor) {
        // The rounded shape is the ripple's content and no mask is given, so the ripple is clipped
        // to that shape.
        Drawable bg = roundedBg(ctx, fillColor, strokeColor, strokeWidthDp, cornerDp);
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), bg, null);
    }

    /** Left-to-right gradient-filled pill with a translucent white ripple. */
    public static Drawable gradientPill(Context ctx, int start, int end, float cornerDp) {
        // The gradient runs from start at the left edge to end at the right edge, for example
        // accent to accentEnd.
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[] { start, end });
        gd.setCornerRadius(dpf(ctx, cornerDp));
        // The ripple is white at alpha 60 of 255, which keeps it visible over either end of the
        // gradient.
        return new RippleDrawable(ColorStateList.valueOf(Color.argb(60, 255, 255, 255)), gd, null);
    }

    /** Tints a drawable resource and sizes it to a square of {@code sizeDp}. */
    public static Drawable tintedIcon(Context ctx, int resId, int color, int sizeDp) {
        // Returns null when the resource gives no drawable, so callers must handle null.
        Drawable d = ctx.getDrawable(resId);
        if (d == null) return null;
        // mutate() gives this drawable its own state, so the tint below does not recolor other
        // drawables loaded from the same resource.
        Drawable clone = d.mutate();
        clone.setTint(color);
        int s = dp(ctx, sizeDp);
        // Explicit bounds let the icon be used where bounds are required, such as compound
        // drawables. For example, sizeDp 24 at density 3.0 gives a 72x72 square.
        clone.setBounds(0, 0, s, s);
        return clone;
    }

    /**
     * Keeps the RGB channels and replaces alpha, clamped to 0..255. withAlpha(c, 300) is opaque
     * and withAlpha(c, -5) is fully transparent.
     */
    public static int withAlpha(int color, int alpha) {
        return Color.argb(Math.max(0, Math.min(255, alpha)),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Adds delta to red, green and blue, capping each at 255 and keeping alpha. For example, red
     * 240 plus 30 gives 255, while blue 10 plus 30 gives 40.
     */
    public static int lighten(int color, int delta) {
        return Color.argb(Color.alpha(color),
                Math.min(255, Color.red(color) + delta),
                Math.min(255, Color.green(color) + delta),
                Math.min(255, Color.blue(color) + delta));
    }
}
