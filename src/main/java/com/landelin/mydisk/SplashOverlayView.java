/*
 * Shows a full-screen splash overlay that removes itself. The constructor builds a centered column
 * with the logo, title, subtitle, three accent chips and a thin progress bar, adds a label at the
 * bottom, and starts staggered entrance animations. barAnim writes the shared progress field,
 * which the anonymous bar view reads in its own onDraw; when barAnim ends, dismissNow is posted
 * 120 ms later. A tap anywhere also calls dismissNow, and the dismissed flag makes the fade-out
 * and removal from the parent happen only once. The overlay's own onDraw paints the opaque
 * background, the radial glow and two faint rings behind the children.
 */
package com.landelin.mydisk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SplashOverlayView extends FrameLayout {

    /**
     * Fraction of the bar to fill, from 0.05 to 1. It is written by barAnim's update listener and
     * read by progressBar's onDraw, both on the UI thread.
     */
    private float progress = 0f;
    private final View progressBar;
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ValueAnimator barAnim;
    /**
     * Set on the first dismissNow call so the tap path and the end-of-animation path cannot both
     * start the fade-out.
     */
    private boolean dismissed = false;

    public SplashOverlayView(Context context) {
        super(context);
        // A FrameLayout skips onDraw by default, so this flag must be cleared or the background,
        // glow and rings below would never be painted.
        setWillNotDraw(false);
        // Being clickable and focusable makes the overlay take touches instead of passing them to
        // views beneath it, and it lets the click listener set below dismiss the overlay on any
        // tap.
        setClickable(true);
        setFocusable(true);

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(AppTheme.dpf(context, 1));

        LinearLayout center = new LinearLayout(context);
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER);
        center.setPadding(AppTheme.dp(context, 32), AppTheme.dp(context, 32),
                AppTheme.dp(context, 32), AppTheme.dp(context, 32));

        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.ic_logo);
        // The logo starts invisible at 76% scale, and its entrance animation overshoots it up to
        // full size.
        logo.setScaleX(0.76f);
        logo.setScaleY(0.76f);
        logo.setAlpha(0f);
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(
                AppTheme.dp(context, 102), AppTheme.dp(context, 102));
        logoLp.setMargins(0, 0, 0, AppTheme.dp(context, 20));
        center.addView(logo, logoLp);

        TextView title = new TextView(context);
        title.setText("myDisk");
        title.setTextColor(Color.parseColor("#F1F5F9"));
        title.setTextSize(34f);
        title.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        title.setGravity(Gravity.CENTER);
        // The title and subtitle start shifted down and transparent, then slide up to a
        // translation of 0 while fading in.
        title.setTranslationY(AppTheme.dpf(context, 14));
        title.setAlpha(0f);
        center.addView(title);

        TextView sub = new TextView(context);
        sub.setText("Full-Screen Graphical Disk Analyzer");
        sub.setTextColor(Color.parseColor("#8B9BB4"));
        sub.setTextSize(13.5f);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, AppTheme.dp(context, 6), 0, AppTheme.dp(context, 22));
        sub.setTranslationY(AppTheme.dpf(context, 16));
        sub.setAlpha(0f);
        center.addView(sub, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout chips = new LinearLayout(context);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        chips.setGravity(Gravity.CENTER);
        chips.setAlpha(0f);
        // Each row holds a chip label and its accent color. The color is used at full strength for
        // the text and at alpha 30 and 130 for the values passed to AppTheme.roundedBg.
        String[][] chipData = {
            {"Treemap", "#3B82F6"},
            {"Icicle", "#10B981"},
            {"Bar + Donut", "#F59E0B"},
        };
        for (String[] chip: chipData) {
            TextView c = new TextView(context);
            c.setText(chip[0]);
            int accent = Color.parseColor(chip[1]);
            c.setTextColor(accent);
            c.setTextSize(11f);
            c.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            c.setBackground(AppTheme.roundedBg(context,
                    AppTheme.withAlpha(accent, 30),
                    AppTheme.withAlpha(accent, 130), 1, 12));
            c.setPadding(AppTheme.dp(context, 11), AppTheme.dp(context, 4),
                    AppTheme.dp(context, 11), AppTheme.dp(context, 4));
            LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            cLp.setMargins(AppTheme.dp(context, 4), 0, AppTheme.dp(context, 4), 0);
            chips.addView(c, cLp);
        }
        LinearLayout.LayoutParams chipsLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        chipsLp.setMargins(0, 0, 0, AppTheme.dp(context, 28));
        center.addView(chips, chipsLp);

        // Draws a pill-shaped track and then a gradient fill over it. A corner radius of h/2 keeps
        // both ends round whatever the fill width.
        progressBar = new View(context) {
            private final Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override
            protected void onDraw(Canvas canvas) {
                float w = getWidth(), h = getHeight();
                bp.setShader(null);
                bp.setColor(Color.parseColor("#182032"));
                canvas.drawRoundRect(0, 0, w, h, h / 2f, h / 2f, bp);
                // The fill is never narrower than the bar's height, so it always shows as at least
                // a circle. For example, with the bar 160 dp wide and 4 dp high, progress 0.05
                // gives 8 dp of fill, and any value under 0.025 would be raised to 4 dp.
                float fill = Math.max(h, w * progress);
                // The gradient runs across the full width w rather than only the fill, so each
                // color stays at a fixed place and more of it is revealed as the fill grows.
                bp.setShader(new LinearGradient(0, 0, w, 0,
                        new int[]{
                            Color.parseColor("#3B82F6"),
                            Color.parseColor("#10B981"),
                            Color.parseColor("#F59E0B")
                        },
                        new float[]{0f, 0.55f, 1f},
                        Shader.TileMode.CLAMP));
                canvas.drawRoundRect(0, 0, fill, h, h / 2f, h / 2f, bp);
                bp.setShader(null);
            }
        };
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                AppTheme.dp(context, 160), AppTheme.dp(context, 4));
        center.addView(progressBar, barLp);

        LayoutParams centerLp = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        addView(center, centerLp);

        TextView version = new TextView(context);
        version.setText("v1.0.0");
        version.setTextColor(Color.parseColor("#52637D"));
        version.setTextSize(11f);
        version.setTypeface(Typeface.MONOSPACE);
        LayoutParams vLp = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        vLp.setMargins(0, 0, 0, AppTheme.dp(context, 28));
        addView(version, vLp);

        setOnClickListener(v -> dismissNow());

        // The entrance is staggered: the logo starts at 0 ms, the bar at 150, the title at 110,
        // the subtitle at 190 and the chips at 270.
        logo.animate()
                .alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration(420)
                .setInterpolator(new OvershootInterpolator(1.25f))
                .start();
        title.animate()
                .alpha(1f).translationY(0f)
                .setStartDelay(110).setDuration(340)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        sub.animate()
                .alpha(1f).translationY(0f)
                .setStartDelay(190).setDuration(340)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        chips.animate().alpha(1f).setStartDelay(270).setDuration(320).start();

        // Starting at 0.05 makes the bar visible at once. With a 150 ms delay and a 1050 ms run,
        // the bar fills about 1.2 s after construction, and the automatic dismissal starts 120 ms
        // after that.
        barAnim = ValueAnimator.ofFloat(0.05f, 1f);
        barAnim.setDuration(1050);
        barAnim.setStartDelay(150);
        barAnim.setInterpolator(new DecelerateInterpolator(1.4f));
        barAnim.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            progressBar.invalidate();
        });
        barAnim.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // Posting with a delay keeps the full bar on screen for a moment before the
                // fade-out begins.
                SplashOverlayView.this.postDelayed(
                        SplashOverlayView.this::dismissNow, 120);
            }
        });
        barAnim.start();
    }

    /**
     * Callable from outside, more than once, and from either trigger; only the first call does
     * anything.
     */
    public void dismissNow() {
        if (dismissed) return;
        dismissed = true;
        // On a ValueAnimator, cancel() also fires onAnimationEnd. That posts one more dismissNow,
        // which returns early because dismissed is already set.
        if (barAnim != null && barAnim.isRunning()) barAnim.cancel();
        // The view fades out while growing 3%, and its listener detaches the view once the 260 ms
        // animation finishes.
        animate()
                .alpha(0f).scaleX(1.03f).scaleY(1.03f)
                .setDuration(260)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        // Checks the parent so that a view already detached, or one without a
                        // ViewGroup parent, is simply left as it is.
                        if (getParent() instanceof ViewGroup)
                            ((ViewGroup) getParent()).removeView(SplashOverlayView.this);
                    }
                })
                .start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Children are drawn after onDraw, so everything painted here lies behind the column and
        // the bottom label.
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();

        canvas.drawColor(Color.parseColor("#090C12"));

        float cx = w / 2f;
        // The glow and rings are centered horizontally and placed at 44% of the height, which is
        // above the vertical middle.
        float cy = h * 0.44f;
        // The radius is 52% of the shorter side. RadialGradient rejects a radius of 0 or less, so
        // Math.max(1f, ...) keeps a zero-sized first layout from throwing.
        float glowR = Math.min(w, h) * 0.52f;
        glowPaint.setShader(new RadialGradient(cx, cy, Math.max(1f, glowR),
                new int[]{
                    Color.argb(66, 59, 130, 246),
                    Color.argb(28, 99, 102, 241),
                    Color.TRANSPARENT
                },
                new float[]{0f, 0.55f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, glowR, glowPaint);
        glowPaint.setShader(null);

        // Two rings with fixed dp radii of 92 and 138, the outer one drawn at a lower alpha.
        ringPaint.setColor(Color.argb(26, 96, 165, 250));
        canvas.drawCircle(cx, cy, AppTheme.dpf(getContext(), 92), ringPaint);
        ringPaint.setColor(Color.argb(14, 96, 165, 250));
        canvas.drawCircle(cx, cy, AppTheme.dpf(getContext(), 138), ringPaint);
    }
}
