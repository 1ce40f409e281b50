// STAND-IN for a device running the app: the start of README. Under Robolectric it launches the real
// MainActivity with the extras of -Dextras (key=value pairs split by '|'; true/false become booleans),
// gives it its surface as a compositor would, then reads commands from standard input, one a line,
// and prints the visible text of the screen after each:
//   tap <text>     click the view whose visible text starts with <text>
//   pick [<path>]  answer the pending document picker with a path of this machine (none: cancel)
//   back           the Back key
//   wait <s>       let the app run for s seconds
//   shot <file>    save a screenshot as PNG
//   quit
package ch.plum.bioshockinfiniterecomp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h360dp-land")   // a landscape phone, as the manifest asks
public class DeviceStart {
    @Test public void run() throws Exception {
        Intent i = new Intent(Intent.ACTION_MAIN);
        for (String kv : System.getProperty("extras", "").split("\\|")) {
            int e = kv.indexOf('='); if (e <= 0) continue;
            String k = kv.substring(0, e).trim(), v = kv.substring(e + 1);
            if (v.equals("true") || v.equals("false")) i.putExtra(k, Boolean.parseBoolean(v)); else i.putExtra(k, v);
        }
        MainActivity a = Device.launch(i);
        Device.surface(a);
        System.out.println(Device.screen(a));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim(); if (line.isEmpty()) continue;
            String cmd = line.split(" ", 2)[0], arg = line.length() > cmd.length() ? line.substring(cmd.length()).trim() : "";
            System.out.println("> " + line);
            switch (cmd) {
                case "tap": if (!Device.tap(a, arg)) System.out.println("(nothing shows " + arg + ")"); break;
                case "pick": if (!Device.pick(a, arg.isEmpty() ? null : new File(arg))) System.out.println("(no picker is open)"); break;
                case "back": Device.key(a, KeyEvent.KEYCODE_BACK); break;
                case "wait": Device.waitFor(() -> false, Double.parseDouble(arg)); break;
                case "shot": shot(Device.root(a), new File(arg)); break;
                case "quit": return;
                default: System.out.println("(commands: tap <text>, pick [<path>], back, wait <s>, shot <file>, quit)");
            }
            System.out.println(Device.screen(a));
        }
    }

    private static void shot(View v, File f) throws Exception {
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (OutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
}
