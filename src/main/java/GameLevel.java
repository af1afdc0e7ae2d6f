/*
 * Runs one level of a squad-based shooting game. loadLevel reads scripts, options, units, scenery,
 * item slots and the tile map from a stream, and resetLevel sets their start state. updateFrame
 * then advances play about every 70 ms while paint draws the view, HUD and message box. Key
 * callbacks only record action bits, which updateFrame hands to handleAction on the game thread.
 * Level scripts, stepped each frame by runScript, and handleEvent's reactions to shots and deaths
 * decide through showResults when the level ends. Much state is static and shared with Unit2,
 * Sprite and GameScreen, so setScreenSize must run before a GameLevel is built, and
 * releaseResources clears that state between levels.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameLevel {

    // movement direction + 1 for each combination of the four direction key bits
    public static final int[] directionForKeys = {0, 1, 3, 2, 5, 0, 4, 0, 7, 8, 0, 0, 6, 0, 0, 0};
    /**
     * Read backwards by the camera shake in updateFrame. shakeTimer is decremented first and then
     * used as the index, so a timer of 12 walks indices 11 down to 0 and a timer of 4 uses only
     * indices 3 to 0.
     */
    private static final byte[] shakeOffsets = {-5, 2, -3, 6, 0, 4, -6, 4, -2, 3, 0, -3};
    /**
     * Below zero means no shake. A collision only starts a 4-frame shake when none is running,
     * while handleEvent overwrites any shake that is running.
     */
    private static int shakeTimer = -1;
    private final GameScreen screen;
    /**
     * Created in loadLevel and also handed to Unit2.tileMap, so units and this class share one
     * map.
     */
    private TileMap map;
    /**
     * Static so Unit2 code and scripts share it; index 0 becomes the first player. Ranged enemies
     * loaded without their own target list get this very array as candidates, so assigning a new
     * array here would leave them looking at the old one.
     */
    public static Unit2[] friendUnits;
    /**
     * One entry per friendly unit, refilled on each full repaint with the map row before which
     * that unit is drawn.
     */
    private int[] depthRows;
    /**
     * The unit under control. It is not fixed to one friend: entering a vehicle makes the vehicle
     * the player, and exitVehicle can hand control back to the driver.
     */
    public static Unit2 player;
    /**
     * Only indices below activeEnemyCount are updated, drawn or tested for collision; later
     * entries wait until handleEvent or activateUnit brings them in.
     */
    public Unit2[] enemyUnits;
    public Unit2[] otherUnits;
    /**
     * Slot positions, packed as x in the upper 16 bits and y in the lower 16 bits, the way
     * occupySlot and paint unpack them.
     */
    public int[] items;
    /**
     * Per-slot bits as the code uses them. The low byte is added to an occupant's range, bits 8 to
     * 15 lift its health bar, and bits 16 to 21 times 4 give rangeBonus. Bits 22 and 23 tell who
     * holds the slot, with both clear meaning free, and bits 24 to 30 hold the holder's index.
     */
    public int[] itemSpecs;
    /**
     * Each marker is x + (y << 12), so x must stay below 4096 for the two parts to stay apart.
     */
    public int[] markers;
    /**
     * Set by pause and resetLevel and cleared by resume. While it is set, key presses are ignored,
     * nothing is simulated and paint draws nothing.
     */
    public static boolean paused;
    /**
     * True between script commands 2 and 3. It hides the HUD, draws letterbox bars and limits
     * input to the skip key.
     */
    public static boolean cutscene;
    /**
     * Letterbox counter: commands 2 and 3 set it to 20, and each frame takes 2 off. Below zero
     * outside a cutscene, the HUD is drawn instead of bars.
     */
    private int curtainHeight = -1;
    /**
     * Pixels the camera may move per axis per frame. Every script command resets it to 6, and
     * Integer.MAX_VALUE makes the next move a jump.
     */
    private static int cameraSpeed = 6;
    /**
     * When false, the camera keeps heading for cameraTargetX/Y as set by a script pan or by the
     * aim point.
     */
    private boolean cameraFollowsPlayer = true;
    private int cameraTargetX;
    private int cameraTargetY;
    private int cameraX;
    private int cameraY;
    // camera bounds
    private int cameraMaxX;
    private int cameraMaxY;
    private int cameraMinX;
    private int cameraMinY;
    /**
     * Player position in 14-bit fixed point from before friendUnits are updated, so a hazard hit
     * can put the player back where the frame started.
     */
    private int savedX;
    private int savedY;
    /**
     * These initialisers read the static view size when the object is built, so setScreenSize must
     * run before the constructor. A 240 by 320 view gives a lead of 30 by 40 pixels.
     */
    private final int lookAheadX = viewWidth / 8;
    private final int lookAheadY = viewHeight / 8;
    /**
     * Can go negative during play through addScore; showResults clamps it at zero.
     */
    private long score;
    /**
     * Starts at the enemy count and drops in handleEvent each time an enemy's death is handled;
     * showResults reports the difference as kills.
     */
    private int enemiesLeft;
    /**
     * Bounds the loops over otherUnits; script command 39 sets it to 0, which stops both updating
     * and drawing them.
     */
    private int otherUnitCount;
    /**
     * End conditions read from the level options, where -1 disables a check. winTargetEnemy and
     * loseTargetEnemy are compared against enemyUnits, loseTargetFriend against friendUnits, and
     * losePath against the path index of a path-type 1 enemy.
     */
    private boolean winWhenAllKilled;
    private int winTargetEnemy = -1;
    private int loseTargetEnemy = -1;
    private int loseTargetFriend = -1;
    private int losePath = -1;
    /**
     * System time in milliseconds with the sign bit masked off, set at the start of each
     * updateFrame.
     */
    public static int currentTime;
    public static int frameCount;
    /**
     * One past the highest enemy index brought into play. Every enemy loop runs below it, and it
     * is raised whenever a later enemy is brought in.
     */
    private int activeEnemyCount;
    /**
     * Next enemyUnits index that handleEvent looks at when room for another active enemy frees up.
     */
    private int nextEnemyIndex;
    /**
     * Count of enemies brought in and not yet dead, compared with maxActiveEnemies before another
     * one is brought in.
     */
    private int activeEnemies;
    private int maxActiveEnemies = 5;
    /**
     * Top-left of the game view on the canvas; paint translates to it before drawing the world.
     */
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Input is recorded by the key callbacks and consumed by updateFrame. pressedKey and
     * pressedAction hold the last press, heldActions is the OR of all held action bits, and
     * releasedAction holds the last release.
     */
    private int pressedKey;
    private int releasedAction;
    private int pressedAction;
    private int heldActions;
    private boolean keyPressed;
    private boolean keyReleased;
    /**
     * Makes paint redraw the world even when a message box is up and the player stands still.
     */
    private boolean redraw;
    /**
     * resume moves startTime forward by the length of each pause, so currentTime - startTime
     * counts only play time.
     */
    private int startTime;
    private int pauseTime;
    // points for the remaining time
    private int timeBonus = 0;
    /**
     * Points taken off timeBonus per second of play; level option 3 sets it to timeBonus / (value
     * * 10).
     */
    private int timeBonusDecay = 20;
    /**
     * Counts down once per frame. While it is positive, applyDamage ignores hits on player-side
     * units.
     */
    private int invulnerableTimer;
    private boolean invulnerable;
    /**
     * Lines of message text that fit for messageStyle 0, for the other styles, and for style 3.
     * setScreenSize derives them from the screen and font and caps them at 18.
     */
    private static int maxLinesPlain = 8;
    private static int maxLinesDefault = 7;
    private static int maxLinesBordered = 4;
    /**
     * Left edge of message text; the wrap width is the view width minus twice this value.
     */
    private static int textMargin = 30;
    private static int textPadding = 3;
    /**
     * First line of messageLines on screen; paging moves it by one page of getListSize lines.
     */
    private int messageScroll;
    /**
     * Wrapped message text, or null when no message is shown.
     */
    public String[] messageLines;
    /**
     * Height of the text block last drawn; -1 makes paint redraw the world the next time a message
     * appears.
     */
    private int messageHeight = -1;
    /**
     * Script indices for the level's start, win and lose sequences, with -1 meaning none.
     * runScript clears winCutscene and loseCutscene when either finishes, so the second call to
     * showResults ends the level.
     */
    private static int startCutscene = -1;
    private static int winCutscene = -1;
    private static int loseCutscene = -1;
    /**
     * Scenery sprites: backSprites are drawn beneath friendly units and frontSprites over them.
     * Scripts show and hide them by index.
     */
    public static Sprite[] backSprites;
    public static Sprite[] frontSprites;
    /**
     * Target speed for the player in 14-bit fixed point; updateFrame eases the actual velocity
     * toward it.
     */
    private int playerSpeed;
    /**
     * Player start position, used to put back a player-side unit that dies while it is still
     * engaged.
     */
    private int startX;
    private int startY;
    /**
     * Timer bar. gaugeValue starts at 81920 and paint subtracts gaugeDecay each time it draws;
     * 81920 >> 10 is the full 80-pixel width.
     */
    private int gaugeDecay;
    private int gaugeValue;
    /**
     * Frame counts of HUD image strips, used to split an image's height into frames.
     */
    public static byte[] hudFrameCounts = new byte[4];
    /**
     * Next entry of GameScreen.hintTexts, shown when 0 is pressed during a blocking message; it
     * wraps back to 0.
     */
    private int hintIndex;
    public static boolean loaded;
    public static Sprite crosshair;
    public static Sprite hudIcons;
    public static GameLevel activeLevel;
    /**
     * Set by script command 28 and decremented by command 29; reaching exactly 0 wins the level.
     */
    private int countdown = -1;
    /**
     * While aiming, direction keys move aimX/aimY instead of the player, and the camera follows
     * the aim point. aimHitX/aimHitY are the aim point cut short by the first wall on the line
     * from the player.
     */
    private boolean aiming;
    private int aimX;
    private int aimY;
    private int aimHitX;
    private int aimHitY;
    /**
     * Set when the targeting pass finds a Unit2 target. While it is set and no key is held,
     * updateFrame fires automatically.
     */
    public boolean hasTarget;
    /**
     * HUD blink countdown. paint decrements it while no message is shown, and selectPlayer
     * restarts it.
     */
    private int blinkTimer = 0;
    /**
     * Frames left of the alert icon after a player-side unit other than the player is hurt. While
     * it is positive, the select key maps to action 256, which selects alertUnit.
     */
    private int alertTimer = 0;
    private Unit2 alertUnit;
    /**
     * Cycles through 10 paints that show the level name and 11 that do not, while no message or
     * alert is shown.
     */
    private int labelTimer = 0;
    /**
     * Index of the slot the player stands near, -1 for none. -2 makes the next frame search again
     * even if the player did not move.
     */
    private int nearItem;
    /**
     * Extra damage on shots by player-side units. resetLevel sets it to 2, or to 0 when
     * GMIDlet.soundFlags has bit 0x10; enemy shots always get 2.
     */
    public static int damageBonus;
    /**
     * Set by script command 36. While it is non-zero, every living enemy is shown without the
     * sight radius check.
     */
    private short revealAll;
    /**
     * Overlay images stored as triples of image, x and y, filled by script command 31; 18 entries
     * hold six images.
     */
    private static final short[] overlayImages = new short[18];
    private int overlayCount;
    /**
     * 0 is plain, 3 has the largest header space, and other values use the middle layout. It sets
     * the box height in paint and the page size in getListSize; messages shown by this class
     * always use 1.
     */
    private int messageStyle = 0;
    /**
     * Defense added in applyDamage to a unit in a slot (vehicleArmor) or in deployState 2
     * (guardArmor). They default to 4 and 2 unless level options override them.
     */
    public static byte vehicleArmor;
    public static byte guardArmor;
    /**
     * Points that win the level once reached, with 0 disabling the check. A non-zero value also
     * makes the final death of any friend lose the level.
     */
    private int targetScore;
    /**
     * Index of a script that runScript leaves untouched; -1 runs all scripts.
     */
    public int skippedScript = -1;
    /**
     * Shown at the top right of the HUD; set in resetLevel and by script command 34.
     */
    public String levelName;
    /**
     * Weather cycle. weatherPhase runs from 0 to 3, weatherTimer is the frames left in the phase,
     * and weatherPeriod is the base phase length. weatherAmount out of weatherTotal is the
     * strength passed to the draw call. weatherType -1 turns weather off, 0 draws rain and 1 snow.
     */
    private byte weatherPhase = 0;
    private byte weatherType;
    private int weatherPeriod;
    private int weatherTimer = -1;
    private int weatherAmount;
    private int weatherTotal;
    /**
     * Short blinking notice at the top right. messageTimer counts frames down, and the text shows
     * on two of every four.
     */
    public static int messageTimer;
    public static String message;
    /**
     * Set by showResults once the level really ends; updateFrame returns it.
     */
    private boolean finished = false;
    private boolean musicStarted;
    /**
     * True while a cutscene is being skipped. runScript then runs commands without delay, and
     * scripted unit moves jump to their end point.
     */
    public boolean skipping;
    private boolean showSquadIcon;
    /**
     * Level option 19: disables the gather key and hides the squad icon.
     */
    private boolean squadDisabled;
    /**
     * One short array per script, indexed by id; see the layout above runScript.
     */
    public static short[][] scripts;
    /**
     * A non-blocking message stays up while the game runs and is dropped when its script's next
     * command runs. A blocking one stops scripts and routes keys to paging.
     */
    private boolean messageNonBlocking = false;

    /**
     * Sets the view size and the text layout that follows from it. Example: a view 320 high, a
     * 16-pixel font and an image 14 of height 100 reserve 50 + 53 = 103 pixels. That gives 217 /
     * 16 = 13 plain lines, 207 / 16 = 12 default lines and (217 - 48 - 20) / 16 = 9 bordered
     * lines.
     */
    public static final void setScreenSize(int width, int height, int option) {
        viewWidth = width;
        viewHeight = height;
        int lineHeight = GMIDlet.getFontHeight(2);
        int reserved = GMIDlet.getImageHeight(14) / 2 + viewHeight / 6;
        maxLinesPlain = (viewHeight - reserved) / lineHeight;
        maxLinesPlain = Math.min(maxLinesPlain, 18);
        maxLinesDefault = (viewHeight - reserved - 10) / lineHeight;
        maxLinesDefault = Math.min(maxLinesDefault, 18);
        maxLinesBordered = (viewHeight - reserved - lineHeight * 3 - 20) / lineHeight;
        maxLinesBordered = Math.min(maxLinesBordered, 18);
        textMargin = viewWidth / 12;
        // Sizes the shared tile buffer to the view; paint's depth sort runs over its rows.
        TileMap.initBuffer(viewWidth, viewHeight);
    }

    public GameLevel(GameScreen screen) {
        this.screen = screen;
    }

    /**
     * Reads the level in stream order: scripts, a skipped byte, two formation tables, options,
     * unit types, friends, back and front sprites, enemies, other units, item slots, markers and
     * then the map. A field read out of order shifts every later read, so the data must follow
     * exactly this layout. The progress bar is advanced and repainted between parts.
     */
    public final void loadLevel(DataInputStream stream) throws Exception {
        // Two team values per game type, the first for friendly units and the second for enemies;
        // they go into each unit's frame field.
        byte friendTeam = GameScreen.levelBytes[GameScreen.gameType * 2];
        byte enemyTeam = GameScreen.levelBytes[GameScreen.gameType * 2 + 1];
        int spriteDirection = GMIDlet.buffer[12] != GMIDlet.buffer[0] ? 1 : 3;
        GameScreen.progressBar.setAnimFrame(0, 0);
        screen.repaint();
        // Each script length is given in bytes, so length / 2 shorts are read starting at index 5,
        // leaving indices 0 to 4 for run-time state. A length of 20 bytes gives an array of 15,
        // with commands from index 7.
        scripts = new short[stream.readShort()][];
        for (int i1 = 0; i1 < scripts.length; i1++) {
            short[] script = new short[stream.readShort() / 2 + 5];
            for (int i2 = 5; i2 < script.length; i2++) {
                script[i2] = stream.readShort();
            }
            scripts[i1] = script;
        }
        GameScreen.progressBar.setAnimFrame(0, 1);
        screen.repaint();
        map = new TileMap();
        vehicleArmor = 4;
        guardArmor = 2;
        weatherType = -1;
        weatherPhase = 3;
        weatherPeriod = 800;
        weatherTimer = -1;
        byte tileSheet = 0;
        stream.readByte();
        short size = stream.readShort();
        // The static arrays are reused when their size is unchanged and are filled in place.
        if (Unit2.tileAttributes == null || Unit2.tileAttributes.length != size) {
            Unit2.tileAttributes = new byte[size];
        }
        stream.readFully(Unit2.tileAttributes);
        short vehicleSize = stream.readShort();
        if (Unit2.mapData == null || Unit2.mapData.length != vehicleSize) {
            Unit2.mapData = new byte[vehicleSize];
        }
        stream.readFully(Unit2.mapData);
        // Formation offsets default to the first table; gatherSquad chooses between the two.
        Unit2.formationOffsets = Unit2.tileAttributes;
        showSquadIcon = true;
        short optionCount = stream.readShort();
        // Each option is a tag byte followed by its value; tags without a case read no value.
        while (--optionCount >= 0) {
            switch (stream.readByte()) {
                case 0:
                    maxActiveEnemies = stream.readByte();
                    break;
                case 2:
                    // Example: values 30 for tag 2 and 60 for tag 3 give timeBonus 30000 and a
                    // decay of 30000 / 600 = 50 points per second.
                    timeBonus = stream.readByte() * 1000;
                    break;
                case 3:
                    timeBonusDecay = timeBonus / (stream.readByte() * 10);
                    break;
                case 4:
                    startCutscene = stream.readByte();
                    break;
                case 5:
                    winCutscene = stream.readByte();
                    break;
                case 6:
                    winWhenAllKilled = stream.readBoolean();
                    break;
                case 7:
                    loseCutscene = stream.readByte();
                    break;
                case 8:
                    winTargetEnemy = stream.readByte();
                    break;
                case 9:
                    loseTargetFriend = stream.readByte();
                    break;
                case 10:
                    losePath = stream.readByte();
                    break;
                case 11:
                    loseTargetEnemy = stream.readByte();
                    break;
                case 12:
                    targetScore = stream.readByte() * 1000;
                    break;
                case 13:
                    vehicleArmor = stream.readByte();
                    break;
                case 14:
                    guardArmor = stream.readByte();
                    break;
                case 15:
                    weatherPhase = stream.readByte();
                    // A negative phase falls back to 3, so the first updateWeather wraps it to 0.
                    if (weatherPhase < 0) {
                        weatherPhase = 3;
                    }
                    break;
                case 16:
                    // Measured in frames, since updateWeather counts one per frame; a negative
                    // byte is made positive.
                    weatherPeriod = stream.readByte() * 100;
                    weatherPeriod = Math.abs(weatherPeriod);
                    break;
                case 17:
                    weatherType = stream.readByte();
                    break;
                case 18:
                    tileSheet = stream.readByte();
                    break;
                case 19:
                    squadDisabled = stream.readByte() > 0;
                    showSquadIcon = !squadDisabled;
                    break;
                default:
                    break;
            }
        }
        // weatherTimer is -1 here, so this call starts a new phase at once. With the default phase
        // 3, the level opens in phase 0, which lasts weatherPeriod plus up to weatherPeriod - 1
        // frames.
        if (weatherType > -1) {
            updateWeather();
        }
        GameScreen.progressBar.setAnimFrame(0, 3);
        screen.repaint();
        Unit2.loadUnitTypes(stream);
        Unit2.tileMap = map;
        short friendCount;
        // Unit2.nextId is reset before each of the three unit lists is read.
        friendUnits = new Unit2[friendCount = stream.readShort()];
        depthRows = new int[friendUnits.length];
        Unit2.nextId = 0;
        for (int i1 = 0; i1 < friendCount; i1++) {
            Unit2 unit = new Unit2(true);
            unit.readSprite(stream);
            // The shared sprite template gets bit 1 when friendly units use it and bit 2 when
            // enemies do.
            Sprite.sprites[unit.spriteIndex].packedOffset |= 1;
            unit.frame = friendTeam;
            // Friends start in state 2, which is the state handleAction requires before it acts;
            // slotIndex -1 means the unit is in no slot.
            unit.state = 2;
            unit.idle = true;
            unit.slotIndex = -1;
            unit.canPick = true;
            friendUnits[i1] = unit;
        }
        // The first friend starts as the player and is taken out of any squad.
        player = friendUnits[0];
        player.state = 2;
        player.leaveSquad(true, false);
        screen.repaint();
        short backCount;
        backSprites = new Sprite[backCount = stream.readShort()];
        for (int i1 = 0; i1 < backCount; i1++) {
            Sprite sprite = new Sprite();
            sprite.readSprite(stream);
            sprite.direction = spriteDirection;
            backSprites[i1] = sprite;
        }
        short frontCount;
        frontSprites = new Sprite[frontCount = stream.readShort()];
        for (int i1 = 0; i1 < frontCount; i1++) {
            Sprite sprite = new Sprite();
            sprite.readSprite(stream);
            frontSprites[i1] = sprite;
        }
        enemiesLeft = stream.readShort();
        enemyUnits = new Unit2[enemiesLeft];
        Unit2.nextId = 0;
        for (short s = 0; s < enemiesLeft; s++) {
            Unit2 unit = new Unit2(false);
            unit.readSprite(stream);
            Sprite.sprites[unit.spriteIndex].packedOffset |= 2;
            unit.frame = enemyTeam;
            // Ranged enemies with a range also aim at every friendly unit, after any targets of their
            // own; without a list of their own they share the friendUnits array.
            if (Unit2.weaponRange[unit.unitType] > 0 && unit.range > 0) {
                if (unit.candidates != null) {
                    Sprite[] targets = new Sprite[unit.candidates.length + friendUnits.length];
                    System.arraycopy(unit.candidates, 0, targets, 0, unit.candidates.length);
                    System.arraycopy(friendUnits, 0, targets, unit.candidates.length, friendUnits.length);
                    unit.candidates = targets;
                } else {
                    unit.candidates = friendUnits;
                }
            }
            enemyUnits[s] = unit;
            // Progress moves through frames 4 to 16 while enemies load; with 10 enemies, the last
            // one gives 4 + 9 * 13 / 10 = 15.
            GameScreen.progressBar.setAnimFrame(0, 4 + s * 13 / enemiesLeft);
            screen.repaint();
        }
        otherUnitCount = stream.readShort();
        otherUnits = new Unit2[otherUnitCount];
        Unit2.nextId = 0;
        for (short s = 0; s < otherUnitCount; s++) {
            Unit2 unit = new Unit2(false);
            unit.readSprite(stream);
            // Other units outside the enemy team join the friendly team and get player, which
            // this class treats as the mark of a player-side unit.
            if (unit.frame != enemyTeam) {
                unit.frame = friendTeam;
                Sprite.sprites[unit.spriteIndex].packedOffset |= 1;
                unit.player = true;
            } else {
                Sprite.sprites[unit.spriteIndex].packedOffset |= 2;
            }
            if (Unit2.weaponRange[unit.unitType] > 0 && unit.range > 0) {
                if (unit.candidates != null) {
                    Sprite[] targets = new Sprite[unit.candidates.length + friendUnits.length];
                    System.arraycopy(unit.candidates, 0, targets, 0, unit.candidates.length);
                    System.arraycopy(friendUnits, 0, targets, unit.candidates.length, friendUnits.length);
                    unit.candidates = targets;
                } else {
                    unit.candidates = friendUnits;
                }
            }
            otherUnits[s] = unit;
        }
        short itemCount = stream.readShort();
        items = new int[itemCount];
        itemSpecs = new int[itemCount];
        for (int i1 = 0; i1 < itemCount; i1++) {
            // Each slot has an int position, then a short and two bytes that are combined into its
            // spec with shifts of 8 and 16, then a short that is skipped.
            items[i1] = stream.readInt();
            short low = stream.readShort();
            byte middle = stream.readByte();
            byte high = stream.readByte();
            itemSpecs[i1] = low | middle << 8 | high << 16;
            stream.readShort();
        }
        short markerCount = stream.readShort();
        markers = new int[markerCount];
        for (int i1 = 0; i1 < markerCount; i1++) {
            short markerX = stream.readShort();
            short markerY = stream.readShort();
            markers[i1] = markerX + (markerY << 12);
            stream.readShort();
        }
        map.setTileSet(tileSheet);
        map.loadMap(stream);
        map.setBounds(0, 0, 1, 1);
        Sprite.minX = map.minPixelX;
        Sprite.maxX = map.maxPixelX;
        Sprite.minY = map.minPixelY;
        Sprite.maxY = map.maxPixelY;
        GameScreen.progressBar.setAnimFrame(0, 17);
        screen.repaint();
        // The camera centre is kept half a view inside the map, so the view never shows past its
        // edge. A 1024-pixel map with a 240-pixel view allows x from 120 to 904.
        cameraMinX = map.minPixelX + (viewWidth >> 1);
        cameraMinY = map.minPixelY + (viewHeight >> 1);
        cameraMaxX = map.maxPixelX - (viewWidth >> 1);
        cameraMaxY = map.maxPixelY - (viewHeight >> 1);
    }

    /**
     * Puts everything loaded into its start state and leaves the level paused; resume starts play.
     */
    public final void resetLevel() {
        redraw = true;
        int keyLayout = GMIDlet.buffer[12] == GMIDlet.buffer[0] ? 1 : 0;
        for (int i1 = 0; i1 < backSprites.length; i1++) {
            Sprite sprite;
            // Sprites still alive are reactivated. The current animation index is kept and
            // restarted, with 0 used when none was set.
            if ((sprite = backSprites[i1]).alive) {
                sprite.activate();
            }
            int anim = sprite.animIndex;
            sprite.state = 0;
            sprite.reset();
            sprite.setAnimation(anim < 0 ? 0 : anim, false);
        }
        for (int i1 = 0; i1 < frontSprites.length; i1++) {
            Sprite sprite;
            if ((sprite = frontSprites[i1]).alive) {
                sprite.activate();
            }
            int anim = sprite.animIndex;
            sprite.state = 0;
            sprite.reset();
            sprite.setAnimation(anim < 0 ? 0 : anim, false);
        }
        for (int i1 = 0; i1 < friendUnits.length; i1++) {
            Unit2 unit;
            if ((unit = friendUnits[i1]).alive) {
                unit.activate();
            }
            // Units with flags2 bit 0x10 choose candidates among friends; all others choose among
            // enemies.
            if ((unit.flags2 & 0x10) != 0) {
                unit.candidates = friendUnits;
            } else {
                unit.candidates = enemyUnits;
            }
            unit.reset();
            unit.setVelocity(0, 0);
            // Units with flags2 bit 0x20 or 0x100 are held on frame 10 + direction, the same
            // frozen pose exitVehicle sets.
            if ((unit.flags2 & 0x20) != 0 || (unit.flags2 & 0x100) != 0) {
                unit.setAnimation(10 + Sprite.mapDirection(unit.direction), false);
                unit.freezeAnimation();
            }
        }
        // Alive enemies are brought in by array order until maxActiveEnemies are active, leaving
        // nextEnemyIndex one past the last. With a limit of 5 and enemies 0 to 7 alive, enemies 0
        // to 4 start and the rest wait for handleEvent.
        for (int i1 = 0; i1 < enemyUnits.length; i1++) {
            Unit2 unit;
            if ((unit = enemyUnits[i1]).alive) {
                unit.activate();
                unit.reset();
                nextEnemyIndex = i1 + 1;
                if (++activeEnemies == maxActiveEnemies) {
                    break;
                }
            }
            if ((unit.flags2 & 0x20) != 0 || (unit.flags2 & 0x100) != 0) {
                unit.setAnimation(10 + Sprite.mapDirection(unit.direction), false);
                unit.freezeAnimation();
            }
        }
        // Loops over active enemies run below this bound.
        activeEnemyCount = nextEnemyIndex;
        for (int i1 = 0; i1 < otherUnits.length; i1++) {
            Unit2 unit;
            if ((unit = otherUnits[i1]).alive) {
                unit.activate();
                unit.reset();
            }
        }
        // The camera starts near the player and slides to its target over the first frames.
        cameraX = player.x + lookAheadX - 20;
        cameraY = player.y + lookAheadY - 20;
        startX = player.x;
        startY = player.y;
        paused = true;
        nearItem = -1;
        curtainHeight = -1;
        cutscene = false;
        skipping = false;
        // Sound option 8 switches the range display on Unit2.
        Unit2.showRanges = GMIDlet.getSoundOption(8) != 0;
        messageTimer = 0;
        message = null;
        overlayCount = 0;
        score = 0L;
        damageBonus = (GMIDlet.soundFlags & 0x10) == 0 ? 2 : 0;
        // Clears each script's position, delay and repeat count, so no script runs until it is
        // triggered.
        for (int i1 = 0; i1 < scripts.length; i1++) {
            short[] script;
            (script = scripts[i1])[0] = 0;
            script[1] = 0;
            script[2] = 0;
        }
        // Takes one of the last two menu texts, chosen by the same key-layout comparison as above.
        levelName = GameScreen.menuTexts[GameScreen.menuTexts.length - 1 - keyLayout];
    }

    /**
     * Ends the level or first plays its win or lose script. A win while the player is dead still
     * counts only if some friend is engaged, unless the screen's key buffer holds one particular
     * sequence. If a win or lose script exists, it is started and this returns. runScript calls
     * here again when that script ends, after clearing both ids, so the second call builds the
     * result menu.
     */
    public final void showResults(boolean won) {
        if (won && player.state == 4 && !screen.keyBuffer.toString().equals("56*")) {
            won = false;
            for (int i = 0; i < friendUnits.length; i++) {
                if (friendUnits[i].isEngaged()) {
                    won = true;
                    break;
                }
            }
        }
        if (won) {
            if (winCutscene >= 0) {
                triggerCutscene(winCutscene, (short) 0, (short) 0);
                return;
            }
        } else if (loseCutscene >= 0) {
            // With overlays already on screen, the lose script is not started again.
            if (overlayCount == 0) {
                triggerCutscene(loseCutscene, (short) 0, (short) 0);
            }
            return;
        }
        finished = true;
        // elapsed excludes paused time, since resume moves startTime forward.
        int elapsed = currentTime - startTime;
        int seconds = elapsed / 1000;
        int bonus;
        // Only a win earns the time bonus. With 30000 points and a decay of 50, finishing after
        // 200 seconds adds 20000.
        if (won && (bonus = timeBonus - seconds * timeBonusDecay) > 0) {
            score += (long) bonus;
            System.out.println(new StringBuffer().append("celkove score: ").append(score).toString());
        }
        score += GameScreen.stageCompletionTime;
        if (score < 0L) {
            score = 0L;
        }
        MenuScreen menu = new MenuScreen(screen.getWidth() - 20, screen.getHeight(), 0, won ? 10 : 11);
        menu.itemAnchor = Graphics.TOP | Graphics.LEFT;
        menu.offsetX = 10;
        // levelTexts holds two entries per level, the odd one being the name; writeState uses
        // the same index.
        int nameIndex = (GameScreen.levelTable[GameScreen.gameType * 2] + GameScreen.currentStage) * 2 + 1;
        menu.addEntry(1, new StringBuffer().append(GameScreen.levelTexts[0]).append(" ").append(GameScreen.levelTexts[nameIndex]).toString());
        menu.addEntry(1, new StringBuffer().append(GameScreen.texts[22]).append(": ").append(score).toString());
        menu.addEntry(1, new StringBuffer().append(GameScreen.texts[23]).append(": ").append(enemyUnits.length - enemiesLeft).toString());
        // Time shows as minutes:seconds:tenths; 125430 ms gives 2:05:4.
        int secs = seconds % 60;
        menu.addEntry(1, new StringBuffer().append(GameScreen.texts[14]).append(": ").append(seconds / 60).append(":").append(secs < 10 ? "0" : "")
                .append(secs).append(":").append(elapsed / 100 % 10).toString());
        menu.resetFocus();
        screen.finishLevel(menu, won, score);
    }

    /**
     * Moves startTime forward by the length of the pause. Pausing at 10000 and resuming at 15000
     * turns a startTime of 2000 into 7000.
     */
    public final void resume() {
        redraw = true;
        paused = false;
        if (pauseTime > 0) {
            startTime += currentTime - pauseTime;
            pauseTime = 0;
        }
    }

    /**
     * Stops all friends and forgets held keys, so nothing keeps moving after the pause.
     */
    public final void pause() {
        paused = true;
        pauseTime = currentTime;
        if (friendUnits != null) {
            for (int i = 0; i < friendUnits.length; i++) {
                friendUnits[i].setVelocity(0, 0);
            }
        }
        playerSpeed = 0;
        keyPressed = false;
        pressedKey = 0;
        heldActions = 0;
    }

    /**
     * Only records the action; updateFrame applies it on the game thread.
     */
    public final void onKeyPressed(int key) {
        if (paused) {
            return;
        }
        pressedAction = keyToAction(key);
        // While a cutscene runs with no blocking message, only action 128 counts. It sets skipping
        // and moves every unit with a pending scripted move to that move's end point.
        if (cutscene && (messageLines == null || messageNonBlocking)) {
            if (pressedAction == 128) {
                // skip the cutscene: move every unit straight to its destination
                skipping = true;
                Unit2[] units = friendUnits;
                for (int group = 0; group < 3; group++) {
                    if (group == 1) {
                        units = enemyUnits;
                    } else if (group == 2) {
                        units = otherUnits;
                    }
                    int length = units.length;
                    for (int i2 = 0; i2 < length; i2++) {
                        Unit2 unit;
                        if ((unit = units[i2]).offsetX != 0 || unit.offsetY != 0) {
                            unit.x = unit.offsetX;
                            unit.y = unit.offsetY;
                            // Positions are also kept in xFixed and yFixed with 14 fraction bits;
                            // both must be set together.
                            unit.xFixed = unit.x << 14;
                            unit.yFixed = unit.y << 14;
                            unit.offsetY = 0;
                            unit.offsetX = 0;
                        }
                    }
                }
            }
            return;
        }
        // The bit stays in heldActions until onKeyReleased clears it, so held directions keep
        // working.
        heldActions |= pressedAction;
        pressedKey = key;
        keyPressed = true;
    }

    /**
     * Counts the friends that could join the player's squad, and with countOnly false also gathers
     * them. A friend qualifies if it is not the player, has deployState below 3, is not dead, is
     * within 120 pixels on both axes, is of the same vehicle kind and can move. A player in a
     * vehicle gets 0. Each gathered unit gets the next slot, counting from 0, through unit.init.
     */
    private int gatherSquad(boolean countOnly) {
        byte slot = 0;
        int count = 0;
        int vehicleFlag;
        if ((vehicleFlag = player.flags2 & 8) == 8) {
            return 0;
        }
        // Before gathering, every tile-map sprite computes its distance to the player's position.
        if (!countOnly) {
            Unit.targetX = (short) player.x;
            Unit.targetY = (short) player.y;
            int length = TileMap.sprites.length;
            for (int i2 = 0; i2 < length; i2++) {
                TileMap.sprites[i2].computeDistance();
            }
        }
        int length = friendUnits.length;
        if (vehicleFlag == 8) {
            Unit2.formationOffsets = Unit2.mapData;
        } else {
            Unit2.formationOffsets = Unit2.tileAttributes;
        }
        for (int i2 = 0; i2 < length; i2++) {
            Unit2 unit = friendUnits[i2];
            int dx = Math.abs(player.x - unit.x);
            int dy = Math.abs(player.y - unit.y);
            if (unit != player && unit.deployState < 3 && unit.state != 4 && dx < 120 && dy < 120 && (unit.flags2 & 8) == vehicleFlag && unit.speed > 0) {
                if (!countOnly) {
                    // Units in deployState 2 are switched back to state 0 before they join.
                    if (unit.deployState == 2) {
                        unit.setState((byte) 0);
                    }
                    unit.init(slot);
                    slot++;
                }
                count++;
            }
        }
        return count;
    }

    /**
     * Lets the driver out of the vehicle unit. It tries eight spots 16 pixels from the vehicle,
     * taking dirXFixed at the 14-bit scale used elsewhere in this class. The search starts at the
     * vehicle's facing and steps one direction down each time, so facing 2 tries 2, 1, 0, 7, 6, 5,
     * 4, 3. A spot must be inside the map and clear of tiles and units. Returns false when the
     * vehicle is empty or no spot is free.
     */
    private boolean exitVehicle(Unit2 unit, boolean takeControl) {
        Unit2 driver;
        if ((driver = unit.driver) != null) {
            boolean found = false;
            int dir = unit.direction;
            int tries = 7;
            while (!found && tries > -1) {
                driver.x = unit.x + (Sprite.dirXFixed(dir) >> 10);
                driver.y = unit.y + (Sprite.dirYFixed(dir) >> 10);
                if (driver.x > map.minPixelX && driver.x < map.maxPixelX && driver.y > map.minPixelY && driver.y < map.maxPixelY && checkCollision(driver, 0, 0) == 0) {
                    found = true;
                }
                tries--;
                if (--dir < 0) {
                    dir = 7;
                }
            }
            if (found) {
                // The driver gets back the low three bits the vehicle stored as its seat, and the
                // vehicle's seat bits are cleared.
                driver.flags2 = unit.flags2 & 7;
                driver.alive = true;
                driver.activate();
                driver.xFixed = driver.x << 14;
                driver.yFixed = driver.y << 14;
                driver.direction = unit.direction;
                driver.tag = null;
                unit.driver = null;
                unit.flags2 &= 0xfff8;
                unit.setVelocity(0, 0);
                // Enemies that were aiming at the player drop that target.
                for (int i3 = activeEnemyCount - 1; i3 >= 0; i3--) {
                    Unit2 enemy;
                    if ((enemy = enemyUnits[i3]).target == player) {
                        enemy.target = null;
                    }
                }
                aiming = false;
                cameraFollowsPlayer = true;
                redraw = player.findNextUnit(true, true);
                // With takeControl set, the driver becomes the player; otherwise the player stays
                // as it was.
                if (takeControl) {
                    player = driver;
                    player.leaveSquad(false, true);
                    playerSpeed = 0;
                    redraw = true;
                }
                if ((unit.flags2 & 0x20) != 0 || (unit.flags2 & 0x100) != 0) {
                    unit.setAnimation(10 + Sprite.mapDirection(unit.direction), false);
                    unit.freezeAnimation();
                }
                return true;
            }
            System.out.println("can't exit vehicle");
        }
        return false;
    }

    /**
     * Pushes unit distance pixels away from (fromX, fromY) along the longer axis, and a
     * proportional amount along the shorter one using a percent ratio. Example: dx 30, dy 10 and
     * distance 4 give ratio 33, so x moves by 4 and y by 4 * 33 / 100 = 1. Zero offsets count as
     * 1, so the ratio never divides by zero, and a unit exactly on the point moves toward positive
     * x and y.
     */
    public final void knockback(Unit2 unit, int fromX, int fromY, int distance) {
        int dx = unit.x - fromX;
        int dy = unit.y - fromY;
        int absX = Math.abs(dx);
        int absY;
        if ((absY = Math.abs(dy)) == 0) {
            absY = 1;
        }
        if (absX == 0) {
            absX = 1;
        }
        if (absX > absY) {
            int ratio = 100 * absY / absX;
            unit.x += distance * (dx < 0 ? -1 : 1);
            unit.y += distance * ratio / 100 * (dy < 0 ? -1 : 1);
        } else {
            int ratio = 100 * absX / absY;
            unit.y += distance * (dy < 0 ? -1 : 1);
            unit.x += distance * ratio / 100 * (dx < 0 ? -1 : 1);
        }
        // The fixed-point copy is brought back in line, because movement code works from xFixed
        // and yFixed.
        unit.xFixed = unit.x << 14;
        unit.yFixed = unit.y << 14;
    }

    /**
     * Undoes occupySlot. It clears the slot's holder bits, takes back the range added from the low
     * byte, drops rangeBonus and puts the unit back at lastX/lastY. If that spot hits tiles, the
     * unit is pushed 4 pixels away from the slot. remember keeps the slot as nearItem, so its hint
     * stays.
     */
    private void releaseFromSlot(Unit2 unit, boolean remember) {
        unit.alive = true;
        unit.deployState = 0;
        unit.holdPosition = false;
        int spec = itemSpecs[unit.slotIndex];
        itemSpecs[unit.slotIndex] = spec & 0x3fffff;
        unit.range -= spec & 0xff;
        unit.rangeBonus = 0;
        if (remember) {
            nearItem = unit.slotIndex;
        } else {
            nearItem = -1;
        }
        unit.slotIndex = -1;
        unit.leaveSquad(true, true);
        unit.state = 2;
        int oldX = unit.x;
        int oldY = unit.y;
        unit.xFixed = unit.lastX;
        unit.yFixed = unit.lastY;
        unit.x = unit.lastX >> 14;
        unit.y = unit.lastY >> 14;
        if (unit.sampleTiles(map, unit.x, unit.y) != 0) {
            knockback(unit, oldX, oldY, 4);
        }
        aiming = false;
        cameraFollowsPlayer = true;
        redraw = player.findNextUnit(true, true);
    }

    /**
     * Fires unit's weapon according to its unitClass. Class 1 fires straight ahead and refills
     * currentAmmo. Class 2 does not fire but enters aiming, with the aim point at half weapon
     * range ahead. Class 3 fires ahead, spends one round and backdates lastFireTime by delay. For
     * classes 1 and 3, a failed tryFire restores the old lastFireTime, so a failed shot costs no
     * cooldown. The player first gets an empty-ammo notice when currentAmmo is 0 or less and
     * preferredB is positive.
     */
    private void fire(Unit2 unit, int delay) {
        int cooldown = unit.lastFireTime;
        redraw = unit.findNextUnit(true, true);
        if (unit == player && unit.currentAmmo <= 0 && unit.preferredB > 0) {
            messageTimer = 16;
            message = GameScreen.texts[45];
        }
        switch (Unit2.unitClass[unit.unitType]) {
            case 1:
                {
                    unit.lastFireTime = 0;
                    // The crosshair is placed at full weapon range along the facing.
                    crosshair.x = unit.x + (Sprite.dirXFixed(unit.direction) * Unit2.weaponRange[unit.unitType] >> 14);
                    crosshair.y = unit.y + (Sprite.dirYFixed(unit.direction) * Unit2.weaponRange[unit.unitType] >> 14);
                    boolean fired;
                    if (fired = unit.tryFire(unit.direction, false)) {
                        // Class 1 refills currentAmmo from ammo on each shot instead of
                        // counting down.
                        unit.currentAmmo = unit.ammo[unit.unitType];
                    }
                    unit.findNextUnit(true, true);
                    if (!fired) {
                        unit.lastFireTime = cooldown;
                        return;
                    }
                    break;
                }
            case 2:
                {
                    if (unit.currentAmmo < 1) {
                        return;
                    }
                    aiming = true;
                    cameraFollowsPlayer = false;
                    redraw = true;
                    unit.target = null;
                    int range = Unit2.weaponRange[unit.unitType] >> 1;
                    aimX = unit.x + (Sprite.dirXFixed(unit.direction) * range >> 14);
                    aimY = unit.y + (Sprite.dirYFixed(unit.direction) * range >> 14);
                    aimX = map.clampScrollX(aimX);
                    aimY = map.clampScrollY(aimY);
                    break;
                }
            case 3:
                {
                    unit.lastFireTime = cooldown - delay;
                    crosshair.x = unit.x + (Sprite.dirXFixed(unit.direction) * Unit2.weaponRange[unit.unitType] >> 14);
                    crosshair.y = unit.y + (Sprite.dirYFixed(unit.direction) * Unit2.weaponRange[unit.unitType] >> 14);
                    unit.target = null;
                    boolean fired;
                    if (fired = unit.tryFire(unit.direction, false)) {
                        unit.currentAmmo--;
                    }
                    unit.findNextUnit(true, true);
                    if (!fired) {
                        unit.lastFireTime = cooldown;
                    }
                    redraw = true;
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Halts friends whose deployState equals order, or all friends for -1, and sets them idle with
     * deployState 0.
     */
    private void stopUnits(int order) {
        int length = friendUnits.length;
        for (int i1 = 0; i1 < length; i1++) {
            Unit2 unit;
            if ((unit = friendUnits[i1]).deployState == order || order == -1) {
                unit.setVelocity(0, 0);
                unit.idle = true;
                unit.deployState = 0;
            }
        }
    }

    /**
     * Applies one set of action bits. Nothing happens unless the player is in state 2 or 3, except
     * that 32 (switch unit) always works. Most paths end in updateMovement so held direction keys
     * take effect; paths that hand control to another unit return early.
     */
    private void handleAction(int action) {
        if (player.state == 2 || player.state == 3 || action == 32) {
            switch (action) {
                case 16:
                    // Near a free slot (holder bits clear), the squad member with the highest
                    // squad index leaves the squad and takes the slot. If fewer than three members
                    // are counted, the player's squad breaks up.
                    if (nearItem > -1 && player.deployState != 4) {
                        Unit2 unit = null;
                        int spec = itemSpecs[nearItem];
                        int count = 0;
                        Unit2 member = null;
                        if ((spec & 0xc00000) == 0) {
                            for (int i3 = Unit2.squad.length - 1; i3 > -1; i3--) {
                                if ((unit = Unit2.squad[i3]) != null) {
                                    if (count == 0) {
                                        Unit2.squad[i3] = null;
                                        member = unit;
                                    }
                                    count++;
                                }
                            }
                            if (count < 3) {
                                player.leaveSquad(false, true);
                            }
                            if (member != null) {
                                occupySlot(member, nearItem, spec);
                                nearItem = -1;
                                unit.updateSquadRange();
                            }
                        }
                    } else if (player.deployState == 4) {
                        releaseFromSlot(player, true);
                        break;
                    }
                    // A player not in a vehicle gets into the first empty vehicle within 20 pixels
                    // (distance squared under 400).
                    if ((player.flags2 & 8) == 0) {
                        // enter an empty vehicle nearby
                        for (int i1 = 0; i1 < friendUnits.length; i1++) {
                            Unit2 vehicle;
                            // flags2 bit 8 marks a vehicle, with the seat in bits 0–2; an empty
                            // vehicle has seat 0.
                            if (((vehicle = friendUnits[i1]).flags2 & 8) != 0 && (vehicle.flags2 & 7) == 0 && player.distanceSquaredTo(vehicle) < 400) {
                                // The player's low three flag bits become the vehicle's seat. That
                                // is how an occupied vehicle is told from an empty one, and it is
                                // what exitVehicle restores.
                                int seat = player.flags2 & 7;
                                player.leaveSquad(false, true);
                                // flags2 -1 marks a riding unit; selectPlayer, applyDamage and
                                // updateEnemyVisibility all pass over it.
                                player.flags2 = -1;
                                player.deactivate();
                                player.setVelocity(0, 0);
                                for (int i3 = activeEnemyCount - 1; i3 >= 0; i3--) {
                                    Unit2 enemy;
                                    if ((enemy = this.enemyUnits[i3]).target == player) {
                                        enemy.target = null;
                                    }
                                }
                                vehicle.flags2 |= seat;
                                vehicle.driver = player;
                                // tag points from the rider to its vehicle, and driver points from
                                // the vehicle back to the rider.
                                player.tag = vehicle;
                                player = vehicle;
                                if ((player.flags2 & 0x20) != 0 || (player.flags2 & 0x100) != 0) {
                                    player.setAnimation(Sprite.mapDirection(player.direction), false);
                                }
                                player.setVelocity(0, 0);
                                playerSpeed = 0;
                                redraw = true;
                                // The vehicle's range is its sight range. The shown range (7
                                // fraction bits) moves to it in 5 steps; from 64 to 96 each step
                                // is (32 << 7) / 5 = 819.
                                Unit2.squadRange = player.range;
                                if (Unit2.speedAccumulator >> 7 != Unit2.squadRange) {
                                    Unit2.gaugeTicks = 5;
                                    Unit2.gaugeStep = (short) ((Unit2.squadRange - (Unit2.speedAccumulator >> 7) << 7) / Unit2.gaugeTicks);
                                }
                                // A vehicle with bit 0x20 starts in aiming mode at the crosshair.
                                if ((player.flags2 & 0x20) != 0) {
                                    aiming = true;
                                    cameraFollowsPlayer = false;
                                    aimX = aimHitX = crosshair.x;
                                    aimY = aimHitY = crosshair.y;
                                }
                                return;
                            }
                        }
                        break;
                    }
                    // In a vehicle during animations 5 to 9, deployState 5 postpones leaving until
                    // handleEvent sees the firing state end. Otherwise the driver gets out now and
                    // becomes the player.
                    if (player.animIndex >= 5 && player.animIndex < 10) {
                        player.deployState = 5;
                        break;
                    }
                    if (exitVehicle(player, true)) {
                        return;
                    }
                    break;
                case 32:
                    {
                        switchPlayer();
                        break;
                    }
                case 64:
                    // Action 64 depends on the player's flags2: 3 heals, 4 and 5 do nothing, and
                    // anything else fires or ends aiming.
                    switch (player.flags2) {
                        case 3:
                            // Heals only the first wounded non-vehicle friend within 14 pixels,
                            // spending one round; with no rounds left, a notice is shown instead.
                            if (player.currentAmmo > 0) {
                                // heal a wounded squad member nearby
                                for (int i1 = 0; i1 < friendUnits.length; i1++) {
                                    Unit2 unit;
                                    if (((unit = friendUnits[i1]).flags2 & 8) == 0 && unit.health < unit.maxHealth && player.distanceSquaredTo(unit) < 196) {
                                        player.currentAmmo--;
                                        unit.health = unit.maxHealth;
                                        unit.setVelocity(0, 0);
                                        player.setAnimation(10 + Sprite.mapDirection(player.direction), false);
                                        redraw = true;
                                        break;
                                    }
                                }
                                break;
                            }
                            messageTimer = 16;
                            message = GameScreen.texts[46];
                            break;
                        case 4:
                        case 5:
                            break;
                        default:
                            // Units with bit 0x20 cannot fire this way. A second press while
                            // aiming cancels the aim, and vehicles without 0x20 do nothing.
                            if ((player.flags2 & 0x20) != 0) {
                                break;
                            }
                            if (aiming) {
                                redraw = player.findNextUnit(true, true);
                                aiming = false;
                                cameraFollowsPlayer = true;
                                break;
                            }
                            if ((player.flags2 & 0x20) == 0 && (player.flags2 & 8) != 0) {
                                break;
                            }
                            // During animations 5 to 9 the shot is queued as deployState 6, and
                            // handleEvent fires it with delay 3000 when the current shot ends.
                            if (player.deployState != 4 && player.animIndex >= 5 && player.animIndex < 10) {
                                player.deployState = 6;
                                break;
                            }
                            fire(player, 0);
                            break;
                    }
                    break;
                case 128:
                    // Toggles the squad: gathers when the player has no squad slot (squadSlot
                    // below 0), otherwise leaves the squad and stops the units with deployState 1.
                    if (aiming || squadDisabled || player.state == 4 || player.deployState == 4) {
                        break;
                    }
                    if (player.squadSlot < 0) {
                        gatherSquad(false);
                        break;
                    }
                    player.leaveSquad(false, true);
                    stopUnits(1);
                    break;
                case 256:
                    {
                        selectPlayer(alertUnit);
                        break;
                    }
                default:
                    break;
            }
            updateMovement();
        }
    }

    /**
     * Turns held direction bits into movement. When not aiming, the player turns to the new
     * direction and gets its full speed, but a vehicle that would then overlap another vehicle
     * turns back instead. When aiming, the aim point moves 8 pixels per call in that direction and
     * stays inside a square of weapon range around the player and inside the map. The player turns
     * toward it.
     */
    private void updateMovement() {
        int dir;
        if ((dir = directionForKeys[heldActions & 0xf]) == 0) {
            playerSpeed = 0;
            return;
        }
        if (!aiming) {
            boolean canMove = true;
            int oldDirection = player.direction;
            if (player.direction != dir - 1) {
                player.setDirection(dir - 1, 0);
                if ((player.flags2 & 8) != 0) {
                    for (int i3 = 0; i3 < friendUnits.length && canMove; i3++) {
                        Unit2 unit;
                        if ((unit = friendUnits[i3]) != player && unit.active && unit.alive && unit.state != 4 && (unit.flags2 & 8) != 0 && player.collidesWith(unit)) {
                            canMove = false;
                        }
                    }
                    for (int i3 = 0; i3 < enemyUnits.length && canMove; i3++) {
                        Unit2 unit;
                        if ((unit = enemyUnits[i3]).active && unit.alive && (unit.flags2 & 8) != 0 && player.collidesWith(unit)) {
                            canMove = false;
                        }
                    }
                }
                if (!canMove) {
                    player.setDirection(oldDirection, 0);
                }
            }
            if (canMove) {
                playerSpeed = player.speed << 14;
                return;
            }
        } else {
            // dirXFixed >> 11 is 8 pixels for a vector of length 1 << 14.
            aimX += Sprite.dirXFixed(dir - 1) >> 11;
            aimY += Sprite.dirYFixed(dir - 1) >> 11;
            short range = Unit2.weaponRange[player.unitType];
            if (aimX > player.x + range) {
                aimX = player.x + range;
            }
            if (aimX < player.x - range) {
                aimX = player.x - range;
            }
            if (aimY > player.y + range) {
                aimY = player.y + range;
            }
            if (aimY < player.y - range) {
                aimY = player.y - range;
            }
            aimX = map.clampScrollX(aimX);
            aimY = map.clampScrollY(aimY);
            int aimDirection;
            if ((aimDirection = Sprite.directionOf(aimX - player.x, aimY - player.y)) != player.direction) {
                player.setDirection(aimDirection, 0);
            }
        }
    }

    /**
     * Hands control to the next selectable friend after the player, wrapping at the end, with the
     * player itself tried last. With four friends and the player at index 2, the order is 3, 0, 1,
     * 2. Returns false if none qualifies or the player is not in friendUnits.
     */
    private boolean switchPlayer() {
        int length = friendUnits.length;
        if (player.alive && player.state != 4) {
            player.state = 2;
            player.idle = true;
        }
        for (int i = 0; i < length; i++) {
            if (friendUnits[i] == player) {
                while (--length >= 0) {
                    i++;
                    if (i == friendUnits.length) {
                        i = 0;
                    }
                    if (selectPlayer(friendUnits[i])) {
                        if (player.alive) {
                            player.state = 2;
                        }
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * A unit can take control if it is not dead, its deployState is below 8, it is not riding in a
     * vehicle and, if it is a vehicle, someone is inside. On success, aiming stops, units with bit
     * 0x20 start aiming, movement resets, the HUD blink restarts and nearItem -2 forces a slot
     * search on the next frame.
     */
    public final boolean selectPlayer(Unit2 unit) {
        if (unit.state != 4 && unit.deployState < 8 && unit.flags2 != -1 && ((unit.flags2 & 8) == 0 || (unit.flags2 & 7) != 0)) {
            if (player.active) {
                player.setVelocity(0, 0);
            }
            if (aiming) {
                aiming = false;
                redraw = player.findNextUnit(true, true);
                cameraFollowsPlayer = true;
            }
            player = unit;
            if ((player.flags2 & 0x20) != 0) {
                aiming = true;
                cameraFollowsPlayer = false;
            }
            playerSpeed = 0;
            redraw = true;
            // A blink still running (above -10) keeps its length, made positive; one that has
            // ended restarts at 10.
            if (blinkTimer > -10) {
                blinkTimer = Math.abs(blinkTimer);
            } else {
                blinkTimer = 10;
            }
            nearItem = -2;
            player.leaveSquad(true, true);
            return true;
        }
        return false;
    }

    /**
     * Ignored while paused or in a cutscene, so keys held into a cutscene stay in heldActions
     * until command 3 clears them.
     */
    public final void onKeyReleased(int key) {
        if (!paused && !cutscene) {
            int action = keyToAction(key);
            heldActions &= ~action;
            releasedAction = action;
            this.keyReleased = true;
        }
    }

    /**
     * Recomputes movement from the keys still held, so letting go of one of two direction keys
     * leaves the direction of the other.
     */
    private void handleKeyRelease(int action) {
        updateMovement();
    }

    /**
     * Draws a bar centred on x: a black box one pixel larger on each side, then the filled pixels
     * in color. A width of 16 with health 30 of 60 fills 8 pixels.
     */
    private void drawBar(int x, int y, int color, int width, int filled) {
        int left = x - (width >> 1);
        GMIDlet.graphics.setColor(0);
        GMIDlet.graphics.fillRect(left - 1, y - 1, width + 2, 4);
        GMIDlet.graphics.setColor(color);
        GMIDlet.graphics.fillRect(left, y, filled, 2);
    }

    /**
     * Draws one frame: world, sprites, health bars and crosshair, then weather, HUD or letterbox,
     * notices, gauge, overlays and the message box. The world part is skipped when a message is
     * up, its height is unchanged, redraw is not set and the player is still, which leaves the
     * last drawn world under the message.
     */
    public final void paint() {
        if (!paused && loaded) {
            // left and top are the world coordinates of the view's corner, and offsetX/Y turn
            // world positions into view positions.
            int left = cameraX - (viewWidth >> 1);
            int top = cameraY - (viewHeight >> 1);
            int offsetX = -left;
            int offsetY = -top;
            String[] lines = this.messageLines;
            int scroll = messageScroll;
            int textHeight = 0;
            int lineHeight = 0;
            int visibleLines = 0;
            if (lines != null) {
                lineHeight = GMIDlet.getFontHeight(2);
                visibleLines = Math.min(lines.length - scroll, getListSize());
            }
            if (lines == null || (textHeight = lineHeight * visibleLines + textPadding * 3) != messageHeight || redraw || player.velX != 0 || player.velY != 0) {
                messageHeight = textHeight;
                GMIDlet.graphics.translate(viewX - GMIDlet.graphics.getTranslateX(), viewY - GMIDlet.graphics.getTranslateY());
                GMIDlet.graphics.setClip(0, 0, viewWidth, viewHeight);
                // Map layer 2 is drawn first; rows from layer 4 upward are interleaved with
                // friends below.
                map.draw(2, left, top);
                GMIDlet.graphics.setClip(0, 0, viewWidth, viewHeight);
                if (Unit2.carriedItem != null) {
                    Unit2.carriedItem.drawSprite(offsetX, offsetY);
                }
                // Active enemies and the back scenery are drawn beneath friends.
                for (int i8 = activeEnemyCount - 1; i8 >= 0; i8--) {
                    Sprite sprite;
                    if ((sprite = enemyUnits[i8]) != null && sprite.alive) {
                        sprite.drawSprite(offsetX, offsetY);
                    }
                }
                Sprite.drawAll(backSprites, offsetX, offsetY);
                // friendly units are drawn interleaved with the map rows for depth sorting
                for (int i8 = 0; i8 < friendUnits.length; i8++) {
                    Unit2 unit = friendUnits[i8];
                    // A unit's row is the map row of its feet (y plus getBottom), or of its y for
                    // a vehicle, relative to the map's camera row. Example: y 200 and bottom 8
                    // give row 26. With map.cameraY at 20, the unit is drawn just before map row
                    // 6, so later rows cover it.
                    depthRows[i8] = (unit.y + ((unit.flags2 & 8) != 0 ? 0 : unit.getBottom()) >> 3) - map.cameraY;
                }
                int rows = TileMap.bufferRows + map.maxAnimLength;
                for (int row = 0; row < rows; row++) {
                    for (int i10 = 0; i10 < friendUnits.length; i10++) {
                        if (depthRows[i10] == row) {
                            friendUnits[i10].drawSprite(offsetX, offsetY);
                        }
                    }
                    map.draw(4 + row, left, top);
                }
                // The carried item is skipped here because it was drawn first, under everything
                // else.
                for (int i9 = Unit2.projectilePool.length - 1; i9 >= 0; i9--) {
                    Sprite sprite;
                    if ((sprite = Unit2.projectilePool[i9]) != null && sprite != Unit2.carriedItem) {
                        sprite.drawSprite(offsetX, offsetY);
                    }
                }
                GMIDlet.graphics.setClip(0, 0, viewWidth, viewHeight);
                // Each unit's draw call runs after all sprites, enemies first and the player last,
                // so the player's extras end up on top.
                for (int i9 = activeEnemyCount - 1; i9 >= 0; i9--) {
                    enemyUnits[i9].draw(offsetX, offsetY);
                }
                for (int i9 = 0; i9 < friendUnits.length; i9++) {
                    Unit2 unit;
                    if ((unit = friendUnits[i9]) != player) {
                        unit.draw(offsetX, offsetY);
                    }
                }
                player.draw(offsetX, offsetY);
                for (int i9 = 0; i9 < otherUnitCount; i9++) {
                    otherUnits[i9].drawSprite(offsetX, offsetY);
                    otherUnits[i9].draw(offsetX, offsetY);
                }
                // health bars of occupied item slots
                for (int i9 = 0; i9 < items.length; i9++) {
                    // Bars are drawn only for held slots: holder 0x400000 is a friend and 0x800000
                    // an enemy, looked up by the index in bits 24 to 30. Friends other than the
                    // player use a second colour, and an enemy's bar shows only while it is
                    // spotted (canPick).
                    int spec;
                    int owner = (spec = itemSpecs[i9]) & 0xc00000;
                    int elevation = (spec & 0xff00) >> 8;
                    int position;
                    int barX = (((position = items[i9]) & ~0xffff) >> 16) - left;
                    int barY = (position & 0xffff) - top - elevation;
                    if (owner < 12582912) {
                        int index = (spec & 0x7f000000) >> 24;
                        int color = 13762537;
                        if (owner == 4194304) {
                            Unit2 unit;
                            if ((unit = friendUnits[index]) != player) {
                                color = 40960;
                            }
                            // 16 * health / maxHealth of the 16 pixels are filled.
                            drawBar(barX, barY, color, 16, 16 * unit.health / unit.maxHealth);
                        } else if (owner == 8388608) {
                            int enemyColor = 16711680;
                            Unit2 unit;
                            if ((unit = enemyUnits[index]).canPick) {
                                drawBar(barX, barY, enemyColor, 16, 16 * unit.health / unit.maxHealth);
                            }
                        }
                    }
                }
                Sprite.drawAll(frontSprites, offsetX, offsetY);
                // The crosshair is hidden in cutscenes, in a slot unless aiming, for units with
                // bit 0x10, and for units with bit 0x20 unless aiming.
                if (!cutscene && (player.deployState != 4 || aiming) && (player.flags2 & 0x10) == 0 && ((player.flags2 & 0x20) == 0 || aiming)) {
                    crosshair.drawSprite(offsetX, offsetY);
                }
            }
            // The HUD is drawn in view coordinates, with x at the canvas edge and y at viewY.
            GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), viewY - GMIDlet.graphics.getTranslateY());
            GMIDlet.graphics.setClip(0, 0, viewWidth, viewHeight);
            if (weatherPhase > 0) {
                switch (weatherType) {
                    case 0:
                        GameScreen.drawRain(GMIDlet.graphics, viewWidth, viewHeight, weatherAmount, weatherTotal, 1);
                        break;
                    case 1:
                        GameScreen.drawSnow(GMIDlet.graphics, viewWidth, viewHeight, weatherAmount, weatherTotal, 2);
                        break;
                    default:
                        break;
                }
            }
            if (this.curtainHeight < 0 && !cutscene) {
                if (lines == null) {
                    blinkTimer--;
                }
                // The first HUD strip shows frame player.iconFrames[4]; the icons below it stack
                // underneath.
                GMIDlet.drawImageRegion(11, 2, 2, 1, hudFrameCounts[2], 0, player.iconFrames[4]);
                int iconY = 2 + GMIDlet.getImageHeight(11) / hudFrameCounts[2];
                byte icon;
                if ((icon = player.iconFrames[1]) > -1) {
                    hudIcons.variant = icon;
                    hudIcons.drawSprite(2, iconY);
                    iconY += hudIcons.getBottom();
                }
                byte weaponIcon;
                if ((weaponIcon = player.iconFrames[2]) > -1) {
                    hudIcons.variant = weaponIcon;
                    hudIcons.drawSprite(2, iconY);
                    // Ammo is drawn with the units digit at x 22 and the tens digit at x 17, so 47
                    // shows 7 and then 4 to its left.
                    GMIDlet.drawNumber(13, player.currentAmmo, 1, 22, iconY + 10, 0, false);
                    if (player.currentAmmo > 9) {
                        GMIDlet.drawNumber(13, player.currentAmmo / 10, 1, 17, iconY + 10, 0, false);
                    }
                    hudIcons.getBottom();
                }
                int hint = -1;
                // Hint icon: 10 while in a slot, 9 while standing next to a free slot.
                if (player.deployState == 4) {
                    hint = 10;
                } else if (nearItem > -1) {
                    hint = 9;
                }
                if (hint > -1) {
                    hudIcons.variant = hint;
                    hudIcons.drawSprite(viewWidth >> 1, viewHeight);
                }
            } else {
                // In a cutscene the bars grow from 0 as curtainHeight falls from 20; after it they
                // shrink from 20. At 2 per frame, each takes ten frames. Example: curtainHeight 14
                // gives 6-pixel bars during a cutscene and 14-pixel bars after it.
                int height = this.curtainHeight;
                if (cutscene) {
                    height = 20 - this.curtainHeight;
                }
                if (height > 20) {
                    height = 20;
                }
                GMIDlet.graphics.setColor(0);
                GMIDlet.graphics.fillRect(0, 0, viewWidth, height);
                GMIDlet.graphics.fillRect(0, viewHeight - height, viewWidth, height);
            }
            // When these two GMIDlet.buffer entries match, the bottom HUD icons swap corners.
            int mirrored = GMIDlet.buffer[0] == GMIDlet.buffer[11] ? 1 : 0;
            // Blinks on every second frame and holds the name label back.
            if (alertTimer > 0 && (frameCount & 1) != 0) {
                labelTimer = 0;
                alertTimer--;
                GMIDlet.drawImageRegion(12, mirrored != 0 ? viewWidth - 2 - GMIDlet.getImageWidth(12) : 2, viewHeight - 2 - GMIDlet.getImageHeight(12) / hudFrameCounts[0], 1, hudFrameCounts[0], 0,
                        alertTimer % hudFrameCounts[0]);
            }
            // Name label cycle; see labelTimer.
            if (lines == null && alertTimer == 0 && --labelTimer < -10) {
                labelTimer = 10;
            }
            if (labelTimer > 0) {
                GMIDlet.graphics.setColor(16777215);
                GMIDlet.drawText(2, levelName, viewWidth - 2, 2, Graphics.TOP | Graphics.RIGHT);
            }
            if (messageTimer > 0 && (messageTimer & 2) != 0) {
                GMIDlet.graphics.setColor(16711680);
                GMIDlet.drawText(1, message, viewWidth - 2, 18, Graphics.TOP | Graphics.RIGHT);
            }
            GMIDlet.graphics.setClip(0, 0, viewWidth, viewHeight);
            // The gauge shrinks once per paint, not once per frame, and blinks when it is below 20
            // pixels (20480 >> 10). A script duration of 40 gives a decay of 2048, so the bar is
            // empty after 40 paints.
            if ((gaugeValue -= gaugeDecay) > 0) {
                GMIDlet.graphics.setStrokeStyle(Graphics.SOLID);
                if (gaugeValue > 20480 || frameCount % 6 < 3) {
                    int gaugeX = viewWidth - 80 >> 1;
                    GMIDlet.graphics.setColor(16724736);
                    GMIDlet.graphics.fillRect(gaugeX, 12, gaugeValue >> 10, 5);
                    GMIDlet.graphics.setColor(0);
                    GMIDlet.graphics.drawRect(gaugeX, 12, 80, 5);
                }
            }
            if (overlayCount > 0) {
                int i9 = 0;
                // Each overlay takes three entries: image, x and y.
                while (i9 < overlayCount) {
                    GMIDlet.drawStoredImage(overlayImages[i9++], overlayImages[i9++], overlayImages[i9++], Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            // Image 14 is a strip of five icon frames stacked vertically.
            int iconY = viewHeight - 2 - GMIDlet.getImageHeight(14) / 5;
            int rightX = viewWidth - 2 - GMIDlet.getImageWidth(14);
            if (lines != null) {
                GMIDlet.graphics.translate(viewX - GMIDlet.graphics.getTranslateX(), viewY - GMIDlet.graphics.getTranslateY());
                GMIDlet.graphics.setClip(0, 0, viewWidth, viewHeight);
                int boxHeight = messageHeight;
                // Style 3 adds room for three lines plus 54 pixels; styles 1 and 2 add 24.
                if (messageStyle == 3) {
                    boxHeight += lineHeight * 3 + 20;
                    boxHeight += 34;
                } else if (messageStyle == 2 || messageStyle == 1) {
                    boxHeight += 20;
                    boxHeight += 4;
                }
                int boxY;
                // The box ends 8 pixels above the bottom icon row, and the text is set at its
                // bottom, textPadding below the separator.
                int textY = (boxY = viewHeight - GMIDlet.getImageHeight(14) / 5 - 2 - boxHeight - 8) + boxHeight + textPadding - messageHeight;
                int margin = textMargin >> 1;
                GMIDlet.graphics.setColor(0);
                GMIDlet.graphics.fillRect(margin - 4, boxY - 4, viewWidth - (margin << 1) + 8, boxHeight + 8);
                GMIDlet.graphics.setColor(5261882);
                GMIDlet.graphics.fillRect(margin - 2, boxY - 2, viewWidth - (margin << 1) + 4, boxHeight + 4);
                GMIDlet.graphics.setClip(margin, boxY, viewWidth - (margin << 1), boxHeight);
                // The inside is tiled with image 5 from the left margin, one tile past each edge,
                // so clipping leaves no gap.
                int tile = GMIDlet.getImageWidth(5);
                for (int tileX = margin; tileX < viewWidth - margin + tile; tileX += tile) {
                    for (int tileY = boxY; tileY < boxY + boxHeight + tile; tileY += tile) {
                        GMIDlet.drawStoredImage(5, tileX, tileY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                GMIDlet.graphics.setClip(0, boxY, viewWidth, boxHeight);
                if (messageStyle == 3 || messageStyle == 2 || messageStyle == 1) {
                    int separatorY = textY - textPadding;
                    GMIDlet.graphics.setColor(5261882);
                    GMIDlet.graphics.fillRect(margin, separatorY - 6, viewWidth - (margin << 1), 6);
                    GMIDlet.graphics.setColor(0);
                    GMIDlet.graphics.fillRect(margin - 2, separatorY - 4, viewWidth - (margin << 1) + 4, 2);
                }
                GMIDlet.graphics.setClip(0, 0, viewWidth, viewHeight);
                GMIDlet.graphics.setColor(16777215);
                int lineY = textY;
                for (int line = scroll; line < scroll + visibleLines; line++) {
                    try {
                        GMIDlet.drawText(2, lines[line], textMargin, lineY, Graphics.TOP | Graphics.LEFT);
                        lineY += lineHeight;
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                // Arrows show when there are lines above (scroll > 0) or more than one page
                // remains below.
                int arrowX = viewWidth - margin - GMIDlet.getImageWidth(3) - 1;
                if (scroll > 0) {
                    GMIDlet.drawImageRegion(3, arrowX, textY - textPadding + 2, 1, 2, 0, 0);
                }
                if (scroll < lines.length - getListSize()) {
                    GMIDlet.drawImageRegion(3, arrowX, textY - textPadding + messageHeight - 2 - GMIDlet.getImageHeight(3) / 2, 1, 2, 0, 1);
                }
                GMIDlet.drawImageRegion(14, mirrored != 0 ? rightX : 2, iconY, 1, 5, 0, 3);
            } else {
                // Forces the world to be redrawn when the next message appears.
                messageHeight = -1;
                // Squad icon: frame 0 when not in a squad, frame 1 when in one, and frame 4 during
                // cutscenes. It is hidden during alerts, in slots and while aiming.
                if (alertTimer <= 0 && player.deployState != 4 && !aiming) {
                    if (!cutscene) {
                        if (showSquadIcon) {
                            GMIDlet.drawImageRegion(14, mirrored != 0 ? rightX : 2, iconY, 1, 5, 0, player.squadSlot < 0 ? 0 : 1);
                        }
                    } else {
                        GMIDlet.drawImageRegion(14, mirrored != 0 ? rightX : 2, iconY, 1, 5, 0, 4);
                    }
                }
            }
            GMIDlet.drawImageRegion(14, mirrored != 0 ? 2 : rightX, iconY, 1, 5, 0, 2);
        }
    }

    /**
     * Page size for the current messageStyle.
     */
    private int getListSize() {
        switch (messageStyle) {
            case 0:
                return maxLinesPlain;
            case 3:
                return maxLinesBordered;
            default:
                return maxLinesDefault;
        }
    }

    /**
     * Every frame all enemies are hidden first, then shown again when inside the sight radius of
     * an eligible friend. That radius is the friend's range field.
     */
    private void updateEnemyVisibility() {
        // With revealAll set, every enemy that is neither dead nor in a slot is shown, and slot
        // holders only become pickable, because a slot holder stays hidden.
        int length = enemyUnits.length;
        if (revealAll != 0) {
            for (int i = 0; i < length; i++) {
                Unit2 unit;
                if ((unit = enemyUnits[i]) != null && unit.state != 4 && unit.deployState != 4) {
                    unit.alive = true;
                } else if (unit != null && unit.deployState == 4) {
                    unit.canPick = true;
                }
            }
            return;
        }
        // Without revealAll, visibility is cleared on each call. Here alive means visible, and
        // paint draws only alive sprites.
        for (int i = 0; i < length; i++) {
            Unit2 unit;
            if ((unit = enemyUnits[i]) != null) {
                unit.canPick = false;
                unit.alive = false;
            }
        }
        for (int i = 0; i < friendUnits.length; i++) {
            Unit2 friend;
            // Only friends that selectPlayer would accept give sight.
            if ((friend = friendUnits[i]).state != 4 && friend.flags2 != -1 && friend.deployState < 8 && ((friend.flags2 & 8) == 0 || (friend.flags2 & 7) != 0)) {
                for (int i1 = 0; i1 < length; i1++) {
                    Unit2 enemy;
                    if ((enemy = enemyUnits[i1]) != null && !enemy.alive && enemy.state != 4) {
                        int dx = Math.abs(friend.x - enemy.x);
                        int dy = Math.abs(friend.y - enemy.y);
                        // The box test avoids the square root for far enemies. Example: dx 30 and
                        // dy 40 with range 60 give isqrt(2500) = 50, so the enemy shows.
                        if (dx < friend.range && dy < friend.range && Unit.isqrt(dx * dx + dy * dy) < friend.range) {
                            if (enemy.deployState != 4) {
                                enemy.canPick = true;
                                enemy.alive = true;
                            } else {
                                enemy.canPick = true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs once per frame through phases 0 (nothing drawn), 1 (rising), 2 (full) and 3 (falling).
     * A phase lasts weatherPeriod plus 0 to weatherPeriod - 1 frames, and rising and falling last
     * a quarter of that. weatherAmount climbs from -1 toward weatherTotal in phase 1, is 1 of 1 in
     * phase 2 and counts down from weatherTotal in phase 3. Example: period 800 and a random part
     * of 400 give 1200 frames, or 300 while rising.
     */
    private void updateWeather() {
        weatherTimer--;
        if (weatherTimer < 0) {
            weatherPhase++;
            if (weatherPhase > 3) {
                weatherPhase = 0;
            }
            // Masking to 24 bits makes the random value non-negative, so the remainder lies
            // between 0 and weatherPeriod - 1.
            weatherTimer = weatherPeriod + (GameScreen.random.nextInt() & 0xffffff) % weatherPeriod;
            switch (weatherPhase) {
                case 1:
                    weatherTimer >>= 2;
                    weatherAmount = -1;
                    weatherTotal = weatherTimer;
                    break;
                case 2:
                    weatherAmount = 1;
                    weatherTotal = 1;
                    break;
                case 3:
                    weatherTimer >>= 2;
                    weatherAmount = weatherTimer;
                    weatherTotal = weatherTimer;
                    break;
                default:
                    break;
            }
        }
        switch (weatherPhase) {
            case 1:
                weatherAmount++;
                return;
            case 3:
                weatherAmount--;
                break;
            default:
                break;
        }
    }

    /**
     * Loads the current stage and starts it, keeping the loading screen up for at least three
     * seconds. activeLevel and loaded are set before loading begins. Any exception is printed, and
     * the remaining steps are skipped.
     */
    public final void loadAndStart() {
        try {
            long startMillis = System.currentTimeMillis();
            int levelNumber = GameScreen.levelTable[GameScreen.gameType * 2] + GameScreen.currentStage;
            activeLevel = this;
            loaded = true;
            screen.serviceRepaints();
            DataInputStream stream = GameScreen.openLevelStream(levelNumber);
            loadLevel(stream);
            stream.close();
            GameScreen.progressBar.setAnimFrame(0, 18);
            screen.repaint();
            Sprite.loadTemplateImages();
            GameScreen.progressBar.setAnimFrame(0, 19);
            screen.repaint();
            long remaining;
            // Waits on this object for the rest of the three seconds; a notify on it would end the
            // wait early.
            if ((remaining = startMillis + 3000L - System.currentTimeMillis()) > 0L) {
                synchronized (this) {
                    wait(remaining);
                }
            }
            resetLevel();
            resume();
            screen.repaint();
            // startTime is taken after the wait, so loading time is not counted.
            startTime = (int) (System.currentTimeMillis() & 0x7fffffffL);
            frameCount = 0;
            musicStarted = false;
        } catch (Exception e1) {
            System.out.println("ERROR: Game.run exception");
            e1.printStackTrace();
        }
    }

    /**
     * Advances the game one frame and paces it to about 70 ms. Input is applied first, then
     * scripts run and visibility is refreshed. Projectiles, player, scenery, enemies and other
     * units are then updated before targeting, crosshair and camera use the new positions. Returns
     * true once the level has finished.
     */
    public final boolean updateFrame() {
        try {
            // Music starts on the second frame with one of three tracks chosen by game type, and
            // the start script is triggered with it.
            if (!musicStarted && frameCount > 1) {
                int music = 15 + GameScreen.gameType % 3;
                musicStarted = true;
                screen.showForm(null);
                screen.serviceRepaints();
                GMIDlet.playSound(music);
                if (startCutscene >= 0) {
                    triggerCutscene(startCutscene, (short) 0, (short) 0);
                }
            }
            long frameStart;
            currentTime = (int) ((frameStart = System.currentTimeMillis()) & 0x7fffffffL);
            frameCount++;
            if (!paused && messageLines != null && !messageNonBlocking) {
                // a blocking message is shown: only scroll or close it
                if (keyPressed) {
                    // Up pages back, down pages forward, the select key closes the message, and 0
                    // replaces it with the next hint. Example: 20 lines at 7 per page scroll 0, 7,
                    // 14 and stop there, since 14 + 7 is not below 20.
                    keyPressed = false;
                    if (pressedKey != GMIDlet.buffer[7] && pressedKey != Canvas.KEY_NUM2) {
                        if (pressedKey != GMIDlet.buffer[8] && pressedKey != Canvas.KEY_NUM8) {
                            if (pressedKey == GMIDlet.buffer[12]) {
                                messageLines = null;
                                messageScroll = 0;
                                pressedKey = -1;
                            } else if (pressedKey == Canvas.KEY_NUM0) {
                                messageScroll = 0;
                                messageHeight = -1;
                                messageLines = MenuScreen.wrapText(GameScreen.hintTexts[hintIndex], viewWidth - (textMargin << 1), 2);
                                messageStyle = 1;
                                messageNonBlocking = false;
                                hintIndex++;
                                if (hintIndex >= GameScreen.hintTexts.length) {
                                    hintIndex = 0;
                                }
                            }
                        } else if (messageScroll + getListSize() < messageLines.length) {
                            messageScroll += getListSize();
                        }
                    } else if ((messageScroll -= getListSize()) < 0) {
                        messageScroll = 0;
                    }
                }
                curtainHeight -= 2;
                screen.repaint();
                screen.serviceRepaints();
                long remaining;
                // The frame budget is 70 ms from frameStart; a frame that runs late yields instead
                // of waiting.
                if ((remaining = frameStart + 70L - System.currentTimeMillis()) > 0L) {
                    synchronized (this) {
                        wait(remaining);
                        return false;
                    }
                }
                Thread.yield();
                return false;
            }
            // keyPressed stays true while any action bit is held, so handleAction runs every
            // frame. After the first call pressedAction is -1, so only updateMovement has any
            // effect.
            if (keyPressed || pressedKey > -1) {
                handleAction(pressedAction);
                pressedKey = -1;
                pressedAction = -1;
                keyPressed = heldActions != 0;
            }
            if (this.keyReleased) {
                handleKeyRelease(releasedAction);
                this.keyReleased = false;
            }
            if (!paused) {
                // Scripts wait while a blocking message is shown.
                if (messageLines == null || messageNonBlocking) {
                    for (int i = 0; i < scripts.length; i++) {
                        runScript(i);
                    }
                }
                updateEnemyVisibility();
                // Every 16 frames, if the player is in no squad, the squad icon is shown only when
                // someone could join.
                if (!squadDisabled && player.squadSlot < 0 && (frameCount & 0xf) == 0) {
                    showSquadIcon = gatherSquad(true) > 0;
                }
                // A player put into a slot while still at deployState 0 is marked as in the slot.
                if (player.deployState == 0 && player.slotIndex > -1) {
                    player.deployState = 4;
                }
                // Auto-fire while no key is held. A player with low flag bits 1, not in a vehicle,
                // whose target has flag 0x40 or 0x08, uses fire with delay 2000; any other player
                // tries a shot along its facing.
                if (this.hasTarget && heldActions == 0) {
                    if ((player.flags2 & 7) == 1 && (player.flags2 & 8) == 0 && player.target != null && (player.target.flags2 & 0x48) != 0) {
                        fire(player, 2000);
                    } else if (player.tryFire(player.direction, true)) {
                        GMIDlet.playSound(7);
                        redraw = true;
                        if (Unit2.unitClass[player.unitType] == 2) {
                            // A class 2 shot spends a round; when the ammo entry for this unit
                            // type is 0, aiming ends.
                            player.currentAmmo--;
                            if (player.ammo[player.unitType] == 0) {
                                aiming = false;
                                cameraFollowsPlayer = true;
                                redraw = player.findNextUnit(true, true);
                            }
                            if (Unit2.unitClass[player.unitType] != 0) {
                                this.hasTarget = false;
                            }
                        }
                    }
                }
                messageTimer--;
                curtainHeight -= 2;
                Sprite.updateAll(Unit2.projectilePool, null);
                // Speed easing runs on four of every eight frames. The velocity magnitude moves
                // toward playerSpeed by at most 16384, one pixel in 14-bit fixed point, so going
                // from 0 to a target of 49152 takes three steps.
                if ((frameCount & 4) == 0 && !cutscene) {
                    int speed = Sprite.sqrtFixed(Sprite.mulFixed(player.velX, player.velX) + Sprite.mulFixed(player.velY, player.velY));
                    int difference;
                    if ((difference = playerSpeed - speed) != 0) {
                        if (Math.abs(difference) <= 16384) {
                            player.setDirection(player.direction, playerSpeed);
                        } else {
                            player.setDirection(player.direction, speed + (difference > 0 ? 16384 : -16384));
                        }
                    }
                }
                savedX = player.xFixed;
                savedY = player.yFixed;
                Sprite.updateAll(friendUnits, null);
                crosshair.update();
                invulnerableTimer--;
                // Collision result for the player. A hazard tile (a value below 128 with bit 2)
                // restores the frame's start position and deals 1000 damage. Hitting an enemy when
                // both have flags2 of 8 or more stops both and shakes the camera. Other obstacles
                // make the player slide via relocate, except friends, which only block when they
                // are vehicles outside deployState 2 and 3.
                if (player.state != 4 && player.alive) {
                    if (invulnerableTimer == 0 && invulnerable) {
                        invulnerable = false;
                    }
                    int hit;
                    if ((hit = checkCollision(player, 0, 0)) < 128 && (hit & 2) != 0) {
                        player.xFixed = savedX;
                        player.x = savedX >> 14;
                        player.yFixed = savedY;
                        player.y = savedY >> 14;
                        player.setVelocity(0, 0);
                        applyDamage(player, 1000);
                    } else if (hit >= 256) {
                        Unit2 enemy = enemyUnits[hit - 256];
                        if (enemy.flags2 >= 8 && player.flags2 >= 8) {
                            enemy.setVelocity(0, 0);
                            player.setVelocity(0, 0);
                            if (shakeTimer < 0) {
                                shakeTimer = 4;
                            }
                        }
                    } else if (hit != 0) {
                        boolean blocked = true;
                        if ((hit & 0x80) != 0) {
                            Unit2 unit;
                            if ((unit = friendUnits[hit & 0xf]).deployState != 3 && unit.deployState != 2) {
                                if ((unit.flags2 & 8) == 0) {
                                    blocked = false;
                                }
                            } else {
                                blocked = false;
                            }
                        }
                        if (blocked) {
                            relocate(player, 0);
                        }
                    } else {
                        player.blockedDirection = -1;
                        player.slideDirection = -1;
                    }
                    // After the player moves, or when nearItem is -2, the slot search runs again
                    // at the player's position.
                    if (player.alive && (player.lastX != player.xFixed || player.lastY != player.yFixed || nearItem < -1)) {
                        nearItem = -1;
                        map.findObject(player.x, player.y, false);
                    }
                }
                Sprite.updateAll(backSprites, null);
                Sprite.updateAll(frontSprites, null);
                // An enemy on the losePath path loses the level; this is checked before its
                // update.
                for (int i = activeEnemyCount - 1; i >= 0; i--) {
                    Unit2 enemy;
                    if ((enemy = enemyUnits[i]).pathType == 1 && enemy.pathIndex >= 0 && enemy.pathIndex == losePath) {
                        showResults(false);
                    }
                    enemy.update();
                }
                for (int i = 0; i < otherUnitCount; i++) {
                    Unit2 unit;
                    if ((unit = otherUnits[i]).state != 4) {
                        unit.update();
                    }
                }
                // choose the enemy the player aims at
                if (player.state != 4 && (frameCount & 7) == 0 && Unit2.unitClass[player.unitType] != 1) {
                    // Picks a target every eighth frame for weapons other than class 1. Normally
                    // the range is getCapacity(0), and only enemies at most fireDelay away from
                    // the facing count, with 256 angle units per turn (32 per direction). The
                    // smallest angle wins, but within 32 of the best, the one nearer by |dx| +
                    // |dy| wins. When aiming, enemies within 10 pixels of the aim hit point count,
                    // and when aiming or in a slot the nearest one wins.
                    player.target = null;
                    int bestAngle = Integer.MAX_VALUE;
                    int bestDistance = Integer.MAX_VALUE;
                    int range = 10;
                    if (!aiming) {
                        range = player.getCapacity(0);
                    } else {
                        aimHitX = aimX;
                        aimHitY = aimY;
                        // The aim point is cut short at the first wall on the line from the
                        // player, except for units with bits 0x28.
                        if ((player.flags2 & 0x28) == 0 && (map.raycast(player.xFixed, player.yFixed, aimHitX << 14, aimHitY << 14, true) & 4) != 0) {
                            aimHitX = map.hitX;
                            aimHitY = map.hitY;
                        }
                    }
                    int rangeSquared = range * range;
                    for (int i4 = activeEnemyCount - 1; i4 >= 0; i4--) {
                        Unit2 enemy;
                        if ((enemy = enemyUnits[i4]).state != 4 && enemy.canPick && (enemy.flags2 & player.flagMask) != 0) {
                            int dx;
                            int dy;
                            if (!aiming) {
                                dx = enemy.x - player.x;
                                dy = enemy.y - player.y;
                            } else {
                                dx = enemy.x - aimHitX;
                                dy = enemy.y - aimHitY;
                            }
                            int absX = Math.abs(dx);
                            int absY = Math.abs(dy);
                            // A line of sight is needed unless the enemy sits in a slot.
                            if (absX < range && absY < range && absX * absX + absY * absY < rangeSquared
                                    && (enemy.deployState == 4 || (map.raycast(player.xFixed, player.yFixed, enemy.xFixed, enemy.yFixed, true) & 4) == 0)) {
                                if (!aiming && player.deployState != 4) {
                                    int angle = Sprite.angleBetween(dx, dy);
                                    int delta;
                                    // Wraps the difference to at most half a turn: facing 0 and an
                                    // angle of 240 give 16.
                                    if ((delta = Math.abs(player.direction * 256 / 8 - angle)) > 128) {
                                        delta = 256 - delta;
                                    }
                                    if (delta <= Unit2.fireDelay[player.unitType]) {
                                        int distance = absX + absY;
                                        if (Math.abs(delta - bestAngle) < 32) {
                                            if (distance < bestDistance) {
                                                bestAngle = delta;
                                                player.target = enemy;
                                                bestDistance = distance;
                                            }
                                        } else if (delta < bestAngle) {
                                            bestAngle = delta;
                                            player.target = enemy;
                                            bestDistance = distance;
                                        }
                                    }
                                } else {
                                    int distance;
                                    if ((distance = absX + absY) < bestDistance) {
                                        player.target = enemy;
                                        bestDistance = distance;
                                    }
                                }
                            }
                        }
                    }
                    // Only a Unit2 target enables auto-fire.
                    this.hasTarget = player.target != null && player.target instanceof Unit2;
                } else if ((player.flags2 & 0x10) != 0) {
                    // Units with bit 0x10 always count as having a target.
                    this.hasTarget = true;
                }
                // Class 1 weapons show no crosshair.
                crosshair.alive = Unit2.unitClass[player.unitType] != 1 && player.state != 4;
                int crosshairAnim = 0;
                if (player.target == null && (player.deployState != 4 || aiming)) {
                    if (aiming) {
                        crosshair.x = aimX;
                        crosshair.y = aimY;
                    } else {
                        int reach;
                        // With no target, the crosshair sits at three quarters of reach ahead; a
                        // reach of 80 puts it 60 pixels out.
                        int distance = (reach = Unit2.weaponRange[player.unitType] + player.rangeBonus) - (reach >> 2);
                        crosshair.x = player.x + (Sprite.dirXFixed(player.direction) * distance >> 14);
                        crosshair.y = player.y + (Sprite.dirYFixed(player.direction) * distance >> 14);
                        crosshair.x = map.clampScrollX(crosshair.x);
                        crosshair.y = map.clampScrollY(crosshair.y);
                    }
                    if (Unit2.unitClass[player.unitType] != 1 && (player.flags2 & 0x28) == 0
                            && (map.raycast(player.xFixed, player.yFixed, crosshair.x << 14, crosshair.y << 14, true) & 4) != 0) {
                        crosshair.x = map.hitX;
                        crosshair.y = map.hitY;
                    }
                } else if (player.target != null) {
                    // Animation 2 marks a target with bit 0x08, animation 1 any other target, and
                    // 0 means no target.
                    crosshairAnim = (player.target.flags2 & 8) != 0 ? 2 : 1;
                    crosshair.x = player.target.x;
                    crosshair.y = player.target.y;
                }
                crosshair.xFixed = crosshair.x << 14;
                crosshair.yFixed = crosshair.y << 14;
                if (crosshair.animIndex != crosshairAnim) {
                    crosshair.setAnimation(crosshairAnim, false);
                }
                // The camera target leads the player by lookAhead along its facing. While aiming
                // it is the aim hit point; otherwise it stays where a script put it.
                if (cameraFollowsPlayer) {
                    cameraTargetX = player.x + (Sprite.dirXFixed(player.direction) * lookAheadX >> 14);
                    cameraTargetY = player.y + (Sprite.dirYFixed(player.direction) * lookAheadY >> 14);
                } else if (aiming) {
                    cameraTargetX = aimHitX;
                    cameraTargetY = aimHitY;
                }
                // Target and camera are clamped to the bounds on each axis. The camera moves
                // cameraSpeed pixels toward the target and snaps to it once closer than that, so a
                // target 100 pixels away at speed 6 is reached in 17 frames.
                if (cameraTargetX < cameraMinX) {
                    cameraTargetX = cameraMinX;
                } else if (cameraTargetX > cameraMaxX) {
                    cameraTargetX = cameraMaxX;
                }
                int stepX;
                if ((stepX = cameraTargetX - cameraX) != 0) {
                    if (Math.abs(stepX) < cameraSpeed) {
                        cameraX = cameraTargetX;
                    } else if (stepX > 0) {
                        cameraX += cameraSpeed;
                    } else {
                        cameraX -= cameraSpeed;
                    }
                    if (cameraX < cameraMinX) {
                        cameraX = cameraMinX;
                    } else if (cameraX > cameraMaxX) {
                        cameraX = cameraMaxX;
                    }
                }
                if (cameraTargetY < cameraMinY) {
                    cameraTargetY = cameraMinY;
                } else if (cameraTargetY > cameraMaxY) {
                    cameraTargetY = cameraMaxY;
                }
                int stepY;
                if ((stepY = cameraTargetY - cameraY) != 0) {
                    if (Math.abs(stepY) < cameraSpeed) {
                        cameraY = cameraTargetY;
                    } else if (stepY > 0) {
                        cameraY += cameraSpeed;
                    } else {
                        cameraY -= cameraSpeed;
                    }
                    if (cameraY < cameraMinY) {
                        cameraY = cameraMinY;
                    } else if (cameraY > cameraMaxY) {
                        cameraY = cameraMaxY;
                    }
                }
                // camera shake
                shakeTimer--;
                // Offsets the camera by the table entry scaled by 3/8, in opposite directions on
                // the two axes, then clamps again.
                if (shakeTimer > -1) {
                    int shift = shakeOffsets[shakeTimer] * 3 / 8;
                    cameraX += shift;
                    cameraY -= shift;
                    if (cameraX < cameraMinX) {
                        cameraX = cameraMinX;
                    } else if (cameraX > cameraMaxX) {
                        cameraX = cameraMaxX;
                    }
                    if (cameraY < cameraMinY) {
                        cameraY = cameraMinY;
                    } else if (cameraY > cameraMaxY) {
                        cameraY = cameraMaxY;
                    }
                }
                if (weatherType > -1) {
                    updateWeather();
                }
            }
            if (!paused) {
                // Repaints and waits out the rest of the 70 ms; while paused, each call only
                // sleeps 200 ms.
                screen.repaint();
                screen.serviceRepaints();
                long remaining;
                if ((remaining = frameStart + 70L - System.currentTimeMillis()) > 0L) {
                    synchronized (this) {
                        wait(remaining);
                    }
                } else {
                    Thread.yield();
                }
            } else {
                synchronized (this) {
                    wait(200L);
                }
            }
        } catch (InterruptedException e1) {}
        return finished;
    }

    /**
     * Drops level data and static references before the next level. Images from GMIDlet.imageCount
     * upward are released unless the crosshair, progress bar or HUD icons use them, and their
     * flags are cleared. Sprite template counts are reset except for the crosshair and progress
     * bar. player is read first, so it must still be set when this runs.
     */
    public final void releaseResources() {
        player.target = null;
        player = null;
        friendUnits = null;
        Unit2.reloadTime = null;
        Unit2.weaponRange = null;
        Unit2.spread = null;
        Unit2.fireDelay = null;
        enemyUnits = null;
        Unit2.projectilePool = null;
        Unit2.carriedItem = null;
        scripts = (short[][]) null;
        backSprites = null;
        frontSprites = null;
        activeLevel = null;
        for (int image = GMIDlet.imageCount; image < GMIDlet.images.length; image++) {
            if (!crosshair.usesImage(image) && !GameScreen.progressBar.usesImage(image) && !hudIcons.usesImage(image)) {
                GMIDlet.images[image] = null;
            }
            GMIDlet.imageFlags[image] = 0;
        }
        for (int i = 0; i < Sprite.sprites.length; i++) {
            Sprite sprite = Sprite.sprites[i];
            if (crosshair != sprite && GameScreen.progressBar != sprite) {
                sprite.instanceCount = 0;
            }
        }
        loaded = false;
    }

    /**
     * Moves a blocked unit around an obstacle. It first retries the last slide direction, then
     * tries the directions on each side of the even base direction, one step out and then two:
     * base 2 tries 1, 3, 0, 4. The reverse of a direction that works is stored as blocked, so the
     * unit does not slide straight back. Only units with flags2 of 8 or more count as obstacles
     * here. If nothing works, a non-player unit tries again with extra raised by one.
     */
    public final void relocate(Unit2 unit, int extra) {
        int direction = unit.direction;
        byte slide = unit.slideDirection;
        boolean moved = false;
        if (slide > -1) {
            unit.xFixed = unit.lastX + Sprite.dirXFixed(slide) * unit.speed;
            unit.yFixed = unit.lastY + Sprite.dirYFixed(slide) * unit.speed;
            unit.x = unit.xFixed >> 14;
            unit.y = unit.yFixed >> 14;
            if (checkCollision(unit, 8, 8) == 0) {
                return;
            }
            unit.xFixed = unit.lastX;
            unit.x = unit.lastX >> 14;
            unit.yFixed = unit.lastY;
            unit.y = unit.lastY >> 14;
        }
        int base = direction & ~1;
        // try the neighbouring directions, alternating sides
        for (int attempt = 0; attempt < 4; attempt++) {
            int dir;
            // Even attempts go below base and odd ones above, moving one step further out every
            // second attempt; the result wraps into 0 to 7.
            if ((dir = base + ((attempt & 1) == 0 ? -(attempt >> 1) - 1 : (attempt >> 1) + 1)) >= 8) {
                dir -= 8;
            } else if (dir < 0) {
                dir += 8;
            }
            if (dir != unit.blockedDirection) {
                unit.xFixed = unit.lastX + Sprite.dirXFixed(dir) * (unit.speed + extra);
                unit.yFixed = unit.lastY + Sprite.dirYFixed(dir) * (unit.speed + extra);
                unit.x = unit.xFixed >> 14;
                unit.y = unit.yFixed >> 14;
                if (checkCollision(unit, 8, 8) == 0) {
                    moved = true;
                    unit.blockedDirection = (byte) (dir + 4);
                    if (unit.blockedDirection >= 8) {
                        unit.blockedDirection -= 8;
                    }
                    unit.slideDirection = (byte) dir;
                    break;
                }
            }
        }
        if (!moved) {
            unit.xFixed = unit.lastX;
            unit.x = unit.lastX >> 14;
            unit.yFixed = unit.lastY;
            unit.y = unit.lastY >> 14;
            unit.setVelocity(0, 0);
            unit.direction = base;
            unit.blockedDirection = -1;
            if (unit != player) {
                relocate(unit, extra + 1);
            }
        }
    }

    /**
     * Returns 0 when the spot is free. Otherwise it returns the tile bits from sampleTiles, 256 + i
     * for active enemy i, or 128 + i for friend i.
     */
    public final int checkCollision(Unit2 unit, int minEnemyMode, int minFriendMode) {
        // Tile bit 4 on its own does not count as a collision. Units only block when their flags2
        // reaches the given minimum, so 0 accepts every unit except riders (-1), and 8 accepts
        // only units with 8 or more.
        int hit;
        if (((hit = unit.sampleTiles(map, unit.x, unit.y)) & ~4) != 0) {
            return hit;
        }
        for (int i2 = activeEnemyCount - 1; i2 >= 0; i2--) {
            Unit2 other;
            if ((other = enemyUnits[i2]).state != 4 && other.flags2 >= minEnemyMode && unit.collidesWith(other)) {
                return 256 + i2;
            }
        }
        for (int i2 = 0; i2 < friendUnits.length; i2++) {
            Unit2 other = friendUnits[i2];
            if (unit != other && other.active && other.alive && other.flags2 >= minFriendMode && unit.collidesWith(other)) {
                return 128 + i2;
            }
        }
        return 0;
    }

    /**
     * Applies damage minus defense, with the slot or guard bonus added. Example: defense 1 in a
     * slot with vehicleArmor 4 and damage 8 loses 3 health. Riders take no damage, and neither do
     * player-side units while invulnerableTimer is positive. Units with negative lives are
     * refilled before the loss. A unit that reaches 0 loses a life and, if any lives remain, is
     * refilled at the end.
     */
    private void applyDamage(Unit2 unit, int damage) {
        int defense = unit.defense;
        switch (unit.deployState) {
            case 2:
                defense += guardArmor;
                break;
            case 4:
                defense += vehicleArmor;
                break;
            default:
                break;
        }
        if (damage > defense && (!unit.player || invulnerableTimer <= 0) && unit.flags2 != -1) {
            unit.health -= damage - defense;
            unit.cooldown = 5;
            if (unit.lives < 0) {
                unit.health = unit.maxHealth;
            }
            if (unit.health <= 0) {
                unit.health = 0;
                if (--unit.lives < 0) {
                    unit.lives = 0;
                }
                // A unit that dies in a slot frees it.
                if (unit.deployState == 4) {
                    itemSpecs[unit.slotIndex] = itemSpecs[unit.slotIndex] & 0x3fffff;
                }
            }
            if (unit.player) {
                // Hurting a player-side unit other than the player shows the alert for 20 frames.
                if (unit != player && unit.deployState != 3 && !cutscene) {
                    alertTimer = 20;
                    this.alertUnit = unit;
                }
                if (unit.health == 0) {
                    unit.setVelocity(0, 0);
                    unit.stopCurrentAnim();
                    addScore(-unit.value);
                    unit.value = 0;
                    unit.state = 4;
                    unit.setAnimation(unit.animations.length - 1, false);
                    // If the dead unit was in the squad, the squad breaks up when none of slots 1
                    // to 5 holds a living member; otherwise the squad range is updated.
                    if (unit.squadSlot >= 0) {
                        int remaining = 0;
                        for (int slot = 1; slot < 6; slot++) {
                            Unit2 member;
                            if ((member = Unit2.squad[slot]) != null && member.state != 4) {
                                remaining++;
                            }
                        }
                        if (remaining == 0) {
                            unit.leaveSquad(false, true);
                        } else {
                            unit.updateSquadRange();
                        }
                    }
                    for (int i1 = activeEnemyCount - 1; i1 >= 0; i1--) {
                        Unit2 enemy;
                        if ((enemy = enemyUnits[i1]).target == unit) {
                            enemy.target = null;
                        }
                    }
                    if (aiming) {
                        cameraFollowsPlayer = true;
                        aiming = false;
                    }
                    unit.canPick = false;
                    // Losing a vehicle kills whoever is inside.
                    if ((unit.flags2 & 8) != 0 && unit.driver != null) {
                        Unit2 driver = unit.driver;
                        driver.health = 0;
                        driver.state = 4;
                        unit.driver = null;
                    }
                    GMIDlet.playSound(8);
                } else {
                    // A survived hit gives 15 frames of invulnerability.
                    invulnerable = true;
                    invulnerableTimer = 15;
                    GMIDlet.playSound(9);
                }
            } else if (unit.health == 0) {
                // An enemy scores its value once, and only when its lives are not negative.
                if (unit.lives >= 0) {
                    addScore(unit.value);
                    unit.value = 0;
                }
                unit.setVelocity(0, 0);
                unit.stopCurrentAnim();
                for (int i1 = 0; i1 < friendUnits.length; i1++) {
                    Unit2 friend;
                    if ((friend = friendUnits[i1]).target == unit) {
                        friend.target = null;
                    }
                }
                unit.state = 4;
                unit.setAnimation(unit.animations.length - 1, false);
                if (player.target == unit) {
                    player.target = null;
                }
                GMIDlet.playSound(10);
            } else {
                // Below 20/128 of max health, a non-vehicle enemy outside a slot gets deployState
                // 16; health 15 of 100 gives 1920 / 100 = 19.
                if ((unit.health << 7) / unit.maxHealth < 20 && unit.deployState < 4 && (unit.flags2 & 8) == 0) {
                    unit.deployState = 16;
                }
            }
            if (unit.health == 0 && unit.lives > 0) {
                unit.health = unit.maxHealth;
            }
            redraw = true;
        }
    }

    /**
     * Puts a unit into slot slot: it is hidden at the slot position and gains the slot's range and
     * range bonus; releaseFromSlot undoes this. For example, spec 0x050A03 gives range + 3 and
     * rangeBonus 5 * 4 = 20.
     */
    private final void occupySlot(Unit2 unit, int slot, int spec) {
        // Only the low 22 bits of the slot data are kept, and the new holder bits are then added.
        int flags = spec & 0x3fffff;
        int owned;
        // 0x400000 marks a slot held by a friendly unit, 0x800000 one held by an enemy
        if (unit.player) {
            owned = flags | 0x400000;
        } else {
            owned = flags | 0x800000;
        }
        // Bits 24 to 30 take the unit's serial, which paint reads as the unit's index in
        // friendUnits or enemyUnits.
        itemSpecs[slot] = owned | unit.serial << 24;
        unit.deployState = 4;
        unit.alive = false;
        unit.holdPosition = true;
        unit.slotIndex = (byte) slot;
        unit.range += spec & 0xff;
        unit.rangeBonus = ((spec & 0x3f0000) >> 16) * 4;
        int position = items[slot];
        unit.x = (position & ~0xffff) >> 16;
        unit.y = position & 0xffff;
        unit.velX = 0;
        unit.velY = 0;
    }

    /**
     * Sets a friend's deployState from the low byte of value. State 9 hides the unit and any other
     * state shows it again; 8 and 9 also make enemies drop it as a target. Out-of-range indices
     * are ignored.
     */
    private final void setFriendState(int index, short value) {
        if (index > -1 && index < friendUnits.length) {
            byte newState = (byte) (value & 0xff);
            Sprite unit;
            (unit = friendUnits[index]).deployState = newState;
            if (newState == 9) {
                unit.alive = false;
            } else if (!unit.alive) {
                unit.alive = true;
            }
            if (newState == 9 || newState == 8) {
                for (int i1 = activeEnemyCount - 1; i1 >= 0; i1--) {
                    Unit2 enemy;
                    if ((enemy = enemyUnits[i1]).target == unit) {
                        enemy.target = null;
                    }
                }
            }
        }
    }

    private final void activateUnit(int index, int waypoint) {
        // Brings enemy index into play for script command 5, but only if it is engaged. A waypoint
        // from -1 to -1023 puts it into slot -waypoint - 1, so -3 means slot 2, and -1024 or lower
        // removes it for good. Otherwise an inactive enemy starts at that waypoint, and
        // activeEnemyCount grows to cover it: index 9 with a count of 5 makes the count 10.
        Unit2 unit;
        if ((unit = enemyUnits[index]).isEngaged()) {
            if (waypoint < 0) {
                if (waypoint > -1024) {
                    int slot = -waypoint - 1;
                    occupySlot(unit, slot, itemSpecs[slot]);
                    unit.lastWaypoint = -1;
                    unit.forcedDir = unit.direction;
                    return;
                }
                unit.deactivate();
                unit.alive = false;
                unit.state = 4;
                return;
            }
            if (!unit.active) {
                unit.waypoint = waypoint;
                unit.alive = true;
                unit.activate();
                unit.reset();
                activeEnemies++;
                if (activeEnemyCount <= index) {
                    activeEnemyCount = index + 1;
                }
            }
        }
    }

    /**
     * Starts script scriptId with two parameters unless it is already running. Returns -1 for a
     * negative id or a running script, and 1 when mode 2 or 3 needs player flags2 of 1 or 2 and
     * the player's differs. Otherwise it returns the mode, with values above 1 reported as 0. Win
     * and lose scripts play their sound first.
     */
    public static final short triggerCutscene(int scriptId, short param1, short param2) {
        if (scriptId >= 0) {
            if (scriptId == winCutscene) {
                GMIDlet.playSound(4);
            } else if (scriptId == loseCutscene) {
                GMIDlet.playSound(5);
            }
            // A lose script started with param1 of 0 or more is wrapped. A new script in slot 0,
            // or in slot 1 when the lose script is 0, scatters overlays and then starts the lose
            // script with -1 parameters, which skips this wrapping.
            if (scriptId == loseCutscene && param1 >= 0) {
                int slot;
                for (slot = 0; slot == loseCutscene; slot++) {}
                if (slot < scripts.length) {
                    // build a script that scatters overlay images and then runs the lose script
                    int count = overlayImages.length / 3 - Math.abs(GameScreen.random.nextInt() % 3);
                    // nextInt() % 3 lies between -2 and 2, so 4 to 6 of the six overlay places are
                    // used.
                    short[] script;
                    (script = new short[7 + count * 5 + 3])[5] = 1;
                    // Layout: 1 repeat at [5] and mode 0 at [6]. Each overlay is command 31 with a
                    // delay of 3 to 5 frames and image 6 at a random spot near the view centre,
                    // and the script ends with command 4 after 3 frames.
                    int pos = 7;
                    while (pos < 7 + count * 5) {
                        script[pos++] = 31;
                        script[pos++] = (short) (4 + GameScreen.random.nextInt() % 2);
                        script[pos++] = 6;
                        script[pos++] = (short) (GameScreen.random.nextInt() % 50 + viewX + viewWidth / 2);
                        script[pos++] = (short) (GameScreen.random.nextInt() % 90 + viewY + viewHeight / 2);
                    }
                    script[pos++] = 4;
                    script[pos++] = 3;
                    script[pos] = (short) loseCutscene;
                    scripts[slot] = script;
                    return triggerCutscene(slot, param1, param2);
                }
            }
            // Starting sets the read position to 7, the first command, and clears the delay and
            // the repeat count.
            if (!isActive(scripts[scriptId])) {
                short[] script;
                short mode;
                if ((mode = (script = scripts[scriptId])[6]) == 2 && player.flags2 != 1) {
                    return 1;
                }
                if (mode == 3 && player.flags2 != 2) {
                    return 1;
                }
                script[0] = 7;
                script[2] = 0;
                script[1] = 0;
                script[3] = param1;
                script[4] = param2;
                if (mode > 1) {
                    return 0;
                }
                return mode;
            }
        }
        return -1;
    }

    /**
     * A script is running while its read position [0] is above zero.
     */
    public static final boolean isActive(short[] script) {
        if (script != null && script[0] > 0) {
            return true;
        }
        return false;
    }

    // script layout: [0] read position, [1] delay, [2] repeat count, [3..4] parameters, [5] repeats, [6] mode, then commands
    public final void runScript(int id) {
        // Runs the commands of script id that are due. [1] counts frames; when a decrement takes
        // it to -1, the next command is read as command, delay and arguments, and the delay is
        // stored back. So a delay of 0 runs the following command in the same frame, and a delay
        // of 10 runs it ten frames later. At the end the repeat count rises; once it reaches a
        // positive [5] the script stops, otherwise it restarts at 7.
        if (id == skippedScript) {
            return;
        }
        boolean stepped = false;
        short[] script;
        if ((script = scripts[id]) != null && script[0] > 0) {
            while (--script[1] == -1) {
                stepped = true;
                // Any command step drops a non-blocking message.
                if (messageNonBlocking) {
                    messageLines = null;
                    messageNonBlocking = false;
                }
                if (script[0] == script.length) {
                    if (++script[2] >= script[5] && script[5] > 0) {
                        script[0] = 0;
                        // A finished win or lose script ends the level; the ids are cleared first,
                        // so showResults does not start the script again.
                        if (id == winCutscene || id == loseCutscene) {
                            boolean won = id == winCutscene;
                            winCutscene = -1;
                            loseCutscene = -1;
                            showResults(won);
                        }
                        return;
                    }
                    script[0] = 7;
                    script[1] = 0;
                }
                short command = script[script[0]++];
                script[1] = script[script[0]++];
                // Every command resets the camera speed, so a speed set by command 0 or 1 lasts
                // only until the next command.
                cameraSpeed = 6;
                switch (command) {
                    case 0:
                        cameraFollowsPlayer = false;
                        cameraTargetX = script[script[0]++];
                        cameraTargetY = script[script[0]++];
                        cameraSpeed = script[script[0]++];
                        // A pan with speed 0 or less, or any pan while skipping, jumps straight to
                        // the target.
                        if (cameraSpeed > 0 && !skipping) {
                            break;
                        }
                        cameraSpeed = Integer.MAX_VALUE;
                        this.cameraX = cameraTargetX;
                        cameraY = cameraTargetY;
                        break;
                    case 1:
                        cameraFollowsPlayer = true;
                        if (!skipping) {
                            cameraSpeed = script[script[0]++];
                            if (cameraSpeed <= 0) {
                                cameraSpeed = Integer.MAX_VALUE;
                            }
                            break;
                        }
                        // While skipping, the speed argument is stepped over and the camera jumps
                        // to the player.
                        script[0]++;
                        cameraTargetX = this.cameraX = player.x;
                        cameraTargetY = cameraY = player.y;
                        break;
                    case 2:
                        // A cutscene stops the player and releases any pressed key.
                        if (keyPressed || player.velX != 0 || player.velY != 0) {
                            if (keyPressed) {
                                onKeyReleased(pressedKey);
                            }
                            player.setVelocity(0, 0);
                            player.idle = true;
                            player.deployState = 0;
                        }
                        cutscene = true;
                        curtainHeight = 20;
                        break;
                    case 3:
                        cutscene = false;
                        curtainHeight = 20;
                        // Keys held through the cutscene are forgotten.
                        heldActions = 0;
                        if (skipping) {
                            skipping = false;
                        }
                        break;
                    case 4:
                        {
                            // Parameters of -1 keep a lose script from being wrapped again.
                            triggerCutscene(script[script[0]++], (short) -1, (short) -1);
                            break;
                        }
                    case 5:
                        activateUnit(script[script[0]++], script[script[0]++]);
                        break;
                    case 6:
                        {
                            // While skipping, messages are dropped except in win and lose scripts;
                            // the text and blocking arguments are stepped over.
                            if (skipping && command != 34 && id != winCutscene && id != loseCutscene) {
                                script[0] += 2;
                                break;
                            }
                            playerSpeed = 0;
                            messageScroll = 0;
                            messageHeight = -1;
                            short text = script[script[0]++];
                            messageLines = MenuScreen.wrapText(GameScreen.hintTexts[text], viewWidth - (textMargin << 1), 2);
                            messageStyle = 1;
                            // Argument 0 makes the message blocking and 1 makes it non-blocking;
                            // other values keep the earlier setting.
                            switch (script[script[0]++]) {
                                case 0:
                                    messageNonBlocking = false;
                                    break;
                                case 1:
                                    messageNonBlocking = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 7:
                        showResults(true);
                        break;
                    case 8:
                        map.setTile(script[script[0]++], script[script[0]++], script[script[0]++]);
                        break;
                    case 10:
                        {
                            short dx = script[script[0]++];
                            short dy = script[script[0]++];
                            short target = script[script[0]++];
                            Unit2 unit = null;
                            // A target below 0 is friend -target - 1, one below enemiesLeft is an
                            // enemy, and 1000 plus n is other unit n.
                            if (target < 0) {
                                unit = friendUnits[-target - 1];
                            } else if (target < enemiesLeft) {
                                unit = enemyUnits[target];
                            } else if (target - 1000 >= 0 && target - 1000 < this.otherUnitCount) {
                                unit = otherUnits[target - 1000];
                            }
                            if (unit != null) {
                                short steps;
                                // The move lasts this command's own delay in frames; with a delay
                                // of 0 and a target of 100 or more, it lasts 1024. Example: delay
                                // 20 and dx 2 move the unit 40 pixels.
                                if ((steps = script[1]) == 0 && target >= 100) {
                                    steps = 1024;
                                }
                                // While skipping, the unit jumps to the end point at once.
                                if (skipping) {
                                    unit.x += steps * dx;
                                    unit.y += steps * dy;
                                    unit.xFixed = unit.x << 14;
                                    unit.yFixed = unit.y << 14;
                                    break;
                                }
                                unit.setVelocity(dx << 14, dy << 14);
                                // The end point is kept in offsetX and offsetY so that onKeyPressed can
                                // jump the unit there when the cutscene is skipped.
                                unit.offsetX = (short) (unit.x + steps * dx);
                                unit.offsetY = (short) (unit.y + steps * dy);
                            }
                            break;
                        }
                    case 12:
                        {
                            short weapon = script[script[0]++];
                            short amount = script[script[0]++];
                            // Ammo goes only to a player with a positive preferredB and a weapon
                            // entry other than -1; currentAmmo then shows that weapon's total.
                            if (player.preferredB > 0 && player.ammo[weapon] != -1) {
                                player.ammo[weapon] += amount;
                                player.currentAmmo = player.ammo[weapon];
                                if (weapon == player.unitType) {
                                    redraw = true;
                                }
                                GMIDlet.playSound(12);
                            }
                            break;
                        }
                    case 13:
                        {
                            short points = script[script[0]++];
                            GMIDlet.playSound(11);
                            addScore(points);
                            break;
                        }
                    case 15:
                    case 33:
                        {
                            Sprite sprite;
                            if (command == 15) {
                                sprite = backSprites[script[script[0]++]];
                            } else {
                                sprite = frontSprites[script[script[0]++]];
                            }
                            if (sprite != null) {
                                sprite.alive = false;
                                sprite.deactivate();
                            }
                            break;
                        }
                    case 17:
                        {
                            short amount;
                            // An amount of 0 or less heals fully; other amounts are capped at max
                            // health.
                            if ((amount = script[script[0]++]) <= 0) {
                                player.health = player.maxHealth;
                            } else {
                                player.health += amount;
                                if (player.health > player.maxHealth) {
                                    player.health = player.maxHealth;
                                }
                            }
                            redraw = true;
                            GMIDlet.playSound(6);
                            break;
                        }
                    case 20:
                        {
                            // Appends the given number of bytes to entity path path, one byte
                            // taken from each following short.
                            short path = script[script[0]++];
                            int length;
                            byte[] extended = new byte[(length = map.entityPaths[path].length) + script[script[0]++]];
                            System.arraycopy(map.entityPaths[path], 0, extended, 0, length);
                            for (int i3 = length; i3 < extended.length; i3++) {
                                extended[i3] = (byte) script[script[0]++];
                            }
                            map.entityPaths[path] = extended;
                            break;
                        }
                    case 22:
                        // The argument is the number of paints until the gauge is empty.
                        gaugeDecay = 81920 / script[script[0]++];
                        this.gaugeValue = 81920;
                        break;
                    case 25:
                        {
                            short first = script[script[0]++];
                            short second = script[script[0]++];
                            map.removeObject(first, second);
                            break;
                        }
                    case 27:
                    case 32:
                        {
                            Sprite sprite;
                            if (command == 27) {
                                sprite = backSprites[script[script[0]++]];
                            } else {
                                sprite = frontSprites[script[script[0]++]];
                            }
                            if (sprite != null) {
                                sprite.activate();
                                sprite.alive = true;
                                int anim;
                                if ((anim = sprite.animIndex) < 0) {
                                    anim = 0;
                                }
                                int result = sprite.setAnimation(anim, false);
                                // While skipping, a sprite whose animation call returns more than
                                // 0 is hidden again at once.
                                if (skipping && result > 0) {
                                    sprite.stopCurrentAnim();
                                    sprite.alive = false;
                                    sprite.deactivate();
                                }
                            }
                            break;
                        }
                    case 28:
                        countdown = script[script[0]++];
                        break;
                    case 29:
                        // Only reaching exactly 0 wins; a counter that is already below 0 never
                        // does.
                        if (--countdown == 0) {
                            showResults(true);
                        }
                        break;
                    case 30:
                        showResults(false);
                        break;
                    case 31:
                        overlayImages[overlayCount++] = script[script[0]++];
                        overlayImages[overlayCount++] = script[script[0]++];
                        overlayImages[overlayCount++] = script[script[0]++];
                        break;
                    case 34:
                        {
                            short nameIndex = script[script[0]++];
                            levelName = GameScreen.menuTexts[nameIndex];
                            break;
                        }
                    case 35:
                        {
                            if ((player.flags2 & 8) != 0) {
                                script[0] = 0;
                                break;
                            }
                            // Marks the slot given by the argument as near the player, unless the
                            // player is in a vehicle or the slot is held; the script then stops.
                            nearItem = script[script[0]];
                            if ((itemSpecs[nearItem] & 0xc00000) != 0) {
                                nearItem = -1;
                            }
                            script[0] = 0;
                            break;
                        }
                    case 36:
                        // A non-zero argument shows all enemies until the command runs again with
                        // 0.
                        revealAll = script[script[0]++];
                        break;
                    case 37:
                        setFriendState(script[script[0]++], script[script[0]++]);
                        break;
                    case 39:
                        this.otherUnitCount = 0;
                        break;
                    case 40:
                        {
                            Sprite sprite = frontSprites[script[script[0]++]];
                            short offsetX = script[script[0]++];
                            short offsetY = script[script[0]++];
                            if (sprite != null) {
                                sprite.activate();
                                sprite.alive = true;
                                // Shows front sprite n at an offset from the player and keeps both
                                // offsets packed in packedOffset.
                                sprite.packedOffset = offsetX << 16 | offsetY & 0xffff;
                                sprite.x = player.x + offsetX;
                                sprite.y = player.y + offsetY;
                                sprite.velX = 0;
                                sprite.velY = 0;
                            }
                            break;
                        }
                    case 41:
                        {
                            short first = script[script[0]++];
                            short second = script[script[0]++];
                            // The link is removed in both orders so neither side keeps it.
                            map.removeLink(first, second);
                            map.removeLink(second, first);
                            break;
                        }
                    default:
                        break;
                }
                // While skipping, the delay is zeroed so the loop keeps running commands within
                // this frame.
                if (skipping) {
                    script[1] = 0;
                }
            }
            // When skipping and no command was due, the delay is zeroed so the next frame runs
            // one.
            if (skipping && !stepped) {
                script[1] = 0;
            }
        }
    }

    /**
     * Maps a key code to action bits. The four directions give 1, 2, 4 and 8, from GMIDlet.buffer
     * or the number pad, with 1, 3, 7 and 9 giving two bits for the diagonals. Use (buffer 3 or 4,
     * or 5) gives 16, * (switch unit) 32 and # (fire or heal) 64. The buffer[12] key gives 128, or
     * 256 during an alert, and 0 gives 512; other keys give 0.
     */
    public final int keyToAction(int key) {
        if (key == GMIDlet.buffer[9]) {
            return 8;
        }
        if (key == GMIDlet.buffer[10]) {
            return 2;
        }
        if (key == GMIDlet.buffer[7]) {
            return 1;
        }
        if (key == GMIDlet.buffer[8]) {
            return 4;
        }
        if (key != GMIDlet.buffer[3] && key != GMIDlet.buffer[4]) {
            if (key == GMIDlet.buffer[12]) {
                if (alertTimer > 0 && !cutscene) {
                    return 256;
                }
                return 128;
            }
            switch (key) {
                case Canvas.KEY_POUND:
                    return 64;
                case Canvas.KEY_STAR:
                    return 32;
                case Canvas.KEY_NUM0:
                    return 512;
                case Canvas.KEY_NUM1:
                    return 9;
                case Canvas.KEY_NUM2:
                    return 1;
                case Canvas.KEY_NUM3:
                    return 3;
                case Canvas.KEY_NUM4:
                    return 8;
                case Canvas.KEY_NUM5:
                    return 16;
                case Canvas.KEY_NUM6:
                    return 2;
                case Canvas.KEY_NUM7:
                    return 12;
                case Canvas.KEY_NUM8:
                    return 4;
                case Canvas.KEY_NUM9:
                    return 6;
                default:
                    return 0;
            }
        }
        return 16;
    }

    /**
     * Reads in the order writeState writes. The first short, returned as the version, is what
     * writeState stores as mode, and info[0] gets the level name.
     */
    public static final int readHeader(DataInputStream stream, String[] info) throws IOException {
        // The two skipped bytes are the game type and stage, the long is the total time and the
        // first string is the level prefix; info needs room for two entries.
        short version = stream.readShort();
        long savedScore = stream.readLong();
        stream.readByte();
        stream.readByte();
        stream.readLong();
        stream.readUTF();
        info[0] = stream.readUTF();
        info[1] = new StringBuffer().append(GameScreen.texts[22]).append(": ").append(savedScore).toString();
        return version;
    }

    /**
     * Restores the progress fields in the order writeState writes them; the two level strings
     * after them are left unread.
     */
    public static final void readState(DataInputStream stream) throws IOException {
        // With no stream, only totalTime is set, to now.
        if (stream == null) {
            GameScreen.totalTime = System.currentTimeMillis();
            return;
        }
        GameScreen.mode = stream.readShort();
        GameScreen.stageCompletionTime = stream.readLong();
        GameScreen.gameType = stream.readByte();
        GameScreen.currentStage = stream.readByte();
        GameScreen.totalTime = stream.readLong();
    }

    /**
     * Writes mode, stage completion time, game type, stage and total time, then the level prefix
     * and name for readHeader to show.
     */
    public static final void writeState(DataOutputStream stream) throws IOException {
        int nameIndex = (GameScreen.levelTable[GameScreen.gameType * 2] + GameScreen.currentStage) * 2 + 1;
        stream.writeShort(GameScreen.mode);
        stream.writeLong(GameScreen.stageCompletionTime);
        stream.writeByte(GameScreen.gameType);
        stream.writeByte(GameScreen.currentStage);
        stream.writeLong(GameScreen.totalTime);
        stream.writeUTF(GameScreen.levelTexts[0]);
        stream.writeUTF(GameScreen.levelTexts[nameIndex]);
    }

    /**
     * Reacts to a unit in state 3 or 4. In state 3, the unit's bullet is in tag: the hit is
     * resolved, and the bullet plays its hit animation or is deactivated, while class 1 bullets
     * stay as the carried item. Player-side units then return to state 2 and carry out a queued
     * exit (deployState 5) or shot (deployState 6); enemies choose their next move. State 4
     * handles deaths.
     */
    public final void handleEvent(Sprite sprite) {
        if (sprite instanceof Unit2) {
            Unit2 unit;
            events: switch ((unit = (Unit2) sprite).state) {
                case 3:
                    {
                        Sprite bullet;
                        if ((bullet = (Sprite) unit.tag) == null) {
                            System.out.println(new StringBuffer()
                                    .append("!ERROR!: path ended:ST_FIRE no bullet? player=").append(player).toString());
                            return;
                        }
                        int weapon = bullet.value;
                        byte weaponClass;
                        // Class 1 bullets are not resolved here.
                        if ((weaponClass = Unit2.unitClass[weapon]) != 1) {
                            resolveHit(unit);
                        }
                        byte hitAnim;
                        // The weapon's retreatTime entry is the bullet's hit animation; a negative
                        // value deactivates the bullet.
                        if ((hitAnim = Unit2.retreatTime[weapon]) >= 0) {
                            bullet.alive = true;
                            bullet.timer = 0;
                            bullet.activate();
                            bullet.setAnimFrame(hitAnim, 0);
                        } else {
                            bullet.active = false;
                        }
                        if (weaponClass != 1) {
                            unit.tag = null;
                            if (hitAnim >= 0) {
                                bullet.setAnimation(hitAnim, false);
                            }
                        } else {
                            bullet.setAnimFrame(Unit2.retreatTime[weapon], 0);
                            Unit2.carriedItem = bullet;
                        }
                        // Classes 1, 3 and 6 give a 12-frame shake with a sound; class 5 gives a
                        // 4-frame shake.
                        if (weaponClass != 3 && weaponClass != 1 && weaponClass != 6) {
                            if (weaponClass == 5) {
                                shakeTimer = 4;
                            }
                        } else {
                            GMIDlet.playSound(14);
                            shakeTimer = 12;
                        }
                        if (unit.player) {
                            if (unit.state != 4) {
                                unit.state = 2;
                                unit.setAnimFrame(0 + Sprite.mapDirection(unit.direction), 0);
                                if (unit.deployState == 5) {
                                    if (exitVehicle(unit, unit == player)) {
                                        unit.deployState = 0;
                                        return;
                                    }
                                    break;
                                }
                                if (unit.deployState == 6) {
                                    fire(unit, 3000);
                                    unit.deployState = 0;
                                    return;
                                }
                            }
                            break;
                        }
                        unit.chooseMove();
                        break;
                    }
                case 4:
                    // A player-side unit that is no longer engaged is gone. The level is lost if
                    // it was the key friend, if a score target is set, or if it was the player and
                    // no one else can take over. One still engaged is returned to the start
                    // position with 15 frames of invulnerability.
                    if (unit.player) {
                        if (!unit.isEngaged()) {
                            unit.alive = false;
                            if (loseTargetFriend >= 0 && friendUnits[loseTargetFriend] == unit || targetScore != 0) {
                                showResults(false);
                                return;
                            }
                            if (player == unit && !switchPlayer()) {
                                showResults(false);
                                return;
                            }
                            break;
                        }
                        System.out.println("ZOMBIE detected!!!!!");
                        redraw = true;
                        invulnerable = true;
                        invulnerableTimer = 15;
                        unit.x = startX;
                        unit.xFixed = startX << 14;
                        unit.y = startY;
                        unit.yFixed = startY << 14;
                        unit.state = 2;
                        return;
                    }
                    // An enemy death checks the target enemies first, then the all-killed win.
                    enemiesLeft--;
                    if (winTargetEnemy >= 0 && enemyUnits[winTargetEnemy] == unit) {
                        showResults(true);
                        return;
                    }
                    if (loseTargetEnemy >= 0 && enemyUnits[loseTargetEnemy] == unit) {
                        showResults(false);
                        return;
                    }
                    if (enemiesLeft == 0) {
                        if (winWhenAllKilled) {
                            showResults(true);
                            return;
                        }
                        break;
                    }
                    // bring in the next waiting enemy
                    if (--activeEnemies < maxActiveEnemies) {
                        // Waiting enemies that are dead or not engaged are passed over, and if
                        // none remain the switch ends. activeEnemyCount grows to cover the new
                        // one.
                        Unit2 next;
                        do {
                            if (nextEnemyIndex >= enemyUnits.length) {
                                break events;
                            }
                            next = enemyUnits[nextEnemyIndex];
                            nextEnemyIndex++;
                        } while (!next.alive || !next.isEngaged());
                        next.activate();
                        next.reset();
                        activeEnemies++;
                        if (activeEnemyCount < nextEnemyIndex) {
                            activeEnemyCount = nextEnemyIndex;
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies a finished shot. If the bullet's tag is a Unit2, it is the unit hit, and the
     * bullet's position is relative to it, so it is made absolute first. A direct hit damages only
     * that unit, unless the weapon's radius is 3 or more and the shooter is player-side. In that
     * case, as with a miss by a player-side shooter, the blast hits every active enemy, also
     * friends for class 1 weapons, and map objects too when the damage is 21 or more. Enemy misses
     * do nothing.
     */
    public final void resolveHit(Unit2 unit) {
        Sprite bullet;
        int weapon = (bullet = (Sprite) unit.tag).value;
        int bonus = unit.player ? damageBonus : 2;
        if (bullet.tag != null && bullet.tag instanceof Unit2) {
            Sprite victim = (Unit2) bullet.tag;
            bullet.x += victim.x;
            bullet.y += victim.y;
        }
        bullet.xFixed = bullet.x << 14;
        bullet.yFixed = bullet.y << 14;
        if (bullet.tag != null && bullet.tag instanceof Unit2 && (Unit2.armor[weapon] < 3 || !unit.player)) {
            Unit2 victim;
            if ((victim = (Unit2) bullet.tag).state != 4) {
                applyDamage(victim, computeDamage(victim, bullet, weapon, bonus));
            }
        } else if (unit.player) {
            for (int i2 = activeEnemyCount - 1; i2 >= 0; i2--) {
                Unit2 enemy;
                if ((enemy = enemyUnits[i2]).state != 4) {
                    applyDamage(enemy, computeDamage(enemy, bullet, weapon, bonus));
                }
            }
            if (Unit2.unitClass[weapon] == 1) {
                for (int i2 = friendUnits.length - 1; i2 >= 0; i2--) {
                    Unit2 friend;
                    if ((friend = friendUnits[i2]).state != 4) {
                        applyDamage(friend, computeDamage(friend, bullet, weapon, 0));
                    }
                }
            }
            if (Unit2.fireRate[weapon] >= 21) {
                map.findObject(bullet.x, bullet.y, true);
            }
        }
        bullet.tag = null;
    }

    /**
     * Blast falloff by squared distance from the bullet, with Unit2.armor as the radius and
     * Unit2.fireRate as the base damage. Under a tenth of r² the unit takes full damage plus
     * bonus, under four tenths four fifths, under r² seven tenths, and beyond that nothing.
     * Example with radius 20, damage 10 and bonus 2: 12 at 5 pixels, 9 at 10, 8 at 15 and 0 at 20.
     */
    private final int computeDamage(Unit2 unit, Sprite bullet, int weapon, int bonus) {
        int distance = unit.distanceSquared(bullet);
        byte radius = Unit2.armor[weapon];
        byte damage = Unit2.fireRate[weapon];
        int radiusSquared = radius * radius;
        if (distance < radiusSquared) {
            int scaled;
            if ((scaled = distance * 10) < radiusSquared) {
                return damage + bonus;
            }
            if (scaled < radiusSquared << 2) {
                // damage + bonus << 2 shifts the whole sum, since + binds tighter than <<.
                return (damage + bonus << 2) / 5;
            }
            return (damage + bonus) * 7 / 10;
        }
        return 0;
    }

    /**
     * Any change in score can end the level once a target score is set and reached.
     */
    public final void addScore(int points) {
        score += (long) points;
        if (targetScore != 0 && score >= targetScore) {
            showResults(true);
        }
    }
}
