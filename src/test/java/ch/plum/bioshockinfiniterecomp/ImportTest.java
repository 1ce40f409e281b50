package ch.plum.bioshockinfiniterecomp;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static boolean playShown(MainActivity a) { return Device.screen(a).contains("\nPlay\n"); }

    @Test public void folderImportFromThePickerEnablesPlay() throws Exception {
        MainActivity a = TestGame.launch();
        assertFalse(playShown(a));
        assertTrue(Device.tap(a, "Import game")); assertTrue(Device.tap(a, "Import from folder"));
        assertTrue(Device.pick(a, TestGame.folder(tmp.newFolder())));
        assertTrue(Device.screen(a), Device.waitFor(() -> playShown(a), 20));
        assertTrue(Device.screen(a).contains("Import finished: 2 files"));
        assertTrue(GameImporter.exeFile(a.gameDir()).isFile());
    }

    @Test public void zipImportFromThePickerEnablesPlay() throws Exception {
        MainActivity a = TestGame.launch();
        File zip = TestGame.zip(TestGame.folder(tmp.newFolder()), tmp.newFile("game.zip"));
        assertTrue(Device.tap(a, "Import game")); assertTrue(Device.tap(a, "Import from ZIP"));
        assertTrue(Device.pick(a, zip));
        assertTrue(Device.screen(a), Device.waitFor(() -> playShown(a), 20));
        assertTrue(new File(a.gameDir(), "XGame/CookedPCConsole_FR/Startup.xxx").isFile());
    }

    @Test public void zipImportFromTheImportZipExtra() throws Exception {
        File zip = TestGame.zip(TestGame.folder(tmp.newFolder()), tmp.newFile("game.zip"));
        MainActivity a = TestGame.launch(new Intent(Intent.ACTION_MAIN).putExtra("import_zip", zip.getAbsolutePath()));
        assertTrue(Device.screen(a), Device.waitFor(() -> playShown(a), 20));
    }

    // The error paths: no exe (folder and zip), cancelled, not enough space; none leaves the game installed.
    @Test public void failedImportsLeaveTheGameNotInstalled() throws Exception {
        MainActivity a = TestGame.launch();
        File empty = tmp.newFolder(); TestGame.write(new File(empty, "readme.txt"), "x");
        Device.tap(a, "Import game"); Device.tap(a, "Import from folder"); Device.pick(a, empty);
        assertTrue(Device.waitFor(() -> Device.screen(a).contains("This folder does not contain Binaries/Win32/BioShockInfinite.exe"), 20));
        Device.tap(a, "Import from ZIP"); Device.pick(a, TestGame.zip(empty, tmp.newFile("x.zip")) );
        assertTrue(Device.waitFor(() -> Device.screen(a).contains("This ZIP does not contain"), 20));

        File big = TestGame.folder(tmp.newFolder());
        try (RandomAccessFile f = new RandomAccessFile(new File(big, "huge.bin"), "rw")) { f.setLength(GameImporter.freeBytes(big) + (1L << 32)); }
        Device.tap(a, "Import from folder"); Device.pick(a, big);
        assertTrue(Device.waitFor(() -> Device.screen(a).contains("Not enough space"), 20));

        File game = a.gameDir();
        GameImporter[] im = new GameImporter[1];
        im[0] = new GameImporter(a.getContentResolver(), game, (f, done, total, bps) -> im[0].cancel());  // cancel pressed as the import starts
        File src = TestGame.zip(TestGame.folder(tmp.newFolder()), tmp.newFile("g.zip"));
        GameImporter.Result r = im[0].importZip(Uri.fromFile(src), src.length());
        assertFalse(r.ok); assertEquals("Import cancelled", r.message);
        assertFalse(GameImporter.installed(game));
    }
}
