/*
 * Checks the rules behind the jobs by calling the game's code directly on one running game,
 * reached once in toMainMenu. Private fields and methods are reached by reflection through field,
 * Emu.field and setAccessible. Tests change shared statics such as unlockBits, currentStage, texts
 * and the score array, and most put them back. Calls that paint or reload texts go through
 * onEventThread.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the game's jobs, called directly on one running game (main menu reached once). */
public class RulesTest {
    static GameScreen gs;

    @BeforeClass
    public static void toMainMenu() {
        gs = Emu.toMainMenu();
    }

    static Object field(String name) {
        return Emu.field(gs, name);
    }

    /** Runs c on the event thread, so no paint sees a half-done change. */
    static Object onEventThread(Callable<Object> c) throws Exception {
        // callSerially queues the task behind pending events and paints. get waits at most 10 s
        // and rethrows a throw from c as an ExecutionException, so any failure inside c fails the
        // test.
        FutureTask<Object> task = new FutureTask<Object>(c);
        Display.getDisplay(Emu.midlet).callSerially(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /**
     * Sets type, stage and unlock bits and forces mode 0, then finishes the level into a fresh 230
     * x 320 form that the tests inspect.
     */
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
        // levelTable has two bytes per type, the second being its level count: type 0 has 2 levels
        // and type 1 has 1.
        assertEquals("levels of types 0 and 1", "2 1", table[1] + " " + table[3]);

        // Read by these checks, each hex digit of unlockBits counts the unlocked levels of one
        // type, with type 0 lowest. Winning level 1 from 0x001 gives 0x002.
        MenuScreen form = finish(0, 0, 0x001, true);
        assertEquals("winning level 1 unlocks level 2", 0x002, GameScreen.unlockBits);
        assertEquals("the next level is 2", 2, form.backItem.extra);
        assertSame(form, gs.currentForm);

        finish(0, 0, 0x00F, true);
        assertEquals("the unlocked count never shrinks", 0x00F, GameScreen.unlockBits);

        // Stage 1 is level 2. Losing it keeps 0x002 and offers extra 2 again.
        form = finish(0, 1, 0x002, false);
        assertEquals("a loss keeps the unlocks", 0x002, GameScreen.unlockBits);
        assertEquals("a loss offers the same level again", 2, form.backItem.extra);
        assertSame(form, gs.currentForm);

        // Level 2 is the last of type 0, so winning it adds 1 to type 1's digit, making 0x002 into
        // 0x012. Type and stage move to 1 and 0.
        form = finish(0, 1, 0x002, true);
        assertEquals("the last level of type 0 unlocks level 1 of type 1", 0x012, GameScreen.unlockBits);
        assertEquals("type 1, stage 0", "1 0", GameScreen.gameType + " " + GameScreen.currentStage);
        // The forms are chained through backItem.content: the hint with title 10, then the unlock
        // notice, then the form passed in.
        MenuScreen hint = gs.currentForm;
        assertEquals("the hint form comes first", 10, hint.titleIndex);
        MenuScreen notice = (MenuScreen) hint.backItem.content;
        assertSame("then the unlock notice, then the result form", form, notice.backItem.content);
        assertEquals("the next level is level 1", 1, form.backItem.extra);

        // The last type is table.length / 2 - 1, and its last stage is its level count less one.
        // With 0x111 nothing changes and no next-level item is set.
        form = finish(table.length / 2 - 1, table[table.length - 1] - 1, 0x111, true);
        assertEquals("after the last type nothing more unlocks", 0x111, GameScreen.unlockBits);
        assertNull("and no next level is offered", form.backItem);
        // The main menu is shown again so later tests start from it.
        gs.showForm(gs.gameForm);
    }

    @Test
    public void insertScoreKeepsTheTableOrdered() throws Exception {
        // This is the live score array, changed in place and restored from saved at the end.
        long[] scores = (long[]) field("bestScores");
        long[] saved = scores.clone();
        System.arraycopy(new long[] {90, 70, 50, 0, 0}, 0, scores, 0, 5);
        // 60 goes between 70 and 50 at index 2, pushing 50 and 0 down. 40 then takes index 4 in
        // place of the last 0.
        assertEquals(2, gs.insertScore(60));
        assertArrayEquals(new long[] {90, 70, 60, 50, 0}, scores);
        assertEquals(4, gs.insertScore(40));
        assertEquals("not positive", -1, gs.insertScore(0));
        assertEquals("not positive", -1, gs.insertScore(-5));
        // With {90, 70, 60, 50, 40} full, another 40 does not beat the last entry. 100 then goes
        // to index 0 and 40 drops off.
        assertEquals("does not beat a full table", -1, gs.insertScore(40));
        assertEquals(0, gs.insertScore(100));
        assertArrayEquals(new long[] {100, 90, 70, 60, 50}, scores);
        System.arraycopy(saved, 0, scores, 0, 5);
    }

    @Test
    public void saveSlotsSurviveEncoding() throws Exception {
        // Every byte value, under each rotation 0 to 7 and for keys spread over the byte range,
        // must survive encodeByte followed by decodeByte.
        int[] keys = {1, 127, 200, 253};
        for (int k = 0; k < keys.length; k++) {
            for (int r = 0; r < 8; r++) {
                for (int v = -128; v < 128; v++) {
                    // The reader gets key and data back as signed bytes.
                    int e = GameScreen.encodeByte(keys[k], r, v);
                    assertEquals(k + "/" + r, (byte) v, (byte) GameScreen.decodeByte((byte) keys[k], r, (byte) e));
                }
            }
        }

        byte[][] slots = (byte[][]) field("recordStores");
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++) {
            all[i] = (byte) i;
        }
        // The slots mix lengths, including a 256-byte slot holding every value. Null slots read
        // back as length 0.
        byte[][] want = {all, null, {1, 2, 3}, null, {-1, 0}};
        System.arraycopy(want, 0, slots, 0, 5);
        GameScreen.unlockBits = 0x123;
        gs.saveRecord();
        Arrays.fill(slots, null);

        // Record 1 of store op holds the whole save. It is read with matching DataInputStream
        // calls in the order written.
        RecordStore store = RecordStore.openRecordStore("op", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.readByte();
        in.readUTF();
        in.readUTF();
        in.readBoolean();
        in.readUTF();
        in.readByte(); // sound, name, tag, touch, message, language
        assertEquals(0x123, in.readInt());
        // Decoded as run() does: slots and bytes from last to first, key and rotation stepping on.
        byte key = in.readByte();
        byte rotation = in.readByte();
        // Each slot is a short length followed by that many encoded bytes. Five scores follow,
        // each a long and a string.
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

    /**
     * Presses code the given number of times. After each press it checks that focus lies in the
     * visible rows, firstVisible to firstVisible + visibleCount - 1.
     */
    static void keys(MenuScreen m, int code, int times) {
        for (int i = 0; i < times; i++) {
            m.handleKey(code);
            assertTrue("focus in the window", m.firstVisible <= m.focusIndex && m.focusIndex < m.firstVisible + m.visibleCount);
        }
    }

    @Test
    public void menuFocusScrollsAndWraps() {
        // Indexes 7 and 8 of GMIDlet.buffer hold the up and down codes, which must match Emu's.
        assertEquals("up and down keys in /l", Emu.UP + " " + Emu.DOWN, GMIDlet.buffer[7] + " " + GMIDlet.buffer[8]);
        // Thirty rows in a 200-pixel-high form do not all fit. With a window of 8, say,
        // focus/first go 7/0, 8/1, 29/22, 0/0 after the wrap, and 29/22 again going up.
        MenuScreen m = new MenuScreen(230, 200, -1, -1);
        for (int i = 0; i < 30; i++) {
            m.addItem(new MenuItem(0, -1, "Item " + i));
        }
        m.resetFocus();
        int window = m.visibleCount;
        assertTrue("more items than fit", window > 1 && window < 30);
        keys(m, Emu.DOWN, window - 1);
        assertEquals("no scrolling inside the window", (window - 1) + " 0", m.focusIndex + " " + m.firstVisible);
        keys(m, Emu.DOWN, 1);
        assertEquals("scrolled by one", window + " 1", m.focusIndex + " " + m.firstVisible);
        keys(m, Emu.DOWN, 29 - window);
        assertEquals(29, m.focusIndex);
        keys(m, Emu.DOWN, 1);
        assertEquals("wraps to the first", "0 0", m.focusIndex + " " + m.firstVisible);
        keys(m, Emu.UP, 1);
        assertEquals("wraps to the last", 29 + " " + (30 - window), m.focusIndex + " " + m.firstVisible);
        keys(m, Emu.UP, 29);
        assertEquals("0 0", m.focusIndex + " " + m.firstVisible);
        assertSame(m.items.elementAt(0), m.focused);

        // With vertical circulation disallowed, focus stops at either end instead of wrapping.
        m.modifiers |= MenuScreen.MODIFIER_DISALLOW_VERTICAL_CIRCULATION;
        keys(m, Emu.UP, 1);
        assertEquals("no wrap upwards", 0, m.focusIndex);
        keys(m, Emu.DOWN, 30);
        assertEquals("no wrap downwards", 29, m.focusIndex);

        MenuScreen mixed = new MenuScreen(230, 200, -1, -1);
        for (int i = 0; i < 4; i++) {
            // Even rows are plain text and odd rows selectable, so focus moves between rows 1 and
            // 3.
            mixed.addItem(new MenuItem(i % 2 == 0 ? MenuScreen.ITEM_TEXT : MenuScreen.ITEM_SELECTABLE, -1, "row " + i));
        }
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
        // At each width there must be several lines, each within the width in font 2, and
        // rejoining them must give back the same words in order. Text that fits stays one line.
        int[] widths = {60, 150};
        for (int w = 0; w < widths.length; w++) {
            String[] lines = MenuScreen.wrapText(text, widths[w], 2);
            assertTrue(lines.length > 1);
            StringBuffer joined = new StringBuffer();
            for (int i = 0; i < lines.length; i++) {
                assertTrue("'" + lines[i] + "' within " + widths[w], GMIDlet.measureText(2, lines[i]) <= widths[w]);
                joined.append(lines[i]).append(' ');
            }
            assertEquals(Arrays.asList(text.split(" +")), Arrays.asList(joined.toString().trim().split(" +")));
        }
        assertArrayEquals(new String[] {"Walk right"}, MenuScreen.wrapText("Walk right", 150, 2));
    }

    @Test
    public void menuTextKeepsEveryParagraph() {
        MenuScreen m = new MenuScreen(230, 320, -1, -1);
        // Each newline starts a row, so blank lines survive as empty rows. The three entries give
        // eight rows, three of them empty.
        m.addEntry(2, "Walk right\n\nStop\n");
        m.addEntry(2, "\nThen fire");
        m.addEntryWithIcon(2, -1, "Hold\n\nthe post");
        assertEquals("Walk right||Stop||Then fire|Hold||the post", Emu.labels(m));
    }

    @Test
    public void menuItemsPaintTheirIndexedTexts() throws Exception {
        // A 230 x 60 image is filled with 0x123456, then a two-line item showing texts 4 and 5 is
        // painted on it.
        final Image img = Image.createImage(230, 60);
        onEventThread(new Callable<Object>() {
            public Object call() {
                GMIDlet.graphics = img.getGraphics();
                GMIDlet.graphics.setColor(0x123456);
                GMIDlet.graphics.fillRect(0, 0, 230, 60);
                new MenuItem(MenuScreen.ITEM_LINES, new int[] {4, 5}, null).paint(GMIDlet.graphics, 20);
                String[] texts = GameScreen.texts;
                // Painting a selectable item with texts set to null must not throw. texts is put
                // back in finally.
                GameScreen.texts = null;
                try {
                    new MenuItem(MenuScreen.ITEM_SELECTABLE, 4).paint(GMIDlet.graphics, 20);
                } finally {
                    GameScreen.texts = texts;
                }
                return null;
            }
        });
        int[] row = new int[230];
        int line = GMIDlet.getFontHeight(2) + 2;
        // The row sampled lies half a line into the second text line, at 5 + 1.5 line heights.
        // Pixels that differ from the fill colour are counted.
        img.getRGB(row, 0, 230, 0, 5 + line + line / 2, 230, 1);
        int drawn = 0;
        for (int i = 0; i < row.length; i++) {
            drawn += (row[i] & 0xFFFFFF) != 0x123456 ? 1 : 0;
        }
        assertTrue("the second line shows texts[5]", drawn > 0);
    }

    @Test
    public void aClipThatPlayedToItsEndIsClosedByTheNextCue() throws Exception {
        boolean[] closed = new boolean[1];
        // Cue 4's player sits PREFETCHED, as after playing to its end. Playing cue 3 must close
        // it, and currentSound is -1 afterwards.
        Emu.setPlayer(4, Player.PREFETCHED, closed);
        GMIDlet.playSound(3);
        assertTrue(closed[0]);
        assertEquals(-1, GMIDlet.currentSound);
    }

    @Test
    public void fontsMeasureTheirGlyphs() throws Exception {
        Field f = GMIDlet.class.getDeclaredField("glyphWidths");
        f.setAccessible(true);
        byte[][] widths = (byte[][]) f.get(null);
        // The strip order written by tools/MakeData: capitals, small letters, symbols.
        String glyphs = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.,:;!?'\"-+*/#()%&=<>";
        int sum = 0;
        for (int font = 0; font < 3; font++) {
            assertTrue(GMIDlet.getFontHeight(font) > 0);
            for (int i = 0; i < glyphs.length(); i++) {
                assertEquals(font + ":" + glyphs.charAt(i), widths[font][i], GMIDlet.measureChar(font, glyphs.charAt(i), 0));
                // Each glyph of font 2 adds its width plus that font's spacing.
                sum += font == 2 ? widths[font][i] + GMIDlet.charSpacing[font] : 0;
            }
        }
        // Font 2, as the focused row's font 1 flashes its spacing while painted.
        assertEquals("spacing between glyphs, none after the last", sum - GMIDlet.charSpacing[2], GMIDlet.measureText(2, glyphs));
        // A space measures like A, and the font is proportional, so W is wider than i.
        assertEquals("a space is as wide as A", GMIDlet.measureText(2, "AA"), GMIDlet.measureText(2, "A "));
        assertTrue(GMIDlet.measureText(2, "W") > GMIDlet.measureText(2, "i"));
    }

    @Test
    public void missingLanguageFileFallsBackToLanguage0() throws Exception {
        // loadTexts is private, so it is called through reflection, always on the event thread.
        final Method load = GameScreen.class.getDeclaredMethod("loadTexts");
        load.setAccessible(true);
        Callable<Object> reload = new Callable<Object>() {
            public Object call() throws Exception {
                return load.invoke(gs);
            }
        };
        GameScreen.languageIndex = 1;
        onEventThread(reload);
        assertEquals("Beenden", GameScreen.texts[1]);
        // An unknown language code makes loading fall back to language 0 and English texts. The
        // code is restored in finally, but languageIndex stays 0.
        GameScreen.languageCodes[1] = "xx";
        try {
            onEventThread(reload);
        } finally {
            GameScreen.languageCodes[1] = "de";
        }
        assertEquals(0, GameScreen.languageIndex);
        assertEquals("Exit", GameScreen.texts[1]);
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
        // With every slot empty, the load menu has one unselectable placeholder, while the save
        // menu offers all five slots.
        Arrays.fill((byte[][]) field("recordStores"), null);
        MenuScreen load = gs.buildSaveMenu(true, gs.gameForm);
        assertEquals("one placeholder", 1, load.items.size());
        assertEquals("nothing to load", 0, selectable(load));
        MenuScreen save = gs.buildSaveMenu(false, gs.gameForm);
        assertEquals("five empty slots to save into", 5, selectable(save));

        // Only level 1 of type 0 is unlocked. Keys go to each form's handleKey directly, and the
        // result is read from currentForm.
        GameScreen.unlockBits = 0x001;
        gs.showForm(gs.gameForm);
        gs.gameForm.resetFocus();
        gs.gameForm.handleKey(Emu.FIRE);
        MenuScreen types = gs.currentForm;
        types.handleKey(Emu.FIRE);
        MenuScreen levels = gs.currentForm;
        assertNotSame(types, levels);
        // A locked entry carries a negative extra, -2 for level 2.
        assertEquals("level 2 of type 0 is locked", -2, ((MenuItem) levels.items.elementAt(1)).extra);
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
