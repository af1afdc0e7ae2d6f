/*
 * Drives a MIDP game canvas from one thread that loops over phase. It loads resources behind a
 * splash, intro images and a progress bar, then runs the menu loop, loads a level and steps it
 * frame by frame until the level ends or the player backs out to the in-game menu. Key presses
 * arrive on the event thread and either go straight to the level or wait in pendingKey for the
 * loop, and paint picks what to draw from state. Menu choices come back through onMenuAction,
 * which builds MenuScreen forms as needed and hands them to showForm. Settings, unlocked stages,
 * five saved-game slots and a five-place score table are packed into one record of the store "op",
 * with the slot bytes xored and rotated.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Also acts as the listener of every form it builds. onMenuAction tells items apart by identity
 * against the MenuItem fields below, so each field must keep pointing at the very item that was
 * added to a form.
 */
public final class GameScreen extends Canvas implements Runnable {

   // time at which the menu music is started again after the canvas was shown
   public long idleSince = Long.MAX_VALUE;
   /**
    * Strings of the first section of the current language's text file, looked up by fixed indexes
    * such as 20, 29, 40 and 47; reloaded whenever the language changes.
    */
   public static String[] texts;
   public static GMIDlet midlet;
   /**
    * The level being played, or null on the menus when no game is loaded. onMenuAction creates it,
    * phase 4 loads it, phase 5 steps it, and it is released when it finishes or the game is
    * closed.
    */
   public static GameLevel level;
   public final Display display;
   public MenuItem newGameItem;
   public MenuItem optionsItem;
   public MenuItem thirdSaveItem;
   public MenuItem fourthSaveItem;
   public MenuItem continueItem;
   public MenuItem loadedStartItem;
   public MenuItem exitItem;
   public MenuItem restartItem;
   public MenuItem helpItem;
   public MenuItem aboutItem;
   public MenuItem scoresItem;
   public MenuItem creditsItem;
   public MenuItem mainBackItem;
   public MenuItem menuBackItem;
   public MenuItem playItem;
   public MenuItem settingsItem;
   private MenuItem loadGameItem;
   private MenuItem saveGameItem;
   private MenuItem levelsItem;
   /**
    * Collects the three keys typed after '#'; it is emptied after every match attempt.
    */
   public StringBuffer keyBuffer = new StringBuffer(3);
   private boolean isCheatTyping;
   public static Thread gameThread;
   /**
    * Single-slot hand-off from keyPressed on the event thread to the run loop. A second key that
    * arrives before the loop reads the slot replaces the first, and the loop resets the slot to 0
    * after reading it.
    */
   public int pendingKey;
   /**
    * Set by showNotify. hideNotify resets it to 0, so checkPaused keeps waiting until the canvas
    * is shown again.
    */
   public long shownAt;
   /**
    * Nonzero from hideNotify until checkPaused consumes it.
    */
   public long hiddenAt;
   /**
    * Held while painting forms whose modifiers have bit 8192 set.
    */
   private final Object repaintLock = new Object();
   /**
    * Monitor used for the 100 ms timed waits of the menu loop and of checkPaused.
    */
   private final Object waitLock = new Object();
   private MenuItem clearItem;
   private MenuItem confirmClearItem;
   private MenuItem closeItem;
   private MenuItem sfxItem;
   private MenuItem rangesItem;
   private MenuItem applyItem;
   private MenuItem difficultyItem;
   private MenuItem languageItem;
   /**
    * Number of leading entries of languageCodes whose text file exists; -1 until phase 2 counts
    * them.
    */
   public static int languageCount = -1;
   /**
    * Index into languageCodes. It stays -1 until it is read from the saved record; while it is -1,
    * phase 2 picks a language from the device locale and asks the player.
    */
   public static int languageIndex = -1;
   public static String[] languageCodes;
   // saved game slots
   private byte[][] recordStores = new byte[5][];
   public MenuScreen gameForm;
   public MenuScreen menuForm;
   public MenuScreen currentForm;
   private MenuScreen languageForm;
   /**
    * What paint draws: -2 the splash, -3 an intro image, -1 the loading screen, 1 the level, and 2
    * the current form. The starting value of -1 makes an early repaint draw a plain black screen.
    */
   private int state = -1;
   private MenuScreen loadMenu;
   private MenuScreen saveMenu;
   /**
    * Zero-based index of the stage within the current game type.
    */
   public static int currentStage;
   public static long stageCompletionTime;
   private Image introImage;
   private Image introImage2;
   private int fillColor;
   /**
    * Step of run's loop: 1 start, 2 load resources, 3 menu loop, 4 load a level, 5 play. The value
    * -1 ends the loop, and the MIDlet is then destroyed.
    */
   public int phase = 1;
   private String playerName;
   private String playerTag;
   public static String[] levelTexts;
   public static String[] menuTexts;
   public static String[] hintTexts;
   public static String levelTitle;
   /**
    * With 1, level data comes from resources and the language text file; with any other value it
    * comes from the record store "le" (see openLevelStream).
    */
   public static int mode;
   public static Random random;
   private boolean touchSfxEnabled;
   public String lastMessage = "";
   public static long totalTime;
   public long startTime = System.currentTimeMillis();
   /**
    * Shared by drawSnow and drawRain; each int packs the position of one particle.
    */
   public static int[] snowPoints = new int[300];
   /**
    * Pulse of the highlighted menu row; paint moves it by dimmingDirection each time it draws that
    * row.
    */
   public int dimmingValue = 0;
   public int dimmingDirection = 12;
   // pairs of (first level, level count) per game type
   public static byte[] levelTable;
   public static byte[] levelBytes;
   /**
    * Index of the current game type into the pairs of levelTable; finishLevel advances it after
    * the last stage of a type.
    */
   public static byte gameType;
   /**
    * Overwritten from the resource "/l" in phase 2. With the value 1, every start or continue also
    * resets the saved level state (see onMenuAction).
    */
   public int difficulty = 1;
   /**
    * Five places sorted from highest to lowest. A value of 0 marks an empty place, and
    * buildScoreForm stops at the first one.
    */
   private long[] bestScores;
   /**
    * Name stored with the score at the same index; may be null.
    */
   private String[] bestTimeLabels;
   private long lastScore;
   private MenuScreen previousForm;
   public static int projectileSprite;
   private static int lockedLevel;
   /**
    * Maps a slot number to the selectable item of the open load or save menu; null for slots that
    * are shown but cannot be chosen.
    */
   private MenuItem[] saves;
   public static Sprite progressBar;
   /**
    * True while checkPaused waits outside the level state; no menu music is started while it is
    * set.
    */
   public boolean paused;
   // one nibble per game type holding the number of unlocked levels
   public static int unlockBits = 31;
   /**
    * Splash images, held only while state is -2; releaseSplash drops them when the intro starts.
    */
   public Image splashTop;
   public Image splashBottom;

   /**
    * Only records the MIDlet, its Display and a time-seeded Random; every resource is loaded later
    * by run in phase 2.
    */
   public GameScreen(GMIDlet midlet) {
      int[] menuColors = {5526612, 5526612, 5526612, 16777215, 2631830, 16750848};
      int[] highlightColors = {16777215, 16750848};
      int[] textColors = {16777215, 16777215, 16777215, 16750848};
      GameScreen.midlet = midlet;
      this.display = Display.getDisplay(midlet);
      this.playerTag = "";
      this.playerName = "";
      random = new Random(System.currentTimeMillis());
   }

   /**
    * Runs phase 1 on the caller's thread. That step makes the canvas current, starts the game
    * thread and returns.
    */
   public final void start() {
      this.run();
   }

