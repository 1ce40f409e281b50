/*
 * Hosts a native game runtime inside one activity. onCreate builds a FrameLayout that stacks the
 * SurfaceView, a touch pad overlay, a hidden text sink, top-right tool buttons, a log overlay and
 * the launcher, then reads intent extras and either imports a zip, autostarts or waits for the
 * launcher. startGame pushes settings to the native side through nativeSetEnv before nativeStart,
 * and only once a surface exists; surfaceChanged completes a start that had to wait. Touch, mouse,
 * key, gamepad and gyroscope input becomes nativeMouse, nativeKey, nativePad and nativeLookDelta
 * calls, with all pads merged into slot 0. A 300 ms poll on the main-thread handler mirrors native
 * status and log text, and pause state follows both the surface and the activity lifecycle.
 */
package ch.plum.bioshockinfiniterecomp;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

// Touch/gamepad host, native lifecycle, log overlay and launcher.
public class MainActivity extends Activity implements SurfaceHolder.Callback, SensorEventListener {
    /**
     * Log tag used by every Log call in this class.
     */
    static final String TAG = "BioShockInfiniteRecomp";

    // gyro aim: look delta per radian of rotation, before the user's sensitivity multiplier.
    private static final float GYRO_BASE_GAIN    = 260f;
    /**
     * onSensorChanged sets a computed rate to zero when its magnitude in rad/s is below this
     * value, so sensor drift at rest produces no look movement.
     */
    private static final float GYRO_DEADZONE_RAD_S = 0.03f;

    /**
     * Request codes for startActivityForResult. onActivityResult handles REQ_EXPORT_LOG and
     * REQ_DRIVER itself and treats any other code as a game import, choosing a folder or zip
     * import by comparing against REQ_TREE.
     */
    static final int REQ_TREE = 11, REQ_ZIP = 12, REQ_DRIVER = 15, REQ_EXPORT_LOG = 16;

    static {
        // Loads the JNI library when the class initializes, before any native method below can be
        // called.
        System.loadLibrary("bioshockinfiniterecomp");
    }

    /**
     * Main-looper handler used for the poll loop, the delayed tap press and release runnables,
     * results posted back from worker threads, and the input device listener; onDestroy removes
     * all its pending callbacks.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private FrameLayout rootFrame;
    private SurfaceView gameView;
    private TextView status, log, kbdButton, padToggleButton;
    private View overlay;
    private Launcher launcher;
    private CustomDriverManager customDrivers;
    private TextSink textSink;
    private TouchPad touchPad;
    /**
     * Non-null while an import runs; the import thread sets it back to null when done. It is
     * volatile because that thread writes it while the UI thread reads it in startGame and
     * cancelImport. A non-null value makes startGame refuse to start.
     */
    private volatile GameImporter importer;
    // Touch → mouse: a tap is synthesized as a short click (press after 70 ms, held at least 70 ms).
    private boolean touchDown; private long touchDownAt; private float touchX, touchY;
    private boolean touchUpPending;   // finger lifted before the press was released
    /**
     * Minimum time in ms between the synthesized press and its release; it is also the delay
     * before touchRelease runs after an early lift.
     */
    private static final long TAP_HOLD = 70;
    /**
     * Ends a synthesized click: sends button state 0 at the stored position and clears both flags.
     */
    private final Runnable touchRelease = () -> { touchDown = false; touchUpPending = false; nativeMouse(touchX, touchY, 0, 0); };
    /**
     * Sends button 1 and records the press time. If the finger was already lifted, or the tap came
     * from the overlay, it schedules touchRelease TAP_HOLD ms later so the click still lasts 70
     * ms. Example: the finger lifts at 40 ms, the press fires at 70 ms and the release at 140 ms.
     */
    private final Runnable touchPress = () -> { touchDown = true; touchDownAt = SystemClock.uptimeMillis(); nativeMouse(touchX, touchY, 1, 0); if (touchUpPending) ui.postDelayed(touchRelease, TAP_HOLD); };

    // Gyro aim: rotation rate in rad/s → look delta.
    private SensorManager sensorMgr; private Sensor gyroSensor; private long lastGyroNs; private volatile int mergedLt;
    /**
     * Written only by the TouchPad listener and cleared by updateTouchPad when the overlay hides;
     * the listener always sets [1] to 0.
     */
    private final int[] touchState = new int[8]; // [0]=buttons, [1]=hat D-pad, [2]=lt, [3]=rt, [4]=lx, [5]=ly, [6]=rx, [7]=ry
    /**
     * physPadFor creates an entry the first time a device id sends input; the input device
     * listener removes it when the device goes away.
     */
    private final SparseArray<int[]> physPads = new SparseArray<>();     // per device, same layout as touchState
    /**
     * Kept apart from physPads so a held digital L2/R2 is not lost when an analog motion event
     * rewrites [2]/[3]; dispatchGenericMotionEvent takes the maximum of the two.
     */
    private final SparseArray<int[]> physDigTrig = new SparseArray<>();  // KEYCODE_BUTTON_L2/R2 digitally per device
    /**
     * Settings store named "launcher". Every setting here is read through Launcher.get at the
     * moment it is needed, so a change made in the launcher applies at the next read.
     */
    private SharedPreferences prefs;
    /**
     * Static, so it outlives activity recreation within the same process; onCreate uses it to
     * choose between showing the launcher and the log overlay. No code here sets it back to false.
     */
    private static boolean started;
    /**
     * startPending records a play request made before the surface existed; overlayPinned keeps the
     * log overlay visible; surfaceReady and resumed together decide when nativePause(false) may be
     * sent.
     */
    private boolean startPending, overlayPinned, surfaceReady, resumed;
    private int thermalCapFps; // thermal: ≥MODERATE → 60 fps cap; 0 = no cap
    /**
     * Kept in fields so onDestroy can remove the same listener instances.
     */
    private final PowerManager.OnThermalStatusChangedListener thermalListener = this::onThermal; private InputManager.InputDeviceListener inputListener;

