/*
 * Plays the Outpost level of game type 1 to its end, checks the unlock that the win grants, saves
 * into the first empty slot, returns to the main menu and loads that slot. The saved game names
 * First Contact and starts type 2 at stage 0, so the slot holds the level that follows the win,
 * not the level just played.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: a won level of type 1 is saved in a slot, and Load game starts the saved level. */
public class SaveLoadTest {
    @Test
    public void job7_saveAfterAWinThenLoad() {
        final GameScreen gs = Emu.toMainMenu();
        Emu.keys(Emu.FIRE, Emu.DOWN, Emu.FIRE);
        assertEquals("Outpost", Emu.labels(gs.currentForm));
        Emu.keys(Emu.FIRE, Emu.FIRE);
        // The LevelJobsTest static helpers called below work on this field, so it is set before
        // them.
        LevelJobsTest.gs = gs;
        LevelJobsTest.waitRunning();
        assertEquals(1, GameScreen.gameType);
        Emu.keys(Emu.POUND, '5', '6', Emu.STAR);
        Emu.waitFor("the type's hint", 30000, new Emu.Cond() {
            public boolean ok() {
                return LevelJobsTest.state() == 2 && Emu.labels(gs.currentForm).startsWith("Campaign complete");
            }
        });
        Emu.key(Emu.FIRE);
        assertEquals("New mission type unlocked!", Emu.labels(gs.currentForm));
        // Shift binds tighter than the mask, so this reads bits 8 to 11; for 0x100 it gives 1.
        assertEquals(1, GameScreen.unlockBits >> 8 & 15);
        Emu.key(Emu.FIRE);
        MenuScreen result = gs.currentForm;
        assertEquals("Save game", Emu.label(result.secondaryItem));
        Emu.key(Emu.SOFT_RIGHT);
        assertEquals("Empty slot|Empty slot|Empty slot|Empty slot|Empty slot", Emu.labels(gs.currentForm));
        Emu.key(Emu.FIRE);
        // Picking a slot keeps the same form, whose secondary item then turns into Main menu.
        assertSame(result, gs.currentForm);
        assertEquals("Main menu", Emu.label(result.secondaryItem));
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitForm("main menu", gs.gameForm);
        gs.gameForm.resetFocus();
        Emu.keys(Emu.FIRE, Emu.UP, Emu.FIRE);
        MenuScreen load = gs.currentForm;
        assertEquals("the saved game names the level it goes on with", "First Contact", Emu.labels(load).split("\\|")[0]);
        Emu.key(Emu.FIRE);
        LevelJobsTest.waitRunning();
        assertEquals(2, GameScreen.gameType);
        assertEquals(0, GameScreen.currentStage);
    }
}