   /**
    * Draws according to state. It first resets the translation and clip so drawing starts at the
    * canvas origin whatever the Graphics carries, and it publishes g through GMIDlet.graphics for
    * the drawing helpers.
    */
   public final void paint(Graphics g) {
      GMIDlet.graphics = g;
      int width = this.getWidth();
      int height = this.getHeight();
      int centerX = width >> 1;
      int centerY = height >> 1;
      GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
      GMIDlet.graphics.setClip(0, 0, width, height);
      if(this.state == -2) {
         this.drawSplash();
         return;
      }
      if(this.state == 1) {
         level.paint();
         return;
      }
      // Intro image centered on a fill of fillColor, which updateSplash switches between white and
      // black; with no image, nothing is drawn.
      if(this.state == -3) {
         if(this.introImage != null) {
            GMIDlet.graphics.setColor(this.fillColor);
            GMIDlet.graphics.fillRect(0, 0, width, height);
            GMIDlet.drawImage(this.introImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            return;
         }
      } else if(this.state == -1) {
         GMIDlet.graphics.setColor(0);
         GMIDlet.graphics.fillRect(0, 0, width, height);
         if(GMIDlet.images != null && GMIDlet.images[1] != null) {
            GMIDlet.drawStoredImage(1, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            // The bar's y leaves room for its whole height above the bottom edge, namely height
            // minus (bottom - top).
            progressBar.drawSprite(centerX, height - (-progressBar.getTop() + progressBar.getBottom()));
            return;
         }
      } else {
         // Menu state: black above the form, then a centered column of tiles from stored images 8,
         // 9 and 10 behind the form's rows, then the form itself.
         if(this.currentForm != null) {
            GMIDlet.graphics.setColor(0);
            // top is where the form's area begins. It is the form height measured up from the
            // bottom, raised by one line of font 1 when the form has a title.
            int top = this.getHeight() - this.currentForm.height;
            if(this.currentForm.titleIndex >= 0) {
               top -= GMIDlet.getFontHeight(1);
            }

            GMIDlet.graphics.fillRect(0, 0, width, top);
            int tileWidth = GMIDlet.getImageWidth(8);
            int tileHeight = GMIDlet.getImageHeight(8);
            int screenHeight = this.getHeight();
            int itemCount = this.currentForm.items.size();
            int row = 0;
            boolean highlight = (this.currentForm.modifiers & 1) != 0;
            GMIDlet.graphics.setColor(0);
            int x = this.getWidth() - tileWidth >> 1;

            // Tiles are stacked until one would start below the screen. Image 9 is used from
            // tileHeight + 8 above the bottom edge, and image 10 marks rows that hold items when
            // the form has modifier bit 1.
            for(int y = top; y < screenHeight + tileHeight; ++row) {
               int tile = 8;
               if(y < screenHeight - tileHeight - 8) {
                  if(row < itemCount && highlight) {
                     tile = 10;
                  }
               } else {
                  tile = 9;
               }

               if(highlight) {
                  // The row is counted from firstVisible, so the pulse follows the focus when the
                  // form scrolls.
                  if(this.currentForm.focusIndex - this.currentForm.firstVisible == row) {
                     // pulsing background behind the selected row
                     int shade = 255 - this.dimmingValue;
                     GMIDlet.graphics.setColor(shade, shade, shade);
                     GMIDlet.graphics.fillRect(x, y, tileWidth, tileHeight);
                     GMIDlet.graphics.setColor(0);
                     // With a step of 12 the value goes 0, 12, … 60, 72, then back 60 … 0. The
                     // next value, -12, is clamped to 0 and the direction turns again, so the
                     // shade stays within 183..255.
                     this.dimmingValue += this.dimmingDirection;
                     if(this.dimmingValue > 60) {
                        this.dimmingDirection *= -1;
                     } else if(this.dimmingValue < 0) {
                        this.dimmingValue = 0;
                        this.dimmingDirection *= -1;
                     }
                  } else {
                     // Other rows get a black fill under their tile when the form has modifier bit
                     // 1.
                     GMIDlet.graphics.fillRect(x, y, tileWidth, tileHeight);
                  }
               }

               GMIDlet.drawStoredImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
               y += tileHeight;
            }

            // Form content is drawn 5 px from the left edge. The offset is added relative to the
            // current translation, so the net x translation becomes 5.
            GMIDlet.graphics.translate(5 - GMIDlet.graphics.getTranslateX(), 0);
            if((this.currentForm.modifiers & 8192) != 0) {
               synchronized(this.repaintLock) {
                  this.currentForm.paint(GMIDlet.graphics);
               }
               return;
            }
            this.currentForm.paint(GMIDlet.graphics);
            return;
         }
         GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
      }
   }

   /**
    * Lets checkPaused stop waiting.
    */
   public final void showNotify() {
      this.shownAt = System.currentTimeMillis();
   }

   /**
    * Runs when the canvas leaves the screen. hiddenAt makes the game thread block in checkPaused,
    * and shownAt = 0 keeps it blocked until showNotify. The reset of idleSince cancels a pending
    * restart of the menu music, then the sound is stopped and the level paused.
    */
   public final void hideNotify() {
      this.hiddenAt = System.currentTimeMillis();
      this.shownAt = 0L;
      this.idleSince = Long.MAX_VALUE;
      GMIDlet.stopSound();
      if(level != null) {
         level.pause();
      }
   }

   /**
    * White background, splashTop centered, and splashBottom tiled from left to right along both
    * the top and the bottom edge. If either image is missing, only the white fill is drawn.
    */
   public final void drawSplash() {
      int width = this.getWidth();
      int height = this.getHeight();
      GMIDlet.graphics.setColor(255, 255, 255);
      GMIDlet.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      if(this.splashTop != null && this.splashBottom != null) {
         GMIDlet.graphics.setClip(0, 0, width, height);
         int topWidth = this.splashTop.getWidth();
         int topHeight = this.splashTop.getHeight();
         GMIDlet.graphics.drawImage(this.splashTop, width - topWidth >> 1, height - topHeight >> 1, Graphics.TOP | Graphics.LEFT);
         int stripWidth = this.splashBottom.getWidth();
         int stripHeight = this.splashBottom.getHeight();
         int counter = 0;

         for(int x = 0; x < width; x += stripWidth) {
            GMIDlet.graphics.drawImage(this.splashBottom, x, 0, Graphics.TOP | Graphics.LEFT);
         }

         int bottomY = height - stripHeight;

         for(int x = 0; x < width; x += stripWidth) {
            GMIDlet.graphics.drawImage(this.splashBottom, x, bottomY, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   public final void releaseSplash() {
      this.splashTop = null;
      this.splashBottom = null;
   }

   /**
    * Both images are read one after the other from the resource "/lm". A failure is dropped, and
    * whatever was not read stays null, so drawSplash shows only white.
    */
   public final void loadSplash() {
      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/lm"));
         this.splashTop = GMIDlet.loadImage(in, -1, true);
         this.splashBottom = GMIDlet.loadImage(in, -1, true);
         in.close();
      } catch (Exception e) {
      }
   }

   // each point packs x in the low 12 bits and y in the next 12 bits
   private static final void initSnow(int width, int height) {
      // Example: x = 100 and y = 50 pack to 50 << 12 | 100 = 204900. Because the remainder's
      // magnitude is below the divisor, x lies in 0..width-1 and y in 0..height-1.
      for(int i = 0; i < 300; ++i) {
         int x = Math.abs(random.nextInt() % width);
         int y = Math.abs(random.nextInt() % height);
         snowPoints[i] = y << 12 | x;
      }
   }

   /**
    * Moves and draws the first 300 * amount / total flakes as white squares of the given size, and
    * writes each new position back. For example, amount 2 of total 3 animates 200 flakes.
    */
   public static final void drawSnow(Graphics g, int width, int height, int amount, int total, int size) {
      int count = 300 * amount / total;
      g.setColor(16777215);

      for(int i = 0; i < count; ++i) {
         int point = snowPoints[i];
         int x = point & 4095;
         int y = (point & 16773120) >> 12;
         int rnd = random.nextInt();
         // The low two bits choose the sideways step: 0 and 1 move right by 1 and 2, while 2 and 3
         // move left by 3 and 4. Bits 2-3 add a fall of 2..5 pixels.
         int drift = rnd & 3;
         short step = (short)(1 + drift);
         x += (short)(step * (drift > 1 ? -1 : 1));
         y += 2 + ((rnd & 12) >> 2);
         // Flakes past the bottom restart at the top. x wraps across the width, so -3 on a
         // 240-wide screen becomes 237.
         if(y > height) {
            y = 0;
         }

         if(x < 0 || x > width) {
            x = (x + width) % width;
         }

         g.fillRect(x, y, size, size);
         snowPoints[i] = x | y << 12;
      }
   }

   // like the snow, but bits 24..30 hold the height at which the drop splashes
   public static final void drawRain(Graphics g, int width, int height, int amount, int total, int length) {
      int count = 300 * amount / total;
      g.setColor(11184895);

      for(int i = 0; i < count; ++i) {
         int point = snowPoints[i];
         int x = point & 4095;
         int splash = (point & 2130706432) >> 24;
         int y = (point & 16773120) >> 12;
         // Each frame a drop moves 2 px left and 8 px down.
         x -= 2;
         y += 8;
         if(x < 0 || x > width) {
            x = (x + width) % width;
         }

         // A drop splashes once it is lower than the bottom minus twice its splash value. It
         // leaves a 2x2 dot, restarts at the top and draws a new splash value in 0..127. Points
         // packed by initSnow carry splash 0, so their first drops fall all the way to the bottom
         // edge.
         if(y > height - (splash << 1)) {
            splash = random.nextInt() & 127;
            g.setColor(13684960);
            g.fillRect(x, y, 2, 2);
            g.setColor(11184895);
            y = 0;
         } else {
            // Streak from (x - 1, y) up to (x, y - length).
            g.drawLine(x - 1, y, x, y - length);
         }

         snowPoints[i] = x | y << 12 | splash << 24;
      }
   }

   /**
    * Shows one section of the language's text file as a read-only scrolling form whose secondary
    * item returns to backForm. Each section is a short count followed by that many strings, each
    * prefixed by its short byte length, so earlier sections are skipped without being decoded.
    * Sections 0 to 3 are the arrays that loadTexts reads; help uses section 4 and about uses
    * section 5. Any failure leaves the current form on screen.
    */
   private final void loadTextForm(int textOffset, MenuScreen backForm) {
      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/text__" + languageCodes[languageIndex] + ".txt"));
         MenuScreen form = new MenuScreen(this.getWidth() - 20, this.getHeight(), 0, -1);
         form.modifiers = MenuScreen.MODIFIER_DISALLOW_VERTICAL_CIRCULATION;
         form.itemAnchor = Graphics.TOP | Graphics.LEFT;
         form.offsetX = 10;
         --form.offsetY;

         for(int section = 0; section < textOffset; ++section) {
            short count = in.readShort();

            for(int i = 0; i < count; ++i) {
               in.skipBytes(in.readShort());
            }
         }

         short count = in.readShort();

         for(int i = 0; i < count; ++i) {
            form.addEntry(2, in.readUTF());
         }

         in.close();
         // The about section also gets a line made of texts[29] and the MIDlet-Version attribute.
         if(textOffset == 5) {
            form.addEntry(MenuScreen.ITEM_TEXT, texts[29] + ": " + midlet.getAppProperty("MIDlet-Version"));
         }

         form.secondaryItem = new MenuItem(MenuScreen.ITEM_SUBMENU, 13, backForm);
         form.resetFocus();
         this.showForm(form);
      } catch (Exception e) {
      }
   }

   /**
    * Writes all persistent data as one record, in this order: sound flags, player name and tag,
    * the touch flag, lastMessage, language, unlockBits, a key byte, a rotation byte, the five
    * slots and the five scores. The loader in run phase 2 reads the same fields in the same order,
    * so the two must change together. The record is added when the store "op" is empty and written
    * over record 1 otherwise, and errors are dropped.
    */
   public final void saveRecord() {
      try {
         ByteArrayOutputStream byteOut = new ByteArrayOutputStream(150);
         DataOutputStream out = new DataOutputStream(byteOut);
         out.writeByte(GMIDlet.soundFlags);
         out.writeUTF(this.playerName);
         out.writeUTF(this.playerTag);
         out.writeBoolean(this.touchSfxEnabled);
         out.writeUTF(this.lastMessage);
         out.writeByte(languageIndex);
         out.writeInt(unlockBits);
         // The key lies in 1..253 and the rotation in 1..7. Both are chosen anew on every save and
         // stored, so the loader can start from the same values.
         int xorKey = 1 + Math.abs(random.nextInt() % 253);
         int rotation = 1 + Math.abs(random.nextInt() % 7);
         out.writeByte(xorKey);
         out.writeByte(rotation);

         // Slots go from last to first, and each slot's bytes go from last to first. Each slot is
         // written as a short length (0 for an empty slot) followed by its encoded bytes. After
         // every byte the key goes up by one and the rotation cycles through 0..7, continuing
         // across slots, so the loader must walk the bytes in the same order.
         for(int slot = this.recordStores.length - 1; slot >= 0; --slot) {
            byte[] data = this.recordStores[slot];
            if(data != null) {
               out.writeShort(data.length);

               for(int i = data.length - 1; i >= 0; --i) {
                  out.writeByte((byte)encodeByte(xorKey, rotation, data[i]));
                  // The cast keeps only the low 8 bits, which are the only bits encodeByte's
                  // result depends on.
                  xorKey = (byte)(xorKey + 1);
                  rotation = (byte)((rotation + 1) % 8);
               }
            } else {
               out.writeShort(0);
            }
         }

         for(int i = 0; i < 5; ++i) {
            out.writeLong(this.bestScores[i]);
            // An empty label is stored as "" and read back as "", not as null.
            if(this.bestTimeLabels[i] != null) {
               out.writeUTF(this.bestTimeLabels[i]);
            } else {
               out.writeUTF("");
            }
         }

         byteOut.close();
         out.close();
         byte[] bytes = byteOut.toByteArray();
         RecordStore store = null;

         try {
            store = RecordStore.openRecordStore("op", true);
            if(store.getNumRecords() == 0) {
               store.addRecord(bytes, 0, bytes.length);
            } else {
               store.setRecord(1, bytes, 0, bytes.length);
            }
         } catch (Exception e) {
         } finally {
            try {
               if(store != null) {
                  store.closeRecordStore();
               }
            } catch (RecordStoreException e) {
            }
         }
      } catch (IOException e) {
      }
   }

   /**
    * Decides what follows a finished stage and shows it. A win advances currentStage and unlocks
    * the next stage of this game type, or, after the type's last stage, the first stage of the
    * next type; the progress is saved for types above 0. In mode 1, a loss or a win in the last
    * type goes into the score table. The result form's back item carries the next stage number in
    * extra, which onMenuAction turns into that stage's description form.
    */
   public final void finishLevel(MenuScreen form, boolean isWin, long time) {
      int typeCount = levelTable.length / 2;
      byte levelsInType = levelTable[gameType * 2 + 1];
      byte playedType = gameType;
      GMIDlet.stopSound();
      boolean unlockedNext = false;
      boolean lastType = false;
      if(isWin) {
         // Each game type owns four bits of unlockBits starting at gameType * 4. mask reads those
         // bits, and clearMask blanks them within the low 16 bits.
         int shift = gameType * 4;
         int mask = 15 << shift;
         int clearMask = '\uffff' & ~(15 << shift);
         int nextShift = (gameType + 1) * 4;
         int nextMask = 15 << nextShift;
         int nextClearMask = '\uffff' & ~(15 << nextShift);
         ++currentStage;
         stageCompletionTime = time;
         form.backItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, 6, (MenuScreen)null);
         form.backItem.extra = currentStage + 1;
         if(gameType > 0) {
            form.secondaryItem = this.saveGameItem;
         } else {
            form.secondaryItem = this.mainBackItem;
         }

         form.listener = this;
         // Example: a type with 5 stages and 1 unlocked. Winning stage 0 makes currentStage 1, and
         // since 2 > 1 the type's nibble becomes 2.
         if(currentStage < levelsInType) {
            int unlocked = (unlockBits & mask) >> shift;
            if(currentStage + 1 > unlocked) {
               unlockBits = (unlockBits & clearMask) | (currentStage + 1 << shift);
            }
         } else {
            // After the last stage, the continue item points back to stage 1.
            form.backItem.extra = 1;
            int nextUnlocked = (unlockBits & nextMask) >> nextShift;
            // The next type gets its first stage if none of its stages is open yet. After the last
            // type there is no continue item, and the form leads back to the main menu.
            if(nextUnlocked < 1 && playedType < typeCount - 1) {
               unlockBits = (unlockBits & nextClearMask) | (1 << nextShift);
               unlockedNext = true;
            } else if(playedType >= typeCount - 1) {
               form.backItem = null;
               form.secondaryItem = this.mainBackItem;
               lastType = true;
            } else if(playedType == 0) {
               form.backItem = null;
            }
         }

         // playedType holds the type before gameType is advanced below.
         if(playedType > 0) {
            this.saveRecord();
         }
      } else {
         form.backItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, 5, (MenuScreen)null);
         form.backItem.extra = currentStage + 1;
         form.secondaryItem = this.mainBackItem;
         form.listener = this;
      }

      MenuScreen next = form;
      if(mode == 1) {
         // The caller's time is the score, and insertScore ranks larger values higher.
         this.lastScore = time;
         System.currentTimeMillis();
         if(!isWin || lastType) {
            int rank = this.insertScore(this.lastScore);
            if(rank >= 0) {
               this.saveRecord();
               next = this.buildScoreForm(rank, form.titleIcon);
            }
         }

         // For a win, the result form's back item now leads to the score form, which offers only
         // the way back to the main menu. In both cases next is reset to the result form.
         if(next != form) {
            next.secondaryItem = this.mainBackItem;
            next.backItem = null;
            if(isWin) {
               form.backItem = new MenuItem(MenuScreen.ITEM_SUBMENU, 0, next);
               form.secondaryItem = null;
            }

            next = form;
         }
      }

      // After the last stage of a type, the hint for that type is shown first. Its back item leads
      // to the unlock notice if a type was unlocked, and from there to the result form. gameType
      // then moves on and currentStage restarts at 0.
      if(isWin && currentStage == levelsInType) {
         int types = levelTable.length / 2;
         if(unlockedNext) {
            MenuScreen notice = new MenuScreen(this.getWidth() - 20, this.getHeight(), 0, -1);
            notice.itemAnchor = Graphics.TOP | Graphics.HCENTER;
            notice.offsetX = this.getWidth() / 2 - 10;
            notice.modifiers = MenuScreen.MODIFIER_DISALLOW_VERTICAL_CIRCULATION;
            notice.addEntry(2, texts[47]);
            notice.backItem = new MenuItem(MenuScreen.ITEM_SUBMENU, 0, next);
            notice.resetFocus();
            notice.listener = this;
            next = notice;
         }

         MenuScreen hint = new MenuScreen(this.getWidth() - 20, this.getHeight(), 0, 10);
         hint.itemAnchor = Graphics.TOP | Graphics.LEFT;
         hint.offsetX = 10;
         hint.modifiers = MenuScreen.MODIFIER_DISALLOW_VERTICAL_CIRCULATION;
         // The hints for game types are the last `types` entries of hintTexts. With 4 types and 10
         // hints, type 2 uses index 10 - 4 + 2 = 8.
         hint.addEntry(2, hintTexts[hintTexts.length - types + gameType]);
         hint.backItem = new MenuItem(MenuScreen.ITEM_SUBMENU, 0, next);
         hint.resetFocus();
         hint.listener = this;
         currentStage = 0;
         this.showForm(hint);
         ++gameType;
         return;
      }

      this.showForm(next);
   }

   /**
    * Advances the intro by the time since startTime: the splash until 1500 ms, then the first
    * intro image on white, the second on black after 3000 ms, and after 4500 ms state 2 if the
    * main menu exists or the loading screen otherwise. The 4500 test comes before the 3000 test so
    * the last step can be reached. Returns true once the intro is over or the loading screen is
    * showing.
    */
   private boolean updateSplash(long startTime) {
      long elapsed = System.currentTimeMillis() - startTime;
      if(this.state == -2 && elapsed > 1500L) {
         this.state = -3;
         this.releaseSplash();
         this.fillColor = 16777215;
         this.repaint();
         this.serviceRepaints();
         return false;
      } else if(this.state == -3 && elapsed > 4500L) {
         this.introImage = null;
         if(this.gameForm != null) {
            this.state = 2;
         } else {
            this.state = -1;
         }

         this.repaint();
         this.serviceRepaints();
         return true;
      } else if(this.state == -3 && elapsed > 3000L) {
         if(this.introImage2 != null) {
            this.introImage = this.introImage2;
            this.introImage2 = null;
            this.fillColor = 0;
         }

         return false;
      } else {
         return this.state == -1;
      }
   }

   /**
    * Loops over phase, first on the caller of start and then on gameThread. Phase 1 returns right
    * after starting the thread, so all later phases run on gameThread. The loop ends only when
    * phase becomes -1, after which the MIDlet is destroyed.
    */
   public final void run() {
      long splashEnd = 0L;

      while(this.phase != -1) {
         switch(this.phase) {
         case 1:
            if(this.display.getCurrent() != this) {
               this.display.setCurrent(this);
            }

            this.phase = 2;
            gameThread = new Thread(this);
            gameThread.start();
            return;
         case 2:
            try {
               // Phase 1 has made the canvas current: a second setCurrent before the host has shown
               // it would be followed by a hideNotify, which checkPaused then waits on for ever.
               this.repaint();

               // The splash is drawn at once while loading continues; initSnow needs the canvas
               // size.
               this.loadSplash();
               this.state = -2;
               this.repaint();
               this.serviceRepaints();
               initSnow(this.getWidth(), this.getHeight());
               this.getWidth();
               this.getHeight();

               try {
                  DataInputStream introStream = new DataInputStream(this.getClass().getResourceAsStream("/br"));
                  this.introImage = GMIDlet.loadImage(introStream, -1, true);
                  introStream.close();
                  DataInputStream introStream2 = new DataInputStream(this.getClass().getResourceAsStream("/br1"));
                  this.introImage2 = GMIDlet.loadImage(introStream2, -1, true);
                  introStream2.close();
               } catch (Exception e) {
               }

               // Earliest time at which the menu may replace the intro; it is checked just before
               // the first form is shown.
               splashEnd = System.currentTimeMillis() + 3000L;
               MenuScreen.canvas = this;
               DataInputStream paletteStream = new DataInputStream(this.getClass().getResourceAsStream("/fr"));
               GMIDlet.loadPalette(paletteStream);
               paletteStream.close();
               this.updateSplash(this.startTime);
               // The resource "/l" holds, in order: a skipped short, the contents of
               // GMIDlet.buffer, two bytes for allocateImages, the images, four single bytes, the
               // level table, the level bytes, the sounds, the HUD frame counts, the angle table,
               // the lookup table and the collision bits. Each read starts where the one before
               // ended, so this order must match the resource.
               DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/l"));
               in.readShort();
               in.readFully(GMIDlet.buffer);
               byte first = in.readByte();
               byte second = in.readByte();
               GMIDlet.allocateImages(second, first);
               this.updateSplash(this.startTime);
               DataInputStream barStream = new DataInputStream(this.getClass().getResourceAsStream("/lb"));
               progressBar = new Sprite();
               progressBar.readFrames(barStream);
               progressBar.instanceCount = 1;
               progressBar.loadResources(-1);
               progressBar.alive = true;
               progressBar.activate();
               progressBar.setAnimFrame(0, 0);
               // Images 0 and 1 come first, so the loading screen can show image 1 and the bar
               // while the rest load.
               int image = 0;
               ++image;
               GMIDlet.loadImage(in, 0, true);
               ++image;
               GMIDlet.loadImage(in, 1, true);

               try {
                  Thread.sleep(200L);
               } catch (InterruptedException e) {
               }

               while(image < GMIDlet.imageCount) {
                  GMIDlet.loadImage(in, image++, true);
                  // Bar frames 0..13 follow the share of images loaded. With 26 images, the 13th
                  // image sets frame 13 * 13 / 26 = 6.
                  progressBar.setAnimFrame(0, image * 13 / GMIDlet.imageCount);
                  this.repaint();

                  try {
                     Thread.sleep(200L);
                  } catch (InterruptedException e) {
                  }

                  this.updateSplash(this.startTime);
               }

               this.difficulty = in.readByte();
               byte markerSprite = in.readByte();
               projectileSprite = in.readByte();
               byte hudSprite = in.readByte();
               // Each table is a short length followed by that many bytes.
               levelTable = new byte[in.readShort()];
               in.readFully(levelTable);
               levelBytes = new byte[in.readShort()];
               in.readFully(levelBytes);
               this.updateSplash(this.startTime);
               progressBar.setAnimFrame(0, 14);
               this.repaint();
               GMIDlet.loadSounds(in);
               this.updateSplash(this.startTime);
               in.readFully(GameLevel.hudFrameCounts);
               short dataLength = in.readShort();
               Sprite.angleTable = new byte[dataLength];
               in.readFully(Sprite.angleTable, 0, dataLength);
               // Entries are read as signed shorts and widened to int.
               Sprite.lookup = new int[in.readShort()];

               for(int i = 0; i < Sprite.lookup.length; ++i) {
                  Sprite.lookup[i] = in.readShort();
               }

               TileMap.readCollisionBits(in);
               in.close();
               GMIDlet.loadFont(new DataInputStream(this.getClass().getResourceAsStream("/font")));
               progressBar.setAnimFrame(0, 15);
               this.repaint();
               DataInputStream spriteStream = new DataInputStream(this.getClass().getResourceAsStream("/spr"));
               short spriteCount = spriteStream.readShort();
               Sprite.createSprites(spriteCount);

               for(int i = 0; i < spriteCount; ++i) {
                  Sprite sprite = new Sprite();
                  sprite.readFrames(spriteStream);
                  sprite.spriteIndex = i;
                  Sprite.sprites[i] = sprite;
                  // Reading the sprites moves the bar through frames 15 up to 20 in proportion to
                  // how many are read.
                  progressBar.setAnimFrame(0, 15 + i * 6 / spriteCount);
                  this.updateSplash(this.startTime);
                  this.repaint();
               }

               spriteStream.close();
               // The crosshair and the HUD icons are copies of the sprites whose indexes the
               // resource named.
               GameLevel.crosshair = new Sprite(Sprite.sprites[markerSprite]);
               GameLevel.crosshair.activate();
               GameLevel.crosshair.alive = true;
               GameLevel.crosshair.setAnimation(0, false);
               GameLevel.crosshair.loadResources(-1);
               GameLevel.hudIcons = new Sprite(Sprite.sprites[hudSprite]);
               GameLevel.hudIcons.activate();
               GameLevel.hudIcons.alive = true;
               GameLevel.hudIcons.loadResources(-1);
               GameLevel.setScreenSize(this.getWidth(), this.getHeight(), this.difficulty);
               MenuScreen.canvas = this;
            } catch (IOException e) {
            }

            this.updateSplash(this.startTime);
            // The saved record is copied into memory and the store closed at once. A store that
            // cannot be opened or read is deleted, so the next save starts a fresh one.
            DataInputStream saved = null;
            RecordStore store = null;
            boolean failed = false;

            try {
               store = RecordStore.openRecordStore("op", false);
               saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            } catch (Exception e) {
               failed = true;
            } finally {
               if(store != null) {
                  try {
                     store.closeRecordStore();
                  } catch (RecordStoreException e) {
                  }
               }

               if(failed) {
                  try {
                     RecordStore.deleteRecordStore("op");
                  } catch (RecordStoreException e) {
                  }
               }
            }

            this.bestScores = new long[5];
            this.bestTimeLabels = new String[5];

            // Reads back what saveRecord wrote. With no record, saved is null and the first read
            // throws, which leads to the same reset as a damaged record: empty scores and
            // unlockBits 31. Fields read before a failure keep their new values.
            try {
               GMIDlet.soundFlags = saved.readByte();
               this.playerName = saved.readUTF();
               this.playerTag = saved.readUTF();
               this.touchSfxEnabled = saved.readBoolean();
               this.lastMessage = saved.readUTF();
               languageIndex = saved.readByte();
               unlockBits = saved.readInt();
               byte xorKey = saved.readByte();
               byte rotation = saved.readByte();

               // Mirrors saveRecord: slots from last to first, bytes from last to first, with the
               // key and rotation advanced after every byte across all slots.
               for(int slot = this.recordStores.length - 1; slot >= 0; --slot) {
                  short length = saved.readShort();
                  byte[] data = null;
                  if(length > 0) {
                     data = new byte[length];

                     for(int i = data.length - 1; i >= 0; --i) {
                        data[i] = (byte)decodeByte(xorKey, rotation, saved.readByte());
                        ++xorKey;
                        rotation = (byte)((rotation + 1) % 8);
                     }
                  }

                  this.recordStores[slot] = data;
               }

               for(int i = 0; i < 5; ++i) {
                  this.bestScores[i] = saved.readLong();
                  this.bestTimeLabels[i] = saved.readUTF();
               }
            } catch (Exception e) {
               for(int i = 0; i < 5; ++i) {
                  this.bestScores[i] = 0L;
                  this.bestTimeLabels[i] = null;
               }

               unlockBits = 31;
            } finally {
               if(saved != null) {
                  try {
                     saved.close();
                  } catch (IOException e) {
                  }
               }
            }

            this.updateSplash(this.startTime);
            DataInputStream langStream = new DataInputStream(this.getClass().getResourceAsStream("/lang"));

            try {
               languageCodes = GMIDlet.readStringArray(langStream);
               languageCount = 0;

               // keep only the languages whose text file is present
               for(int i = 0; i < languageCodes.length; ++i) {
                  try {
                     // A missing resource gives a stream over null, and closing that stream
                     // throws, which drops the code. The codes that remain are moved to the front,
                     // so only the first languageCount entries are valid.
                     DataInputStream probe = new DataInputStream(this.getClass().getResourceAsStream("/text__" + languageCodes[i] + ".txt"));
                     probe.close();
                     System.gc();
                  } catch (Exception e) {
                     languageCodes[i] = null;
                     continue;
                  }

                  languageCodes[languageCount++] = languageCodes[i];
               }
               langStream.close();
            } catch (Exception e) {
            }

            boolean askLanguage = false;
            // With no saved language, the first code that the device locale starts with is taken,
            // or index 0 if none matches, and the language form is shown before the main menu.
            if(languageIndex < 0) {
               String locale = System.getProperty("microedition.locale");
               if(locale == null) {
                  languageIndex = 0;
               } else {
                  for(languageIndex = 0; languageIndex < languageCount && !locale.startsWith(languageCodes[languageIndex]); ++languageIndex) {
                  }

                  if(languageIndex >= languageCount) {
                     languageIndex = 0;
                  }
               }

               askLanguage = true;
            }

            this.loadTexts();
            this.loadFontImage();
            this.updateSplash(this.startTime);
            progressBar.setAnimFrame(0, 17);
            this.repaint();
            // Main menu. Modifier bit 1 gives its rows the highlighted tile background, and its
            // items are centered.
            this.gameForm = new MenuScreen(this.getWidth() - 10, this.getHeight(), 0, -1);
            this.gameForm.modifiers |= 1;
            --this.gameForm.offsetY;
            this.gameForm.itemAnchor = Graphics.TOP | Graphics.HCENTER;
            this.gameForm.offsetX = this.gameForm.width >> 1;
            this.continueItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, 6);
            this.loadGameItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, 24);
            this.saveGameItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, 25);
            this.settingsItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, 3);
            this.helpItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, 7);
            this.aboutItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, 8);
            this.exitItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, 1);
            this.scoresItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, 30);
            this.clearItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, 31);
            this.levelsItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, 4);
            this.gameForm.addItem(this.levelsItem);
            this.gameForm.addItem(this.scoresItem);
            this.gameForm.addItem(this.settingsItem);
            this.gameForm.addItem(this.helpItem);
            this.gameForm.addItem(this.aboutItem);
            this.gameForm.addItem(this.exitItem);
            this.gameForm.resetFocus();
            this.gameForm.listener = this;
            this.playItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, 21);
            this.loadedStartItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, 6);
            // Both items return to the main menu and differ only in their number argument.
            this.mainBackItem = new MenuItem(MenuScreen.ITEM_SUBMENU, 2, this.gameForm);
            this.menuBackItem = new MenuItem(MenuScreen.ITEM_SUBMENU, 13, this.gameForm);
            this.restartItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, 5);
            this.creditsItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, 12);
            // In-game menu shown when play is interrupted: the play item resumes the level and the
            // restart item loads it again.
            this.menuForm = new MenuScreen(this.getWidth() - 10, this.getHeight(), 0, -1);
            this.menuForm.modifiers |= 1;
            --this.menuForm.offsetY;
            this.menuForm.itemAnchor = Graphics.TOP | Graphics.HCENTER;
            this.menuForm.offsetX = this.menuForm.width >> 1;
            this.menuForm.addItem(this.playItem);
            this.menuForm.addItem(this.restartItem);
            this.menuForm.addItem(this.settingsItem);
            this.menuForm.addItem(this.helpItem);
            this.menuForm.addItem(this.creditsItem);
            this.menuForm.resetFocus();
            this.menuForm.listener = this;
            progressBar.setAnimFrame(0, 18);
            this.repaint();
            // The settings items cycle through value lists; onMenuAction reads their index from
            // the sound options and writes it back.
            this.difficultyItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, new int[]{38, 39}, null);
            this.difficultyItem.labelIndex = 37;
            int[] rangeLabels = new int[]{20, 19};
            this.sfxItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, -1, new String[]{texts[20], "II", "IIII", "IIIIII"});
            this.sfxItem.labelIndex = 17;
            // The language item exists only when more than one language file is present, and every
            // use of it below checks languageCount or null first.
            if(languageCount > 1) {
               int[] languageLabels = new int[languageCount];

               for(int i = 0; i < languageCount; ++i) {
                  languageLabels[i] = 35;
               }

               this.languageItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, languageLabels, null);
               this.languageItem.labelIndex = 36;
            }

            this.rangesItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, rangeLabels, null);
            this.rangesItem.labelIndex = 34;
            progressBar.setAnimFrame(0, 19);
            this.repaint();
            // Waits out whatever is left of the 3000 ms counted when splashEnd was set.
            long remaining = splashEnd - System.currentTimeMillis();
            if(remaining > 0L) {
               try {
                  Thread.sleep(remaining);
               } catch (InterruptedException e) {
               }
            }

            if(this.gameForm != null) {
               this.state = 2;
            } else {
               this.state = -1;
            }

            this.introImage = null;
            this.repaint();
            this.serviceRepaints();
            // A first start with no saved language asks for one, and applying it leads to the main
            // menu.
            if(askLanguage && languageCount > 1) {
               this.languageForm = new MenuScreen(this.getWidth() - 10, this.getHeight(), 0, -1);
               this.languageItem.index = languageIndex;
               this.languageItem.indent = this.languageForm.height >> 2;
               this.languageForm.addItem(this.languageItem);
               this.applyItem = new MenuItem(MenuScreen.ITEM_SUBMENU, 0, this.gameForm);
               this.languageForm.secondaryItem = this.applyItem;
               this.languageForm.resetFocus();
               this.languageForm.listener = this;
               this.showForm(this.languageForm);
            } else {
               this.showForm(this.gameForm);
            }

            if(GMIDlet.sounds[0] == null && !this.paused) {
               GMIDlet.playSound(1);
            }

            // Image 1 is drawn only on the loading screen, and state is now 2, so its slot is
            // freed.
            GMIDlet.images[1] = null;
            Thread.yield();
            this.phase = 3;
            continue;
         case 3:
            // Menu loop, at about ten passes a second. Each pass waits out any hidden period,
            // restarts the menu music once idleSince has passed, hands the pending key to the
            // current form, repaints, and then waits up to 100 ms. A form action that changes
            // phase ends the loop.
            while(this.phase == 3) {
               this.checkPaused();
               if(System.currentTimeMillis() > this.idleSince) {
                  this.idleSince = Long.MAX_VALUE;
                  if(!this.paused) {
                     GMIDlet.playSound(0);
                  }
               }

               int key = this.pendingKey;
               this.pendingKey = 0;
               if(key != 0 && this.currentForm != null) {
                  this.currentForm.handleKey(key);
               }

               this.repaint();
               this.serviceRepaints();
               synchronized(this.waitLock) {
                  try {
                     this.waitLock.wait(100L);
                  } catch (InterruptedException e) {
                  }
               }
            }
            continue;
         case 4:
            // Loads the level on the game thread while the loading form built by onMenuAction is
            // shown; keys pressed during loading are discarded.
            level.loadAndStart();
            this.pendingKey = 0;
            this.phase = 5;
            continue;
         case 5:
            // Game loop: runs one frame per pass while nothing interrupts play. When updateFrame
            // returns true the level is over, so it is released and the menus take over.
            while(this.phase == 5) {
               boolean wasPaused = this.checkPaused();
               if(!wasPaused && this.pendingKey != GMIDlet.buffer[11]) {
                  if(level.updateFrame()) {
                     level.releaseResources();
                     level = null;
                     this.phase = 3;
                     break;
                  }
                  continue;
               }

               // Reached after the canvas was hidden and shown again, or when the pending key
               // equals GMIDlet.buffer[11]. The level is paused and the in-game menu shown; in the
               // first case hideNotify has already stopped the sound.
               this.pendingKey = 0;
               this.phase = 3;
               level.pause();
               this.menuForm.resetFocus();
               this.showForm(this.menuForm);
               if(!wasPaused) {
                  GMIDlet.stopSound();
               }
               break;
            }
            continue;
         default:
            continue;
         }
      }

      midlet.notifyDestroyed();
   }

   /**
    * A score is shown as its raw millisecond count in decimal.
    */
   public static final String formatTime(long milliseconds) {
      return Long.toString(milliseconds);
   }

   /**
    * '#' (key code 35) starts a three-key code. The next three keys are collected and matched, and
    * typing then ends whatever they were. 56* completes the level, 82* restores every unit's
    * health and revives units in state 4, 57* deletes the save store, and 44* toggles
    * the debug flag TileMap.debugMode. Every key but the third still goes on to normal handling.
    */
   public final void keyPressed(int keyCode) {
      if(this.isCheatTyping) {
         // Each key is appended as a char. MIDP key codes for digits and star equal their ASCII
         // values, so typing 5, 6 and * builds "56*".
         this.keyBuffer.append((char)keyCode);
         if(this.keyBuffer.length() == 3) {
            String code = this.keyBuffer.toString();
            if(code.equals("56*") && level != null) {
               level.showResults(true);
            } else if(code.equals("82*") && level != null) {
               for(int i = 0; i < GameLevel.friendUnits.length; ++i) {
                  Unit2 unit = GameLevel.friendUnits[i];
                  unit.health = unit.maxHealth;
                  if(unit.state == 4) {
                     unit.state = 2;
                     unit.activate();
                     unit.alive = true;
                  }
               }
            } else if(code.equals("57*")) {
               deleteSaveData();
            } else if(code.equals("44*")) {
               TileMap.debugMode = !TileMap.debugMode;
            }

            this.keyBuffer.setLength(0);
            this.isCheatTyping = false;
            return;
         }
      } else if(keyCode == Canvas.KEY_POUND) {
         this.isCheatTyping = true;
      }

      // In the level state keys go straight to the level on the event thread, except the one that
      // equals GMIDlet.buffer[11], which is left for the game loop so it can open the menu. Every
      // other key waits in pendingKey.
      if(this.state == 1 && keyCode != GMIDlet.buffer[11]) {
         level.onKeyPressed(keyCode);
         return;
      }

      this.pendingKey = keyCode;
   }

   /**
    * Only the level reacts to key releases; the menus react on press.
    */
   public final void keyReleased(int keyCode) {
      if(this.state == 1) {
         level.onKeyReleased(keyCode);
      }
   }

   /**
    * Handles a chosen item of any form built here. The first chain selects one branch, either by
    * item identity or by a nonzero extra, which marks a stage item. The ifs that follow handle the
    * remaining items and return once matched. Branches either show a form or set phase, which the
    * run loop picks up on its next pass.
    */
   public final void onMenuAction(MenuItem item, MenuScreen menu) {
      if(item == null) {
         return;
      }

      // Game type list. newGameItem stands for type 0, and types 1 to 3 take their labels from the
      // last entries of levelTexts, one for each type after the first. Types 2 and 3 are listed
      // only when levelTable holds that many pairs.
      if(item == this.levelsItem) {
         MenuScreen form = new MenuScreen(this.getWidth() - 10, this.getHeight(), 0, -1);
         int textIndex = levelTexts.length - (levelTable.length / 2 - 1);
         form.modifiers |= 1;
         --form.offsetY;
         form.itemAnchor = Graphics.TOP | Graphics.HCENTER;
         form.offsetX = this.gameForm.width >> 1;
         stageCompletionTime = 0L;
         this.newGameItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, 44);
         form.addItem(this.newGameItem);
         this.optionsItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, -1, levelTexts[textIndex++]);
         form.addItem(this.optionsItem);
         if(levelTable.length > 4) {
            this.thirdSaveItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, -1, levelTexts[textIndex++]);
            form.addItem(this.thirdSaveItem);
         }

         if(levelTable.length > 6) {
            this.fourthSaveItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, -1, levelTexts[textIndex]);
            form.addItem(this.fourthSaveItem);
         }

         form.addItem(this.loadGameItem);
         form.secondaryItem = this.menuBackItem;
         form.resetFocus();
         form.listener = this;
         this.showForm(form);
      } else if(item.extra != 0) {
         // negative values mark locked levels
         if(item.extra < 0) {
            return;
         }

         currentStage = item.extra - 1;
         int textIndex = (levelTable[gameType * 2] + currentStage) * 2 + 2;
         MenuScreen form = new MenuScreen(this.getWidth() - 20, this.getHeight(), 0, -1);
         form.itemAnchor = Graphics.TOP | Graphics.LEFT;
         form.offsetX = 10;
         form.modifiers |= MenuScreen.MODIFIER_DISALLOW_VERTICAL_CIRCULATION;
         form.addEntry(2, levelTexts[textIndex]);
         form.backItem = this.continueItem;
         form.secondaryItem = new MenuItem(MenuScreen.ITEM_SUBMENU, 13, menu);
         form.resetFocus();
         form.listener = this;
         this.showForm(form);
      } else if(item != this.newGameItem && item != this.optionsItem && item != this.thirdSaveItem && item != this.fourthSaveItem) {
         if(item != this.continueItem && item != this.loadedStartItem && item != this.restartItem) {
            // Back to the level: showForm(null) sets state 1 and resumes the level, and phase 5
            // restarts the game loop.
            if(item == this.playItem) {
               this.showForm(null);
               this.phase = 5;
               GMIDlet.playSound(15 + gameType % 3);
            } else if(item == this.aboutItem) {
               this.loadTextForm(5, menu);
            } else if(item == this.helpItem) {
               this.loadTextForm(4, menu);
            } else if(item == this.clearItem) {
               MenuScreen form = new MenuScreen(this.getWidth() - 10, this.getHeight(), 0, 30);
               form.offsetX = form.width / 2;
               form.itemAnchor = Graphics.TOP | Graphics.HCENTER;
               form.addEntryWithIcon(2, 33, null);
               if(this.confirmClearItem == null) {
                  this.confirmClearItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, 27);
               }

               form.backItem = this.confirmClearItem;
               form.secondaryItem = new MenuItem(MenuScreen.ITEM_SUBMENU, 28, menu);
               form.listener = this;
               form.resetFocus();
               this.showForm(form);
            } else if(item == this.confirmClearItem) {
               // Empties the table, saves it and shows the empty score form.
               this.bestScores = new long[5];
               this.bestTimeLabels = new String[5];
               this.lastScore = 0L;
               this.saveRecord();
               MenuScreen form = this.buildScoreForm(-1, 0);
               form.secondaryItem = new MenuItem(MenuScreen.ITEM_SUBMENU, 13, this.gameForm);
               form.backItem = null;
               this.showForm(form);
            }
         } else {
            // Start or restart. Any loaded level is released first. Continue, difficulty 1, or a
            // restart at stage 0 also resets the saved level state, after which the optional
            // application property "level" sets the starting stage.
            if(level != null) {
               level.releaseResources();
               level = null;
            }

            if(item == this.continueItem || this.difficulty == 1 || item == this.restartItem && currentStage == 0) {
               try {
                  GameLevel.readState(null);
               } catch (IOException e) {
               }

               String level = midlet.getAppProperty("level");
               if(level != null) {
                  currentStage = Integer.parseInt(level);
               }
            }

            // The new level is shown as a loading form while phase 4 loads it on the game thread.
            // The restart item is put back into the in-game menu if it is missing.
            level = new GameLevel(this);
            this.showForm(this.buildLevelMenu(false));
            if(!this.menuForm.items.contains(this.restartItem)) {
               this.menuForm.items.insertElementAt(this.restartItem, 1);
               this.restartItem.menu = this.menuForm;
               this.menuForm.focusIndex = 0;
               this.menuForm.resetFocus();
            }

            this.phase = 4;
         }
      } else {
         int unlocked;
         // A game type was chosen. gameType is set, and that type's count of open stages is read
         // from its nibble. mode is then forced to 1, and the level texts are reloaded when the
         // mode was different.
         if(item == this.newGameItem) {
            gameType = 0;
            unlocked = unlockBits & 15;
         } else if(item == this.optionsItem) {
            gameType = 1;
            unlocked = (unlockBits & 240) >> 4;
         } else if(item == this.thirdSaveItem) {
            gameType = 2;
            unlocked = (unlockBits & 3840) >> 8;
         } else {
            gameType = 3;
            unlocked = (unlockBits & '\uf000') >> 12;
         }

         int previousMode = mode;
         stageCompletionTime = 0L;
         mode = 1;
         this.setMode(previousMode);
         MenuScreen form = new MenuScreen(this.getWidth() - 10, this.getHeight(), 0, -1);
         form.modifiers |= 1;
         --form.offsetY;
         form.itemAnchor = Graphics.TOP | Graphics.HCENTER;
         form.offsetX = this.gameForm.width >> 1;
         byte firstLevel = levelTable[gameType * 2];
         byte levelCount = levelTable[gameType * 2 + 1];

         // Stage list in which locked stages have a negative extra. Example: 2 open stages of 4
         // give extras 1, 2, -3 and -4, and choosing a negative one does nothing.
         for(int i = 0; i < levelCount; ++i) {
            // levelTexts holds two strings per level from index 1: the entry at level * 2 + 1
            // labels the stage item, and the one after it is shown on the stage's description
            // form.
            MenuItem levelItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, -1, levelTexts[(firstLevel + i) * 2 + 1]);
            levelItem.extra = i + 1;
            if(i >= unlocked) {
               levelItem.extra *= -1;
            }

            form.addItem(levelItem);
         }

         form.secondaryItem = new MenuItem(MenuScreen.ITEM_SUBMENU, 13, menu);
         form.resetFocus();
         form.listener = this;
         this.showForm(form);
      }

      // Scores form; the clear item is offered only when the table has at least one entry.
      if(item == this.scoresItem) {
         MenuScreen form = this.buildScoreForm(-1, 0);
         form.secondaryItem = new MenuItem(MenuScreen.ITEM_SUBMENU, 13, menu);
         if(this.bestScores[0] == 0L) {
            form.backItem = null;
         } else {
            form.backItem = this.clearItem;
         }

         this.showForm(form);
      }

      if(item == this.exitItem) {
         midlet.releaseDisplay();
         return;
      }

      if(item == this.creditsItem) {
         MenuScreen form = new MenuScreen(this.getWidth() - 20, this.getHeight(), 0, -1);
         form.itemAnchor = Graphics.TOP | Graphics.HCENTER;
         form.offsetX = (this.getWidth() - 10) / 2;
         form.addEntry(2, texts[40]);
         if(this.closeItem == null) {
            this.closeItem = new MenuItem(MenuScreen.ITEM_SELECTABLE, 27, this.gameForm);
         }

         form.backItem = this.closeItem;
         form.secondaryItem = new MenuItem(MenuScreen.ITEM_SUBMENU, 28, this.menuForm);
         form.listener = this;
         form.resetFocus();
         this.showForm(form);
         return;
      }

      // Ending the game from the credits form returns to the main menu and releases the level.
      if(item == this.closeItem) {
         this.closeItem = null;
         this.showForm(this.gameForm);
         level.releaseResources();
         level = null;
         return;
      }

      // Settings form. The language can be changed only while no level is loaded; the other items
      // show the current values of sound options 3, 16 and 8.
      if(item == this.settingsItem) {
         MenuScreen form = new MenuScreen(this.getWidth() - 10, this.getHeight(), 0, -1);
         if(level == null && languageCount > 1) {
            this.languageItem.index = languageIndex;
            form.addItem(this.languageItem);
         }

         this.sfxItem.content = new String[]{texts[20], "II", "IIII", "IIIIII"};
         this.sfxItem.index = GMIDlet.getSoundOption(3);
         form.addItem(this.sfxItem);
         this.difficultyItem.index = GMIDlet.getSoundOption(16);
         form.addItem(this.difficultyItem);
         this.rangesItem.index = GMIDlet.getSoundOption(8);
         form.addItem(this.rangesItem);
         this.applyItem = new MenuItem(MenuScreen.ITEM_SUBMENU, 13, menu);
         form.secondaryItem = this.applyItem;
         form.listener = this;
         form.resetFocus();
         this.showForm(form);
         return;
      }

      if(item == this.difficultyItem) {
         GMIDlet.setSoundOption(16, this.difficultyItem.index);
         return;
      }

      if(item == this.sfxItem) {
         GMIDlet.setSoundOption(3, this.sfxItem.index);
         return;
      }

      if(languageCount > 1 && item == this.languageItem) {
         // The new texts are loaded at once and the current form relabeled, so the settings form
         // switches language immediately.
         languageIndex = (byte)this.languageItem.index;
         this.loadTexts();
         this.currentForm.updateLabels();
         return;
      }

      if(item == this.rangesItem) {
         GMIDlet.setSoundOption(8, this.rangesItem.index);
         Unit2.showRanges = GMIDlet.getSoundOption(8) != 0;
         return;
      }

      if(item == this.applyItem) {
         this.applyItem = null;
         // Reloads the font image for the language now selected, and clears the extra indent that
         // the first-start language form gave the language item.
         this.loadFontImage();
         if(this.languageItem != null) {
            this.languageItem.indent = 0;
         }

         // damageBonus is 2 while bit 16 of soundFlags is clear and 0 when it is set. Settings are
         // persisted when the form is applied, not on each change.
         GameLevel.damageBonus = (GMIDlet.soundFlags & 16) == 0 ? 2 : 0;
         this.saveRecord();
         return;
      }

      if(item == this.loadGameItem) {
         this.loadMenu = this.buildSaveMenu(true, menu);
         this.showForm(this.loadMenu);
         return;
      }

      if(item == this.saveGameItem) {
         this.saveMenu = this.buildSaveMenu(false, menu);
         this.showForm(this.saveMenu);
         return;
      }

      // The slot is found by identity in saves, which buildSaveMenu filled for this menu; the type
      // test leaves out the submenu back item. The slot's state is read into GameLevel, the texts
      // are reloaded if the mode changed, and the game starts as if loadedStartItem had been
      // chosen.
      if(this.loadMenu != null && menu == this.loadMenu && item.type != MenuScreen.ITEM_SUBMENU) {
         int slot;
         for(slot = 0; item != this.saves[slot]; ++slot) {
         }

         if(item != null) {
            int previousMode = mode;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.recordStores[slot]));

            try {
               GameLevel.readState(in);
               in.close();
            } catch (Exception e) {
            }

            this.setMode(previousMode);
            this.onMenuAction(this.loadedStartItem, menu);
            return;
         }
      } else if(this.saveMenu != null && menu == this.saveMenu && item.type != MenuScreen.ITEM_SUBMENU) {
         int slot;
         for(slot = 0; item != this.saves[slot]; ++slot) {
         }

         if(item != null) {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);

            try {
               GameLevel.writeState(out);
               this.recordStores[slot] = byteOut.toByteArray();
            } catch (IOException e) {
            }

            this.saveRecord();
            MenuScreen previous = (MenuScreen)menu.secondaryItem.content;
            previous.secondaryItem = this.mainBackItem;
            this.showForm(previous);
         }
      }
   }

   /**
    * Removes the whole store, settings and scores included; a missing store is ignored.
    */
   public static final void deleteSaveData() {
      try {
         RecordStore.deleteRecordStore("op");
      } catch (RecordStoreException e) {
      }
   }

   /**
    * When mode differs from oldMode, reloads levelTexts, menuTexts and hintTexts from
    * openLevelStream(-1); if that fails, they stay null. Before that check, outside mode 1 the
    * first entry of levelTexts is set to levelTitle.
    */
   private void setMode(int oldMode) {
      if(mode != 1) {
         levelTexts[0] = levelTitle;
      }

      if(mode != oldMode) {
         hintTexts = null;
         levelTexts = null;

         try {
            DataInputStream in = openLevelStream(-1);
            levelTexts = GMIDlet.readStringArray(in);
            levelTexts[0] = levelTexts[0];
            menuTexts = GMIDlet.readStringArray(in);
            hintTexts = GMIDlet.readStringArray(in);
            in.close();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Loading form for the current stage: the title levelTexts[0], the stage's label, and the
    * progress bar as an animation item, either playing or held on frame 0.
    */
   private final MenuScreen buildLevelMenu(boolean showProgress) {
      int textIndex = (levelTable[gameType * 2] + currentStage) * 2 + 1;
      MenuScreen menu = new MenuScreen(this.getWidth() - 10, this.getHeight(), 0, -1);
      menu.itemAnchor = Graphics.TOP | Graphics.HCENTER;
      menu.offsetX = (this.getWidth() - 10) / 2;
      MenuItem title = menu.addEntry(MenuScreen.ITEM_TEXT, levelTexts[0]);
      MenuItem label = menu.addEntry(MenuScreen.ITEM_TEXT, levelTexts[textIndex]);
      title.labelIndex = 9;
      label.indent = 2;
      if(showProgress) {
         progressBar.setAnimation(0, false);
      } else {
         progressBar.setAnimFrame(0, 0);
      }

      MenuItem progress = new MenuItem(MenuScreen.ITEM_ANIMATION, (int[])null, progressBar);
      // spread the free vertical space evenly around the entries
      title.indent = (menu.height - 2 - menu.offsetY - title.indent
            - title.getHeight() - label.getHeight() - progress.indent
            - progress.getHeight()) / 3;
      progress.indent = title.indent;
      menu.addItem(progress);
      menu.listener = this;
      menu.resetFocus();
      return menu;
   }

   /**
    * null switches to the level: paint then draws it and it resumes. Any form
    * leaves the level state, and the slot mapping is dropped unless a slot menu is shown.
    */
   public final void showForm(MenuScreen form) {
      if(this.previousForm == form) {
         this.previousForm = null;
      }

      if(form != this.loadMenu && form != this.saveMenu) {
         this.saves = null;
      }

      if(form != null) {
         this.currentForm = form;
         // Leaving the level state for any form switches state to 2; from the loading state, only
         // the main menu or the language form does so.
         if(this.state == -1 && (form == this.gameForm || form == this.languageForm) || this.state == 1) {
            this.state = 2;
         }

         this.currentForm.updateLabels();
         if(form != this.loadMenu) {
            this.loadMenu = null;
         } else if(form != this.saveMenu) {
            this.saveMenu = null;
         }

         // The main menu restarts its music unless the canvas is paused.
         if(form == this.gameForm && !this.paused) {
            GMIDlet.playSound(0);
         }
      } else {
         // null hands the screen to the level.
         MenuScreen.repaintThread = null;
         this.state = 1;
         level.resume();
      }
   }

   /**
    * Pushes newScore down the descending table. At each place where the carried value is larger,
    * the two are swapped, and the displaced score and name move on down. Example: [50, 40, 30, 0,
    * 0] with 45 becomes [50, 45, 40, 30, 0] and returns rank 1. Returns -1 when newScore is 0 or
    * less, or when it is not above the last entry of a full table.
    */
   public final int insertScore(long newScore) {
      int rank = Integer.MAX_VALUE;
      if(newScore > 0L && (newScore > this.bestScores[4] || this.bestScores[4] == 0L)) {
         String name = this.playerName;

         for(int i = 0; i < 5; ++i) {
            if(newScore > this.bestScores[i]) {
               long displacedScore = this.bestScores[i];
               this.bestScores[i] = newScore;
               newScore = displacedScore;
               String displacedName = this.bestTimeLabels[i];
               this.bestTimeLabels[i] = name;
               name = displacedName;
               rank = Math.min(i, rank);
            }
         }
      }

      return rank == Integer.MAX_VALUE ? -1 : rank;
   }

   /**
    * Lists the filled places as "rank: name value", wrapped to the form width and stopping at the
    * first 0 score. An empty table shows one text entry instead.
    */
   public final MenuScreen buildScoreForm(int rank, int titleIcon) {
      boolean showAll = rank == -1;
      MenuScreen form = new MenuScreen(this.getWidth() - 10, this.getHeight(), titleIcon, 30);
      if(this.bestScores[0] == 0L) {
         form.addEntryWithIcon(MenuScreen.ITEM_TEXT, 32, null);
      } else {
         for(int i = 0; i < 5 && this.bestScores[i] != 0L; ++i) {
            String name = this.bestTimeLabels[i];
            if(i != rank && showAll && this.playerName.length() > 0) {
               this.playerName.equals(this.bestTimeLabels[i]);
            }

            String line = (i + 1) + ": " + (name != null ? name : "") + " " + formatTime(this.bestScores[i]);
            String[] lines = MenuScreen.wrapText(line, form.width, 0);

            for(int j = 0; j < lines.length; ++j) {
               form.addEntry(MenuScreen.ITEM_TEXT, lines[j]);
            }
         }
      }

      form.resetFocus();
      form.listener = this;
      return form;
   }

   /**
    * Builds the load or save menu and fills saves slot by slot with the items that can be chosen.
    * Occupied slots show their two header strings; when loading, a slot whose header value is
    * neither lockedLevel nor 1 is shown but cannot be chosen. When saving, empty slots are offered
    * as well, and when loading with no saves one text entry says so. Either way the form has at
    * least one entry for the indent that is set after the loop.
    */
   public final MenuScreen buildSaveMenu(boolean isLoad, MenuScreen backForm) {
      MenuScreen form = new MenuScreen(this.getWidth() - 10, this.getHeight(), 0, isLoad ? 24 : 25);

      try {
         this.saves = new MenuItem[5];
         int used = 0;

         for(int slot = 0; slot < 5; ++slot) {
            if(this.recordStores[slot] != null) {
               String[] header = new String[2];
               DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.recordStores[slot]));
               int savedDifficulty = GameLevel.readHeader(in, header);
               in.close();
               ++used;
               boolean selectable = !(isLoad && savedDifficulty != lockedLevel && savedDifficulty != 1);
               if(selectable) {
                  this.saves[slot] = form.addEntry(MenuScreen.ITEM_LINES, header);
                  this.saves[slot].font = 0;
               } else {
                  form.addEntry(2, header);
               }
            } else if(!isLoad) {
               this.saves[slot] = form.addEntryWithIcon(MenuScreen.ITEM_SELECTABLE, 26, null);
            }
         }

         if(isLoad && used == 0) {
            form.addEntryWithIcon(MenuScreen.ITEM_TEXT, 26, null);
         }

         ((MenuItem)form.items.elementAt(0)).indent = 5;
      } catch (IOException e) {
      }

      form.secondaryItem = new MenuItem(MenuScreen.ITEM_SUBMENU, 13, backForm);
      form.resetFocus();
      form.listener = this;
      return form;
   }

   // xor with the key, then rotate right by the given amount
   public static final int encodeByte(int seed, int shift, int value) {
      int mixed = value ^ seed;
      // Example: value 0x5A, seed 0x0F and shift 3 give mixed 0x55, a right part of 0x0A and a
      // left part of (0x55 << 5) & 0xFF = 0xA0, so the result is 0xAA. A shift of 0 returns mixed
      // unchanged.
      return 255 & ((255 & mixed) >> shift | mixed << 8 - shift);
   }

   // inverse of encodeByte
   public static final int decodeByte(int seed, int shift, int value) {
      // Example: 0xAA with shift 3 rotates left to 0x55, and xor with 0x0F gives back 0x5A. Only
      // the low 8 bits of seed affect the byte that callers keep.
      return (255 & ((255 & value) >> 8 - shift | value << shift)) ^ seed;
   }

   /**
    * Opens level data. In mode 1, a stage of 0 or more reads the resource named by the stage
    * number, and -1 returns the language text file positioned after its first section, at the
    * level strings. In other modes the record store "le" supplies record 3 + stage, or record 2
    * for -1, copied into memory. Any failure returns null.
    */
   public static final DataInputStream openLevelStream(int stage) throws IOException {
      if(mode == 1) {
         if(stage >= 0) {
            return new DataInputStream(midlet.getClass().getResourceAsStream("/" + stage));
         }

         DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream("/text__" + languageCodes[languageIndex] + ".txt"));

         for(int section = 0; section < 1; ++section) {
            short count = in.readShort();

            for(int i = 0; i < count; ++i) {
               in.skipBytes(in.readShort());
            }
         }

         return in;
      }

      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("le", false);
         return new DataInputStream(new ByteArrayInputStream(store.getRecord(stage >= 0 ? 3 + stage : 2)));
      } catch (Exception e) {
         return null;
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
         }
      }
   }

   /**
    * Reads the first four sections of the language file, in order, into texts, levelTexts,
    * menuTexts and hintTexts. If anything fails for a language other than index 0, it retries once
    * with index 0; a failure at index 0 leaves whatever arrays were read.
    */
   private final synchronized void loadTexts() {
      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/text__" + languageCodes[languageIndex] + ".txt"));
         texts = null;
         texts = GMIDlet.readStringArray(in);
         levelTexts = null;
         levelTexts = GMIDlet.readStringArray(in);
         menuTexts = null;
         menuTexts = GMIDlet.readStringArray(in);
         hintTexts = null;
         hintTexts = GMIDlet.readStringArray(in);
         in.close();
         if(this.sfxItem != null) {
            // Rebuilds the sound labels because their first entry is a translated string.
            this.sfxItem.content = new String[]{texts[20], "II", "IIII", "IIIIII"};
         }
      } catch (Exception e) {
         if(languageIndex != 0) {
            languageIndex = 0;
            this.loadTexts();
         }
      }
   }

   /**
    * Loads the per-language font image into image slot 11, with the same one-step fallback to
    * language 0.
    */
   private final void loadFontImage() {
      try {
         GMIDlet.images[11] = Image.createImage("/f__" + languageCodes[languageIndex]);
      } catch (Exception e) {
         if(languageIndex != 0) {
            languageIndex = 0;
            this.loadFontImage();
         }
      }
   }

   /**
    * After hideNotify, this blocks the calling thread in 100 ms waits until showNotify sets
    * shownAt. paused is set only outside the level state, and only while it waits. Back on a
    * menu with no level, the menu music restarts 1 s after the canvas is shown. Returns true if it
    * waited.
    */
   public final boolean checkPaused() {
      if(this.hiddenAt > 0L) {
         this.hiddenAt = 0L;
         if(this.state != 1) {
            this.paused = true;
         }

         // shownAt is written by showNotify on another thread; this loop polls it every 100 ms.
         while(this.shownAt <= 0L) {
            synchronized(this.waitLock) {
               try {
                  this.waitLock.wait(100L);
               } catch (InterruptedException e) {
               }
            }
         }

         this.paused = false;
         if(this.state == 2 && level == null) {
            this.idleSince = this.shownAt + 1000L;
         }

         return true;
      }

      return false;
   }
}
