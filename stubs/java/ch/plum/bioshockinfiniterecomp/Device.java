// STAND-IN for a device's part around the app under Robolectric: what the screen shows, taps on
// views by their visible text, the game surface a compositor gives, answers to the document pickers
// (through LocalDocuments) and the idle main loop. Used by the start (DeviceStart) and the tests.
package ch.plum.bioshockinfiniterecomp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

final class Device {
    private Device() {}

    // Launches MainActivity with the given intent (extras), as the home screen would.
    static MainActivity launch(Intent i) {
        LocalDocuments.install();
        i.setClassName("ch.plum.bioshockinfiniterecomp", MainActivity.class.getName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        idle(); return a;
    }

    // The compositor's part: the game view's surface is created and sized.
    static void surface(MainActivity a) {
        SurfaceView v = (SurfaceView) find(root(a), x -> x instanceof SurfaceView); SurfaceHolder h = v.getHolder();
        a.surfaceCreated(h); a.surfaceChanged(h, PixelFormat.RGBX_8888, Math.max(1280, v.getWidth()), Math.max(720, v.getHeight())); idle();
    }

    // Answers the pending document picker with a path on this machine; null cancels it.
    static boolean pick(Activity a, File f) {
        ShadowActivity sa = shadowOf(a); ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
        if (r == null) return false;
        if (f == null) { sa.receiveResult(r.intent, Activity.RESULT_CANCELED, null); idle(); return true; }
        boolean tree = Intent.ACTION_OPEN_DOCUMENT_TREE.equals(r.intent.getAction());
        sa.receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(tree ? LocalDocuments.tree(f) : LocalDocuments.document(f)));
        idle(); return true;
    }

    // Lets the main loop run (background work posting back to it) until done() or the seconds pass.
    // Counts real 20 ms pauses: Robolectric's clock (System.currentTimeMillis too) moves with the loop,
    // and an interrupt left on this thread would cut each pause short.
    static boolean waitFor(BooleanSupplier done, double seconds) {
        for (int n = (int) (seconds * 50); n > 0; n--) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (done.getAsBoolean()) return true;
            Thread.interrupted(); java.util.concurrent.locks.LockSupport.parkNanos(20_000_000L);
        }
        return done.getAsBoolean();
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    // The visible text of the screen, one view a line.
    static String screen(Activity a) { idle(); StringBuilder b = new StringBuilder(); collect(root(a), b); return b.toString(); }
    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) { CharSequence t = ((TextView) v).getText(); if (t != null && t.length() > 0) b.append(t).append('\n'); }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
    }

    // Clicks the first visible view whose text starts with the given text.
    static boolean tap(Activity a, String text) {
        idle(); View v = find(root(a), x -> x.isShown() && x instanceof TextView && ((TextView) x).getText().toString().startsWith(text));
        if (v == null) return false;
        v.performClick(); idle(); return true;
    }
    // The first view of the tree, in drawing order, that matches.
    static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p); if (f != null) return f;
        }
        return null;
    }

    // A key pressed and released, as a keyboard or gamepad sends it.
    static void key(Activity a, int code) {
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code)); idle();
    }

    static void idle() { shadowOf(android.os.Looper.getMainLooper()).idle(); }
}
