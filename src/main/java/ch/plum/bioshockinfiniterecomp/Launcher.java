package ch.plum.bioshockinfiniterecomp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

// Launcher UI built in code: home, import and settings pages, plus a shared notice line at the bottom.
final class Launcher {
    interface Actions {
        void play(); void importFolder(); void importZip(); void cancelImport(); void onLanguageChanged(String code);
        String previewResolution(); void clearJitCache(); String jitCacheInfo(); void downloadDdTurnip(); void removeDdTurnip();
        String ddTurnipVersion(); void importCustomDriver(); void removeCustomDriver(); String customDriverName();
        void copyLog(); void exportLog(); void quit();
    }

    static final int ACCENT = 0xFFD6AA5C; // plum-gold
    private static final int FG = Color.rgb(200, 206, 216), DIM = Color.rgb(140, 148, 160), BG = Color.rgb(6, 8, 12);
    private static final int HOME = 0, IMPORT = 1, SETTINGS = 2;

    // Stored codes, same order as the labels of the matching set_*_vals string.
    static final String[] FPS = {"30", "45", "60", "90", "120"}, GYRO = {"off", "on", "aim"},
        GYRO_SENS = {"0.5", "0.75", "1.0", "1.5", "2.0"}, GYRO_INV = {"0", "1"},
        RES = {"native", "1080p", "900p", "720p", "540p"}, ASPECT = {"auto", "stretch", "4_3", "16_10", "16_9"},
        PRESET = {"low", "medium", "high", "ultra"}, LANG = {"English", "German"}, LOG = {"0", "1"},
        TOUCH = {"on", "auto", "off"}, DRIVER = {"auto", "system", "turnip", "custom"};
    private static final String[] KEYS = {"fps", "gyro", "gyro_sens", "gyro_inv", "res", "aspect", "preset", "lang", "log", "touch", "driver"};
    private static final String[][] CODES = {FPS, GYRO, GYRO_SENS, GYRO_INV, RES, ASPECT, PRESET, LANG, LOG, TOUCH, DRIVER};
    private static final String[] DEFS = {"60", "off", "1.0", "0", "720p", "auto", "medium", null, "0", "auto", "auto"};
    private static final int[] NAMES = {R.string.set_fps, R.string.set_gyro, R.string.set_gyro_sens, R.string.set_gyro_inv, R.string.set_res,
        R.string.set_aspect, R.string.set_preset, R.string.set_lang, R.string.set_log, R.string.set_touch, R.string.set_driver};
    private static final int[] VALS = {R.string.set_fps_vals, R.string.set_gyro_vals, R.string.set_gyro_sens_vals, R.string.set_gyro_inv_vals,
        R.string.set_res_vals, R.string.set_aspect_vals, R.string.set_preset_vals, R.string.set_lang_vals, R.string.set_log_vals,
        R.string.set_touch_vals, R.string.set_driver_vals};

    private final Activity a;
    private final SharedPreferences prefs;
    private final Actions actions;
    final View root;
    private final ScrollView scroll;
    private final LinearLayout page;
    private final TextView notice;
    private TextView statusView, progressView, resLine;
    private int current = HOME, shown = -1;
    private boolean ready, importing, lazyJit;
    private String detail = "", progress = "";

    Launcher(Activity a, SharedPreferences prefs, Actions actions) {
        this.a = a; this.prefs = prefs; this.actions = actions;
        try { lazyJit = MainActivity.nativeIsLazyJit(); } catch (Throwable ignored) {}
        LinearLayout r = new LinearLayout(a); r.setOrientation(LinearLayout.VERTICAL); r.setBackgroundColor(BG);
        r.setPadding(dp(24), dp(18), dp(24), dp(12));
        scroll = new ScrollView(a); scroll.setFillViewport(true);
        page = new LinearLayout(a); page.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(page, new ScrollView.LayoutParams(-1, -2));
        r.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        notice = text("", 14, ACCENT); notice.setVisibility(View.GONE); r.addView(notice);
        root = r;
        render();
    }

