/*
 * Drives one game session through the emulator, from the main menu into level 1 of type 0, then on
 * to level 2 and the hint of the next type, checking each job on the forms and statics it leaves.
 * Each test starts where the one before stopped, so the name-sorted order is the script: a starts
 * the level, b and both c tests leave it running, d loses and retries, and e wins twice and ends
 * on the main menu. gs is the one shared screen. waitRunning, waitResult and choose are the sync
 * points between key presses and the game's progress.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 3, 5, 6, 12 and 13 in the levels of game type 0, walked from one start of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelJobsTest {
    /**
     * Set once in start and read by every test. No test replaces it.
     */
    static GameScreen gs;

    @BeforeClass
    public static void start() {
        gs = Emu.toMainMenu();
    }

    static int state() {
        return (Integer) Emu.field(gs, "state");
    }

    static void waitRunning() {
        Emu.waitFor("the level runs", 20000, new Emu.Cond() {
            public boolean ok() {
                // State 1, phase 5 and no pause together are what the tests take as a running
                // level. The wait is limited to 20 s.
                return state() == 1 && gs.phase == 5 && !GameLevel.paused;
            }
        });
    }

    /** Fire (or the left soft key) and wait for the form it opens. */
    static MenuScreen choose(int key) {
        MenuScreen before = gs.currentForm;
        Emu.key(key);
        // This is checked straight after the key with no wait, so the new form must already be
        // current when Emu.key returns.
        assertNotSame(before, gs.currentForm);
        return gs.currentForm;
    }

    static void waitResult() {
        Emu.waitFor("the result form", 20000, new Emu.Cond() {
            public boolean ok() {
                // State 2 with a title index of 10 or 11 marks the end-of-level form. d and e then
                // check its text.
                return state() == 2 && gs.currentForm.titleIndex >= 10 && gs.currentForm.titleIndex <= 11;
            }
        });
    }

    @Test
    public void a_job3_chooseALevelAndRunIt() {
        // Fire must land on Play, the first entry, whatever an earlier run left focused.
        gs.gameForm.resetFocus();
        MenuScreen types = choose(Emu.FIRE);
        assertEquals("Training|Campaign|Veteran|Load game", Emu.labels(types));
        Emu.keys(Emu.DOWN, Emu.DOWN);
        MenuScreen veteran = choose(Emu.FIRE);
        // A negative extra on a level entry marks it locked.
        assertTrue("type 2 is still locked", ((MenuItem) veteran.items.elementAt(0)).extra < 0);
        Emu.key(Emu.FIRE);
        assertSame("a locked level does nothing", veteran, gs.currentForm);
        // The right soft key goes back to the type list. Resetting its focus puts Fire on Training
        // again.
        Emu.key(Emu.SOFT_RIGHT);
        types.resetFocus();
        MenuScreen levels = choose(Emu.FIRE);
        assertEquals("First Contact|Convoy", Emu.labels(levels));
        MenuScreen description = choose(Emu.FIRE);
        assertTrue(Emu.labels(description), Emu.labels(description).startsWith("A guard stands"));
        assertEquals("Continue", Emu.label(description.backItem));
        // Continue is the description's back item, on the left soft key. It opens the loading form
        // before the level starts.
        MenuScreen loading = choose(Emu.SOFT_LEFT);
        assertEquals("Mission|First Contact|", Emu.labels(loading));
        waitRunning();
        assertEquals(0, GameScreen.gameType);
        assertEquals(0, GameScreen.currentStage);
        // Level 1 starts with two friendly units. The knockback test relies on index 1 existing.
        assertEquals(2, GameLevel.friendUnits.length);
        Emu.screenshot("level-0");
    }

    @Test
    public void b_job6_pauseMenu() {
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitForm("pause menu", gs.menuForm);
        assertTrue(GameLevel.paused);
        assertEquals("Resume|Restart|Settings|Help|Quit mission", Emu.labels(gs.menuForm));
        Emu.key(Emu.FIRE);
        waitRunning();
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitForm("pause menu", gs.menuForm);
        // From Resume, two downs reach Settings.
        Emu.keys(Emu.DOWN, Emu.DOWN);
        MenuScreen settings = choose(Emu.FIRE);
        assertEquals("no language change inside a level", "II|Normal|On", Emu.labels(settings));
        Emu.key(Emu.SOFT_RIGHT);
        assertSame(gs.menuForm, gs.currentForm);
        // After leaving Settings, focus is still on it, so one down reaches Help and one more,
        // after Help, reaches Quit mission.
        Emu.key(Emu.DOWN);
        MenuScreen help = choose(Emu.FIRE);
        assertTrue(Emu.labels(help).startsWith("Arrow keys"));
        Emu.key(Emu.SOFT_RIGHT);
        Emu.key(Emu.DOWN);
        MenuScreen quit = choose(Emu.FIRE);
        assertEquals("Quit this mission?", Emu.labels(quit));
        // On the quit question the right soft key answers No and Fire answers Yes.
        Emu.key(Emu.SOFT_RIGHT);
        assertSame("No returns to the pause menu", gs.menuForm, gs.currentForm);
        quit = choose(Emu.FIRE);
        Emu.key(Emu.FIRE);
        assertSame("Yes returns to the main menu", gs.gameForm, gs.currentForm);
        assertNull(GameScreen.level);
        // This replays the path of a by keys to get a running level back.
        Emu.keys(Emu.FIRE, Emu.FIRE, Emu.FIRE, Emu.SOFT_LEFT);
        waitRunning();
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitForm("pause menu", gs.menuForm);
        // Focus goes back to Resume so that one down reaches Restart.
        gs.menuForm.resetFocus();
        Emu.key(Emu.DOWN);
        // The old level object is kept so the identity check can tell a rebuilt level from a
        // resumed one.
        GameLevel before = GameScreen.level;
        Emu.key(Emu.FIRE);
        waitRunning();
        assertNotSame("Restart builds the level anew", before, GameScreen.level);
    }

    @Test
    public void c_job13_hidingPausesAndShowingOffersThePauseMenu() throws Exception {
        MIDletBridge.getMIDletAccess(Emu.midlet).pauseApp();
        assertTrue(GameLevel.paused);
        assertEquals(-1, GMIDlet.currentSound);
        // After 300 ms the pause menu must still not be current. It is offered only once the app
        // is shown again.
        Emu.sleep(300);
        assertNotSame(gs.menuForm, gs.currentForm);
        MIDletBridge.getMIDletAccess(Emu.midlet).startApp();
        Emu.waitForm("pause menu", gs.menuForm);
        Emu.key(Emu.FIRE);
        waitRunning();
    }

    /** The rules of units and map under the level's jobs, called while the level stands paused. */
    @Test
    public void c_level_knockbackFireTileEdgesAndMapBounds() {
        // Pausing first keeps the level's own updates from moving units between a call and its
        // check.
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitForm("pause menu", gs.menuForm);
        Unit2 u = GameLevel.friendUnits[1];
        int x = u.x, y = u.y;
        // The source is 100 left and 10 above. The longer axis takes the full 20 and the shorter
        // its share, 20 * 10 / 100 = 2, so the unit ends 20 right and 2 down.
        GameScreen.level.knockback(u, x - 100, y - 10, 20);
        assertEquals("pushed away, the minor axis by its share", (x + 20) + "," + (y + 2), u.x + "," + u.y);
        // The source is now 10 left and 100 above, which adds 2 right and 20 down, giving x + 22
        // and y + 22.
        GameScreen.level.knockback(u, u.x - 10, u.y - 100, 20);
        assertEquals((x + 22) + "," + (y + 22), u.x + "," + u.y);
        // Position is restored in pixels and in the fixed-point copies, which hold the pixels
        // shifted left by 14.
        u.x = x;
        u.y = y;
        u.xFixed = x << 14;
        u.yFixed = y << 14;

        Unit2 p = GameLevel.player;
        int type = p.unitType;
        byte unitClass = Unit2.unitClass[type], ammo = p.ammo[type];
        // The lastFireTime set far back rules out the fire delay as the reason for a refusal, so
        // only class, ammo and carried item decide.
        Unit2.unitClass[type] = 1;
        p.ammo[type] = 0;
        p.lastFireTime = GameLevel.currentTime - 1000000;
        assertNull(Unit2.carriedItem);
        try {
            assertFalse("class 1 with no ammo and no carried item does not fire", p.tryFire(p.direction, true));
            assertEquals(0, p.ammo[type]);
        } finally {
            Unit2.unitClass[type] = unitClass;
            p.ammo[type] = ammo;
        }

        TileMap map = Unit2.tileMap;
        byte[] types = (byte[]) Emu.field(map, "tileTypes"), values = (byte[]) Emu.field(map, "tileValues");
        byte[] path = p.pathData.clone();
        // Each direction owns four bytes of pathData, starting at direction * 4.
        int at = p.direction << 2;
        byte type0 = types[0], value0 = values[0];
        types[0] = values[0] = 1; // every tile blocks all over
        try {
            // A horizontal edge, then a vertical one, is drawn. sampleTiles must report a blocking
            // tile for both.
            System.arraycopy(new byte[] {4, 0, -4, 0}, 0, p.pathData, at, 4);
            assertTrue("an edge drawn to the left", p.sampleTiles(map, p.x, p.y) != 0);
            System.arraycopy(new byte[] {0, 4, 0, -4}, 0, p.pathData, at, 4);
            assertTrue("an edge drawn upwards", p.sampleTiles(map, p.x, p.y) != 0);
        } finally {
            types[0] = type0;
            values[0] = value0;
            System.arraycopy(path, 0, p.pathData, 0, path.length);
        }

        int w = (Integer) Emu.field(map, "mapWidth"), h = (Integer) Emu.field(map, "mapHeight");
        // Under these bounds the test expects minPixelY of (h + 1) * 16 / 2, and largest tile
        // indexes of twice the map size less the buffer.
        map.setBounds(0, 1, 2, 2);
        assertEquals("the top edge of the second map unit down", (h + 1) * 16 / 2, map.minPixelY);
        assertEquals(2 * w - (Integer) Emu.field(map, "bufferCols"), Emu.field(map, "maxTileX"));
        assertEquals(2 * h - (Integer) Emu.field(map, "bufferRows"), Emu.field(map, "maxTileY"));
        map.setBounds(0, 0, 1, 1);
        Emu.key(Emu.FIRE);
        waitRunning();
    }

    @Test
    public void d_job5_aLostLevelOffersRetryAndTheMainMenu() {
        // Health 1 against an enemy with health 30000 makes the fight end in a loss.
        GameLevel.player.health = 1;
        GameScreen.level.enemyUnits[0].health = 30000;
        // Right is held until x reaches 305, which the test takes as in range of the enemy, then
        // released.
        Emu.display().keyPressed(Emu.RIGHT);
        Emu.waitFor("the player in range", 10000, new Emu.Cond() {
            public boolean ok() {
                return GameLevel.player.x >= 305;
            }
        });
        Emu.display().keyReleased(Emu.RIGHT);
        waitResult();
        MenuScreen result = gs.currentForm;
        assertEquals("Mission failed", GameScreen.texts[result.titleIndex]);
        assertEquals("Restart", Emu.label(result.backItem));
        assertEquals("Main menu", Emu.label(result.secondaryItem));
        // Restart is the back item on the left soft key. It reopens the level's description, and
        // Fire there restarts stage 0.
        MenuScreen retry = choose(Emu.SOFT_LEFT);
        assertTrue(Emu.labels(retry).startsWith("A guard stands"));
        Emu.key(Emu.FIRE);
        waitRunning();
        assertEquals(0, GameScreen.currentStage);
    }

    @Test
    public void e_job5and12_keyCodesWinShowsResultsNextLevelAndTheTypeHint() {
        Unit2 friend = GameLevel.friendUnits[1];
        // Health 0 and state 4 make the revive code's effect visible.
        friend.health = 0;
        friend.state = 4;
        Emu.keys(Emu.POUND, '8', '2', Emu.STAR);
        assertEquals("#82* revives", 2, friend.state);
        assertEquals(friend.maxHealth, friend.health);
        assertEquals(GameLevel.player.maxHealth, GameLevel.player.health);
        // #56* ends the level as won, which leads to the result form.
        Emu.keys(Emu.POUND, '5', '6', Emu.STAR);
        waitResult();
        MenuScreen result = gs.currentForm;
        assertEquals("Mission complete", GameScreen.texts[result.titleIndex]);
        assertTrue(Emu.labels(result), Emu.labels(result).matches("Mission First Contact\\|Score: \\d+\\|Kills: 0\\|Time: \\d+:\\d\\d:\\d"));
        assertEquals("Continue", Emu.label(result.backItem));
        // Extra 2 is the number of the next level offered.
        assertEquals(2, result.backItem.extra);
        MenuScreen next = choose(Emu.FIRE);
        assertTrue(Emu.labels(next).startsWith("A jeep waits"));
        Emu.key(Emu.FIRE);
        waitRunning();
        assertEquals(1, GameScreen.currentStage);
        // Level 2 is the last of type 0, so winning it shows the next type's hint before the
        // result.
        Emu.keys(Emu.POUND, '5', '6', Emu.STAR);
        Emu.waitFor("the type's hint", 20000, new Emu.Cond() {
            public boolean ok() {
                return state() == 2 && Emu.labels(gs.currentForm).startsWith("Training complete");
            }
        });
        assertEquals("the next type is picked after the hint", 1, GameScreen.gameType);
        // Fire leaves the hint. The form now current must be the result.
        Emu.key(Emu.FIRE);
        result = gs.currentForm;
        assertEquals("Mission complete", GameScreen.texts[result.titleIndex]);
        assertNull("no next level after the last one of the type", result.backItem);
        assertEquals("Main menu", Emu.label(result.secondaryItem));
        Emu.key(Emu.SOFT_RIGHT);
        assertSame(gs.gameForm, gs.currentForm);
    }
}
