/*
 * Walks the menus of one fresh game: the language form that opens first, the main menu, hiding and
 * showing, settings, high scores, help and about with their key codes, and exit. Tests share gs
 * and run in name order. That puts b_job13 before b_job2 and keeps e, which ends the MIDlet, last.
 * open and back are the steps each test uses to enter an entry of the main menu and return from
 * it.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1, 2, 8, 10, 11, the menu key codes of job 12 and job 13 in a menu, walked from one start of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    static GameScreen gs;

    @BeforeClass
    public static void start() {
        // This stops at the first form shown, not the main menu, so a can check the language form.
        gs = Emu.toFirstForm();
    }

    /**
     * Focus is reset to Play, moved down by downs entries, and Fire is pressed. It waits up to 5 s
     * for the main menu to be replaced, then checks that the form is new.
     */
    static MenuScreen open(int downs) {
        gs.gameForm.resetFocus();
        for (int i = 0; i < downs; i++) {
            Emu.key(Emu.DOWN);
        }
        MenuScreen menu = gs.currentForm;
        Emu.key(Emu.FIRE);
        Emu.waitFor("a new form", 5000, new Emu.Cond() {
            public boolean ok() {
                return gs.currentForm != gs.gameForm;
            }
        });
        assertNotSame(menu, gs.currentForm);
        return gs.currentForm;
    }

    static void back() {
        // The right soft key leaves the opened form, and the wait lasts until the main menu is
        // current.
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitForm("main menu", gs.gameForm);
    }

    @Test
    public void a_job1and2_languageFormFirstThenMainMenu() {
        MenuScreen form = gs.currentForm;
        assertNotSame("no saved language: the language form comes first", gs.gameForm, form);
        MenuItem language = (MenuItem) form.items.elementAt(0);
        assertEquals("English", Emu.label(language));
        // Fire cycles the language: English becomes Deutsch with index 1 and German texts, and the
        // next Fire brings English back.
        Emu.key(Emu.FIRE);
        assertEquals(1, GameScreen.languageIndex);
        assertEquals("Deutsch", Emu.label(language));
        assertEquals("Spielen", GameScreen.texts[4]);
        Emu.key(Emu.FIRE);
        assertEquals("English", Emu.label(language));
        back();
        assertEquals("Play|High scores|Settings|Help|About|Exit", Emu.labels(gs.gameForm));
        assertNotNull("the loading screen's bar", GameScreen.progressBar);
        // Widths are proportional, so the longer label measures wider in font 0.
        assertTrue(GMIDlet.measureText(0, "High scores") > GMIDlet.measureText(0, "Help"));
        Emu.screenshot("main-menu");
    }

    @Test
    public void b_job13_theMenuMusicComesBackAfterHiding() throws Exception {
        MIDletBridge.getMIDletAccess(Emu.midlet).pauseApp();
        Emu.sleep(300);
        MIDletBridge.getMIDletAccess(Emu.midlet).startApp();
        // Another cue is playing when the menu music is due: playSound(0) stops it.
        final boolean[] stopped = new boolean[1];
        Emu.setPlayer(5, Player.STARTED, stopped);
        Emu.waitFor("the menu music 1 s after showing", 3000, new Emu.Cond() {
            public boolean ok() {
                return stopped[0];
            }
        });
        assertSame(gs.gameForm, gs.currentForm);
    }

    @Test
    public void b_job2_settingsChangeLanguageRelabelsTheForm() {
        MenuScreen settings = open(2);
        MenuItem language = (MenuItem) settings.items.elementAt(0);
        assertEquals("Language", GameScreen.texts[language.labelIndex]);
        MenuItem sound = (MenuItem) settings.items.elementAt(1);
        assertEquals("Off", ((String[]) sound.content)[0]);
        // Changing the language relabels the open form in place: the same items now show German
        // texts.
        Emu.key(Emu.FIRE);
        assertEquals("Sprache", GameScreen.texts[language.labelIndex]);
        assertEquals("Aus", ((String[]) sound.content)[0]);
        Emu.key(Emu.FIRE);
        assertEquals("English", Emu.label(language));
        back();
    }

    @Test
    public void c_job8_highScoresListBestFiveAndClear() {
        // Six scores go into a five-place table, so 100, the lowest, falls out.
        for (int i = 1; i <= 6; i++) {
            gs.insertScore(i * 100);
        }
        MenuScreen scores = open(1);
        assertEquals(5, scores.items.size());
        assertTrue(Emu.labels(scores), Emu.labels(scores).matches("1: .*600\\|2: .*500\\|3: .*400\\|4: .*300\\|5: .*200"));
        // Fire on the list asks whether to clear it, and Fire on the question clears the table.
        Emu.key(Emu.FIRE);
        MenuScreen ask = gs.currentForm;
        assertNotSame(scores, ask);
        assertEquals("Yes", Emu.label(ask.backItem));
        assertEquals("No", Emu.label(ask.secondaryItem));
        Emu.key(Emu.FIRE);
        assertEquals("No scores yet", Emu.labels(gs.currentForm));
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitForm("main menu", gs.gameForm);
        assertEquals("an empty table offers no clearing", null, open(1).backItem);
        back();
    }

    @Test
    public void d_job10and12_helpAboutAndKeyCodes() throws Exception {
        MenuScreen help = open(3);
        assertTrue(Emu.labels(help), Emu.labels(help).startsWith("Arrow keys"));
        boolean debug = TileMap.debugMode;
        // The old value is kept so the check works from either state.
        Emu.keys(Emu.POUND, '4', '4', Emu.STAR);
        assertEquals("#44* toggles the debug flag", !debug, TileMap.debugMode);
        // Saving first makes sure store op exists before #57* deletes it. listRecordStores returns
        // null once no store is left.
        gs.saveRecord();
        assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("op"));
        Emu.keys(Emu.POUND, '5', '7', Emu.STAR);
        String[] stores = RecordStore.listRecordStores();
        assertTrue("#57* deletes the saved data", stores == null || !java.util.Arrays.asList(stores).contains("op"));
        assertSame(help, gs.currentForm);
        back();
        MenuScreen about = open(4);
        String text = Emu.labels(about);
        assertTrue(text, text.endsWith("|Version: 1.0.0"));
        back();
    }

    @Test
    public void e_job11_exitEndsTheMidlet() {
        gs.gameForm.resetFocus();
        // Up from the first entry wraps round to Exit, the last.
        Emu.key(Emu.UP);
        assertEquals("Exit", Emu.label(gs.gameForm.focused));
        Emu.key(Emu.FIRE);
        // The wait ends only when the emulator reports the MIDlet stopped, so this test must run
        // last.
        Emu.waitFor("notifyDestroyed", 5000, new Emu.Cond() {
            public boolean ok() {
                return !Emu.running();
            }
        });
    }
}