    static String get(SharedPreferences p, String key) {
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(key)) {
            String def = def(i);
            String v = p.getString(prefKey(key), def);
            return v == null || v.isEmpty() ? def : v;
        }
        return p.getString(key, "");
    }
    private static String def(int i) { return DEFS[i] != null ? DEFS[i] : S.defaultLang(); }
    private static String prefKey(String key) { return "driver".equals(key) ? CustomDriverManager.PREF_DRIVER : key; }

    void setStatusNotice(String s) { notice.setText(s == null ? "" : s); notice.setVisibility(s == null || s.isEmpty() ? View.GONE : View.VISIBLE); }
    void setReady(boolean ready, String detail) { this.ready = ready; this.detail = detail == null ? "" : detail; if (current == HOME) render(); }
    void importStarted() { importing = true; progress = S.t(R.string.status_importing); current = IMPORT; render(); }
    void importProgress(String file, long done, long total, long bytesPerSecond) {
        if (total <= 0) progress = S.t(R.string.status_counting);
        else {
            int pct = (int) Math.max(0, Math.min(100, done * 100 / total));
            long rem = bytesPerSecond > 0 ? Math.max(0, total - done) / bytesPerSecond : -1;
            String eta = rem < 0 ? "-:--" : String.format(Locale.ROOT, "%d:%02d", rem / 60, rem % 60);
            progress = S.f(R.string.import_progress, file == null ? "" : file, pct) + "\n" + S.f(R.string.import_eta, bytesPerSecond / 1e6, eta);
        }
        if (progressView != null) progressView.setText(progress);
    }
    void importFinished(boolean ok, String msg) {
        importing = false; progress = msg == null ? "" : msg;
        if (ok || current != IMPORT) setStatusNotice(msg); // visible on home too
        if (ok) current = HOME;
        render();
    }
    void showImport() { current = IMPORT; render(); }
    boolean back() { if (current == HOME) return false; current = HOME; render(); return true; }
    void refreshTexts() { render(); }
    void refreshPage() { render(); }
    void refreshResolutionPreview() { if (resLine != null) resLine.setText(settingText(4)); }

    // Rebuilds the current page, keeping gamepad focus on the same entry when it still exists.
    private void render() {
        View f = root.findFocus(); Object tag = f != null ? f.getTag() : null;
        page.removeAllViews(); statusView = progressView = resLine = null;
        if (current == HOME) home(); else if (current == IMPORT) importPage(); else settings();
        View t = tag != null ? page.findViewWithTag(tag) : null;
        if (shown != current) t = null;
        if (t != null) t.requestFocus();
        else { if (shown != current) scroll.scrollTo(0, 0); if (f != null) for (int i = 0; i < page.getChildCount(); i++) if (page.getChildAt(i).isFocusable()) { page.getChildAt(i).requestFocus(); break; } }
        shown = current;
    }

    private void home() {
        ImageView logo = new ImageView(a); logo.setImageResource(R.drawable.plum_productions_logo);
        logo.setContentDescription(S.t(R.string.plum_logo_desc)); logo.setAdjustViewBounds(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(96), dp(96)); lp.gravity = Gravity.START; page.addView(logo, lp);
        page.addView(text(S.t(lazyJit ? R.string.app_subtitle_lazy : R.string.app_subtitle), 15, FG));
        String ver = null;
        try { ver = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName; } catch (Exception ignored) {}
        page.addView(text(S.f(R.string.version, ver == null ? "?" : ver), 12, DIM));
        String st = S.t(ready ? R.string.status_ready : R.string.status_none);
        statusView = text(detail.isEmpty() ? st : st + "\n" + detail, 15, ready ? ACCENT : FG); statusView.setPadding(0, dp(12), 0, dp(12));
        page.addView(statusView);
        if (ready) page.addView(button(R.string.btn_play, S.t(R.string.btn_play), actions::play));
        int imp = ready ? R.string.btn_reimport : R.string.btn_import;
        page.addView(button(imp, S.t(imp), this::showImport));
        page.addView(button(R.string.btn_settings, S.t(R.string.btn_settings), () -> { current = SETTINGS; render(); }));
        page.addView(button(R.string.btn_quit, S.t(R.string.btn_quit), actions::quit));
    }

    private void importPage() {
        page.addView(text(S.t(R.string.import_info), 15, FG));
        TextView folder = button(R.string.btn_pick_folder, S.t(R.string.btn_pick_folder), actions::importFolder);
        TextView zip = button(R.string.btn_pick_zip, S.t(R.string.btn_pick_zip), actions::importZip);
        folder.setEnabled(!importing); zip.setEnabled(!importing); folder.setAlpha(importing ? 0.4f : 1f); zip.setAlpha(importing ? 0.4f : 1f);
        page.addView(folder); page.addView(zip);
        if (importing) page.addView(button(R.string.btn_cancel, S.t(R.string.btn_cancel), actions::cancelImport));
        progressView = text(progress, 14, ACCENT); progressView.setPadding(0, dp(10), 0, dp(10)); page.addView(progressView);
        page.addView(button(R.string.btn_back, S.t(R.string.btn_back), this::back));
    }

    private void settings() {
        for (int i = 0; i < KEYS.length; i++) {
            final int idx = i;
            TextView e = button(0, settingText(i), () -> cycle(idx)); e.setTag(KEYS[i]);
            if (i == 4) resLine = e;
            page.addView(e);
            if ("driver".equals(KEYS[i])) page.addView(text(driverModeText(), 13, DIM));
        }
        TextView note = text(S.t(R.string.settings_note), 13, DIM); note.setPadding(0, dp(8), 0, dp(8)); page.addView(note);
        String jit = nz(actions.jitCacheInfo());
        page.addView(button(R.string.btn_clear_jit, jit.isEmpty() ? S.t(R.string.btn_clear_jit) : S.f(R.string.btn_clear_jit_size, jit),
            () -> { actions.clearJitCache(); render(); }));
        String dd = nz(actions.ddTurnipVersion());
        page.addView(button(R.string.btn_download_turnip, dd.isEmpty() ? S.t(R.string.btn_download_turnip) : S.f(R.string.btn_update_turnip, dd), actions::downloadDdTurnip));
        if (!dd.isEmpty()) page.addView(button(R.string.btn_remove_turnip, S.t(R.string.btn_remove_turnip), () -> { actions.removeDdTurnip(); refreshPage(); }));
        String cn = nz(actions.customDriverName());
        page.addView(text(cn.isEmpty() ? S.t(R.string.drv_custom_none) : S.f(R.string.drv_custom_label, cn), 13, DIM));
        page.addView(button(R.string.btn_import_driver, S.t(R.string.btn_import_driver), actions::importCustomDriver));
        if (!cn.isEmpty()) page.addView(button(R.string.btn_remove_driver, S.t(R.string.btn_remove_driver), () -> { actions.removeCustomDriver(); refreshPage(); }));
        page.addView(button(R.string.btn_copy_log, S.t(R.string.btn_copy_log), actions::copyLog));
        page.addView(button(R.string.btn_export_log, S.t(R.string.btn_export_log), actions::exportLog));
        page.addView(button(R.string.btn_back, S.t(R.string.btn_back), this::back));
    }

    private int indexOf(int i) {
        String v = get(prefs, KEYS[i]); String[] c = CODES[i];
        for (int j = 0; j < c.length; j++) if (c[j].equals(v)) return j;
        for (int j = 0; j < c.length; j++) if (c[j].equals(def(i))) return j;
        return 0;
    }
    private String settingText(int i) {
        String[] labels = S.list(VALS[i]); int j = indexOf(i);
        String s = S.f(R.string.setting_line, S.t(NAMES[i]), j < labels.length ? labels[j] : CODES[i][j]);
        if (i == 4) { String p = nz(actions.previewResolution()); if (!p.isEmpty()) s += " \u00b7 " + p; }
        return s;
    }
    private void cycle(int i) {
        String key = KEYS[i], code = CODES[i][(indexOf(i) + 1) % CODES[i].length];
        if ("driver".equals(key)) new CustomDriverManager(a, prefs).setMode(code); // writes PREF_DRIVER, clears the boot marker
        else prefs.edit().putString(key, code).apply();
        if ("lang".equals(key)) actions.onLanguageChanged(code);
        render();
    }
    private String driverModeText() {
        switch (get(prefs, "driver")) {
            case "system": return S.t(R.string.drv_mode_system);
            case "turnip": { String v = nz(actions.ddTurnipVersion()); return v.isEmpty() ? S.t(R.string.drv_mode_turnip_none) : S.f(R.string.drv_mode_turnip, v); }
            case "custom": { String n = nz(actions.customDriverName()); return n.isEmpty() ? S.t(R.string.drv_custom_none) : S.f(R.string.drv_custom_label, n); }
            default: return S.t(R.string.drv_mode_auto);
        }
    }

    private static String nz(String s) { return s == null ? "" : s; }
    private int dp(float v) { return (int) (v * a.getResources().getDisplayMetrics().density + 0.5f); }
    private TextView text(String s, float size, int color) {
        TextView t = new TextView(a); t.setText(s); t.setTextSize(size); t.setTextColor(color); t.setPadding(0, dp(4), 0, dp(4)); return t;
    }
    private GradientDrawable box(int fill, int stroke) {
        GradientDrawable g = new GradientDrawable(); g.setColor(fill); g.setCornerRadius(dp(6)); g.setStroke(dp(stroke == 0 ? 1 : 2), stroke == 0 ? Color.rgb(60, 50, 70) : stroke); return g;
    }
    // Focusable, clickable label; tag (a string id) keeps focus across re-renders.
    private TextView button(int tagId, String label, Runnable r) {
        TextView b = text(label, 16, Color.WHITE); b.setTypeface(Typeface.DEFAULT_BOLD);
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_focused}, box(Color.rgb(70, 40, 80), ACCENT));
        bg.addState(new int[]{android.R.attr.state_pressed}, box(Color.rgb(70, 40, 80), 0));
        bg.addState(new int[0], box(Color.rgb(32, 22, 40), 0));
        b.setBackground(bg); b.setPadding(dp(16), dp(10), dp(16), dp(10));
        b.setFocusable(true); b.setClickable(true); if (tagId != 0) b.setTag(tagId);
        b.setOnClickListener(v -> r.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(6); b.setLayoutParams(lp);
        return b;
    }
}
