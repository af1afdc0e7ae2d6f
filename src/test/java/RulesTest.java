import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the game's jobs, called directly on one running game at its main menu. */
public class RulesTest {
    static GameScreen gs;

    @BeforeClass
    public static void toMainMenu() {
        gs = Emu.toFirstForm();
        if (gs.currentForm != gs.gameForm) {
            Emu.key(Emu.SOFT_RIGHT);
            Emu.waitForm("main menu", gs.gameForm);
        }
    }

    static Object field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(gs);
    }

    /** Runs r on the event thread, so no paint sees a half-done change (texts, charSpacing). */
    static void onEventThread(final Runnable r) throws Throwable {
        final Throwable[] error = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(Emu.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    error[0] = t;
                }
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        if (error[0] != null) {
            throw error[0];
        }
    }

    static MenuScreen finish(int type, int stage, int unlock, boolean win) {
        GameScreen.gameType = (byte) type;
        GameScreen.currentStage = stage;
        GameScreen.unlockBits = unlock;
        GameScreen.mode = 0;
        MenuScreen form = new MenuScreen(230, 320, -1, -1);
        gs.finishLevel(form, win, 1000);
        return form;
    }

    @Test
    public void finishLevelUnlocksLevelsAndTypes() {
        byte[] table = GameScreen.levelTable;
        assertEquals("type 0 has 2 levels", 2, table[1]);
        assertEquals("type 1 has 1 level", 1, table[3]);

        MenuScreen form = finish(0, 0, 0x001, true);
        assertEquals("winning level 1 unlocks level 2", 0x002, GameScreen.unlockBits);
        assertEquals("the next level is 2", 2, form.backItem.extra);
        assertSame(form, gs.currentForm);

        finish(0, 0, 0x00F, true);
        assertEquals("the unlocked count never shrinks", 0x00F, GameScreen.unlockBits);

        form = finish(0, 1, 0x002, false);
        assertEquals("a loss keeps the unlocks", 0x002, GameScreen.unlockBits);
        assertEquals("a loss offers the same level again", 2, form.backItem.extra);
        assertSame(form, gs.currentForm);

        form = finish(0, 1, 0x002, true);
        assertEquals("the last level of type 0 unlocks level 1 of type 1", 0x012, GameScreen.unlockBits);
        assertEquals(1, GameScreen.gameType);
        assertEquals(0, GameScreen.currentStage);
        MenuScreen hint = gs.currentForm;
        assertEquals("the hint form comes first", 10, hint.titleIndex);
        MenuScreen notice = (MenuScreen) hint.backItem.content;
        assertSame("then the unlock notice, then the result form", form, notice.backItem.content);
        assertEquals("the next level is level 1 of type 1", 1, form.backItem.extra);
        gs.showForm(gs.gameForm);
    }

    @Test
    public void insertScoreKeepsTheTableOrdered() throws Exception {
        long[] scores = (long[]) field("bestScores");
        long[] saved = scores.clone();
        System.arraycopy(new long[] {90, 70, 50, 0, 0}, 0, scores, 0, 5);
        assertEquals(2, gs.insertScore(60));
        assertArrayEquals(new long[] {90, 70, 60, 50, 0}, scores);
        assertEquals(4, gs.insertScore(40));
        assertEquals("not positive", -1, gs.insertScore(0));
        assertEquals("not positive", -1, gs.insertScore(-5));
        assertEquals("does not beat a full table", -1, gs.insertScore(40));
        assertEquals(0, gs.insertScore(100));
        assertArrayEquals(new long[] {100, 90, 70, 60, 50}, scores);
        System.arraycopy(saved, 0, scores, 0, 5);
    }

    @Test
    public void saveSlotsSurviveEncoding() throws Exception {
        int[] keys = {1, 2, 127, 128, 200, 253};
        for (int k = 0; k < keys.length; k++) {
            for (int r = 0; r < 8; r++) {
                for (int v = -128; v < 128; v++) {
                    int e = GameScreen.encodeByte(keys[k], r, v);
                    assertTrue(e >= 0 && e < 256);
                    // The reader gets key and data back as signed bytes.
                    assertEquals(keys[k] + "/" + r + "/" + v, (byte) v, (byte) GameScreen.decodeByte((byte) keys[k], r, (byte) e));
                }
            }
        }

        byte[][] slots = (byte[][]) field("recordStores");
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++) {
            all[i] = (byte) i;
        }
        byte[][] want = {all, null, {1, 2, 3}, null, {-1, 0}};
        System.arraycopy(want, 0, slots, 0, 5);
        GameScreen.unlockBits = 0x123;
        gs.saveRecord();
        Arrays.fill(slots, null);

        RecordStore store = RecordStore.openRecordStore("op", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.readByte();
        in.readUTF();
        in.readUTF();
        in.readBoolean();
        in.readUTF();
        assertEquals(GameScreen.languageIndex, in.readByte());
        assertEquals(0x123, in.readInt());
        // Decoded as run() does: slots and bytes from last to first, key and rotation stepping on.
        byte key = in.readByte();
        byte rotation = in.readByte();
        for (int slot = 4; slot >= 0; slot--) {
            byte[] data = new byte[in.readShort()];
            for (int i = data.length - 1; i >= 0; i--) {
                data[i] = (byte) GameScreen.decodeByte(key, rotation, in.readByte());
                key++;
                rotation = (byte) ((rotation + 1) % 8);
            }
            assertArrayEquals("slot " + slot, want[slot] == null ? new byte[0] : want[slot], data);
        }
        for (int i = 0; i < 5; i++) {
            in.readLong();
            in.readUTF();
        }
        assertEquals("nothing after the scores", 0, in.available());
    }

    static void keys(MenuScreen m, int code, int times) {
        for (int i = 0; i < times; i++) {
            m.handleKey(code);
            assertTrue("focus inside the window", m.firstVisible <= m.focusIndex && m.focusIndex < m.firstVisible + m.visibleCount);
        }
    }

    @Test
    public void menuFocusScrollsAndWraps() {
        assertEquals("up key", Emu.UP, GMIDlet.buffer[7]);
        assertEquals("down key", Emu.DOWN, GMIDlet.buffer[8]);
        MenuScreen m = new MenuScreen(230, 200, -1, -1);
        for (int i = 0; i < 30; i++) {
            m.addItem(new MenuItem(0, -1, "Item " + i));
        }
        m.resetFocus();
        int window = m.visibleCount;
        assertTrue("more items than fit: " + window, window > 1 && window < 30);
        keys(m, Emu.DOWN, window - 1);
        assertEquals(window - 1, m.focusIndex);
        assertEquals("no scrolling inside the window", 0, m.firstVisible);
        keys(m, Emu.DOWN, 1);
        assertEquals(window, m.focusIndex);
        assertEquals("scrolled by one", 1, m.firstVisible);
        keys(m, Emu.DOWN, 29 - window);
        assertEquals(29, m.focusIndex);
        keys(m, Emu.DOWN, 1);
        assertEquals("wraps to the first", 0, m.focusIndex);
        assertEquals(0, m.firstVisible);
        keys(m, Emu.UP, 1);
        assertEquals("wraps to the last", 29, m.focusIndex);
        assertEquals(30 - window, m.firstVisible);
        keys(m, Emu.UP, 29);
        assertEquals(0, m.focusIndex);
        assertEquals(0, m.firstVisible);
        assertSame(m.items.elementAt(0), m.focused);

        m.modifiers |= MenuScreen.MODIFIER_DISALLOW_VERTICAL_CIRCULATION;
        keys(m, Emu.UP, 1);
        assertEquals("no wrap upwards", 0, m.focusIndex);
        keys(m, Emu.DOWN, 30);
        assertEquals("no wrap downwards", 29, m.focusIndex);

        MenuScreen mixed = new MenuScreen(230, 200, -1, -1);
        mixed.addItem(new MenuItem(1, -1, "text"));
        mixed.addItem(new MenuItem(0, -1, "a"));
        mixed.addItem(new MenuItem(1, -1, "text"));
        mixed.addItem(new MenuItem(0, -1, "b"));
        mixed.resetFocus();
        assertEquals("text is skipped", 1, mixed.focusIndex);
        mixed.handleKey(Emu.DOWN);
        assertEquals("text is skipped", 3, mixed.focusIndex);
        mixed.handleKey(Emu.UP);
        assertEquals("text is skipped", 1, mixed.focusIndex);
    }

    @Test
    public void wrapTextFitsAndKeepsEveryWord() {
        String text = "A guard stands to the east. Walk right, stop in front of him and your rifle fires on its own.";
        int[] widths = {60, 100, 150};
        for (int w = 0; w < widths.length; w++) {
            String[] lines = MenuScreen.wrapText(text, widths[w], 2);
            assertTrue(lines.length > 1);
            StringBuffer joined = new StringBuffer();
            for (int i = 0; i < lines.length; i++) {
                assertTrue("'" + lines[i] + "' within " + widths[w], GMIDlet.measureText(2, lines[i]) <= widths[w]);
                joined.append(lines[i]).append(' ');
            }
            assertEquals(text.replace(" ", ""), joined.toString().replace(" ", ""));
            assertEquals(Arrays.asList(text.split(" +")), Arrays.asList(joined.toString().trim().split(" +")));
        }
        assertArrayEquals(new String[] {"Walk right"}, MenuScreen.wrapText("Walk right", 150, 2));
    }

    @Test
    public void fontsMeasureTheirGlyphs() throws Throwable {
        onEventThread(new Runnable() {
            public void run() {
                try {
                    Field f = GMIDlet.class.getDeclaredField("glyphWidths");
                    f.setAccessible(true);
                    byte[][] widths = (byte[][]) f.get(null);
                    // The strip order written by tools/MakeData: capitals, small letters, symbols.
                    String glyphs = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.,:;!?'\"-+*/#()%&=<>";
                    for (int font = 0; font < 3; font++) {
                        assertTrue(GMIDlet.getFontHeight(font) > 0);
                        int spacing = GMIDlet.charSpacing[font];
                        int sum = 0;
                        for (int i = 0; i < glyphs.length(); i++) {
                            assertEquals(font + ":" + glyphs.charAt(i), widths[font][i], GMIDlet.measureChar(font, glyphs.charAt(i), 0));
                            sum += widths[font][i] + spacing;
                        }
                        assertEquals("spacing between glyphs, none after the last", sum - spacing, GMIDlet.measureText(font, glyphs));
                        assertEquals("a space is as wide as A", GMIDlet.measureText(font, "AA"), GMIDlet.measureText(font, "A "));
                    }
                    assertTrue(GMIDlet.measureText(2, "W") > GMIDlet.measureText(2, "i"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void missingLanguageFileFallsBackToLanguage0() throws Throwable {
        final Method load = GameScreen.class.getDeclaredMethod("loadTexts");
        load.setAccessible(true);
        onEventThread(new Runnable() {
            public void run() {
                try {
                    GameScreen.languageIndex = 1;
                    load.invoke(gs);
                    assertEquals("Beenden", GameScreen.texts[1]);
                    GameScreen.languageCodes[1] = "xx";
                    load.invoke(gs);
                    assertEquals(0, GameScreen.languageIndex);
                    assertEquals("Exit", GameScreen.texts[1]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    GameScreen.languageCodes[1] = "de";
                }
            }
        });
    }

    static int selectable(MenuScreen form) {
        int n = 0;
        for (int i = 0; i < form.items.size(); i++) {
            n += ((MenuItem) form.items.elementAt(i)).isSelectable() ? 1 : 0;
        }
        return n;
    }

    @Test
    public void emptySlotsAndLockedLevels() throws Exception {
        Arrays.fill((byte[][]) field("recordStores"), null);
        MenuScreen load = gs.buildSaveMenu(true, gs.gameForm);
        assertEquals("one placeholder", 1, load.items.size());
        assertEquals("nothing to load", 0, selectable(load));
        MenuScreen save = gs.buildSaveMenu(false, gs.gameForm);
        assertEquals("five empty slots to save into", 5, selectable(save));

        GameScreen.unlockBits = 0x001;
        gs.showForm(gs.gameForm);
        gs.gameForm.resetFocus();
        gs.gameForm.handleKey(Emu.FIRE);
        MenuScreen types = gs.currentForm;
        assertNotSame(gs.gameForm, types);
        types.handleKey(Emu.FIRE);
        MenuScreen levels = gs.currentForm;
        assertNotSame(types, levels);
        assertEquals(0, GameScreen.gameType);
        assertEquals(2, levels.items.size());
        assertEquals(1, ((MenuItem) levels.items.elementAt(0)).extra);
        assertEquals("level 2 is locked", -2, ((MenuItem) levels.items.elementAt(1)).extra);
        levels.handleKey(Emu.DOWN);
        levels.handleKey(Emu.FIRE);
        assertSame("a locked level cannot be picked", levels, gs.currentForm);
        levels.handleKey(Emu.UP);
        levels.handleKey(Emu.FIRE);
        assertNotSame("an unlocked level opens its description", levels, gs.currentForm);
        assertEquals(0, GameScreen.currentStage);
        gs.showForm(gs.gameForm);
    }
}
