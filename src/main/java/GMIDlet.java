/*
 * Runs the MIDlet lifecycle and provides static services that the rest of the game calls: loading
 * images, sounds, fonts and a palette table from DataInputStreams, drawing stored images, digit
 * strips and bitmap text onto the shared graphics, and playing audio. The loaders fill static
 * tables (images and imageFlags, sounds, the font arrays, paletteData), and the drawing and sound
 * helpers later index those tables by id. So allocateImages must run before images are stored, and
 * loadFont must run before drawText or measureText give results. Only one Player is kept:
 * playSound stops it before starting another, and stopSound and the volume option of
 * setSoundOption act on it. startApp creates the GameScreen once, and pause and destroy notify
 * that screen.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main MIDP entry point.
 * Owns the GameScreen, holds shared renderer state (images, fonts, sound),
 * and exposes static helpers used throughout the game.
 */
public final class GMIDlet extends MIDlet implements PlayerListener
{
    // Renderer state shared with GameScreen and other systems.
    public static final byte[]     buffer = new byte[15];
    /**
     * Every draw helper in this class renders through this field, and none of them assigns it, so
     * it must be set before the first draw call.
     */
    public static Graphics         graphics;
    private static Display         display;
    private static GameScreen      screen;
    // Decoded stored images and option flags describing how each one is laid out.
    public static int imageCount   = Integer.MAX_VALUE; // set by allocateImages()
    /**
     * Set by startApp; playSound registers it as the listener of each new Player.
     */
    private static GMIDlet instance;
    public static Image[]          images;
    /**
     * Parallel to images and written by loadImageFrames at the record's first slot: the low bits
     * hold the frame count, bit 8 + n marks frame n as decoded, and 128 marks header bit 2.
     */
    public static short[]          imageFlags;
    // Sound settings and loaded audio cues used for playback control.
    public static final byte[] volumeLevels = {0x21, 0x42, 0x64};

