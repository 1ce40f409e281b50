package ch.plum.bioshockinfiniterecomp;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// Test helpers: a small game install on disk, and a fresh MainActivity (its static "started" flag
// outlives one test in the shared Robolectric sandbox).
final class TestGame {
    private TestGame() {}

    // A new MainActivity (over the app's present files, which each test starts without).
    static MainActivity launch(Intent i) {
        try { java.lang.reflect.Field f = MainActivity.class.getDeclaredField("started"); f.setAccessible(true); f.setBoolean(null, false); }
        catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        return Device.launch(i);
    }
    static MainActivity launch() { return launch(new Intent(Intent.ACTION_MAIN)); }

    // The game's folder: its exe at the install layout's path and one data file.
    static File folder(File dir) throws IOException {
        write(new File(dir, GameImporter.EXE), "MZ exe");
        write(new File(dir, "XGame/CookedPCConsole_FR/Startup.xxx"), "data");
        return dir;
    }
    // A zip of the folder's files under one top folder.
    static File zip(File dir, File zip) throws IOException {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File f : (Iterable<File>) Files.walk(dir.toPath()).map(java.nio.file.Path::toFile).filter(File::isFile)::iterator) {
                z.putNextEntry(new ZipEntry("BioShock Infinite/" + dir.toPath().relativize(f.toPath()))); z.write(Files.readAllBytes(f.toPath())); z.closeEntry();
            }
        }
        return zip;
    }
    // Gives the game its surface, taps Play and waits for the runtime's start in its log.
    static String play(MainActivity a) throws IOException {
        Device.surface(a); if (!Device.tap(a, "Play")) throw new AssertionError(Device.screen(a));
        return log(a);
    }
    static String log(MainActivity a) throws IOException {
        File log = new File(a.userDir(), "bioshockinfiniterecomp.log");
        if (!Device.waitFor(log::isFile, 10)) throw new AssertionError(Device.screen(a));
        return new String(Files.readAllBytes(log.toPath()));
    }
    static void write(File f, String s) throws IOException { f.getParentFile().mkdirs(); Files.write(f.toPath(), s.getBytes()); }

    // Installs the game directly into MainActivity's game folder.
    static MainActivity installed(File tmp) throws IOException {
        MainActivity a = launch(); File src = folder(tmp);
        Device.tap(a, "Import game"); Device.tap(a, "Import from folder"); Device.pick(a, src);
        if (!Device.waitFor(a::gameReady, 20)) throw new AssertionError(Device.screen(a));
        return a;
    }
}
