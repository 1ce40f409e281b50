package ch.plum.bioshockinfiniterecomp;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TouchTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis(); MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e); e.recycle(); Device.idle();
    }

    // In game, a touch on a button or a stick reaches nativePad; a tap elsewhere is a mouse click.
    @Test public void touchPadAndTapsReachTheGame() throws Exception {
        MainActivity a = TestGame.installed(tmp.newFolder());
        TestGame.play(a);
        TouchPad p = (TouchPad) Device.find(Device.root(a), v -> v instanceof TouchPad);
        assertTrue(Device.waitFor(() -> p.getVisibility() == View.VISIBLE && p.getWidth() > 0, 5));
        float w = p.getWidth(), h = p.getHeight();

        touch(p, MotionEvent.ACTION_DOWN, .88f * w, .82f * h);   // A
        assertTrue(TestGame.log(a).contains("pad slot=0 connected=1 buttons=0x1000 lt=0 rt=0 lx=0 ly=0 rx=0 ry=0"));
        touch(p, MotionEvent.ACTION_UP, .88f * w, .82f * h);
        touch(p, MotionEvent.ACTION_DOWN, .15f * w, .70f * h);   // left stick, pushed fully right then up
        touch(p, MotionEvent.ACTION_MOVE, .15f * w + .2f * h, .70f * h);
        assertTrue(TestGame.log(a).contains("buttons=0x0000 lt=0 rt=0 lx=32767 ly=0 rx=0 ry=0"));
        touch(p, MotionEvent.ACTION_MOVE, .15f * w, .70f * h - .2f * h);
        assertTrue(TestGame.log(a).contains("lx=0 ly=32767 rx=0 ry=0"));
        touch(p, MotionEvent.ACTION_UP, .15f * w, .58f * h);

        touch(p, MotionEvent.ACTION_DOWN, .5f * w, .5f * h);     // on no control: a click in the middle of the game
        Device.waitFor(() -> false, .5);
        String log = TestGame.log(a);
        assertTrue(log, log.contains("mouse x=0.500 y=0.500 buttons=1") && log.lastIndexOf("mouse x=0.500 y=0.500 buttons=0") > log.indexOf("buttons=1 wheel"));
    }
}