    // soundFlags layout:
    // bits 0-1 volume level (0 = sound off).
    public static byte             soundFlags     = 0xD;
    /**
     * Indexed by sound id. Each entry is null, a byte[] clip whose last byte indexes mimeTypes, or
     * a short[3] tone of note, duration and volume. The same object may fill several slots.
     */
    public static Object[]         sounds;
    /**
     * Looked up by the last byte of a clip and prefixed with "audio/" to form the content type
     * given to Manager.createPlayer.
     */
    private static final String[]  mimeTypes      = {"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};
    /**
     * The single active Player, or null; only playSound assigns it and only stopSound clears it.
     */
    private static Player          player;
    /**
     * Id of the clip owned by player, or -1 when stopSound has run or nothing has started yet.
     */
    public static int              currentSound  = -1;
    // Bitmap-font tables and text-layout metadata cached by loadFont().
    private static String          charSource;
    /**
     * Same length and index as charSource: the character at index i replaces charSource's
     * character at index i.
     */
    private static String          charTarget;
    private static byte[]          accentTypes;
    private static Image[]         fontImages;
    private static String[]        fontChars;
    /**
     * Fixed glyph width of each font, or -1 when that font's widths come from glyphWidths.
     */
    private static byte[]          charWidths;
    private static byte[]          charHeights;
    private static byte[]          charOffsets;
    private static byte[]          fontAscents;
    private static byte[]          fontDescents;
    private static boolean[]       fontFlags;
    /**
     * Per-font variable glyph widths in strip order, or null for fixed-width fonts; the last
     * entries describe the accent cells at the right end of the strip.
     */
    private static byte[][]        glyphWidths;
    private static boolean[]       boldFlags;
    /**
     * Per-font pixel gap added after each glyph and each space.
     */
    public static byte[]           charSpacing;
    // Extra blobs read by loadFont() and loadPalette().
    public static byte[]           extraData;
    /**
     * Overwritten by directive tag 4 in loadFont, so the last font that carries that tag sets it.
     */
    public static byte             formatVersion = 3;
    /**
     * Filled by loadPalette as 5-byte entries: 4 bytes read from the stream and then one computed
     * byte.
     */
    public static byte[]           paletteData;

    public final void startApp() throws MIDletStateChangeException
    {
        instance = this;
        // Only the first start builds the screen; resuming after pauseApp keeps it and shows it again.
        // releaseDisplay clears display, so a later start rebuilds it.
        if (display == null)
        {
            display = Display.getDisplay(this);
            screen = new GameScreen(this);
            screen.setFullScreenMode(true);
            screen.start();
        }
        else
        {
            screen.showNotify();
        }
    }

    /**
     * Only forwards to the screen's hideNotify; the display and the player are left as they are.
     */
    public final void pauseApp()
    {
        if (screen != null)
        {
            screen.hideNotify();
        }
    }

    public final void destroyApp(boolean flag)
    {
        releaseDisplay();
    }

    /**
     * Needs the screen created by startApp; without it, the screen.phase write throws a
     * NullPointerException. Clearing display makes the next startApp build a new GameScreen, and
     * stopSound releases any active player.
     */
    public final void releaseDisplay()
    {
        display = null;
        screen.phase = -1;
        stopSound();
    }

    /**
     * Reads a signed short count, then that many modified-UTF strings. A count of 0 returns an
     * empty array, and a negative count makes the array allocation throw.
     */
    public static final String[] readStringArray(DataInputStream dataInputStream) throws IOException
    {
        String[] strings = new String[dataInputStream.readShort()];
        for (int i = 0; i < strings.length; i++)
        {
            strings[i] = dataInputStream.readUTF();
        }
        return strings;
    }

    /**
     * imageCount records the first storedCount slots, and extraCount more slots follow. Both
     * arrays are replaced, dropping any earlier images.
     */
    public static final void allocateImages(int storedCount, int extraCount)
    {
        imageCount = storedCount;
        images = new Image[storedCount + extraCount];
        imageFlags = new short[images.length];
    }

    /**
     * Throws a NullPointerException if the slot has not been loaded yet.
     */
    public static final int getImageWidth(int imageId)
    {
        return images[imageId].getWidth();
    }

    public static final int getImageHeight(int imageId)
    {
        return images[imageId].getHeight();
    }

    /**
     * Reads one image record: a header byte, a base encoded image and, when header bit 2 is set, a
     * frame count followed by per-frame deltas. A negative requestedFrame decodes every frame;
     * otherwise only frame requestedFrame is decoded and the rest are skipped, so the stream always
     * ends after the whole record.
     */
    public static final void loadImageFrames(DataInputStream dataInputStream, int imageId, int requestedFrame, boolean useFrameSlot) throws IOException
    {
        short packedFlags = 0;
        Image image = null;
        // Header bit 1 (value 2) marks a multi-frame record, and header bit 2 (value 4) sets flag
        // 128 further on.
        byte header = dataInputStream.readByte();
        short length = dataInputStream.readShort();
        boolean isSingle = false;
        // A single-image record has no frame count or deltas, so any requested frame is treated as
        // frame 0.
        if ((header & 2) == 0)
        {
            isSingle = true;
            requestedFrame = 0;
        }
        // An empty record returns before the frame count is read and before imageFlags is touched,
        // so the slot keeps its earlier flags.
        if (length == 0)
        {
            return;
        }
        byte[] imageData = new byte[length];
        dataInputStream.readFully(imageData);
        int frameCount = 1;
        if (!isSingle)
        {
            // Only multi-frame records carry a frame count; frame 0 is the base image and each
            // later frame is a list of byte deltas.
            frameCount = dataInputStream.readShort();
        }
        if (requestedFrame < 0)
        {
            // Decode every frame into consecutive image slots.
            int imageIndex = imageId;
            byte[] frameBuffer = new byte[imageData.length];
            for (int frameIndex = 0; frameIndex < frameCount; frameIndex++)
            {
                // Shifts by 8 + frameIndex because + binds tighter than <<, so frame 2 sets bit
                // 10.
                packedFlags |= (short)(1 << 8 + frameIndex);
                // Each frame starts again from the base bytes, so deltas are relative to frame 0
                // and not to the previous frame.
                System.arraycopy(imageData, 0, frameBuffer, 0, imageData.length);
                if (frameIndex > 0)
                {
                    int deltaCount;
                    // A delta count byte of 0 means the real count follows as a short; for
                    // example, 300 deltas are stored as 0 and then 300.
                    if ((deltaCount = Sprite.unsignedByte(dataInputStream.readByte())) == 0)
                    {
                        deltaCount = dataInputStream.readShort();
                    }
                    for (int deltaIndex = 0; deltaIndex < deltaCount; deltaIndex++)
                    {
                        // Each delta is a short byte offset into the encoded image followed by the
                        // new byte, 3 bytes in all.
                        frameBuffer[dataInputStream.readShort()] = dataInputStream.readByte();
                    }
                }
                // A slot that is already filled is kept, but its deltas have still been read, so
                // the stream position stays correct.
                if (images[imageIndex] == null)
                {
                    image = Image.createImage(frameBuffer, 0, frameBuffer.length);
                    images[imageIndex] = image;
                    try
                    {
                        // Pauses 50 ms after each decode, as every image and font loader here
                        // does.
                        Thread.sleep(50L);
                    }
                    catch (InterruptedException ignored)
                    {
                    }
                }
                imageIndex++;
            }
        }
        else
        {
            // Skip the deltas before the requested frame, then apply its delta to the base image.
            if (requestedFrame > 0)
            {
                for (int frameIndex = 1; frameIndex < requestedFrame; frameIndex++)
                {
                    int deltaCount;
                    if ((deltaCount = Sprite.unsignedByte(dataInputStream.readByte())) == 0)
                    {
                        deltaCount = dataInputStream.readShort();
                    }
                    // Skipping deltaCount * 3 bytes passes a whole delta list without applying it.
                    dataInputStream.skipBytes(deltaCount * 3);
                }
                int deltaCount;
                if ((deltaCount = Sprite.unsignedByte(dataInputStream.readByte())) == 0)
                {
                    deltaCount = dataInputStream.readShort();
                }
                for (int deltaIndex = 0; deltaIndex < deltaCount; deltaIndex++)
                {
                    // Applies the requested frame's deltas straight to imageData, since the base
                    // bytes are not needed after this.
                    imageData[dataInputStream.readShort()] = dataInputStream.readByte();
                }
            }
            packedFlags |= (short)(1 << 8 + requestedFrame);
            // With useFrameSlot set the frame goes to slot imageId + requestedFrame; otherwise it
            // goes to slot imageId.
            if (useFrameSlot && images[imageId + requestedFrame] == null || !useFrameSlot && images[imageId] == null)
            {
                image = Image.createImage(imageData, 0, imageData.length);
                try
                {
                    Thread.sleep(50L);
                }
                catch (InterruptedException ignored)
                {
                }
                if (useFrameSlot)
                {
                    images[imageId + requestedFrame] = image;
                }
                else
                {
                    images[imageId] = image;
                }
            }
            // Consumes the deltas of the frames after the requested one so that the next record
            // starts at the right place.
            for (int frameIndex = requestedFrame + 1; frameIndex < frameCount; frameIndex++)
            {
                int deltaCount;
                if ((deltaCount = Sprite.unsignedByte(dataInputStream.readByte())) == 0)
                {
                    deltaCount = dataInputStream.readShort();
                }
                dataInputStream.skipBytes(deltaCount * 3);
            }
        }
        // The frame count goes in the low bits and the decoded-frame bits are ORed above it. For
        // example, decoding all 3 frames gives 0x0703.
        imageFlags[imageId] = (short)frameCount;
        imageFlags[imageId] |= packedFlags;
        if ((header & 4) != 0)
        {
            imageFlags[imageId] |= 128;
        }
    }

    /**
     * Reads one length-prefixed encoded image, skipping a leading byte when skipHeader is set. A
     * negative imageId only returns the image. Otherwise slot imageId is cleared first, so a
     * non-positive length leaves it null and returns null.
     */
    public static final Image loadImage(DataInputStream dataInputStream, int imageId, boolean skipHeader) throws IOException
    {
        // Returns null when the length is not positive, whether or not a slot was cleared.
        Image image = null;
        if (imageId >= 0)
        {
            images[imageId] = null;
        }
        if (skipHeader)
        {
            // Discards the header byte that loadImageFrames would interpret.
            dataInputStream.readByte();
        }
        short length;
        if ((length = dataInputStream.readShort()) > 0)
        {
            byte[] imageData = new byte[length];
            dataInputStream.readFully(imageData, 0, length);
            image = Image.createImage(imageData, 0, length);
            try
            {
                Thread.sleep(50L);
            }
            catch (InterruptedException ignored)
            {
            }
            if (imageId >= 0)
            {
                images[imageId] = image;
            }
        }
        return image;
    }

    /**
     * Both draw helpers pass the anchor straight through to Graphics.drawImage.
     */
    public static final void drawImage(Image image, int x, int y, int anchor)
    {
        graphics.drawImage(image, x, y, anchor);
    }

    public static final void drawStoredImage(int imageId, int x, int y, int anchor)
    {
        graphics.drawImage(images[imageId], x, y, anchor);
    }

    /**
     * Splits the image into a frameCols by frameRows grid and draws cell (frameCol, frameRow)
     * top-left at x, y. Pixels left over by the integer division are never drawn. Example: a
     * 110x20 image with 11 columns, 1 row and frameCol 3 draws the 10x20 cell starting at x 30.
     */
    public static final void drawImageRegion(int imageId, int x, int y, int frameCols, int frameRows, int frameCol, int frameRow)
    {
        Image image;
        // Integer division: a 105-pixel-wide image split into 10 columns gives 10-pixel cells, and
        // the last 5 pixels are never drawn.
        int frameWidth = (image = images[imageId]).getWidth() / frameCols;
        int frameHeight = image.getHeight() / frameRows;
        graphics.drawRegion(image, frameCol * frameWidth, frameRow * frameHeight, frameWidth, frameHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws digitCount digits from the right, using an image strip of 11 cells in which cells 0-9
     * are the digits and cell 10 is used for every other position. The rightmost digit ends at x.
     * A zero value shows one 0, or zeros in every position when allowLeadingZeros is set, and a
     * negative value shows cell 10 in every position.
     */
    public static final void drawNumber(int imageId, int value, int digitCount, int x, int y, int digitGap, boolean allowLeadingZeros)
    {
        // The strip holds 11 equal cells, so a 110-pixel-wide strip gives 10-pixel digits.
        int digitWidth = getImageWidth(imageId) / 11;
        int currentX = x - digitWidth;
        for (int index = 0; index < digitCount; index++)
        {
            // Cell 10 is the default for positions past the last significant digit.
            int digitValue = 10;
            if (value > 0)
            {
                digitValue = value % 10;
            }
            else if (value == 0 && (allowLeadingZeros || index == 0))
            {
                digitValue = 0;
            }
            drawImageRegion(imageId, currentX, y, 11, 1, digitValue, 0);
            // Every third digit gets a wider gap of 3 * digitGap. With 10-pixel digits, x 100 and
            // gap 1, the digits start at 90, 79 and 68, and the fourth starts at 55.
            currentX -= digitWidth + ((index + 1 > 0 && (index + 1) % 3 == 0) ? 3 * digitGap : digitGap);
            value /= 10;
        }
    }

    /**
     * mask is a soundFlags mask. Mask 3 is the volume field, and setting is its level 0-3; level 0
     * stops playback. For other masks any nonzero setting sets every masked bit and 0 clears them.
     */
    public static final void setSoundOption(int mask, int setting)
    {
        // Captured before the update so that raising the volume from 0 can start sound 0 below.
        int wasMuted = (soundFlags & 3) == 0 ? 1 : 0;
        if (mask != 3 && setting != 0)
        {
            // Turning a nonzero setting into -1 sets every masked bit in the update that follows.
            setting = -1;
        }
        // Only the masked bits change; for example, mask 3 with setting 2 on flags 0xD gives 0xE.
        soundFlags = (byte)(soundFlags & ~mask | setting & mask);
        if (mask == 3)
        {
            if (setting == 0)
            {
                stopSound();
                return;
            }
            VolumeControl volumeControl;
            if (player != null && player.getState() == Player.STARTED && (volumeControl = (VolumeControl)((Controllable)player).getControl("VolumeControl")) != null)
            {
                // setting 1-3 maps to volumeLevels[setting - 1]. Only a started player is adjusted.
                volumeControl.setLevel(volumeLevels[setting - 1]);
            }
            // When GameScreen.level is null and sound was off before, turning the volume on starts
            // sound 0.
            if (GameScreen.level == null && wasMuted != 0)
            {
                playSound(0);
            }
        }
    }

    /**
     * Mask 3 returns the volume level 0-3; any other mask returns 1 when one of its bits is set
     * and 0 otherwise.
     */
    public static final int getSoundOption(int mask)
    {
        if (mask == 3)
        {
            return mask & soundFlags;
        }
        if ((mask & soundFlags) > 0)
        {
            return 1;
        }
        return 0;
    }

    public static final void stopSound()
    {
        // Each teardown step has its own try, so a failing stop or deallocate still lets close
        // run.
        if (currentSound >= 0 && player != null)
        {
            try
            {
                player.stop();
            }
            catch (Exception ignored)
            {
            }
            try
            {
                player.deallocate();
            }
            catch (Exception ignored)
            {
            }
            try
            {
                player.close();
            }
            catch (Exception ignored)
            {
            }
            player = null;
        }
        // Reset even when there was no player, so the next playSound never treats a stale id as
        // playing.
        currentSound = -1;
    }

    public static final void playSound(int soundId)
    {
        // A volume level of 0 means sound is off, so nothing plays and the current player is left
        // alone.
        if ((soundFlags & 3) == 0)
        {
            return;
        }
        try
        {
            if (sounds == null || soundId < 0 || soundId >= sounds.length || sounds[soundId] == null)
            {
                // Asking for a missing id of 15 or above silences the current sound; missing ids
                // below 15 leave it playing.
                if (soundId >= 15 && currentSound >= 0)
                {
                    stopSound();
                }
                return;
            }
            if (currentSound >= 0 && player != null && player.getState() == Player.STARTED)
            {
                // Ids 0 and 15 and above loop, so asking again for the one already started keeps
                // it running instead of restarting it.
                if (currentSound == soundId && (soundId == 0 || soundId >= 15))
                {
                    return;
                }
            }
            // A clip that has played to its end is closed here too.
            stopSound();
            if (sounds[soundId] instanceof byte[])
            {
                byte[] sound = (byte[])sounds[soundId];
                // The stream leaves out the last byte because that byte indexes mimeTypes and is
                // not audio data.
                InputStream inputStream = new ByteArrayInputStream(sound, 0, sound.length - 1);
                Player newPlayer = null;
                try
                {
                    (newPlayer = Manager.createPlayer(inputStream, "audio/" + mimeTypes[sound[sound.length - 1]])).realize();
                    newPlayer.prefetch();
                    newPlayer.addPlayerListener(instance);
                    // Ids 1-14 play once; id 0 and ids of 15 and above loop forever (-1).
                    newPlayer.setLoopCount(soundId < 15 && soundId != 0 ? 1 : -1);
                    VolumeControl volumeControl;
                    if ((volumeControl = (VolumeControl)((Controllable)newPlayer).getControl("VolumeControl")) != null)
                    {
                        // Volume level 1-3 selects volumeLevels[level - 1], which is 33, 66 or 100
                        // on the VolumeControl scale of 0-100.
                        volumeControl.setLevel(volumeLevels[(soundFlags & 3) - 1]);
                    }
                    newPlayer.start();
                    // currentSound and player are set only after start succeeds, so a failed clip
                    // leaves both cleared by the stopSound above.
                    currentSound = soundId;
                    player = newPlayer;
                }
                catch (Exception ignored)
                {
                    try
                    {
                        // newPlayer is null if createPlayer threw; the NullPointerException that
                        // follows is caught by this inner catch.
                        newPlayer.close();
                    }
                    catch (Exception ignored2)
                    {
                    }
                }
                finally
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
            }
            else
            {
                short[] tone = (short[])sounds[soundId];
                try
                {
                    // Manager.playTone takes the note, the duration in milliseconds and the
                    // volume; tones do not use player or currentSound.
                    Manager.playTone(tone[0], tone[1], tone[2]);
                }
                catch (Exception ignored)
                {
                }
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Reads a count of records into 18 sound slots and replaces any earlier table. Each record is
     * a type byte, its payload, a slot-count short, that many slot id bytes and a trailing short
     * that is ignored. An unknown type ends loading at once, leaving the later records unread.
     */
    public static final void loadSounds(DataInputStream dataInputStream) throws IOException
    {
        sounds = new Object[18];
        Object sound = null;
        for (int i = dataInputStream.readShort(); i-- > 0; )
        {
            try
            {
                byte type;
                switch (type = dataInputStream.readByte())
                {
                    case 4:
                        short length;
                        // A clip is stored as length + 1 bytes, so its last byte is the mimeTypes
                        // index that playSound reads.
                        sound = new byte[(length = dataInputStream.readShort()) + 1];
                        dataInputStream.readFully((byte[])sound);
                        break;
                    case 5:
                        // A tone record stores a note byte, a duration short and a volume byte,
                        // which playSound passes to Manager.playTone.
                        sound = new short[3];
                        ((short[])sound)[0] = dataInputStream.readByte();
                        ((short[])sound)[1] = dataInputStream.readShort();
                        ((short[])sound)[2] = dataInputStream.readByte();
                        break;
                    default:
                        return;
                }
                int slotCount = dataInputStream.readShort();
                while (slotCount-- > 0)
                {
                    // Every listed slot gets the same object, so several ids can play one clip.
                    sounds[dataInputStream.readByte()] = sound;
                }
                dataInputStream.readShort();
            }
            catch (Exception ignored)
            {
            }
        }
    }

    /**
     * Registered on each new player by playSound; events are ignored, so a clip that has finished
     * is released only by the next stopSound or playSound.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
    }

    /**
     * Reads the accent tables (charSource maps to charTarget, and accentTypes gives each entry's
     * accent type) and an ignored short. Then, for each font, it reads an encoded strip image, the
     * font's extra symbols and a tagged directive list. Tags 3 and 4 set shared fields, so the
     * last font read wins. Unknown tags consume no payload.
     */
    public static final void loadFont(DataInputStream dataInputStream) throws IOException
    {
        int bytesRead = 0;
        charSource = dataInputStream.readUTF();
        charTarget = dataInputStream.readUTF();
        accentTypes = new byte[dataInputStream.readShort()];
        dataInputStream.readFully(accentTypes, 0, accentTypes.length);
        // This short is read and not used.
        dataInputStream.readShort();
        fontImages = new Image[dataInputStream.readShort()];
        fontChars = new String[fontImages.length];
        charHeights = new byte[fontImages.length];
        charWidths = new byte[fontImages.length];
        charOffsets = new byte[fontImages.length];
        fontAscents = new byte[fontImages.length];
        fontDescents = new byte[fontImages.length];
        boldFlags = new boolean[fontImages.length];
        fontFlags = new boolean[fontImages.length];
        glyphWidths = new byte[fontImages.length][];
        charSpacing = new byte[fontImages.length];
        for (int fontIndex = 0; fontIndex < fontImages.length; fontIndex++)
        {
            byte[] imageData = new byte[dataInputStream.readShort()];
            dataInputStream.readFully(imageData);
            // Each font is one horizontal image strip: capitals, then lowercase letters unless the
            // font is bold, then fontChars symbols, then accent cells at the right end.
            fontImages[fontIndex] = Image.createImage(imageData, 0, imageData.length);
            try
            {
                Thread.sleep(50L);
            }
            catch (InterruptedException ignored)
            {
            }
            fontChars[fontIndex] = dataInputStream.readUTF();
            int charCount = fontChars[fontIndex].length();
            // Glyph height is the whole strip height, which getFontHeight and drawText use.
            charHeights[fontIndex] = (byte)fontImages[fontIndex].getHeight();
            // These resets give each font its defaults before its directives run.
            boldFlags[fontIndex] = false;
            glyphWidths[fontIndex] = null;
            charSpacing[fontIndex] = 0;
            int directiveCount = dataInputStream.readShort();
            while (--directiveCount >= 0)
            {
                switch (dataInputStream.readByte())
                {
                    case 0:
                        boldFlags[fontIndex] = dataInputStream.readBoolean();
                        break;
                    case 1:
                        glyphWidths[fontIndex] = new byte[dataInputStream.readShort()];
                        dataInputStream.readFully(glyphWidths[fontIndex]);
                        break;
                    case 2:
                        charSpacing[fontIndex] = dataInputStream.readByte();
                        break;
                    case 3:
                        extraData = new byte[dataInputStream.readShort()];
                        dataInputStream.readFully(extraData);
                        break;
                    case 4:
                        formatVersion = dataInputStream.readByte();
                        break;
                    case 5:
                        charOffsets[fontIndex] = dataInputStream.readByte();
                        break;
                    case 6:
                        fontAscents[fontIndex] = dataInputStream.readByte();
                        break;
                    case 7:
                        fontDescents[fontIndex] = dataInputStream.readByte();
                        break;
                    case 8:
                        fontFlags[fontIndex] = dataInputStream.readByte() != 0;
                        break;
                }
            }
            // The fixed width is the strip width divided by the cell count. A non-bold 600-pixel
            // strip with 10 symbols gives 600 / 60 = 10; when glyphWidths exists, -1 marks the
            // font as variable width.
            if (glyphWidths[fontIndex] != null)
            {
                charWidths[fontIndex] = -1;
            }
            else if (boldFlags[fontIndex])
            {
                charWidths[fontIndex] = (byte)(fontImages[fontIndex].getWidth() / (25 + charCount));
            }
            else
            {
                charWidths[fontIndex] = (byte)(fontImages[fontIndex].getWidth() / (50 + charCount));
            }
        }
    }

    public static final void drawText(int fontId, String message, int x, int y, int anchor)
    {
        // Without fonts, or with an out-of-range fontId, nothing is drawn.
        if (fontImages == null || fontId >= fontImages.length)
        {
            return;
        }
        byte ascent = fontAscents[fontId];
        byte descent = fontDescents[fontId];
        boolean bold = boldFlags[fontId];
        byte glyphHeight = charHeights[fontId];
        byte glyphWidth = charWidths[fontId];
        int colorIndex = 0;
        if (glyphWidth == -1)
        {
            // A variable-width font uses its first glyph width as the advance for spaces.
            glyphWidth = glyphWidths[fontId][0];
        }
        byte defaultWidth = glyphWidth;
        if ((anchor & Graphics.RIGHT) != 0)
        {
            // Right and centre anchors move x left by the measured width, so the text must be
            // measured with the same font.
            x -= measureText(fontId, message);
        }
        else if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= measureText(fontId, message) >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= charHeights[fontId];
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= charHeights[fontId] >> 1;
        }
        int textColor = 0;
        // Glyph index of the last drawn character; kept when a symbol is not in the font.
        int symbolIndex = 0;
        int accentSourceY = 0;
        byte spacing = charSpacing[fontId];
        int extra = 0;
        int messageLength = message.length();
        // Zero for fixed-width fonts, since only variable-width lookups use it.
        int glyphCount = charWidths[fontId] != -1 ? 0 : glyphWidths[fontId].length;
        // Symbols start after 52 letter cells in normal fonts and after 26 in bold fonts, which
        // have capitals only.
        int baseOffset = 52;
        if (bold)
        {
            baseOffset = 26;
        }
        int glyphSource = 0;
        for (int charIndex = 0; charIndex < messageLength; charIndex++)
        {
            char c;
            if (bold)
            {
                char original;
                // Bold text is drawn in capitals, except for these two characters, which keep
                // their own form.
                if ((original = message.charAt(charIndex)) != '\u00df' && original != '\u00e7')
                {
                    c = Character.toUpperCase(original);
                }
                else
                {
                    c = original;
                }
            }
            else
            {
                c = message.charAt(charIndex);
            }
            int useAscent = 0;
            int accentType = 0;
            // Characters above 'z' found in charSource become the base letter at the same index of
            // charTarget and take the accent type in accentTypes at that index. Characters not
            // found go on to the symbol search.
            if (c > 'z')
            {
                int targetIndex;
                int targetLimit = charSource.length();
                for (targetIndex = 0; targetIndex < targetLimit && charSource.charAt(targetIndex) != c; targetIndex++)
                {
                }
                if (targetIndex < targetLimit)
                {
                    c = charTarget.charAt(targetIndex);
                    accentType = accentTypes[targetIndex];
                    if (bold)
                    {
                        c = Character.toUpperCase(c);
                    }
                }
            }
            else if (c == 'i')
            {
                accentType = -1;
            }
            if (c >= 'A' && c <= 'Z')
            {
                // Capitals map to cells 0-25; in bold fonts they also place the accent at the
                // ascent.
                symbolIndex = c - 65;
                if (bold)
                {
                    useAscent = 1;
                }
            }
            else if (c >= 'a' && c <= 'z')
            {
                useAscent = 1;
                // Lowercase letters map to cells 26-51; for example, 'c' is cell 28.
                symbolIndex = c - 97 + 25 + 1;
            }
            else
            {
                if (c == ' ')
                {
                    // A space draws nothing and advances by the default width plus spacing.
                    x += defaultWidth + spacing;
                    continue;
                }
                int targetLimit = fontChars[fontId].length();
                // A symbol that is not in fontChars keeps symbolIndex from the previous character,
                // so the last glyph is drawn again.
                for (int searchIndex = 0; searchIndex < targetLimit; searchIndex++)
                {
                    if (fontChars[fontId].charAt(searchIndex) == c)
                    {
                        symbolIndex = searchIndex + baseOffset;
                        break;
                    }
                }
            }
            if (charWidths[fontId] == -1)
            {
                int lookupIndex = 0;
                // Sums the widths before symbolIndex to find its x in the strip. With widths 4, 5,
                // 6 and symbolIndex 2, the source x is 9 and the width is 6. An index at or beyond
                // glyphCount skips the sum and draws glyph 0.
                for (glyphSource = 0; symbolIndex > lookupIndex && symbolIndex < glyphCount; lookupIndex++)
                {
                    glyphSource += glyphWidths[fontId][lookupIndex];
                }
                glyphWidth = glyphWidths[fontId][lookupIndex];
            }
            else
            {
                // Fixed-width glyph n starts at n * width.
                glyphSource = symbolIndex * glyphWidth;
            }
            graphics.drawRegion(fontImages[fontId], glyphSource, 0, glyphWidth, glyphHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
            if (accentType != 0)
            {
                // Accent glyphs are stored at the right end of the font strip.
                int accentOffset = glyphWidth >> 1;
                // Accent cells are counted back from the strip's right end: types 4-5 use cell 4,
                // types 6-7 cell 3, types above 7 cell 2, type -1 cell 1, and all other types cell
                // 5.
                int frameIndex = 5;
                if (accentType == 4 || accentType == 5)
                {
                    frameIndex = 4;
                }
                else if (accentType == 6 || accentType == 7)
                {
                    frameIndex = 3;
                }
                else if (accentType > 7)
                {
                    frameIndex = 2;
                }
                else if (accentType == -1)
                {
                    frameIndex = 1;
                }
                byte accentWidth;
                int accentSource;
                if (charWidths[fontId] == -1)
                {
                    accentWidth = glyphWidths[fontId][glyphCount - frameIndex];
                    accentSource = fontImages[fontId].getWidth();
                    for (int offsetIndex = frameIndex; offsetIndex > 0; offsetIndex--)
                    {
                        accentSource -= glyphWidths[fontId][glyphCount - offsetIndex];
                    }
                }
                else
                {
                    accentWidth = glyphWidth;
                    // A 600-pixel strip with 10-pixel glyphs puts cell 3 at 600 - 30 = 570.
                    accentSource = fontImages[fontId].getWidth() - accentWidth * frameIndex;
                }
                if (accentWidth > 0)
                {
                    if (accentType == 3 || accentType == 5 || accentType == 7 || accentType == 9)
                    {
                        // Odd types 3, 5, 7 and 9 take the lower half of the accent cell; the
                        // others take the upper half.
                        accentSourceY = glyphHeight >> 1;
                    }
                    if (accentType == 2)
                    {
                        accentOffset += accentWidth >> 1;
                    }
                    // Anchor 33 (HCENTER | BOTTOM) centres the accent on the middle of the glyph
                    // plus charOffsets. Its bottom sits at y + ascent - 1, or y + descent - 1 for
                    // non-bold capitals and symbols. Type 2 moves it right by half the accent
                    // width.
                    int drawX = accentOffset + charOffsets[fontId];
                    int drawY = descent;
                    if (useAscent != 0 || bold)
                    {
                        drawY = ascent;
                    }
                    drawY--;
                    graphics.drawRegion(fontImages[fontId], accentSource, accentSourceY, accentWidth, glyphHeight >> 1, 0, x + drawX, y + drawY, Graphics.HCENTER | Graphics.BOTTOM);
                }
                // Reset so that the next character's accent starts again from the top half.
                accentSourceY = 0;
            }
            // For variable-width fonts glyphWidth now holds this glyph's width, so the advance
            // follows each character.
            x += glyphWidth + spacing;
        }
        return;
    }

    /**
     * Adds each character's width plus the spacing after every character but the last. Three
     * 8-pixel characters with spacing 1 measure 9 + 9 + 8 = 26, and an empty string measures 0.
     */
    public static final int measureText(int fontId, String string)
    {
        int width = 0;
        int last = string.length() - 1;
        for (int index = 0; index <= last; index++)
        {
            width += measureChar(fontId, string.charAt(index), index == last ? 0 : 1);
        }
        return width;
    }

    /**
     * Returns -1 when fonts are not loaded or fontId is past the last font. For fixed-width fonts
     * it returns charWidths[fontId] plus the spacing and ignores c.
     */
    public static final int measureChar(int fontId, char c, int spacingFactor)
    {
        if (fontImages == null || fontId >= fontImages.length)
        {
            return -1;
        }
        boolean bold = boldFlags[fontId];
        int width = charWidths[fontId];
        if (width == -1)
        {
            // Accented characters are measured as their charTarget base letters.
            if (c > 'z')
            {
                int sourceLength = charSource.length();
                for (int j = 0; j < sourceLength; j++)
                {
                    if (charSource.charAt(j) == c)
                    {
                        c = charTarget.charAt(j);
                        break;
                    }
                }
            }
            int glyphIndex = 0;
            if (c >= 'A' && c <= 'Z')
            {
                glyphIndex = c - 65;
            }
            else if (c >= 'a' && c <= 'z')
            {
                glyphIndex = c - 97 + 25 + 1;
                if (bold)
                {
                    // Bold fonts have no lowercase cells, so lowercase letters measure as the
                    // matching capitals.
                    glyphIndex -= 26;
                }
            }
            else if (c == ' ')
            {
                glyphIndex = 0;
            }
            else
            {
                int charCount = fontChars[fontId].length();
                for (int j = 0; j < charCount; j++)
                {
                    if (fontChars[fontId].charAt(j) == c)
                    {
                        if (bold)
                        {
                            // Symbol cells begin at 26 in bold fonts and at 52 in normal fonts,
                            // the same offsets that drawText uses.
                            glyphIndex = j + 50;
                            glyphIndex -= 25;
                            glyphIndex++;
                        }
                        else
                        {
                            glyphIndex = j + 50;
                            glyphIndex += 2;
                        }
                        break;
                    }
                }
            }
            // Spaces and symbols not found measure as glyph 0, matching the default advance that
            // drawText uses for spaces.
            width = glyphWidths[fontId][glyphIndex];
        }
        return width + charSpacing[fontId] * spacingFactor;
    }

    /**
     * Returns the strip height of the font, or -1 when fonts are not loaded or fontId is too
     * large.
     */
    public static final int getFontHeight(int fontId)
    {
        if (fontImages == null || fontId >= fontImages.length)
        {
            return -1;
        }
        return charHeights[fontId];
    }

    /**
     * Reads an entry total, then groups each made of a size short, a flag byte and that many
     * 4-byte entries. Each entry is stored as its 4 bytes plus the flag + 15, so flag 2 stores 17.
     * The group sizes must add up to at most the total, or readFully overruns paletteData and
     * throws.
     */
    public static final void loadPalette(DataInputStream dataInputStream) throws IOException
    {
        paletteData = new byte[dataInputStream.readShort() * 5];
        int dataIndex = 0;
        int groupCount;
        for (int i = groupCount = dataInputStream.readShort(); i > 0; i--)
        {
            short groupSize = dataInputStream.readShort();
            byte paletteFlag;
            byte imageId = (byte)((paletteFlag = dataInputStream.readByte()) + 15);
            for (int seqIndex = groupSize; seqIndex > 0; seqIndex--)
            {
                // dataIndex advances by 5 per entry: 4 bytes here and the computed byte just
                // after.
                dataInputStream.readFully(paletteData, dataIndex, 4);
                dataIndex += 4;
                paletteData[dataIndex++] = imageId;
            }
        }
    }

}
