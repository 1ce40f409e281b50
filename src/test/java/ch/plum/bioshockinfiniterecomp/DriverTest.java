package ch.plum.bioshockinfiniterecomp;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DriverTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ReleaseServer server;

    @After public void stop() { if (server != null) server.stop(); System.clearProperty("dd_latest_api"); }

    // A 64-bit little-endian ELF with one LOAD segment aligned to 64 KiB, for the given machine.
    private static byte[] elf(int machine) {
        ByteBuffer b = ByteBuffer.allocate(120).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{ 0x7F, 'E', 'L', 'F', 2, 1, 1 });
        b.putShort(16, (short) 3).putShort(18, (short) machine).putInt(20, 1).putLong(32, 64).putShort(54, (short) 56).putShort(56, (short) 1);
        b.putInt(64, 1).putLong(112, 65536);
        return b.array();
    }
    private static File zip(File f, String entry, byte[] data) throws Exception {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) { z.putNextEntry(new ZipEntry(entry)); z.write(data); z.closeEntry(); }
        return f;
    }
    // A release folder served by the stand-in, its zip checked against the given checksum (null: the zip's own).
    private void release(String sha) throws Exception {
        File dir = tmp.newFolder("release"), z = zip(new File(dir, "DD-Turnip-Emu-v1.6.0.zip"), "libvulkan_freedreno.so", elf(183));
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(z.toPath()))) hex.append(String.format("%02x", x));
        Files.write(new File(dir, z.getName() + ".sha256").toPath(), ((sha != null ? sha : hex) + "  " + z.getName() + "\n").getBytes());
        server = ReleaseServer.start(0, dir);
        System.setProperty("dd_latest_api", server.latestUrl());
    }

    @Test public void downloadFromTheReleaseServerInstallsAndRemoveTakesItAway() throws Exception {
        release(null);
        MainActivity a = TestGame.installed(tmp.newFolder("game"));
        Device.tap(a, "Settings"); assertTrue(Device.tap(a, "Download DD-Turnip"));
        assertTrue(Device.screen(a), Device.waitFor(() -> Device.screen(a).contains("Update DD-Turnip (installed: v1.6.0)"), 20));
        Device.tap(a, "Back");
        String log = TestGame.play(a);
        assertTrue(log, log.contains("env BSI_VK_DD_LIB=libvulkan_freedreno.so") && log.contains("env BSI_VK_DD_DIR="));

        MainActivity b = TestGame.launch(new android.content.Intent(android.content.Intent.ACTION_MAIN));
        Device.tap(b, "Settings"); assertTrue(Device.tap(b, "Remove DD-Turnip"));
        String s = Device.screen(b);
        assertTrue(s, s.contains("DD-Turnip removed") && s.contains("Download DD-Turnip") && !s.contains("Update DD-Turnip"));
    }

    @Test public void aWrongChecksumInstallsNothing() throws Exception {
        release("0000000000000000000000000000000000000000000000000000000000000000");
        MainActivity a = TestGame.launch();
        Device.tap(a, "Settings"); Device.tap(a, "Download DD-Turnip");
        assertTrue(Device.screen(a), Device.waitFor(() -> Device.screen(a).contains("Checksum mismatch (SHA-256)"), 20));
        assertFalse(Device.screen(a).contains("Update DD-Turnip"));
    }

    // Custom driver from the picker: a zip and a bare .so are imported and selected, a non-AArch64 one refused.
    @Test public void customDriverImport() throws Exception {
        MainActivity a = TestGame.installed(tmp.newFolder("game"));
        Device.tap(a, "Settings");
        File x86 = tmp.newFile("x86.so"); Files.write(x86.toPath(), elf(62));
        assertTrue(Device.tap(a, "Import custom driver")); Device.pick(a, x86);
        assertTrue(Device.screen(a), Device.waitFor(() -> Device.screen(a).contains("Not an AArch64 driver library"), 10));
        assertTrue(Device.screen(a).contains("Custom driver: none"));

        Device.tap(a, "Import custom driver"); Device.pick(a, zip(tmp.newFile("pack.zip"), "libvulkan_custom.so", elf(183)));
        assertTrue(Device.screen(a), Device.waitFor(() -> Device.screen(a).contains("Driver pack imported"), 10));
        File so = tmp.newFile("turnip.so"); Files.write(so.toPath(), elf(183));
        Device.tap(a, "Import custom driver"); Device.pick(a, so);
        assertTrue(Device.screen(a), Device.waitFor(() -> Device.screen(a).contains("Driver turnip imported"), 10));
        assertTrue(Device.screen(a).contains("Vulkan driver: Custom"));
        Device.tap(a, "Back");
        String log = TestGame.play(a);
        assertTrue(log, log.contains("env BSI_VK_DRIVER=custom") && log.contains("env BSI_VK_DRIVER_LIB=turnip.so"));
    }
}