    /**
     * Nothing happens here; the surface is handed to native code in surfaceChanged instead.
     */
    @Override public void surfaceCreated(SurfaceHolder h) {}
    // target fps: TM_MAX_FPS from the env extra or the saved setting
    int targetFps() {
        // Example: env "A=1;TM_MAX_FPS=90" returns 90, since substring(11) skips the 11 characters
        // of "TM_MAX_FPS=". A value that fails to parse falls through to the saved "fps" setting,
        // and a bad saved value gives 60.
        String env = getIntent().getStringExtra("env");
        if (env != null) for (String kv : env.split(";")) if (kv.trim().startsWith("TM_MAX_FPS="))
            try { return Integer.parseInt(kv.trim().substring(11).trim()); } catch (Exception ignored) {}
        try { return Integer.parseInt(Launcher.get(prefs, "fps")); } catch (Exception e) { return 60; }
    }
    // thermal: at MODERATE or worse, a target above 60 fps is capped to 60
    void onThermal(int status) {
        // Example: status MODERATE with a target of 120 gives a cap of 60; the same status with a
        // target of 60 gives 0, since capping would change nothing.
        int cap = status >= PowerManager.THERMAL_STATUS_MODERATE && targetFps() > 60 ? 60 : 0;
        // An unchanged cap skips sending it to native code and choosing the display mode again.
        if (cap == thermalCapFps) return;
        thermalCapFps = cap;
        // Before the game starts, only the field is stored; startGame later applies it through
        // nativeSetMaxFps and requestRefreshRate.
        if (started) { nativeSetMaxFps(cap); requestRefreshRate(surfaceHolderSurface()); }
    }
    // Surface of the game view, null if it does not exist yet
    Surface surfaceHolderSurface() { return gameView != null ? gameView.getHolder().getSurface() : null; }
    // Picks the lowest refresh mode at the current resolution that still reaches the target fps,
    // and gives the surface a frame-rate hint.
    void requestRefreshRate(Surface surf) {
        // A non-positive target is treated as 60 so a mode can still be chosen.
        int fps = targetFps(); if (fps <= 0) fps = 60;
        // An active thermal cap lowers the request; for example, a target of 120 with a cap of 60
        // asks for 60.
        if (thermalCapFps > 0) fps = Math.min(fps, thermalCapFps);
        try {
            Display d = getWindowManager().getDefaultDisplay();
            Display.Mode cur = d.getMode(), best = null;
            for (Display.Mode m : d.getSupportedModes()) {
                if (m.getPhysicalWidth() != cur.getPhysicalWidth() || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue; // no res switch
                float r = m.getRefreshRate();
                // The 1 Hz tolerance lets a 59.94 Hz mode count as reaching 60 fps.
                if (r + 1f < fps) continue;                       // mode below the target
                if (best == null || r < best.getRefreshRate()) best = m; // closest match ≥ target
            }
            // Window attributes are written only when the preferred mode actually changes; if no
            // mode reaches the target, the earlier preference is left as it was.
            if (best != null) { WindowManager.LayoutParams lp = getWindow().getAttributes();
                if (lp.preferredDisplayModeId != best.getModeId()) { lp.preferredDisplayModeId = best.getModeId(); getWindow().setAttributes(lp); } }
            // Surface.setFrameRate exists from API 30 on; the FIXED_SOURCE compatibility value
            // marks the content as running at a fixed rate.
            if (surf != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) surf.setFrameRate(fps, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
        } catch (Exception e) { Log.w(TAG, "refresh rate", e); }
    }
    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {
        // Zero sizes are ignored, so surfaceW and surfaceH keep the last real size as a fallback
        // for displaySize.
        if (w > 0 && ht > 0) { surfaceW = w; surfaceH = ht; }
        // Request the game fps before the native side renders into this surface.
        if (started) requestRefreshRate(h.getSurface());
        // Each call hands the current surface to native code and marks it ready. surfaceReady must
        // be set before the pending start below, because startGame returns early without it.
        Log.i(TAG, "surfaceChanged " + w + "x" + ht); nativeSetSurface(h.getSurface()); surfaceReady = true;
        if (startPending) { startPending = false; startGame(); }
        if (started && resumed) nativePause(false); // returning to the app: unfreeze the guest
    }
    @Override public void surfaceDestroyed(SurfaceHolder h) {
        // Cleared first, so a startGame call from now on defers instead of starting without a
        // surface.
        surfaceReady = false;
        // exit_on_background: kill the process instead of keeping the game running without a surface.
        if (started && getIntent().getBooleanExtra("exit_on_background", false))
            android.os.Process.killProcess(android.os.Process.myPid());
        if (started) nativePause(true); // freeze the running game
        // The surface is detached from native code after the pause, because it must not be used
        // once this callback returns.
        nativeSetSurface(null);
    }
    @Override protected void onPause() {
        // With resumed false, surfaceChanged no longer unpauses the guest while the activity is in
        // the background.
        resumed = false;
        // Gyro events stop in the background; onResume registers again if the mode is not "off".
        if (sensorMgr != null) sensorMgr.unregisterListener(this);
        if (started) nativePause(true);
        super.onPause();
    }
    @Override protected void onResume() {
        super.onResume(); resumed = true; immersive();
        // The mode is read again here, so switching gyro to "off" applies at the next resume;
        // lastGyroNs is reset so the first event only sets a baseline.
        if (sensorMgr != null && gyroSensor != null && !"off".equals(Launcher.get(prefs, "gyro"))) {
            lastGyroNs = 0; sensorMgr.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_GAME);
        }
        // unfreeze only once the surface is attached; otherwise surfaceChanged resumes.
        if (started && surfaceReady) nativePause(false);
    }
    /**
     * Drops any manual choice made with the touch overlay toggle so the "touch" setting decides
     * again, then sends the current merged state so native slot 0 is reported connected.
     */
    void assignPads() {
        touchOverlayOverride = false;
        updateTouchPad(); sendMergedPad();
    }

    // ===== Gyro aim (tilt steers the camera / aim) =====
    @Override public void onAccuracyChanged(Sensor s, int a) {}
    /**
     * Runs on each gyroscope event and integrates the rotation rate over the time since the
     * previous event into a look delta.
     */
    @Override public void onSensorChanged(SensorEvent e) {
        if (!started || e == null || e.sensor == null || e.sensor.getType() != Sensor.TYPE_GYROSCOPE) return;
        // The mode is read on every event, so a settings change applies at once.
        String m = Launcher.get(prefs, "gyro"); if ("off".equals(m)) return;
        if ("aim".equals(m) && mergedLt < 40) { lastGyroNs = e.timestamp; return; } // "aim" only while aiming (LT held)
        long now = e.timestamp;
        // The first event after registration only records its timestamp.
        if (lastGyroNs == 0) { lastGyroNs = now; return; }
        // Sensor timestamps are in nanoseconds; for example, a 5,000,000 ns gap gives dt = 0.005
        // s.
        float dt = (now - lastGyroNs) * 1e-9f; lastGyroNs = now;
        // A gap over 100 ms, such as one after a pause, is dropped rather than turned into a
        // single large camera jump; the baseline has already moved forward.
        if (dt <= 0f || dt > 0.1f) return;
        // Axis mapping by display rotation: ROTATION_270 flips the signs; ROTATION_90 is assumed if unknown.
        int rot = Surface.ROTATION_90;
        try { rot = getDisplay() != null
                ? getDisplay().getRotation() : getWindowManager().getDefaultDisplay().getRotation(); }
        catch (Throwable ignored) {}
        float gx = e.values[0], gy = e.values[1], gz = e.values[2], yawRate, pitchRate;
        // Example: in ROTATION_90, gx = 0.5 rad/s gives yawRate 0.5 and gy = 0.2 gives pitchRate
        // -0.2; in ROTATION_270 the same values give -0.5 and 0.2.
        yawRate   = (rot == Surface.ROTATION_270) ? -gx : gx;
        pitchRate = (rot == Surface.ROTATION_270) ? gy : -gy;
        // part of the Z rotation is added to the horizontal channel
        yawRate += (rot == Surface.ROTATION_270 ? -gz : gz) * 0.35f;
        if (Math.abs(yawRate) < GYRO_DEADZONE_RAD_S) yawRate = 0f;   // drift deadzone
        if (Math.abs(pitchRate) < GYRO_DEADZONE_RAD_S) pitchRate = 0f;
        // Nothing is sent when both axes are inside the deadzone.
        if (yawRate == 0f && pitchRate == 0f) return;
        float sens = 1f;
        // gyro_sens falls back to 1 when it is missing or not a number.
        try { sens = Float.parseFloat(Launcher.get(prefs, "gyro_sens")); } catch (Exception ignored) {}
        float inv = "1".equals(Launcher.get(prefs, "gyro_inv")) ? -1f : 1f;
        // Worked example: gain 260, sens 1 and dt 0.01 s give g = 2.6; yawRate 0.5 then sends dx =
        // -1.3 and pitchRate -0.2 sends dy = -0.52 with inversion off.
        float g = GYRO_BASE_GAIN * sens * dt;
        nativeLookDelta(-yawRate * g, pitchRate * inv * g);
    }

    // Game files live in an app-specific external files dir: prefer a volume that already
    // holds the game, otherwise the one with the most free space.
    File gameDir() {
        // The game_dir extra is accepted only if it holds nothing but letters, digits, '_' and
        // '-', so it cannot contain a path separator; anything else uses the default folder name.
        String gd = getIntent().getStringExtra("game_dir"); if (gd == null || !gd.matches("[A-Za-z0-9_-]+")) gd = "BioShockInfinite";
        // One entry per storage volume; an entry can be null when a volume is not available, hence
        // the null checks.
        File[] roots = getExternalFilesDirs(null);
        if (roots != null) {
            for (File r : roots) {
                if (r == null) continue; File cand = new File(r, gd);
                if (GameImporter.installed(cand)) return cand;           // a volume that holds the game
            }
            File best = null; long free = -1;
            // A volume whose free space cannot be read is skipped; on a tie the earlier volume
            // stays, because the comparison is strict.
            for (File r : roots) { if (r == null) continue; try { long f = GameImporter.freeBytes(r);
                if (f > free) { free = f; best = new File(r, gd); } } catch (Exception ignored) {} }
            if (best != null) return best; // nothing installed → volume with the most free space
        }
        // Reached only when getExternalFilesDirs returned null or no usable entry.
        return new File(getExternalFilesDir(null), gd);
    }
    // Saves live in the external media dir (kept out of the gallery); falls back to the user dir.
    File savesDir() {
        // med[0] is the media directory on the primary volume.
        File[] med = getExternalMediaDirs();
        if (med != null && med.length > 0 && med[0] != null) {
            File s = new File(med[0], "saves"); s.mkdirs();
            try { new File(med[0], ".nomedia").createNewFile(); } catch (Exception ignored) {} // saves must not end up in the gallery
            return s;
        }
        // Fallback when no media directory is available.
        File s = new File(userDir(), "saves"); s.mkdirs();
        return s;
    }
    /**
     * Uses the same name check as gameDir; the "user" extra selects a profile folder under the
     * external files dir, with "user" as the default.
     */
    File userDir() { String u = getIntent().getStringExtra("user"); return new File(getExternalFilesDir(null), u != null && u.matches("[A-Za-z0-9_-]+") ? u : "user"); }
    /**
     * True when the installed check passes on the directory gameDir would choose right now.
     */
    boolean gameReady() { return GameImporter.installed(gameDir()); }

    void refreshLauncher() {
        // A marker left by a failed boot with a custom Vulkan driver: show a notice once, then consume it.
        File fbMarker = new File(userDir(), ".vk_boot_fallback");
        if (fbMarker.isFile()) { fbMarker.delete(); launcher.setStatusNotice(S.t(R.string.drv_crash_fallback)); }
        // Status text is set at once; the size scan runs on a worker thread because dirSize walks
        // the whole tree.
        File g = gameDir(); if (!gameReady()) { launcher.setReady(false, S.t(R.string.need_game)); return; }
        launcher.setReady(true, S.t(R.string.checking));
        // The size is shown in decimal gigabytes (bytes / 1e9); if the scan fails, the game is
        // still reported ready with a plain message.
        new Thread(() -> { try { String info = S.f(R.string.ready_detail, dirSize(g)/1e9); ui.post(() -> launcher.setReady(true, info)); }
                           catch (Exception e) { ui.post(() -> launcher.setReady(true, S.t(R.string.data_present))); } }).start();
    }
    /**
     * Recursive byte total. A missing path is not a file and lists as null, so it yields 0, as
     * does a directory that cannot be listed.
     */
    static long dirSize(File f) { if (f.isFile()) return f.length(); long n = 0; File[] c = f.listFiles(); if (c != null) for (File x : c) n += dirSize(x); return n; }

    /**
     * Opens the system folder picker; if no activity can handle it, the launcher shows an import
     * failure instead of the exception propagating.
     */
    void pickFolder() { Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); try { startActivityForResult(i, REQ_TREE); } catch (Exception e) { launcher.importFinished(false, S.f(R.string.no_picker, e.getMessage())); } }
    void pickZip() { Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*"); i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/zip", "application/x-zip-compressed", "application/octet-stream"}); try { startActivityForResult(i, REQ_ZIP); } catch (Exception e) { launcher.importFinished(false, S.f(R.string.no_picker, e.getMessage())); } }
    void pickExportLog() {
        // The export intent comes from LogExporter; the chosen destination comes back through
        // onActivityResult with REQ_EXPORT_LOG.
        Intent i = LogExporter.createExportIntent("bioshock-infinite");
        try {
            startActivityForResult(i, REQ_EXPORT_LOG);
        } catch (Exception e) {
            launcher.setStatusNotice(S.f(R.string.no_picker, e.getMessage()));
        }
    }
    /**
     * Any file type can be picked; onActivityResult passes the chosen Uri to
     * CustomDriverManager.importUri.
     */
    void pickCustomDriver() { Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*"); try { startActivityForResult(i, REQ_DRIVER); } catch (Exception e) { launcher.setStatusNotice(S.f(R.string.no_picker, e.getMessage())); } }

    @Override protected void onActivityResult(int req, int res, Intent d) { super.onActivityResult(req, res, d);
        if (req == REQ_EXPORT_LOG) {
            // A cancelled or empty result does nothing for the export.
            if (res != RESULT_OK || d == null || d.getData() == null) return;
            Uri dst = d.getData();
            // Header and user directory are gathered on the UI thread; only reading the log and
            // writing the destination run on the worker.
            String hdr = buildDiagnosticHeader();
            File udir = userDir();
            launcher.setStatusNotice(S.t(R.string.log_exporting));
            new Thread(() -> {
                try {
                    String content = LogExporter.buildFullExport(hdr, udir, "bioshockinfiniterecomp.log");
                    long n = LogExporter.writeToUri(getContentResolver(), dst, content);
                    // The reported size rounds up to whole KiB and is at least 1; for example,
                    // 1,500 bytes shows as 2 and 0 bytes as 1.
                    ui.post(() -> launcher.setStatusNotice(S.f(R.string.log_exported, Math.max(1, (n + 1023) / 1024))));
                } catch (Exception e) {
                    // String.valueOf turns a null exception message into text.
                    ui.post(() -> launcher.setStatusNotice(S.f(R.string.log_export_failed, String.valueOf(e.getMessage()))));
                }
            }, "log-export").start();
            return;
        }
        if (req == REQ_DRIVER) {
            if (res != RESULT_OK || d == null || d.getData() == null) return;
            Uri drvUri = d.getData();
            launcher.setStatusNotice(S.t(R.string.drv_importing));
            // The import runs off the UI thread; the result message and a page refresh are posted
            // back to it.
            new Thread(() -> { CustomDriverManager.Result r = customDrivers.importUri(drvUri); ui.post(() -> { launcher.setStatusNotice(r.message); launcher.refreshPage(); }); }, "drv-import").start();
            return;
        }
        // Any other request code is a game import; a cancelled pick returns to the import page.
        if (res != RESULT_OK || d == null || d.getData() == null) { launcher.showImport(); return; } Uri uri = d.getData(); long zipSize = -1;
        // For zips, the provider's size column is queried and later passed to importZip; -1 means
        // unknown and stays when the column is null or the query fails.
        if (req == REQ_ZIP) try { Cursor c = getContentResolver().query(uri, new String[]{android.provider.OpenableColumns.SIZE}, null, null, null);
            if (c != null) { try { if (c.moveToFirst() && !c.isNull(0)) zipSize = c.getLong(0); } finally { c.close(); } } } catch (Exception ignore) {}
        // Copied into a final local so the lambda below can capture it.
        final long zs = zipSize;
        launcher.importStarted();
        // The progress callback runs on the import thread and posts to the UI. Storing importer
        // makes startGame refuse to start and lets cancelImport reach the running import.
        GameImporter im = new GameImporter(getContentResolver(), gameDir(), (f, done, total, bps) -> ui.post(() -> launcher.importProgress(f, done, total, bps))); importer = im;
        // REQ_TREE selects a folder import and every other code here a zip import. importer is
        // cleared before the result is posted, so refreshLauncher after a successful import sees
        // no import running.
        new Thread(() -> { GameImporter.Result r = req == REQ_TREE ? im.importTree(uri) : im.importZip(uri, zs); importer = null; ui.post(() -> { launcher.importFinished(r.ok, r.message); if (r.ok) refreshLauncher(); }); }, "import").start();
    }

    // Writes the chosen resolution into an existing XUserOptions.ini (ResX/ResY lines).
    private void patchBiXUserIni(File user, int w, int h) {
        try {
            // Fixed path below the user directory; if the file does not exist, nothing is patched.
            File xu = new File(user, "Users/Player/Documents/My Games/BioShock Infinite/XGame/Config/XUserOptions.ini");
            if (!xu.isFile()) return;
            String c = new String(Files.readAllBytes(xu.toPath()), StandardCharsets.UTF_8);
            // (?m) makes ^ match at the start of each line, so only lines that begin with ResX= or
            // ResY= followed by digits are rewritten; for example, "ResX=1280" becomes "ResX=1920"
            // when w is 1920.
            String c2 = c.replaceAll("(?m)^ResX=\\d+", "ResX=" + w).replaceAll("(?m)^ResY=\\d+", "ResY=" + h);
            Files.write(xu.toPath(), c2.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignore) {}
    }

    // Target render size (even values) from the resolution preset, aspect preference and display size.
    // "native" uses the display size, fitted to a fixed aspect if one is chosen; other presets fix
    // the height and derive the width from the aspect.
    static int[] computeResolution(String resPref, String aspectLabel, int dispW, int dispH) {
        // The long side is used as the width, so portrait and landscape sizes give the same
        // result.
        int DW = Math.max(dispW, dispH), DH = Math.min(dispW, dispH);
        // An unknown display size falls back to 1280x720.
        if (DW <= 0 || DH <= 0) { DW = 1280; DH = 720; }
        double device = DW / (double) DH;
        // Any other aspect label, including "auto" and "stretch", keeps the device aspect.
        double target = "4_3".equals(aspectLabel) ? 4.0 / 3.0 : "16_10".equals(aspectLabel) ? 1.6 : "16_9".equals(aspectLabel) ? 16.0 / 9.0 : device;
        if ("native".equals(resPref)) {
            // & ~1 clears the lowest bit to make a value even, for example 2401 becomes 2400; the
            // minimums are 320x240.
            if ("auto".equals(aspectLabel) || "stretch".equals(aspectLabel)) return new int[]{Math.max(320, DW & ~1), Math.max(240, DH & ~1)}; // fills the surface
            int nw, nh;
            // Example: a 2400x1080 display (2.22) with 16_9 has device ≥ target, so nh = 1080 and
            // nw = round(1080 × 1.778) = 1920. A 2048x1536 display with 16_9 gives nw = 2048 and
            // nh = round(2048 / 1.778) = 1152.
            if (device >= target) { nh = DH; nw = (int)Math.round(DH * target); } else { nw = DW; nh = (int)Math.round(DW / target); }
            // The size is clamped to the display and to the minimums, then made even.
            return new int[]{(Math.max(320, Math.min(DW, nw)) & ~1), (Math.max(240, Math.min(DH, nh)) & ~1)};
        }
        // Any unlisted preset, "720p" among them, gives a height of 720.
        int H = "1080p".equals(resPref) ? 1080 : "900p".equals(resPref) ? 900 : "540p".equals(resPref) ? 540 : 720;
        // Example: height 720 with 16_9 gives w = round(720 × 1.778) = 1280; on a 2.22 display
        // with "auto" it gives w = 1600.
        int w = (int)Math.round(H * target);
        return new int[]{(Math.max(320, w) & ~1), H};
    }

    // Landscape-normalized visible size (long side = width): layout container first,
    // then the surface size, then the display metrics.
    private int[] displaySize() {
        // The container size is used once the root frame has been laid out; before that the
        // surface size, whose 1280x720 default keeps the result positive.
        int w = containerW > 0 ? containerW : surfaceW, h = containerH > 0 ? containerH : surfaceH;
        if (w <= 0 || h <= 0) { DisplayMetrics dm = getResources().getDisplayMetrics(); w = dm.widthPixels; h = dm.heightPixels; }
        // The result is landscape, for example 1080x2400 becomes {2400, 1080}.
        return new int[]{ Math.max(w, h), Math.min(w, h) };
    }

    /**
     * Shared by startGame, the launcher's resolution preview and the diagnostic header, so all
     * three show the same numbers.
     */
    private int[] targetResolution() {
        int[] d = displaySize();
        return computeResolution(Launcher.get(prefs, "res"), Launcher.get(prefs, "aspect"), d[0], d[1]);
    }

    // Layout container size and the render target currently in use (re-applied on resize).
    private int containerW, containerH;
    /**
     * These defaults keep displaySize positive before surfaceChanged reports a real size.
     */
    private int surfaceW = 1280, surfaceH = 720;
    /**
     * Zero until startGame sets them; the layout listener fits the view again only when both are
     * positive.
     */
    private int activeRenderW, activeRenderH;
    private String activeAspect = "auto";

    // Sizes the game view to the render aspect (centered, letterboxed or pillarboxed) unless "stretch"
    // or the aspects already match, and fixes the surface buffer to the render size.
    private void applySurfaceAspectLayout(int renderW, int renderH, String aspectPref) {
        // Does nothing before the view exists or for a zero render size.
        if (gameView == null || renderW <= 0 || renderH <= 0) return;
        boolean stretch = "stretch".equals(aspectPref);
        int[] ds = displaySize(); int cw = ds[0], ch = ds[1];
        int vw, vh;
        // -1 is MATCH_PARENT, so the view fills the container.
        if (stretch) { vw = -1; vh = -1; }
        else {
            // A wider container keeps the full height and narrows the view (pillarbox); a taller
            // one keeps the full width (letterbox). Example: a 1920x1080 render in a 2400x1080
            // container gives a centered 1920x1080 view with 240 px bars on each side.
            double gameAspect = (double) renderW / renderH, containerAspect = (double) cw / ch;
            // Aspects within 0.005 of each other simply fill, for example a 1920x1080 render in a
            // 2560x1440 container.
            if (Math.abs(containerAspect - gameAspect) < 0.005) { vw = -1; vh = -1; }
            else if (containerAspect > gameAspect) { vh = ch; vw = Math.max(1, Math.min(cw, (int) Math.round(ch * gameAspect))); }
            else { vw = cw; vh = Math.max(1, Math.min(ch, (int) Math.round(cw / gameAspect))); }
        }
        FrameLayout.LayoutParams cur = (FrameLayout.LayoutParams) gameView.getLayoutParams();
        // Layout params are replaced only when they change, which avoids a layout pass on every
        // resize callback.
        if (cur == null || cur.width != vw || cur.height != vh || cur.gravity != Gravity.CENTER)
            gameView.setLayoutParams(new FrameLayout.LayoutParams(vw, vh, Gravity.CENTER));
        // The buffer stays at the render size whatever the view size is, and the system scales it
        // into the view.
        gameView.getHolder().setFixedSize(renderW, renderH);
    }

    void startGame() {
        // Refused when already running, when the game data is missing, or while an import is in
        // progress.
        if (started || !gameReady() || importer != null) return;
        // Deferred until surfaceChanged, which calls startGame again and checks the other
        // conditions afresh.
        if (!surfaceReady) { startPending = true; return; }
        // Marked as started before any setup, so the thermal, surface and layout callbacks treat
        // the game as running from here on.
        started = true;
        // Hides the launcher and shows the in-game tools and the log overlay; poll then decides
        // whether the overlay stays visible.
        launcher.root.setVisibility(View.GONE); kbdButton.setVisibility(View.VISIBLE); padToggleButton.setVisibility(View.VISIBLE); overlay.setVisibility(View.VISIBLE);
        // Stays pinned if the show_log extra already pinned it, or becomes pinned through the
        // "log" setting.
        overlayPinned = overlayPinned || "1".equals(Launcher.get(prefs, "log"));
        // Values passed in the env extra take precedence over the launcher settings.
        String extra = getIntent().getStringExtra("env"); extra = extra == null ? "" : ";" + extra + ";";
        if (!extra.contains(";TM_MAX_FPS=")) nativeSetEnv("TM_MAX_FPS", Launcher.get(prefs, "fps"));
        // Now that started is set, the display mode is chosen for the target fps.
        requestRefreshRate(surfaceHolderSurface());
        if (thermalCapFps > 0) nativeSetMaxFps(thermalCapFps); // keep an active thermal cap at start
        String lang = Launcher.get(prefs, "lang");
        // Only the language setting "German" sends german; any other value sends english.
        if (!extra.contains(";BSI_LANG=")) nativeSetEnv("BSI_LANG", "German".equals(lang) ? "german" : "english");
        String aspectPref = Launcher.get(prefs, "aspect");
        int[] s = targetResolution();
        activeRenderW = s[0]; activeRenderH = s[1]; activeAspect = aspectPref; // for resize re-application
        // Sent in the form "WxH", for example "1920x1080".
        if (!extra.contains(";BSI_RES=")) nativeSetEnv("BSI_RES", s[0] + "x" + s[1]);
        applySurfaceAspectLayout(s[0], s[1], aspectPref);

        if (!extra.contains(";BSI_PRESET=")) nativeSetEnv("BSI_PRESET", Launcher.get(prefs, "preset"));
        // The same size also goes out as arguments, for example "-ResX=1920 -ResY=1080".
        if (!extra.contains(";TM_CMDLINE=")) nativeSetEnv("TM_CMDLINE", "-ResX=" + s[0] + " -ResY=" + s[1]);
        // The size is also written into the user ini if that file exists.
        patchBiXUserIni(userDir(), s[0], s[1]);
        // Vulkan driver selection and the paths of installed drivers.
        String driverMode = Launcher.get(prefs, "driver");
        if (!extra.contains(";BSI_VK_DRIVER=")) nativeSetEnv("BSI_VK_DRIVER", driverMode);
        // The DD driver paths are exported whenever that driver is installed, whatever driver mode
        // is selected.
        if (customDrivers.hasDdTurnip()) {
            if (!extra.contains(";BSI_VK_DD_DIR=")) nativeSetEnv("BSI_VK_DD_DIR", customDrivers.getDdDir());
            if (!extra.contains(";BSI_VK_DD_LIB=")) nativeSetEnv("BSI_VK_DD_LIB", customDrivers.getDdLib());
            if (!extra.contains(";BSI_VK_DD_NAME=")) nativeSetEnv("BSI_VK_DD_NAME", customDrivers.getDdName());
            if (!extra.contains(";BSI_VK_DD_DESC=")) nativeSetEnv("BSI_VK_DD_DESC", customDrivers.getDdDescription());
        }
        // Custom driver paths are sent only when "custom" is selected and a custom driver is
        // installed.
        if ("custom".equals(driverMode) && customDrivers.hasInstalled()) {
            if (!extra.contains(";BSI_VK_DRIVER_DIR=")) nativeSetEnv("BSI_VK_DRIVER_DIR", customDrivers.getDir());
            if (!extra.contains(";BSI_VK_DRIVER_LIB=")) nativeSetEnv("BSI_VK_DRIVER_LIB", customDrivers.getLib());
            if (!extra.contains(";BSI_VK_DRIVER_NAME=")) nativeSetEnv("BSI_VK_DRIVER_NAME", customDrivers.getName());
        }
        File user = userDir(), temp = new File(getCacheDir(),"temp"), saves = savesDir();
        // The directories are created before their paths reach native code; temp lives under the
        // cache directory.
        user.mkdirs(); temp.mkdirs(); saves.mkdirs();
        if (!extra.contains(";BSI_SAVES_DIR=")) nativeSetEnv("BSI_SAVES_DIR", saves.getAbsolutePath());
        // gyro aim: register sensor, mode may have been changed in the settings
        if (sensorMgr != null && gyroSensor != null && !"off".equals(Launcher.get(prefs, "gyro"))) {
            lastGyroNs = 0; sensorMgr.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_GAME);
        }
        status.setText(S.t(R.string.starting_game));
        // Sends the touch overlay visibility and merged pad state, both of which depend on started
        // being true.
        assignPads();
        File gd = gameDir();
        // The last step, so every env value above is in place first; it passes the executable from
        // GameImporter.exeFile plus the game, user and temp directories.
        nativeStart(GameImporter.exeFile(gd).getAbsolutePath(), gd.getAbsolutePath(), user.getAbsolutePath(), temp.getAbsolutePath());
    }

    @Override protected void onDestroy() {
        // release what this activity registered, so a recreated one does not leave it running
        ui.removeCallbacksAndMessages(null); ((InputManager) getSystemService(Context.INPUT_SERVICE)).unregisterInputDeviceListener(inputListener);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE); if (pm != null) pm.removeThermalStatusListener(thermalListener);
        // A configuration change recreates the activity while the static started flag and the
        // native game live on; any other destroy of a running game ends the process.
        super.onDestroy(); if (started && !isChangingConfigurations()) android.os.Process.killProcess(android.os.Process.myPid()); } // a running game cannot be restarted in-process

    // Polls the native status and log every 300 ms.
    void poll() { ui.postDelayed(() -> {
        if (started) {
            String s = nativeStatus();
            // Before the first frame, append lazy-JIT progress to the status line.
            if (nativeIsLazyJit() && nativePresentCount() == 0) {
                long[] st = nativeJitStats();
                // Stats are shown only for a two-element array with a positive count; for example,
                // {1234, 56} appears as "1,234 compiled" and "56 cached", with Locale.US fixing
                // the comma grouping.
                if (st != null && st.length == 2 && (st[0] > 0 || st[1] > 0)) {
                    String jitLine = String.format(Locale.US, "Lazy JIT: %,d compiled \u00b7 %,d cached", st[0], st[1]);
                    s = s != null && !s.isEmpty() ? s + "\n" + jitLine : jitLine;
                }
            }
            // An empty status keeps the previous text.
            if (s != null && !s.isEmpty()) status.setText(s);
            // A status that starts with any of these prefixes counts as the guest having stopped.
            boolean stopped = s != null && (s.startsWith("Stopped") || s.startsWith("signal") || s.startsWith("Guest entry returned"));
            // The log stays visible until the first guest frame, or while pinned or after the guest stopped.
            boolean show = overlayPinned || stopped || (nativePresentCount() == 0);
            overlay.setVisibility(show ? View.VISIBLE : View.GONE);
            // The log text is fetched only while the overlay is shown.
            if (show) { String t = nativeLogTail(); if (t != null) log.setText(t); }
        }
        poll(); }, 300); }

    // Diagnostic header: app version, device, settings, configured and actually loaded Vulkan driver.
    private String buildDiagnosticHeader() {
        // The defaults "?" and 0 remain if the package lookup fails.
        String appVersion = "?"; long versionCode = 0;
        try { PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
              appVersion = pi.versionName; versionCode = pi.getLongVersionCode(); } catch (Exception ignore) {}
        String driverMode = Launcher.get(prefs, "driver");
        String ddInfo = customDrivers.hasDdTurnip()
                ? (customDrivers.getDdName() + " " + customDrivers.getDdVersion() + " ("+customDrivers.getDdDescription()+")")
                : "not installed";
        String customInfo = customDrivers.hasInstalled() ? (customDrivers.getName() + " (" + customDrivers.getPath() + ")") : "none";
        // Vulkan driver as reported by the native loader.
        String nativeDrv = ""; try { nativeDrv = nativeVulkanDriverSummary(); } catch (Throwable ignored) {}

        // The first entry is the device's most preferred ABI.
        String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "?";
        int[] resolution = targetResolution();
        // These lines open both the clipboard copy in copyLog and the exported log file.
        return "=== BioShockInfiniteRecomp Diagnostics ===\n"
            + "App: " + appVersion + " (versionCode=" + versionCode + ", mode=" + (nativeIsLazyJit() ? "Lazy JIT" : "AOT + Lazy JIT") + ")\n"
            + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ", SDK " + Build.VERSION.SDK_INT + ", ABI " + abi + ")\n"
            + "Settings: res=" + Launcher.get(prefs, "res") + " (" + resolution[0] + "x" + resolution[1] + ") | aspect=" + Launcher.get(prefs, "aspect") + " | preset=" + Launcher.get(prefs, "preset") + " | fps=" + Launcher.get(prefs, "fps") + " | gyro=" + Launcher.get(prefs, "gyro") + " | lang=" + Launcher.get(prefs, "lang") + "\n"
            + "Vulkan Driver Config: " + driverMode + " | DD-Turnip: " + ddInfo + " | Custom: " + customInfo + "\n"
            + "Vulkan Driver Native: " + (nativeDrv != null && !nativeDrv.isEmpty() ? nativeDrv : "(not started)") + "\n"
            + "==========================================\n";
    }

    // Android keycode → XInput button bit.
    static int xinputBit(int kc) { switch (kc) { case KeyEvent.KEYCODE_DPAD_UP:return 0x0001; case KeyEvent.KEYCODE_DPAD_DOWN:return 0x0002;
        // Unmapped keys return 0, including L2/R2, which are sent as trigger values instead;
        // dispatchKeyEvent treats 0 as "no pad button".
        case KeyEvent.KEYCODE_DPAD_LEFT:return 0x0004; case KeyEvent.KEYCODE_DPAD_RIGHT:return 0x0008; case KeyEvent.KEYCODE_BUTTON_START:return 0x0010;
        case KeyEvent.KEYCODE_BUTTON_SELECT:return 0x0020; case KeyEvent.KEYCODE_BUTTON_THUMBL:return 0x0040; case KeyEvent.KEYCODE_BUTTON_THUMBR:return 0x0080;
        case KeyEvent.KEYCODE_BUTTON_L1:return 0x0100; case KeyEvent.KEYCODE_BUTTON_R1:return 0x0200;
        case KeyEvent.KEYCODE_BUTTON_A:return 0x1000; case KeyEvent.KEYCODE_BUTTON_B:return 0x2000;
        case KeyEvent.KEYCODE_BUTTON_X:return 0x4000; case KeyEvent.KEYCODE_BUTTON_Y:return 0x8000; default:return 0; } }
    // Android keycode → Windows virtual-key code.
    static int windowsKey(int kc) {
        // Letters map to uppercase ASCII, which matches the Windows virtual-key code; for example,
        // KEYCODE_C gives 'A' + 2 = 67.
        if (kc >= KeyEvent.KEYCODE_A && kc <= KeyEvent.KEYCODE_Z) return 'A' + (kc - KeyEvent.KEYCODE_A);
        // Digit keycodes are contiguous, so KEYCODE_7 gives '0' + 7 = 55.
        if (kc >= KeyEvent.KEYCODE_0 && kc <= KeyEvent.KEYCODE_9) return '0' + (kc - KeyEvent.KEYCODE_0);
        // F1..F12 map to 0x70..0x7B; for example, F5 gives 0x74.
        if (kc >= KeyEvent.KEYCODE_F1 && kc <= KeyEvent.KEYCODE_F12) return 0x70 + (kc - KeyEvent.KEYCODE_F1);
        // All other keys return 0, which callers treat as unmapped.
        switch (kc) {
            case KeyEvent.KEYCODE_ENTER: return 13; case KeyEvent.KEYCODE_TAB: return 9; case KeyEvent.KEYCODE_ESCAPE: return 27;
            case KeyEvent.KEYCODE_DEL: return 8; case KeyEvent.KEYCODE_FORWARD_DEL: return 46; case KeyEvent.KEYCODE_SPACE: return 32;
            case KeyEvent.KEYCODE_DPAD_UP: return 38; case KeyEvent.KEYCODE_DPAD_DOWN: return 40;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 37; case KeyEvent.KEYCODE_DPAD_RIGHT: return 39; default: return 0; }
    }
    /**
     * Creates a zeroed 8-int state the first time a device id is seen, in the same layout as
     * touchState.
     */
    private int[] physPadFor(int dev) { int[] s = physPads.get(dev); if (s == null) { s = new int[8]; physPads.put(dev, s); } return s; }
    /**
     * Two slots, [0] for digital L2 and [1] for digital R2, each 0 or 255.
     */
    private int[] physTrigFor(int dev) { int[] t = physDigTrig.get(dev); if (t == null) { t = new int[2]; physDigTrig.put(dev, t); } return t; }
    // Single XInput slot: OR of touch buttons and every physical gamepad; triggers take the maximum,
    // each stick the largest deflection.
    void sendMergedPad() {
        // Touch buttons and the touch D-pad slot are ORed into one mask; the D-pad values in [1]
        // (1, 2, 4, 8) equal the D-pad bits from xinputBit.
        int b = touchState[0] | touchState[1], lt = touchState[2], rt = touchState[3];
        int lx = touchState[4], ly = touchState[5], rx = touchState[6], ry = touchState[7];
        // The squared magnitudes are computed as long, so the sum of two squares cannot overflow
        // int.
        long lm = (long)lx*lx + (long)ly*ly, rm = (long)rx*rx + (long)ry*ry;
        for (int i = 0; i < physPads.size(); i++) {
            int[] s = physPads.valueAt(i);
            b |= s[0] | s[1];
            lt = Math.max(lt, s[2]); rt = Math.max(rt, s[3]);
            long m = (long)s[4]*s[4] + (long)s[5]*s[5];
            // A stick's x and y always come from the same source. Example: touch left stick (1000,
            // 0) against a pad at (0, -20000): 4e8 > 1e6, so the pad's stick wins.
            if (m > lm) { lm = m; lx = s[4]; ly = s[5]; }
            m = (long)s[6]*s[6] + (long)s[7]*s[7];
            if (m > rm) { rm = m; rx = s[6]; ry = s[7]; }
        }
        // Stored for the gyro "aim" mode, which reads it from the sensor callback.
        mergedLt = lt;
        // Always sent to slot 0 and marked connected.
        nativePad(0, true, b, lt, rt, lx, ly, rx, ry);
    }
    static boolean isGamepad(InputDevice d) {
        // Virtual devices never count.
        if (d == null || d.isVirtual()) return false;
        // Exclude built-in devices that report gamepad/joystick sources.
        String name = d.getName();
        if (name != null) {
            // Case-insensitive name filter; any match rejects the device even if its sources
            // report a gamepad.
            String n = name.toLowerCase(Locale.ROOT);
            if (n.contains("fingerprint") || n.contains("fpc") || n.contains("goodix")
                    || n.contains("uinput") || n.contains("touchscreen") || n.contains("gpio")
                    || n.contains("pwrkey") || n.contains("hall") || n.contains("headset")
                    || n.contains("virtual") || n.contains("sensor"))
                return false;
        }
        int s = d.getSources();
        // The whole mask is compared because each SOURCE_ constant includes a class bit it shares
        // with other sources.
        boolean gp = (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
        boolean joy = (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
        if (!gp && !joy) return false;
        // A controller needs at least two face/start buttons and either stick axes or the gamepad source.
        boolean axes = d.getMotionRange(MotionEvent.AXIS_X) != null && d.getMotionRange(MotionEvent.AXIS_Y) != null;
        int keys = 0;
        for (boolean b : d.hasKeys(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
                KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_START)) if (b) keys++;
        return keys >= 2 && (axes || gp);
    }
    /**
     * Checks every device attached right now.
     */
    boolean anyGamepad() { for (int id: InputDevice.getDeviceIds()) { if (isGamepad(InputDevice.getDevice(id))) return true; } return false; }
    // "Touch" overlay (only visible in-game): visible when forced "on", or "auto"
    // without a physical gamepad; the toggle button overrides it.
    private boolean touchOverlayUserState, touchOverlayOverride;
    /**
     * The override is set by the toggle button and cleared by assignPads; touchOverlayUserState
     * holds the visibility the user chose.
     */
    void updateTouchPad() {
        String mode = Launcher.get(prefs, "touch");
        // The overlay is always hidden before the game starts.
        boolean show = started && (touchOverlayOverride ? touchOverlayUserState : (mode.equals("on") || (mode.equals("auto") && !anyGamepad())));
        if (show && touchPad.getVisibility() != View.VISIBLE) touchPad.setVisibility(View.VISIBLE);
        else if (!show && touchPad.getVisibility() == View.VISIBLE) { touchPad.reset(); touchPad.setVisibility(View.GONE);
            Arrays.fill(touchState, 0); if (started) sendMergedPad(); }
        // A dimmed toggle shows that the overlay is off.
        if (padToggleButton != null) padToggleButton.setAlpha(show ? 1f : .45f);
    }

    // Rumble: slot 0 → first gamepad vibrator, otherwise the device vibrator; 0..65535 → 0..255 amplitude.
    static void onRumble(int slot, int low, int high) {
        // Reaches the activity through the static current field; returns if none is set or for any
        // slot other than 0.
        MainActivity m = current; if (m == null || slot != 0) return;
        // Example: low 0 and high 32768 give 32768 × 255 / 65535 = 127.
        int amp = Math.min(255, Math.max(low, high) * 255 / 65535);
        Vibrator v = null;
        // The first gamepad with a vibrator wins, in getDeviceIds order.
        for (int id: InputDevice.getDeviceIds()) { InputDevice dd = InputDevice.getDevice(id); if (isGamepad(dd) && dd.getVibrator().hasVibrator()) { v = dd.getVibrator(); break; } }
        if (v == null) v = (Vibrator) m.getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null || !v.hasVibrator()) return;
        // A zero amplitude stops the vibration instead of starting one.
        if (amp <= 0) { v.cancel(); return; }
        // Each call starts a 1.5 s one-shot; a later call with zero amplitude ends it early.
        try { v.vibrate(VibrationEffect.createOneShot(1500, Math.max(1, amp))); }
        catch (Exception e) { Log.w(TAG, "vibrate", e); }
    }
    /**
     * Set to the latest instance in onCreate; read by onRumble.
     */
    private static MainActivity current;

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        int k = e.getKeyCode();
        // Volume keys keep their system function.
        if (k == KeyEvent.KEYCODE_VOLUME_UP || k == KeyEvent.KEYCODE_VOLUME_DOWN)
            return super.dispatchKeyEvent(e);
        // Launcher navigation: BACK/ESC/B step back; only BACK on the home page moves the task to the background.
        if (!started) {
            // Launcher mode, before the game has started.
            boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
            if (k == KeyEvent.KEYCODE_BACK || k == KeyEvent.KEYCODE_ESCAPE || k == KeyEvent.KEYCODE_BUTTON_B) {
                // launcher.back() returning false means there was nothing to go back to; only then
                // does BACK move the task to the background, while ESC and B are consumed either
                // way. Repeats are ignored.
                if (down && e.getRepeatCount() == 0 && !launcher.back() && k == KeyEvent.KEYCODE_BACK)
                    moveTaskToBack(true);
                return true;
            }
            // A/Start click the focused view.
            if (k == KeyEvent.KEYCODE_BUTTON_A || k == KeyEvent.KEYCODE_BUTTON_START) {
                if (down && e.getRepeatCount() == 0) {
                    View f = getCurrentFocus();
                    if (f != null) f.performClick();
                }
                return true;
            }
            return super.dispatchKeyEvent(e);
        }
        // In game, down repeats of a held key are dropped so native code sees a single press.
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN, isRep = e.getRepeatCount() != 0;
        // BACK → Escape (VK 27)
        if (k == KeyEvent.KEYCODE_BACK) { if (!isRep || !down) nativeKey(27, down); return true; }
        // The device's sources and the event's source are combined, so the key counts as pad input
        // if either reports a gamepad, joystick or D-pad.
        int src = (e.getDevice() != null ? e.getDevice().getSources() : 0) | e.getSource();
        boolean isPad = KeyEvent.isGamepadButton(k) || (src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD || (src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK || (src & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
        if (isPad) {
            // State is kept per device, so two controllers do not overwrite each other before the
            // merge.
            int dev = e.getDeviceId(); int[] st = physPadFor(dev); int[] dt = physTrigFor(dev);
            // digital L2/R2 as full trigger
            if (k == KeyEvent.KEYCODE_BUTTON_L2) { dt[0] = down?255:0; st[2] = dt[0]; sendMergedPad(); return true; }
            if (k == KeyEvent.KEYCODE_BUTTON_R2) { dt[1] = down?255:0; st[3] = dt[1]; sendMergedPad(); return true; }
            int bit = xinputBit(k); if (k == KeyEvent.KEYCODE_DPAD_CENTER) bit = 0x1000; // D-pad center acts as A
            // Pad keys with no bit fall through to the keyboard mapping and then to default
            // handling.
            if (bit != 0) {
                if (down) st[0] |= bit; else st[0] &= ~bit;
                sendMergedPad(); return true;
            }
        }
        // For keyboard keys, KEYCODE_W for example goes to native code as 87, for both down and
        // up.
        int vk = windowsKey(k);
        if (vk != 0) { if (!isRep || !down) nativeKey(vk, down); return true; }
        return super.dispatchKeyEvent(e);
    }
    // Stick axis to the XInput range with a small deadzone.
    static int axis(float v) { if (Math.abs(v) < .12f) return 0; return Math.max(-32767, Math.min(32767, Math.round(32767f * v))); }
    // Trigger axis to 0..1; axes whose range starts at -1 are remapped.
    static float normTrigger(InputDevice d, MotionEvent ev, int axisId) {
        // An axis the device does not report reads as 0.
        InputDevice.MotionRange r = d != null ? d.getMotionRange(axisId) : null; if (r == null) return 0f; float v = ev.getAxisValue(axisId);
        // Example: a -1..1 trigger at rest (-1) gives 0 and at 0.5 gives 0.75; a 0..1 trigger is
        // only clamped.
        if (r.getMin() < -0.5f) return Math.max(0f, Math.min(1f, (v + 1f) * 0.5f)); return Math.max(0f, Math.min(1f, v));
    }
    @Override public boolean dispatchGenericMotionEvent(MotionEvent e) {
        // While the launcher is shown, generic motion gets default handling.
        if (!started) return super.dispatchGenericMotionEvent(e);
        int src = e.getSource(); boolean joy = (src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK || (src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD || (src & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
        // Only ACTION_MOVE carries joystick axis updates.
        if (joy && e.getAction() == MotionEvent.ACTION_MOVE) {
            InputDevice idev = e.getDevice(); int devId = e.getDeviceId(); int[] st = physPadFor(devId); int[] dt = physTrigFor(devId);
            // Y is negated so up is positive, for example AXIS_Y -1.0 gives 32767; magnitudes
            // under 0.12 become 0.
            st[4] = axis(e.getAxisValue(MotionEvent.AXIS_X)); st[5] = axis(-e.getAxisValue(MotionEvent.AXIS_Y));
            boolean hasZ = idev != null && idev.getMotionRange(MotionEvent.AXIS_Z) != null;
            boolean hasRZ = idev != null && idev.getMotionRange(MotionEvent.AXIS_RZ) != null;
            boolean hasRX = idev != null && idev.getMotionRange(MotionEvent.AXIS_RX) != null;
            boolean hasRY = idev != null && idev.getMotionRange(MotionEvent.AXIS_RY) != null;
            boolean hasStdTrig = idev != null && (idev.getMotionRange(MotionEvent.AXIS_LTRIGGER) != null || idev.getMotionRange(MotionEvent.AXIS_RTRIGGER) != null
                    || idev.getMotionRange(MotionEvent.AXIS_BRAKE) != null || idev.getMotionRange(MotionEvent.AXIS_GAS) != null);
            // Right stick on Z/RZ (triggers on LTRIGGER/BRAKE, RTRIGGER/GAS), or on RX/RY with Z/RZ
            // as triggers when the device has no standard trigger axes.
            float rxVal, ryVal, ltVal, rtVal;
            // Example: a device with Z/RZ but no RX/RY takes its right stick from Z/RZ; one with
            // RX/RY and Z/RZ but no LTRIGGER, RTRIGGER, BRAKE or GAS takes the stick from RX/RY
            // and the triggers from Z/RZ.
            if ((!hasRX && !hasRY) || (hasZ && hasRZ && hasStdTrig)) {
                rxVal = e.getAxisValue(MotionEvent.AXIS_Z);
                ryVal = e.getAxisValue(MotionEvent.AXIS_RZ);
                ltVal = Math.max(normTrigger(idev, e, MotionEvent.AXIS_LTRIGGER), normTrigger(idev, e, MotionEvent.AXIS_BRAKE));
                rtVal = Math.max(normTrigger(idev, e, MotionEvent.AXIS_RTRIGGER), normTrigger(idev, e, MotionEvent.AXIS_GAS));
            } else {
                rxVal = e.getAxisValue(MotionEvent.AXIS_RX);
                ryVal = e.getAxisValue(MotionEvent.AXIS_RY);
                ltVal = hasStdTrig ? Math.max(normTrigger(idev, e, MotionEvent.AXIS_LTRIGGER), normTrigger(idev, e, MotionEvent.AXIS_BRAKE))
                        : normTrigger(idev, e, MotionEvent.AXIS_Z);
                rtVal = hasStdTrig ? Math.max(normTrigger(idev, e, MotionEvent.AXIS_RTRIGGER), normTrigger(idev, e, MotionEvent.AXIS_GAS))
                        : normTrigger(idev, e, MotionEvent.AXIS_RZ);
            }
            st[6] = axis(rxVal); st[7] = axis(-ryVal);
            // Analog values scale to 0..255 and never fall below a held digital L2/R2; for
            // example, analog 0.2 (51) with a held digital trigger gives 255.
            st[2] = Math.max(dt[0], Math.round(ltVal * 255f)); st[3] = Math.max(dt[1], Math.round(255f * rtVal));
            float hx = e.getAxisValue(MotionEvent.AXIS_HAT_X);
            float hy = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
            // Hat bits use the same values as the D-pad button bits: up 1, down 2, left 4, right
            // 8, with ±0.5 thresholds.
            st[1] = (hy < -0.5f ? 1 : 0) | (hy > 0.5f ? 2 : 0) | (hx < -0.5f ? 4 : 0) | (hx > 0.5f ? 8 : 0);
            sendMergedPad(); return true;
        }
        return super.dispatchGenericMotionEvent(e);
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // A failure to start the service is ignored so the activity still opens.
        try { startService(new Intent(this, GameTaskService.class)); } catch (Exception ignored) {}
        sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // gyroSensor stays null on devices without a gyroscope, which blocks every registration
        // below.
        if (sensorMgr != null) gyroSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        prefs = getSharedPreferences("launcher", MODE_PRIVATE);
        // The language is applied before any view text is created.
        S.apply(this, Launcher.get(prefs, "lang"));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        rootFrame = new FrameLayout(this);
        // Fires on every layout of the root frame; only a real size change is acted on.
        rootFrame.addOnLayoutChangeListener((v, l, t, r, btm, ol, ot, or, ob) -> {
            int cw = r - l, ch = btm - t;
            // Zero sizes and unchanged sizes are ignored.
            if (cw <= 0 || ch <= 0 || (cw == containerW && ch == containerH)) return;
            containerW = cw; containerH = ch;
            // While running, the saved render size and aspect are fitted to the new container
            // again; before the start, only the launcher preview is refreshed.
            if (started && activeRenderW > 0 && activeRenderH > 0) applySurfaceAspectLayout(activeRenderW, activeRenderH, activeAspect);
            else if (launcher != null) launcher.refreshResolutionPreview();
        });
        rootFrame.setBackgroundColor(Color.BLACK);
        gameView = new SurfaceView(this);
        gameView.getHolder().addCallback(this);
        gameView.setOnTouchListener((v, e) -> {
            // Coordinates are normalized to the view; a mouse sends its buttons directly, touch is a synthesized click.
            if (!started || v.getWidth() <= 0 || v.getHeight() <= 0) return false;
            // Clamped to 0..1 because a drag can leave the view.
            float nx = Math.max(0f, Math.min(1f, e.getX() / v.getWidth()));
            float ny = Math.max(0f, Math.min(1f, e.getY() / v.getHeight()));
            boolean mouse = (e.getSource() & InputDevice.SOURCE_MOUSE)
                    == InputDevice.SOURCE_MOUSE;
            int a = e.getActionMasked();
            if (mouse) {
                int bs = e.getButtonState();
                // Mouse buttons become a mask: primary 1, secondary 2, tertiary 4.
                int bt = ((bs & MotionEvent.BUTTON_PRIMARY) != 0 ? 1 : 0)
                      | ((bs & MotionEvent.BUTTON_SECONDARY) != 0 ? 2 : 0)
                      | ((bs & MotionEvent.BUTTON_TERTIARY) != 0 ? 4 : 0);
                nativeMouse(nx, ny, bt, 0);
                return true;
            }
            touchX = nx; touchY = ny;
            if (a == MotionEvent.ACTION_DOWN) {
                // Cancels any click still pending from an earlier tap and sends a button-up at the
                // new spot first.
                ui.removeCallbacks(touchPress); ui.removeCallbacks(touchRelease);
                touchDown = false; touchUpPending = false; nativeMouse(nx,ny,0,0);
                ui.postDelayed(touchPress, 70);  // move the cursor first, press afterwards
            } else if (a == MotionEvent.ACTION_MOVE) {
                // A drag holds the button only once the delayed press has fired.
                nativeMouse(nx,ny,touchDown?1:0,0);
            } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
                // release now if the press was held long enough, otherwise once it has been
                if (touchDown && SystemClock.uptimeMillis()-touchDownAt >= TAP_HOLD) nativeMouse(nx,ny,0,0);
                else { touchUpPending = true; if (touchDown) ui.postDelayed(touchRelease, TAP_HOLD); }
            }
            // Every touch event is consumed while the game runs.
            return true;
        });
        // Mouse hover moves the cursor; the wheel scrolls.
        gameView.setOnGenericMotionListener((v, e) -> {
            // Handles only mouse-sourced events while the game runs; other events get default
            // handling.
            if (!started || (e.getSource() & InputDevice.SOURCE_MOUSE) != InputDevice.SOURCE_MOUSE || v.getWidth() <= 0) return false;
            float nx = e.getX() / v.getWidth(), ny = e.getY() / v.getHeight();
            int a = e.getActionMasked();
            if (a == MotionEvent.ACTION_HOVER_MOVE || a == MotionEvent.ACTION_HOVER_ENTER) {
                nativeMouse(nx, ny, 0, 0);
            } else if (a == MotionEvent.ACTION_SCROLL) {
                // Wheel steps are rounded to whole notches, so a value under 0.5 sends nothing.
                int w = Math.round(e.getAxisValue(MotionEvent.AXIS_VSCROLL));
                if (w != 0) nativeMouse(nx, ny, 0, w);
            } else return false;
            return true;
        });
        // Added first, so every view added after it is drawn above the game.
        rootFrame.addView(gameView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        touchPad = new TouchPad(this, new TouchPad.Listener() {
            @Override public void onPad(int b, int lt, int rt, int lx, int ly, int rx, int ry) {
                // Each callback replaces the whole touch state and sends the merged pad again.
                touchState[0] = b; touchState[1] = 0; touchState[2] = lt; touchState[3] = rt; touchState[4] = lx;
                touchState[5] = ly; touchState[6] = rx; touchState[7] = ry; sendMergedPad(); }
            @Override public void onTap(float nx, float ny) {
                if (!started) return;
                // Map the tap from overlay coordinates into the game view; taps outside it are ignored.
                float mx = nx, my = ny;
                if (touchPad != null && gameView != null && gameView.getWidth() > 0 && gameView.getHeight() > 0) {
                    // The overlay fills the root frame while the game view may be letterboxed, so
                    // the tap is converted to pixels and then into game-view coordinates. Example:
                    // overlay 2400 wide, view 1920 wide at left 240; nx 0.5 gives px 1200, and mx
                    // = (1200 - 240) / 1920 = 0.5.
                    float px = nx * touchPad.getWidth(), py = ny * touchPad.getHeight();
                    if (px < gameView.getLeft() || px > gameView.getRight() || py < gameView.getTop() || py > gameView.getBottom()) return;
                    mx = (px - gameView.getLeft()) / gameView.getWidth();
                    my = (py - gameView.getTop()) / gameView.getHeight();
                }
                mx = Math.max(0f, Math.min(1f, mx)); my = Math.max(0f, Math.min(1f, my));
                // move the cursor, press after 55 ms, release after the hold time
                ui.removeCallbacks(touchPress); ui.removeCallbacks(touchRelease);
                // Setting touchUpPending makes touchPress schedule its own release, so an overlay
                // tap is a full click: press at 55 ms, release 70 ms later at 125 ms.
                touchX = mx; touchY = my; touchDown = false; touchUpPending = true;
                nativeMouse(mx, my, 0, 0); ui.postDelayed(touchPress, 55);
            }
        });
        // Hidden until updateTouchPad shows it in game.
        touchPad.setVisibility(View.GONE); rootFrame.addView(touchPad, new FrameLayout.LayoutParams(-1, -1));

        // Hidden text sink for the soft keyboard; its keys go to nativeKey.
        textSink = new TextSink(this, MainActivity::nativeKey);
        // A 1x1 view, present to receive keyboard input while taking almost no space.
        rootFrame.addView(textSink, new FrameLayout.LayoutParams(1, 1));
        // Top-right tools: touch overlay toggle and keyboard button.
        LinearLayout topTools = new LinearLayout(this);
        topTools.setOrientation(LinearLayout.HORIZONTAL);
        padToggleButton = new TextView(this);
        padToggleButton.setText("\ud83c\udfae"); padToggleButton.setTextSize(20); padToggleButton.setTextColor(Color.argb(175, 255,255,255));
        padToggleButton.setPadding(22, 12, 16, 12);
        // Flips the visibility and sets the override, so the "touch" setting no longer decides
        // until assignPads runs.
        padToggleButton.setOnClickListener(v -> { touchOverlayOverride = true;touchOverlayUserState = touchPad.getVisibility() != View.VISIBLE; updateTouchPad(); });
        padToggleButton.setVisibility(View.GONE); topTools.addView(padToggleButton);
        kbdButton = new TextView(this);
        kbdButton.setText("\u2328"); kbdButton.setTextSize(22); kbdButton.setTextColor(Color.argb(170, 255,255,255));
        // The button toggles the soft keyboard through the text sink.
        kbdButton.setPadding(16, 12, 26, 12); kbdButton.setOnClickListener(v -> textSink.toggle());
        kbdButton.setVisibility(View.GONE); topTools.addView(kbdButton);
        // -2 is WRAP_CONTENT; the tools sit in the top-right corner above the game.
        rootFrame.addView(topTools, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        // onRumble uses the latest instance stored here.
        current = this;
        ((InputManager) getSystemService(Context.INPUT_SERVICE)).registerInputDeviceListener(inputListener = new InputManager.InputDeviceListener() {
            // A newly added gamepad can hide the overlay in "auto" mode.
            @Override public void onInputDeviceAdded(int id) { if (isGamepad(InputDevice.getDevice(id))) { updateTouchPad(); if (started) sendMergedPad(); } }
            // The removed device's state is dropped so its stale sticks or buttons leave the
            // merge.
            @Override public void onInputDeviceRemoved(int id) { physPads.remove(id); physDigTrig.remove(id); updateTouchPad(); if (started) sendMergedPad(); }
            @Override public void onInputDeviceChanged(int id) {}
        }, ui);

        // Log overlay: a title, the status line and a scrolling log that fills the rest of the
        // height.
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(6,8,12)); root.setPadding(48,36,48,24);
        TextView t = new TextView(this); t.setText("BIOSHOCK INFINITE \u00b7 RECOMP"); t.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD)); t.setTextColor(Launcher.ACCENT); t.setTextSize(22); root.addView(t);
        status = new TextView(this); status.setTextColor(Color.rgb(200,206,216)); status.setTextSize(15); status.setPadding(0,12,0,12); root.addView(status);
        ScrollView sc = new ScrollView(this); log = new TextView(this); log.setTextColor(Color.rgb(170,220,170)); log.setTypeface(Typeface.MONOSPACE); log.setTextSize(11); sc.addView(log);
        // Weight 1 gives the scroll view the remaining height. Visibility follows the static
        // started flag, so a recreated activity keeps showing the overlay.
        root.addView(sc, new LinearLayout.LayoutParams(-1,0,1)); overlay = root; overlay.setVisibility(started ? View.VISIBLE : View.GONE); rootFrame.addView(root, new FrameLayout.LayoutParams(-1,-1));

        // Thermal: decided at boot and on every change.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The listener runs on the main executor, and the current status is applied at once so a
        // cap holds from the start.
        if (pm != null) { pm.addThermalStatusListener(getMainExecutor(), thermalListener);
            onThermal(pm.getCurrentThermalStatus()); }

        // Created before the launcher, whose actions use it.
        customDrivers = new CustomDriverManager(this, prefs);
        launcher = new Launcher(this, prefs, new Launcher.Actions() {
            @Override public void play() { startGame(); }
            @Override public void importFolder() { pickFolder(); }
            @Override public void importZip() { pickZip(); }
            // Read once into a local because the import thread can clear the field at any moment.
            @Override public void cancelImport() { GameImporter im = importer; if (im != null) im.cancel(); }
            @Override public void onLanguageChanged(String code) {
                // Applies the language again, then refreshes every place that shows text.
                S.apply(MainActivity.this, code); touchPad.refreshLabels(); launcher.refreshTexts(); refreshLauncher(); }
            // Same formula as the game start.
            @Override public String previewResolution() { int[] s = targetResolution(); return s[0] + "\u00d7" + s[1]; }
            @Override public void clearJitCache() {
                File d = new File(userDir(), "jit-cache");
                // The int returned by nativeClearJitCache is shown in the notice.
                int n = nativeClearJitCache(d.getAbsolutePath());
                launcher.setStatusNotice(S.f(R.string.jit_cleared, n));
            }
            @Override public String jitCacheInfo() {
                File d = new File(userDir(), "jit-cache");
                long sz = d.isDirectory() ? dirSize(d) : 0;
                // Decimal megabytes, for example 12,345,678 bytes shows as "12.3 MB"; a missing or
                // empty folder gives empty text.
                return sz > 0 ? String.format(Locale.US, "%.1f MB", sz / 1e6) : "";
            }
            @Override public void downloadDdTurnip() {
                launcher.setStatusNotice(S.t(R.string.drv_downloading));
                new Thread(() -> {
                    // Progress messages are posted to the UI as they arrive, and the final result
                    // after the download ends.
                    CustomDriverManager.Result r = customDrivers.downloadLatestDroidDeckTurnip((msg, p) -> ui.post(() -> launcher.setStatusNotice(msg)));
                    ui.post(() -> { launcher.setStatusNotice(r.message); launcher.refreshPage(); });
                }, "dd-turnip").start();
            }
            @Override public void removeDdTurnip() { customDrivers.removeDdTurnip(); launcher.setStatusNotice(S.t(R.string.drv_dd_removed)); }
            @Override public String ddTurnipVersion() { return customDrivers.getDdVersion(); }
            @Override public void importCustomDriver() { pickCustomDriver(); }
            @Override public void removeCustomDriver() { customDrivers.removeCustom(); launcher.setStatusNotice(S.t(R.string.drv_removed)); }
            @Override public String customDriverName() { return customDrivers.getName(); }
            @Override public void copyLog() {
                // Diagnostic header plus the last 100 filtered log lines to the clipboard.
                String tail = buildDiagnosticHeader() + LogExporter.readFilteredTail(new File(userDir(), "bioshockinfiniterecomp.log"), 100);
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("BioShockInfiniteRecomp log", tail));
                launcher.setStatusNotice(S.t(R.string.log_copied));
            }
            @Override public void exportLog() { pickExportLog(); }
            // Removes the task, then ends the process so the native game stops too.
            @Override public void quit() { finishAndRemoveTask(); android.os.Process.killProcess(android.os.Process.myPid()); }
        });
        // Added last, so the launcher lies above every other view.
        rootFrame.addView(launcher.root, new FrameLayout.LayoutParams(-1,-1));
        launcher.root.setVisibility(started ? View.GONE : View.VISIBLE);
        // The window is set up first, then the launcher status is filled in.
        setContentView(rootFrame); immersive(); refreshLauncher();

        if (getIntent().getBooleanExtra("unlock", false)) { // wake and unlock the device
            // Lets the activity show over the lock screen, turns the screen on and asks the
            // keyguard to dismiss.
            setShowWhenLocked(true); setTurnScreenOn(true); KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE); if (km != null) km.requestDismissKeyguard(this, null);
        }
        // env extra: semicolon-separated KEY=VALUE pairs passed to the native side
        String env = getIntent().getStringExtra("env");
        // Pairs without '=' or with an empty key are skipped, and keys and values are trimmed, so
        // " A = 1 " sends A and 1. These are sent before startGame, which skips its own value for
        // any key present here.
        if (env != null) for (String kv : env.split(";")) { int e = kv.indexOf('='); if (e > 0) nativeSetEnv(kv.substring(0,e).trim(), kv.substring(e+1).trim()); }
        // dxvk_conf extra: written to dxvk.conf (';' → newline) and passed as DXVK_CONFIG_FILE
        String dxvkConf = getIntent().getStringExtra("dxvk_conf");
        if (dxvkConf != null) {
            try {
                File user = userDir();
                user.mkdirs();
                // The file is overwritten each time the extra is given.
                File conf = new File(user, "dxvk.conf");
                try (FileOutputStream fo = new FileOutputStream(conf)) {
                    // Example: "a=1;b=2" is written as two lines.
                    fo.write(dxvkConf.replace(';', '\n').getBytes(StandardCharsets.UTF_8));
                }
                nativeSetEnv("DXVK_CONFIG_FILE", conf.getAbsolutePath());
            } catch (Exception e) {
                Log.e(TAG, "dxvk_conf", e);
            }
        }
        boolean auto = getIntent().getBooleanExtra("autostart", false);
        // The log is pinned by the show_log extra or the "log" setting.
        overlayPinned = getIntent().getBooleanExtra("show_log", false) || "1".equals(Launcher.get(prefs, "log"));
        String zip = getIntent().getStringExtra("import_zip");
        if (zip != null) {  // import a zip from a file path
            // Import from a file path, with the same flow as a picked zip; the file length is
            // passed as the total.
            final File zf = new File(zip); launcher.importStarted();
            GameImporter im = new GameImporter(getContentResolver(), gameDir(), (f,done,total,bps) -> ui.post(() -> launcher.importProgress(f,done,total,bps))); importer = im;
            new Thread(() -> { GameImporter.Result r = im.importZip(Uri.fromFile(zf), zf.length()); importer = null;
                ui.post(() -> { launcher.importFinished(r.ok, r.message); if (r.ok) refreshLauncher(); }); }, "import").start();
        } else if (auto && gameReady()) startGame();
        // Starts the poll loop once for this activity instance.
        poll();
    }
    /**
     * Sticky immersive mode, where bars appear only briefly after a swipe; it is applied again on
     * resume and on focus because the system can clear these flags.
     */
    void immersive() { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); }
    @Override public void onWindowFocusChanged(boolean f) { super.onWindowFocusChanged(f); if (f) immersive(); }

    /**
     * Entry points into the loaded library; nativeStart starts the guest with the paths that
     * startGame collects.
     */
    static native void nativeStart(String exe, String gameDir, String userDir, String tempDir);
    static native void nativeSetSurface(Surface s);
    static native void nativePause(boolean paused);
    /**
     * Gets triggers as 0..255 and sticks as -32767..32767, as produced by the mappings above.
     */
    static native void nativePad(int slot, boolean connected, int buttons, int lt, int rt, int lx, int ly, int rx, int ry);
    static native void nativeKey(int key, boolean down);
    /**
     * Position is normalized to the game view; buttons form a 1/2/4 mask and wheel is in whole
     * steps.
     */
    static native void nativeMouse(float nx, float ny, int buttons, int wheel);
    static native void nativeLookDelta(float dx, float dy);
    static native String nativeStatus();
    static native String nativeLogTail();
    static native void nativeSetEnv(String key, String value);
    static native boolean nativeIsLazyJit();
    static native long[] nativeJitStats();
    static native void nativeSetMaxFps(int fps); // 0 = no cap
    static native int nativePresentCount();
    static native int nativeClearJitCache(String dir);
    static native String nativeVulkanDriverSummary();
}
