/*
 * Changes every setting on a run with file-backed stores, sets an unlock value, a score and raw
 * bytes in slot 2, and leaves with the right soft key. It then stops the emulator and runs
 * afterRestart through Emu.fork, expecting 0. afterRestart starts again on the same file stores
 * and checks that each value came back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: the settings form applies and saves; settings, unlocks, slots and scores outlive a restart. */
public class SettingsTest {
    static Object field(String name) {
        return Emu.field(Emu.screen(), name);
    }

    @Test
    public void job9_settingsAreAppliedAndKeptAcrossARestart() throws Exception {
        GameScreen gs = Emu.toMainMenu("--rms", "file");
        Emu.keys(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        MenuScreen settings = gs.currentForm;
        // The first item may read English or Language; the replace lets both match.
        assertEquals("Language|II|Normal|On", Emu.labels(settings).replace("English", "Language"));
        Emu.keys(Emu.DOWN, Emu.FIRE, Emu.FIRE, Emu.FIRE);
        assertEquals("Off", Emu.label(settings.focused));
        assertEquals(0, GMIDlet.getSoundOption(3));
        // Two LEFT presses on the volume row give IIII and sound option 3 of 2.
        Emu.keys(Emu.LEFT, Emu.LEFT);
        assertEquals("IIII", Emu.label(settings.focused));
        assertEquals(2, GMIDlet.getSoundOption(3));
        Emu.keys(Emu.DOWN, Emu.FIRE, Emu.DOWN, Emu.FIRE);
        assertEquals("English|IIII|Hard|Off", Emu.labels(settings));
        assertFalse(Unit2.showRanges);
        GameScreen.unlockBits = 0x121;
        gs.insertScore(4321);
        ((byte[][]) field("recordStores"))[2] = new byte[] {0, 1, 2, 3, -1, 127, -128};
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitForm("main menu", gs.gameForm);
        assertEquals("the harder setting drops the damage bonus", 0, GameLevel.damageBonus);
        Emu.stop();
        assertEquals(0, Emu.fork(SettingsTest.class, "afterRestart"));
    }

    public static void afterRestart() throws Exception {
        GameScreen gs = Emu.toFirstForm("--rms", "file");
        assertSame("the saved language skips the language form", gs.gameForm, gs.currentForm);
        assertEquals(2, GMIDlet.getSoundOption(3));
        assertEquals(1, GMIDlet.getSoundOption(16));
        assertEquals(0, GMIDlet.getSoundOption(8));
        assertEquals(0x121, GameScreen.unlockBits);
        assertEquals(4321L, ((long[]) field("bestScores"))[0]);
        byte[][] slots = (byte[][]) field("recordStores");
        assertArrayEquals(new byte[] {0, 1, 2, 3, -1, 127, -128}, slots[2]);
        // Slot 0 stays null because nothing was saved into it.
        assertNull(slots[0]);
    }
}
