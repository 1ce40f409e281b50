package ch.plum.bioshockinfiniterecomp;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RuntimeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void playHandsTheLauncherSettingsToTheRuntime() throws Exception {
        MainActivity a = TestGame.installed(tmp.newFolder());
        String log = TestGame.play(a);
        assertTrue(log, log.contains("exe=" + GameImporter.exeFile(a.gameDir()).getAbsolutePath()));
        assertTrue(log, log.matches("(?s).*env BSI_RES=\\d+x720\n.*") && log.contains("env BSI_LANG=english")
            && log.contains("env TM_MAX_FPS=60") && log.contains("env BSI_VK_DRIVER=auto"));
        assertTrue(Device.waitFor(() -> Device.screen(a).contains("runtime start"), 5));   // the overlay shows the log
    }

    @Test public void clearJitCacheRemovesTheFilesAndShowsTheCount() throws Exception {
        MainActivity a = TestGame.launch();
        File jit = new File(a.userDir(), "jit-cache");
        for (String n : new String[]{ "a.bin", "b.bin", "sub/c.bin" }) TestGame.write(new File(jit, n), "0123456789");
        Device.tap(a, "Settings");
        assertTrue(Device.tap(a, "Clear JIT cache (0.0 MB)"));
        assertTrue(Device.screen(a), Device.screen(a).contains("JIT cache cleared (3 files)"));
        assertFalse(new File(jit, "a.bin").exists() || new File(jit, "sub/c.bin").exists());
    }

    @Test public void autostartPutsTheEnvAndDxvkConfExtrasAheadOfTheSettings() throws Exception {
        TestGame.installed(tmp.newFolder());
        MainActivity a = TestGame.launch(new Intent(Intent.ACTION_MAIN).putExtra("autostart", true)
            .putExtra("env", "BSI_LANG=french;TM_MAX_FPS=30").putExtra("dxvk_conf", "dxgi.maxFrameLatency = 1;d3d11.samplerAnisotropy = 16"));
        Device.surface(a);
        String log = TestGame.log(a);
        File conf = new File(a.userDir(), "dxvk.conf");
        assertTrue(log, log.contains("env BSI_LANG=french") && log.contains("env TM_MAX_FPS=30") && log.contains("env DXVK_CONFIG_FILE=" + conf.getAbsolutePath()));
        assertFalse(log, log.contains("BSI_LANG=english") || log.contains("TM_MAX_FPS=60"));
        assertEquals("dxgi.maxFrameLatency = 1\nd3d11.samplerAnisotropy = 16", new String(Files.readAllBytes(conf.toPath())));
    }

    @Test public void copyLogPutsTheHeaderAndTheLogTailOnTheClipboard() throws Exception {
        TestGame.play(TestGame.installed(tmp.newFolder()));
        MainActivity a = TestGame.launch(new Intent(Intent.ACTION_MAIN));
        Device.tap(a, "Settings"); assertTrue(Device.tap(a, "Copy log"));
        String clip = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(clip, clip.startsWith("=== BioShockInfiniteRecomp Diagnostics ===") && clip.contains("[stand-in] runtime start"));
        assertTrue(Device.screen(a).contains("Log copied to the clipboard"));
    }

    @Test public void exportLogWritesTheLogIntoThePickedDocument() throws Exception {
        TestGame.play(TestGame.installed(tmp.newFolder()));
        MainActivity a = TestGame.launch(new Intent(Intent.ACTION_MAIN));
        File out = new File(tmp.getRoot(), "picked/export.txt");
        Device.tap(a, "Settings"); assertTrue(Device.tap(a, "Export log")); assertTrue(Device.pick(a, out));
        assertTrue(Device.screen(a), Device.waitFor(() -> Device.screen(a).contains("Log exported"), 10));
        String s = new String(Files.readAllBytes(out.toPath()));
        assertTrue(s, s.startsWith("=== BioShockInfiniteRecomp Diagnostics ===") && s.contains("[stand-in] runtime start"));
    }
}
