// STAND-IN for a device's part around the app under Robolectric: what the screen shows, taps on
// views by their visible text, and the idle main loop. Used by the start (DeviceStart) and the tests.
package ch.plum.bioshockinfiniterecomp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

final class Device {
    private Device() {}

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
        idle(); View v = find(root(a), text);
        if (v == null) return false;
        v.performClick(); idle(); return true;
    }
    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text); if (f != null) return f;
        }
        return null;
    }

    static void idle() { shadowOf(android.os.Looper.getMainLooper()).idle(); }
}
