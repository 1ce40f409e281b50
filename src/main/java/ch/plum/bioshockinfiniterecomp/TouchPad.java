package ch.plum.bioshockinfiniterecomp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

// On-screen XInput pad drawn in code. Each pointer stays bound to the control it went down on;
// every change reports the full pad state. A touch that starts on no control becomes onTap.
final class TouchPad extends View {
    interface Listener {
        void onPad(int buttons, int lt, int rt, int lx, int ly, int rx, int ry);
        void onTap(float nx, float ny);
    }

    // Control centres as fractions of width (x) and height (y); radius as a fraction of height.
    // Sticks hit within 1.5 r, everything else within 1.25 r; the nearest control (relative to
    // its hit radius) wins.
    //   left stick  (.15,.70) r .12        right stick (.66,.72) r .12
    //   LT (.06,.18) r .07   LB (.16,.18) r .06   RB (.84,.18) r .06   RT (.94,.18) r .07
    //   A (.88,.82)  B (.95,.68)  X (.81,.68)  Y (.88,.54)  r .055 each
    //   BACK (.44,.08)  START (.56,.08)  r .045
    //   POWER (.70,.45) r .065 -> LB 0x0100 (the game's vigor/power button)
    //   STRIKE (.77,.32) r .065 -> right-thumb click 0x0080 (melee)
    private static final int LS = 0, RS = 1, LT = 2, RT = 3, POWER = 12, STRIKE = 13;
    private static final float[] X = { .15f, .66f, .06f, .94f, .16f, .84f, .88f, .95f, .81f, .88f, .44f, .56f, .70f, .77f };
    private static final float[] Y = { .70f, .72f, .18f, .18f, .18f, .18f, .82f, .68f, .68f, .54f, .08f, .08f, .45f, .32f };
    private static final float[] RAD = { .12f, .12f, .07f, .07f, .06f, .06f, .055f, .055f, .055f, .055f, .045f, .045f, .065f, .065f };
    private static final int[] BIT = { 0, 0, 0, 0, 0x0100, 0x0200, 0x1000, 0x2000, 0x4000, 0x8000, 0x0020, 0x0010, 0x0100, 0x0080 };
    private final String[] label = { null, null, "LT", "RT", "LB", "RB", "A", "B", "X", "Y", "\u25C0", "\u25B6", "", "" };
    private static final int N = X.length;

    private final Listener l;
    private final SparseIntArray owner = new SparseIntArray();      // pointer id -> control
    private final float[] px = new float[N], py = new float[N];      // last pointer position per control
    private final boolean[] held = new boolean[N];
    private final int[] last = new int[7];
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), ring = new Paint(Paint.ANTI_ALIAS_FLAG), text = new Paint(Paint.ANTI_ALIAS_FLAG);

    TouchPad(Context c, Listener l) {
        super(c); this.l = l;
        ring.setStyle(Paint.Style.STROKE); ring.setColor(Color.argb(140, 255, 255, 255));
        text.setColor(Color.argb(200, 255, 255, 255)); text.setTextAlign(Paint.Align.CENTER); text.setFakeBoldText(true);
        refreshLabels();
    }

    void refreshLabels() { label[POWER] = S.t(R.string.touch_power); label[STRIKE] = S.t(R.string.touch_strike); invalidate(); }

    void reset() { owner.clear(); java.util.Arrays.fill(held, false); java.util.Arrays.fill(last, 0); l.onPad(0, 0, 0, 0, 0, 0, 0); invalidate(); }

    private float cx(int i) { return X[i] * getWidth(); }
    private float cy(int i) { return Y[i] * getHeight(); }
    private float r(int i) { return RAD[i] * getHeight(); }

    private int hit(float x, float y) {
        int best = -1; float bd = 1f;
        for (int i = 0; i < N; i++) {
            float d = (float) Math.hypot(x - cx(i), y - cy(i)) / (r(i) * (i <= RS ? 1.5f : 1.25f));
            if (d <= bd) { bd = d; best = i; }
        }
        return best;
    }

    // Stick deflection in -32767..32767; up is positive y.
    private int axis(int i, boolean yAxis) {
        if (!held[i]) return 0;
        float dx = (px[i] - cx(i)) / r(i), dy = (cy(i) - py[i]) / r(i), m = (float) Math.hypot(dx, dy);
        if (m > 1f) { dx /= m; dy /= m; }
        return Math.round((yAxis ? dy : dx) * 32767f);
    }

    private void emit(boolean force) {
        java.util.Arrays.fill(held, false);
        for (int k = 0; k < owner.size(); k++) held[owner.valueAt(k)] = true;
        int b = 0; for (int i = 0; i < N; i++) if (held[i]) b |= BIT[i];
        int[] s = { b, held[LT] ? 255 : 0, held[RT] ? 255 : 0, axis(LS, false), axis(LS, true), axis(RS, false), axis(RS, true) };
        if (force || !java.util.Arrays.equals(s, last)) {
            System.arraycopy(s, 0, last, 0, 7);
            l.onPad(s[0], s[1], s[2], s[3], s[4], s[5], s[6]); invalidate();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override public boolean onTouchEvent(MotionEvent e) {
        int a = e.getActionMasked(), ix = e.getActionIndex();
        switch (a) {
            case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_POINTER_DOWN: {
                float x = e.getX(ix), y = e.getY(ix); int c = hit(x, y);
                if (c < 0) { if (getWidth() > 0 && getHeight() > 0) l.onTap(x / getWidth(), y / getHeight()); return true; }
                owner.put(e.getPointerId(ix), c); px[c] = x; py[c] = y; break; }
            case MotionEvent.ACTION_MOVE:
                for (int k = 0; k < e.getPointerCount(); k++) {
                    int c = owner.get(e.getPointerId(k), -1);
                    if (c >= 0) { px[c] = e.getX(k); py[c] = e.getY(k); }
                }
                break;
            case MotionEvent.ACTION_UP: case MotionEvent.ACTION_POINTER_UP:
                owner.delete(e.getPointerId(ix)); break;
            case MotionEvent.ACTION_CANCEL: owner.clear(); break;
            default: return true;
        }
        emit(false);
        return true;
    }

    @Override protected void onDraw(Canvas cv) {
        ring.setStrokeWidth(Math.max(2f, getHeight() * .004f));
        for (int i = 0; i < N; i++) {
            float x = cx(i), y = cy(i), rr = r(i);
            fill.setColor(Color.argb(held[i] && i > RS ? 110 : 45, 255, 255, 255));
            cv.drawCircle(x, y, rr, fill); cv.drawCircle(x, y, rr, ring);
            if (i <= RS) {   // knob follows the finger, clamped to the base
                float kx = x + axis(i, false) / 32767f * rr, ky = y - axis(i, true) / 32767f * rr;
                fill.setColor(Color.argb(held[i] ? 130 : 80, 255, 255, 255)); cv.drawCircle(kx, ky, rr * .45f, fill);
                continue;
            }
            String t = label[i]; if (t == null || t.isEmpty()) continue;
            text.setTextSize(rr * (t.length() > 2 ? .5f : .8f));
            float w = text.measureText(t); if (w > rr * 1.7f) text.setTextSize(text.getTextSize() * rr * 1.7f / w);
            cv.drawText(t, x, y - (text.descent() + text.ascent()) / 2, text);
        }
    }
}
