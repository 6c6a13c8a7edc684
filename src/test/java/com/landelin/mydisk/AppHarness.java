package com.landelin.mydisk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts MainActivity on a mounted volume holding a small tree of known sizes, and drives it
 * the way a person does: taps on rows, buttons and the views' drawn shapes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected File storage;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() throws IOException {
        storage = Host.mountPrimaryStorage();
        write("Movies/clip.mp4", 6000);
        write("Movies/trailer.mp4", 3000);
        write("Docs/report.pdf", 2000);
        write("Docs/notes/todo.txt", 500);
        write("big.zip", 4000);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(2000);
    }

    protected File write(String relPath, int size) throws IOException {
        File f = new File(storage, relPath);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    protected static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Taps the Internal Storage row of the Drives launcher and waits until the scan has ended. */
    protected void scanStorage() throws InterruptedException {
        clickText(activity.launcherView, "Internal Storage");
        awaitScan();
    }

    /** Scans the volume and switches to the icicle, whose bars the tests tap. */
    protected void scanIntoIcicle() throws InterruptedException {
        scanStorage();
        activity.viewButtons[1].performClick();
        idle(100);
    }

    protected void awaitScan() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (activity.stopButton.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        idle(100);
    }

    /** Clicks the first clickable view holding a TextView whose text starts with prefix. */
    protected static boolean clickText(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) {
            View c = v;
            while (!c.isClickable()) c = (View) c.getParent();
            return c.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickText(((ViewGroup) v).getChildAt(i), prefix)) return true;
            }
        }
        return false;
    }

    protected static String allText(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(allText(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The centre of the icicle bar that draws the node named name. */
    protected float[] icicleBar(String name) {
        List<LayoutEngine.IcicleBar> bars = field(activity.icicleView, "bars");
        for (LayoutEngine.IcicleBar b : bars) {
            if (b.node.name.equals(name)) return new float[]{b.x + b.w / 2, b.y + b.h / 2};
        }
        throw new AssertionError("no bar for " + name);
    }

    protected static void touch(View v, float[] at, long holdMs) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        idle(holdMs);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0], at[1], 0));
    }

    /** A single tap, confirmed once the double-tap timeout has passed. */
    protected static void tap(View v, float[] at) {
        touch(v, at, 30);
        idle(400);
    }

    protected static void doubleTap(View v, float[] at) {
        touch(v, at, 30);
        idle(60);
        touch(v, at, 30);
        idle(400);
    }
}
