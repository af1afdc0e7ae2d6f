/*
 * Plays two levels in one start of the game, driving the emulator only through keys and reading
 * game state to decide when each step is done. JUnit runs the tests by name, so a_ runs first and
 * ends by quitting to the main menu, where b_ starts its own level. Both tests share the static gs
 * and reach the level and player through the game's statics. The helpers press or hold keys, then
 * poll a condition every 20 ms until it holds or its timeout fails the test with a screenshot.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 4: the actions of GameLevel.keyToAction and handleAction, played with keys in two levels
 * from one start of the game: Convoy (switch, jeep, grenade, a guard on patrol), then Outpost
 * (squad, messages, hits, medic, bunker, the win).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelActionsTest {
    /**
     * The GameScreen that the main menu belongs to, shared by both tests.
     */
    static GameScreen gs;

    @BeforeClass
    public static void toMainMenu() {
        // Emu.start returns the MIDlet that is already running, so both tests play in the same
        // game from this one start.
        gs = Emu.toMainMenu();
    }

    static GameLevel level() {
        return GameScreen.level;
    }

    static Unit2 p() {
        return GameLevel.player;
    }

    /** Play, a game type, a level of it, Continue; waits until the level runs on the screen. */
    static void startLevel(int typeDowns, int levelDowns) {
        // Resetting the focus makes the counted DOWN presses below start from the same item,
        // whatever the last test left focused.
        gs.gameForm.resetFocus();
        Emu.key(Emu.FIRE);
        for (int i = 0; i < typeDowns; i++) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
        for (int i = 0; i < levelDowns; i++) {
            Emu.key(Emu.DOWN);
        }
        // The first FIRE picks the level and the second one continues past the screen that
        // follows.
        Emu.keys(Emu.FIRE, Emu.FIRE);
        Emu.waitFor("level running", 20000, new Emu.Cond() {
            public boolean ok() {
                // The level counts as running only once a few frames have passed, so the first key
                // of a test is not sent before the level handles input.
                return level() != null && p() != null && gs.phase == 5 && (Integer) Emu.field(gs, "state") == 1 && GameLevel.frameCount > 3;
            }
        });
    }

    /** A blocking message shows: the level stands still until it is closed. */
    static boolean blocking() {
        // A non-blocking message may be shown while the level still moves, so only a message
        // without that flag counts.
        return level().messageLines != null && !((Boolean) Emu.field(level(), "messageNonBlocking"));
    }

    /** Holds key until c holds, releases it and waits until the player stands still. */
    static void hold(int key, String what, Emu.Cond c) {
        // The key is pressed directly rather than with Emu.key, so it stays down for as long as
        // the condition takes.
        Emu.display().keyPressed(key);
        Emu.sync();
        try {
            Emu.waitFor(what, 15000, c);
        } finally {
            Emu.display().keyReleased(key);
            Emu.sync();
        }
        Emu.waitFor("player stops", 5000, new Emu.Cond() {
            public boolean ok() {
                // A blocking message freezes the level, so the player's velocity may never reach
                // zero; that case also ends the wait.
                return p().velX == 0 && p().velY == 0 || blocking();
            }
        });
    }

    /** The player has walked from where it stands now to x. */
    static Emu.Cond reachesX(final int x) {
        // The direction is fixed when the condition is made. For example, from x 300 toward 290 it
        // waits until x is 290 or less, and it also holds once the player walks past the target.
        final boolean right = x > p().x;
        return new Emu.Cond() {
            public boolean ok() {
                return right ? p().x >= x : p().x <= x;
            }
        };
    }

    static Emu.Cond playerIs(final Unit2 u) {
        return new Emu.Cond() {
            public boolean ok() {
                return p() == u;
            }
        };
    }

    /** Presses key (handled on the next frame) and waits until c holds. */
    static void act(int key, String what, Emu.Cond c) {
        Emu.key(key);
        Emu.waitFor(what, 5000, c);
    }

    /** The digit key (1-9) that walks toward a point dx, dy away; 5 (fire) when within tol. */
    static int digitToward(int dx, int dy, int tol) {
        // Each axis maps to 0, 1 or 2, and the key is read off the 3x3 keypad. For example, dx 30,
        // dy -2 and tol 6 give col 2 and row 1, so the key is '1' + 3 + 2, which is '6'.
        int col = Math.abs(dx) <= tol ? 1 : dx > 0 ? 2 : 0;
        int row = Math.abs(dy) <= tol ? 1 : dy > 0 ? 2 : 0;
        return '1' + row * 3 + col;
    }

    /**
     * Walks the player with the digit keys until it stands within tol of x, y on both axes: far off
     * the key is held until 20 pixels remain, near it is held for one step.
     */
    static void goTo(final int x, final int y, final int tol) {
        // The loop gives up after 40 holds, so a target the player can't reach fails instead of
        // looping forever.
        for (int i = 0; i < 40; i++) {
            final int key = digitToward(x - p().x, y - p().y, tol);
            if (key == '5') {
                return;
            }
            final int x0 = p().x, y0 = p().y;
            // A hold from farther than 24 pixels stops once 20 remain. That leaves the last short
            // holds to settle within tol, so the player does not overshoot.
            final boolean far = Math.max(Math.abs(x - x0), Math.abs(y - y0)) > 24;
            hold(key, "step to " + x + "," + y, new Emu.Cond() {
                public boolean ok() {
                    // The hold ends as soon as one axis comes within tol or crosses its target,
                    // because the key for the next hold then differs.
                    if (key != digitToward(x - p().x, y - p().y, tol)) {
                        return true;
                    }
                    return far ? Math.max(Math.abs(x - p().x), Math.abs(y - p().y)) <= 20 : p().x != x0 || p().y != y0;
                }
            });
        }
        fail("not at " + x + "," + y + " but " + p().x + "," + p().y);
    }

    @Test
    public void a_convoy_switchJeepAndGrenade() {
        // This is the second level of the first game type.
        startLevel(0, 1);
        final Unit2[] friends = GameLevel.friendUnits;
        final Unit2 jeep = friends[2];
        assertSame(friends[0], p());
        final Unit2 guard = level().enemyUnits[0];
        final int gx = guard.x;
        act(Emu.STAR, "* selects friend 1", playerIs(friends[1]));
        // The jeep has no rider, so * cycles back from friend 1 to friend 0.
        act(Emu.STAR, "* skips the empty jeep", playerIs(friends[0]));

        final int x0 = p().x;
        hold(Emu.RIGHT, "walk to the jeep", new Emu.Cond() {
            public boolean ok() {
                return p().distanceSquaredTo(jeep) < 400;
            }
        });
        assertTrue("RIGHT walks right", p().x > x0);
        // The jeep must be closer than 20 pixels, and FIRE enters it.
        act(Emu.FIRE, "FIRE enters the jeep", playerIs(jeep));
        assertSame("the rider", friends[0], jeep.driver);
        assertEquals("the rider is marked riding", -1, friends[0].flags2);
        assertTrue("a seat is taken", (jeep.flags2 & 8) != 0 && (jeep.flags2 & 7) != 0);
        hold(Emu.RIGHT, "drive", reachesX(jeep.x + 40));
        act(Emu.FIRE, "FIRE leaves the jeep", playerIs(friends[0]));
        assertNull(jeep.driver);
        assertEquals("the jeep is empty", 0, jeep.flags2 & 7);
        assertEquals(1, friends[0].flags2);
        assertTrue("the rider is out beside it", friends[0].alive && friends[0].distanceSquaredTo(jeep) < 40 * 40);

        assertEquals("three grenades", 3, p().currentAmmo);
        // While the player is on foot, # throws a grenade, taking one from currentAmmo and from
        // the grenade slot of ammo.
        act(Emu.POUND, "# throws a grenade", new Emu.Cond() {
            public boolean ok() {
                return p().currentAmmo == 2;
            }
        });
        assertEquals("grenade ammo spent", 2, p().ammo[3]);
        // '#' also starts a three-key code (GameScreen.keyPressed), which eats the third key after it.
        Emu.keys('0', '0', '0');
        // gx was taken before the jeep and grenade steps, so any change of x shows the guard has
        // left its start.
        Emu.waitFor("guard 0 walks", 10000, new Emu.Cond() {
            public boolean ok() {
                return guard.x != gx;
            }
        });
        assertTrue("along its beat (470,110)-(530,110)", guard.y == 110 && guard.x >= 470 && guard.x <= 530);

        Emu.key(Emu.SOFT_LEFT);
        Emu.waitForm("pause menu", gs.menuForm);
        Emu.key(Emu.UP);
        // One UP from where the pause menu puts the focus must land on Quit mission. The two FIREs
        // then pick it and confirm.
        assertEquals("Quit mission", Emu.label(gs.menuForm.focused));
        Emu.keys(Emu.FIRE, Emu.FIRE);
        Emu.waitForm("main menu after quitting", gs.gameForm);
        // The level is gone after quitting, so the next test starts from the main menu with no
        // level.
        assertNull(level());
    }

    @Test
    public void b_outpost_squadMessagesHitsMedicBunkerAndWin() {
        startLevel(1, 0);
        final GameLevel level = level();
        final Unit2[] friends = GameLevel.friendUnits;
        final Unit2 leader = friends[0], medic = friends[1];
        final Unit2[] guards = level.enemyUnits;
        assertEquals("the start script sets the HUD label", "Hold the outpost!", level.levelName);
        assertNotNull("and shows a hint", level.messageLines);

        // After gathering, every member has a squadSlot above zero and the leader has slot 0.
        act(Emu.SOFT_RIGHT, "right soft key gathers the squad", new Emu.Cond() {
            public boolean ok() {
                return friends[1].squadSlot > 0 && friends[2].squadSlot > 0;
            }
        });
        assertEquals(0, leader.squadSlot);
        assertSame(leader, Unit2.squad[0]);

        final int x0 = p().x, y0 = p().y;
        // 8 walks straight down, so x stays the same, and the hold ends when stepping onto the
        // intel shows a blocking message.
        hold('8', "8 walks down onto the intel", new Emu.Cond() {
            public boolean ok() {
                return blocking();
            }
        });
        assertEquals(x0, p().x);
        assertTrue(p().y > y0);
        String[] intel = level.messageLines;
        // The arrays are compared by reference, so the hint must be a new message, not the intel
        // left shown.
        act('0', "0 shows another hint", new Emu.Cond() {
            public boolean ok() {
                return level.messageLines != null && level.messageLines != intel;
            }
        });
        act(Emu.SOFT_RIGHT, "right soft key closes the message", new Emu.Cond() {
            public boolean ok() {
                return level.messageLines == null;
            }
        });
        assertEquals("closing the message kept the squad", 0, leader.squadSlot);

        final int x1 = p().x, y1 = p().y;
        hold('3', "3 walks up and right", new Emu.Cond() {
            public boolean ok() {
                return p().y <= 178;
            }
        });
        assertTrue("3 walks up and right", p().x > x1 && p().y < y1);
        final int y2 = p().y;
        hold(Emu.RIGHT, "walk right", reachesX(290));
        assertEquals("RIGHT keeps the row", y2, p().y);
        act(Emu.SOFT_RIGHT, "right soft key sends the squad away", new Emu.Cond() {
            public boolean ok() {
                return leader.squadSlot < 0 && friends[1].squadSlot < 0 && friends[2].squadSlot < 0;
            }
        });
        for (int i = 1; i < 6; i++) {
            assertNull(Unit2.squad[i]);
        }

        // In the guards' reach the leader is shot at (and fires on his own); he steps back after a hit.
        hold(Emu.RIGHT, "walk into the guards' reach", reachesX(345));
        // Here the player only stands, since the guards' fire and the step back come from the game
        // itself.
        Emu.waitFor("a guard hits the leader", 15000, new Emu.Cond() {
            public boolean ok() {
                return leader.health < leader.maxHealth;
            }
        });
        hold(Emu.LEFT, "walk back out of reach", reachesX(325));
        int hp = leader.health;
        // The pause lets the HUD repaint with the health read above before the frame is taken.
        Emu.sleep(300);
        BufferedImage frame = Emu.frame();
        int bar = 0;
        for (int i = 0; i < 240 * 320; i++) {
            // Each pixel of the whole 240x320 frame is checked, and pixels of exactly this colour
            // are counted.
            bar += (frame.getRGB(i % 240, i / 240) & 0xFFFFFF) == 0xD1FFE9 ? 1 : 0;
        }
        // The bar may be at most two rows of 12*hp/80 pixels. For example, hp 60 gives 9, so up to
        // 18 pixels; the integer division rounds down.
        assertTrue("the player's health bar (2 rows) shows " + hp + "/80: " + bar, bar > 0 && bar <= 2 * (12 * hp / 80));

        act(Emu.STAR, "* selects the medic", playerIs(medic));
        goTo(leader.x, leader.y, 6);
        assertEquals("three medkits", 3, medic.currentAmmo);
        // While the medic stands next to the wounded leader, # heals him to full health and uses
        // one medkit.
        act(Emu.POUND, "# heals the wounded leader", new Emu.Cond() {
            public boolean ok() {
                return leader.health == leader.maxHealth;
            }
        });
        assertEquals("a medkit used", 2, medic.currentAmmo);
        // The three zeros feed the code that # starts, as in the first test.
        Emu.keys('0', '0', '0');

        goTo(330, 163, 8);
        Emu.waitFor("the bunker is offered", 3000, new Emu.Cond() {
            public boolean ok() {
                // nearItem 0 means the level offers item 0, the bunker near 330,163.
                return (Integer) Emu.field(level, "nearItem") == 0;
            }
        });
        act(Emu.FIRE, "FIRE takes the bunker", new Emu.Cond() {
            public boolean ok() {
                return medic.deployState == 4;
            }
        });
        // Inside, the medic sits in slot 0 at the bunker's fixed point, 330,160.
        assertEquals(0, medic.slotIndex);
        assertEquals(330, medic.x);
        assertEquals(160, medic.y);
        act(Emu.FIRE, "FIRE leaves the bunker", new Emu.Cond() {
            public boolean ok() {
                return medic.deployState == 0;
            }
        });
        // Leaving frees the slot (-1) and puts the medic beside the bunker.
        assertEquals(-1, medic.slotIndex);
        assertTrue(medic.x != 330 || medic.y != 160);

        // From the bunker the guards are in reach of the medic's rifle, and he out of theirs.
        act(Emu.FIRE, "FIRE takes the bunker again", new Emu.Cond() {
            public boolean ok() {
                return medic.deployState == 4;
            }
        });
        // The medic stays deployed with no further keys until both guards are dead and the win
        // script shows its message.
        Emu.waitFor("the win script's message", 20000, new Emu.Cond() {
            public boolean ok() {
                return guards[0].health == 0 && guards[1].health == 0 && level.messageLines != null;
            }
        });
        // After the win the level is cleared and the game returns to the menus.
        Emu.waitFor("the level ends", 10000, new Emu.Cond() {
            public boolean ok() {
                return level() == null && gs.phase == 3;
            }
        });
        MenuScreen form = gs.currentForm;
        // The result form may sit under others, so the backItem links are followed to the last
        // form that still has a form behind it.
        while (form.backItem != null && form.backItem.content instanceof MenuScreen) {
            form = (MenuScreen) form.backItem.content;
        }
        String result = Emu.labels(form);
        assertEquals(10, form.titleIndex);
        // The result labels are joined with '|' and must show the mission name, a score of at
        // least 1, the two kills and a time.
        assertTrue(result, result.matches("Mission Outpost\\|Score: [1-9][0-9]*\\|Kills: 2\\|Time: .*"));
    }
}
