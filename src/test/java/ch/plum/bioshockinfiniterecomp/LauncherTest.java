package ch.plum.bioshockinfiniterecomp;

import android.view.KeyEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void aSettingChangedOnScreenReachesMainActivity() {
        MainActivity a = TestGame.launch();
        Device.tap(a, "Settings");
        assertTrue(Device.tap(a, "Frame rate cap: 60"));
        assertTrue(Device.screen(a).contains("Frame rate cap: 90"));
        assertEquals(90, a.targetFps());
    }

    @Test public void theLanguageSwitchReTextsTheScreen() {
        MainActivity a = TestGame.launch();
        Device.tap(a, "Settings");
        assertTrue(Device.tap(a, "Language: English"));
        String s = Device.screen(a);
        assertTrue(s, s.contains("Sprache: Deutsch") && s.contains("Zurück") && !s.contains("Back\n"));
        Device.tap(a, "Zurück");
        assertTrue(Device.screen(a).contains("Keine Spieldaten"));
    }

    // Back, Esc and B step back from a sub-page to the home page, where Esc stays.
    @Test public void backNavigation() {
        MainActivity a = TestGame.launch();
        for (int key : new int[]{ KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_BUTTON_B }) {
            Device.tap(a, "Settings");
            assertTrue(Device.screen(a).contains("Frame rate cap"));
            Device.key(a, key);
            assertTrue(Device.screen(a).contains("Import game"));
            assertFalse(Device.screen(a).contains("Frame rate cap"));
        }
        Device.key(a, KeyEvent.KEYCODE_ESCAPE);
        assertTrue(Device.screen(a).contains("Import game"));
    }

    // The driver chosen in the settings is stored under CustomDriverManager's key and reaches the game.
    @Test public void theChosenDriverReachesTheGame() throws Exception {
        MainActivity a = TestGame.installed(tmp.newFolder());
        Device.tap(a, "Settings");
        assertTrue(Device.tap(a, "Vulkan driver: Automatic"));
        assertTrue(Device.screen(a).contains("Vulkan driver: System"));
        assertEquals("system", a.getSharedPreferences("launcher", 0).getString(CustomDriverManager.PREF_DRIVER, null));
        Device.key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(TestGame.play(a).contains("env BSI_VK_DRIVER=system"));
    }
}
