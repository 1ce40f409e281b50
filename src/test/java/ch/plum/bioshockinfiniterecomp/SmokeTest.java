package ch.plum.bioshockinfiniterecomp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    // The real MainActivity, native stand-in loaded, shows the launcher home from the packaged resources.
    @Test public void launcherHomeShowsFromPackagedResources() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String s = Device.screen(a);
        assertTrue(s, s.contains("No game data") && s.contains("Import game") && s.contains("Settings"));
    }
}
