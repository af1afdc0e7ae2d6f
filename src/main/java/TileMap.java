import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    public static boolean debugMode = false;

    private byte[] mapData;
    private int mapWidth;
    private int mapHeight;
    private byte[] tileTypes;
    private byte[] tileValues;
    // Each row: [0] = tile row, then pairs of (tile column, object type)
    private short[][] objectRows;
    private int firstObjectRow;
    private int lastObjectRow;

    /** Horizontal offset added to world x positions. */
    public int pixelOffset;
    /** Buffer onto which tiles are drawn before being copied to the screen. */
    private static Image buffer;
    /** Graphics that tiles are currently drawn to. */
    private static Graphics target;

	private short[] tileSheetPositions; /** Tile position data, used to index tiles within the image tile sheet. */
    /** Width of the screen view in pixels. */
    private static int viewWidth; /** Height of the screen view in pixels. */
    private static int viewHeight;
    // Far off any real tile, so the first camera update redraws the whole buffer
    public int cameraX = -1073741824;
    public int cameraY; /** Position in tile buffer of left-most tile. */
    private int scrollX; /** Position in tile buffer of top-most tile. */
    private int scrollY; /** Size of tile buffer, in tiles. */
    public static int bufferCols; /** Size of tile buffer, in tiles. */
    public static int bufferRows;
    /** Minimum and maximum tile information for scrolling */
	private int minTileX;
    private int minTileY;
	private int maxTileX;
    private int maxTileY;
    /** Minimum and maximum pixel information for scrolling */
    public int minPixelX;
    public int minPixelY;
	public int maxPixelX;
	public int maxPixelY;

	private static byte[] collisionBits; /** Tile collision bit masks, 64 bytes per collision shape. */
    private byte[][] tileBlocks;
	private byte[][] extraTileBlocks;
	public int animFrame;
	public int maxAnimLength;

    public int tilesPerRow;
    public static int currentTileSet;

	public static Unit sprites[];
	public short[] entityStarts;
    public byte[] entityTargets;
	public byte[][] entityPaths;
	public byte[] entitySpeeds;

    public static final void initBuffer(int width, int height)
    {
    	viewWidth = width;
    	viewHeight = height;
    	// The buffer is one view plus a margin of tiles, rounded up to an even count. A 240 px
    	// width gives 256 / 32 + 2 = 10 columns (320 px), and a 320 px height gives 324 / 8 + 2 =
    	// 42 rows, since rows are 8 px apart.
    	bufferCols = (width + 16) / 32 + 2;
    	if ((bufferCols & 1) == 1)
		{
    		bufferCols++;
    	}
    	bufferRows = (height + 4) / 8 + 2;
    	if ((bufferRows & 1) == 1)
		{
    		bufferRows++;
    	}
    	buffer = Image.createImage(bufferCols << 5, bufferRows << 3);
    	target = buffer.getGraphics();
    }

    /** Returns value wrapped into the range 0..size-1. */
    public static final int wrapIndex (int value, int size)
    {
        // size must be positive, because a non-positive size never ends this loop for negative
        // input. The loop runs |value| / size times.
        while (value < 0)
    	{
			value += size;
		}
        if (value >= size)
        	value %= size;
        return value;
    }

    public final void setTileSet (int tileSet)
    {
        // Loading happens only when the set changes or the image slot is empty.
        if (tileSet != currentTileSet || GMIDlet.images[4] == null)
		{
            // Release the old tile set image before loading a new one
            if (GMIDlet.images[4] != null)
			{
                // The old image is dropped, and the pause with a collection frees it before the
                // new set is loaded.
                GMIDlet.images[4] = null;
                try
				{
                	Thread.yield();
                    Thread.sleep (20L);
                    System.gc();
                    Thread.yield();
                    Thread.sleep (50L);
                }
				catch (Exception exception1)
				{
                }
            }
            currentTileSet = tileSet;
            try
            {
                DataInputStream datainputstream;
                GMIDlet.loadImageFrames(datainputstream = new DataInputStream (GameScreen.midlet.getClass().getResourceAsStream ("/ts")), 4, currentTileSet, false);
                datainputstream.close();
            }
            catch (Exception exception1)
            {
                System.out.println ("Background: read tile set failed! " + exception1);
                exception1.printStackTrace();
            }
        }
        // The tile sheet holds 32 px wide tiles.
        tilesPerRow = GMIDlet.getImageWidth (4) >> 5;
    }

    public static final void readCollisionBits (DataInputStream datainputstream) throws IOException
    {
        // The first short is the mask width in bits, which becomes bytes per row, and the second
        // is the row count.
        collisionBits = new byte [(datainputstream.readShort() >> 3) * datainputstream.readShort()];
        datainputstream.readFully (collisionBits);
    }

    /** Updates camera to view tiles around view point px,py, and updates buffer to reflect such. */
	private final boolean updateCamera (int px, int py)
    {
        int prevX = cameraX;
		int prevY = cameraY;
        cameraY = (py >> 3) - 1;
        if (cameraY < minTileY) cameraY = minTileY;
        if (cameraY > maxTileY) cameraY = maxTileY;
        // This is floor((px - 16) / 32), the first buffer column. For example, px = 100 gives 168
        // >> 6 = 2. The camera is clamped to the minimum first and then the maximum, so the
        // maximum wins if the two cross.
        cameraX = (((px << 1) - 32) >> 6);
        if (cameraX < minTileX) cameraX = minTileX;
        if (cameraX > maxTileX) cameraX = maxTileX;
        int deltaX = cameraX - prevX;
        int deltaY = cameraY - prevY;
        if (deltaX == 0 && deltaY == 0)
        {
            return false;
        }
        int maxX = cameraX + bufferCols;
        int minY = cameraY;
        int maxY = cameraY + bufferRows;
		Math.min (maxY + maxAnimLength, maxTileY + bufferRows);

        // A move of at most one tile on each axis keeps the wrapped buffer: the scroll origin
        // moves and only the newly exposed row and column are drawn. Larger jumps fall through to
        // a full redraw from scroll position 0.
        if (Math.abs(deltaX) < 2 && Math.abs(deltaY) < 2)
        {
            // Small move: shift the wrapped buffer and redraw only the new edge tiles
            scrollX = wrapIndex(scrollX + deltaX, bufferCols);
            scrollY = wrapIndex(scrollY + deltaY, bufferRows);
            if (deltaY != 0)
            {
                // The entering column is redrawn by the deltaX branch below, so the row pass
                // leaves that corner tile out to avoid drawing it twice.
                int startX = cameraX + (deltaX < 0 ? 1 : 0);
                int endX = maxX + (deltaX <= 0 ? 0 : -1);
                if (deltaY > 0)
                {
                    // firstObjectRow..lastObjectRow tracks the object rows whose tile row lies in
                    // [minY, maxY). This assumes objectRows is sorted by row, and since a small
                    // move shifts the window by one row, each end moves at most one step.
                    if (firstObjectRow + 1 < objectRows.length && objectRows[firstObjectRow][0] < minY)
                    {
                        firstObjectRow++;
                    }
                    if (lastObjectRow + 1 < objectRows.length && objectRows[lastObjectRow + 1][0] < maxY)
					{
                        lastObjectRow++;
                    }
                    for (int x = startX; x < endX; x++)
					{
                        drawTile (0, x, maxY - 1);
                    }
		 		}
            	else
            	{
                    if (firstObjectRow - 1 >= 0 && objectRows [firstObjectRow - 1][0] >= minY)
                    {
                        firstObjectRow--;
                    }
                    if (lastObjectRow - 1 >= 0 && objectRows [lastObjectRow][0] >= maxY)
					{
                        lastObjectRow--;
                    }
                    for (int x = startX; x < endX; x++)
					{
                        drawTile (0, x, minY);
                    }
                }
            }
            if (deltaX > 0)
            {
            	for (int y = minY; y < maxY; y++)
				{
                    drawTile (0, maxX - 1, y);
                }
            }
            else if (deltaX < 0)
            {
            	for (int y = minY; y < maxY; y++)
				{
                    drawTile (0, cameraX, y);
                }
            }
            return true;
        }
        scrollX = 0;	// full redraw
        scrollY = 0;
        for (int y = minY; y < maxY; y++)
		{
            for (int x = cameraX; x < maxX; x++)
			{
                drawTile (0, x, y);
            }
        }
        firstObjectRow = 0;
        // A full redraw recomputes the object row window by scanning from both ends. An empty
        // window leaves lastObjectRow below firstObjectRow.
        while (firstObjectRow < objectRows.length && objectRows[firstObjectRow][0] < minY)
		{
            firstObjectRow++;
        }

        lastObjectRow = objectRows.length - 1;
        while (lastObjectRow >= firstObjectRow && objectRows [lastObjectRow][0] >= maxY)
		{
            lastObjectRow--;
        }
        return true;
    }

    /** Draws the given layer of the map so that the screen shows the world from position px,py. Layer 2 copies the buffer and then draws layer 3; layers 4 and up draw one row of stacked tiles. */
    public final void draw (int layer, int px, int py)
	{
        int posX = px + pixelOffset;
        if (layer == 2)
		{
            updateCamera (posX, py);
            int camScreenX = posX - (cameraX << 5);
            int camScreenY = py - (cameraY << 3);
            // drawW is the width left from the view's start to the right end of the buffer before
            // it wraps, and wrapW is the rest, taken from buffer x = 0. With bufferCols 10,
            // scrollX 7, camScreenX 10 and a 240 px view, drawW = 96 - 10 = 86 and wrapW = 154.
            int drawW = Math.min (viewWidth, (bufferCols - scrollX << 5) - camScreenX);
            int drawH = Math.min (viewHeight, (bufferRows - scrollY << 3) - camScreenY);
            int wrapW = viewWidth - drawW;
            int wrapH = viewHeight - drawH;

            // The buffer wraps around, so it is copied in up to four parts
            GMIDlet.graphics.setColor (0xFFFFFF);
            if (drawW > 0 && drawH > 0)
			{
            	GMIDlet.graphics.drawRegion (buffer, camScreenX + (scrollX << 5), camScreenY + (scrollY << 3), drawW, drawH, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (wrapW > 0 && drawH > 0)
			{
                GMIDlet.graphics.drawRegion (buffer, 0, camScreenY + (scrollY << 3), wrapW, drawH, 0, drawW, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (drawW > 0 && wrapH > 0)
			{
                GMIDlet.graphics.drawRegion (buffer, camScreenX + (scrollX << 5), 0, drawW, wrapH, 0, 0, drawH, Graphics.TOP | Graphics.LEFT);
            }
            if (wrapW > 0 && wrapH > 0)
			{
                GMIDlet.graphics.drawRegion (buffer, 0, 0, wrapW, wrapH, 0, drawW, drawH, Graphics.TOP | Graphics.LEFT);
            }
            // Animation advances one frame every fourth game frame.
            if ((GameLevel.frameCount & 3) == 0)
			{
               animFrame++;
            }
            layer = 3;
        }
        if (layer >= 3)
		{
            // The upper layers draw straight to the screen. The target is swapped and scroll is
            // zeroed so drawTile positions are relative to the camera, and the translate applies
            // the sub-tile offset. All of this is restored afterwards.
            Graphics savedTarget = target;
            int sxSv = scrollX;
            int sySv = scrollY;
            target = GMIDlet.graphics;
            scrollX = 0;
            scrollY = 0;
            int xSv = posX - (cameraX << 5);
            int ySv = py - (cameraY << 3);
            int maxXSv = cameraX + bufferCols;
            int maxYSv = cameraY + bufferRows;
            GMIDlet.graphics.translate (-xSv, -ySv);
            if (layer == 3)
			{
            	for (int y = cameraY; y < maxYSv; y++)
				{
                    for (int x = cameraX; x < maxXSv; x++)
					{
                        drawTile (layer, x, y);
                    }
                }
			}
            else
			{
                // A layer of 4 or more draws a single map row, cameraY + layer - 4. drawTile does
                // not wrap y for these layers.
                for (int x = cameraX; x < maxXSv; x++)
				{
                    drawTile (layer, x, cameraY + layer - 4);
                }
            }
            GMIDlet.graphics.translate (xSv, ySv);
            target = savedTarget;
            scrollX = sxSv;
            scrollY = sySv;
        }
    }

    /** Draws the tile at map position tileX,tileY for the given layer to the current target. */
	private final void drawTile (int layer, int tileX, int tileY)
    {
        int tileID;
		if ((tileID = unsigned (mapData [wrapIndex (tileX, mapWidth) + wrapIndex (tileY, mapHeight) * mapWidth])) == 0) return;		// empty tile
        int x = wrapIndex (tileX - cameraX + scrollX, bufferCols);  		// buffer position
        int y = tileY - cameraY + scrollY;
        if (layer < 4) y = wrapIndex (y, bufferRows);
        // Odd map rows sit half a tile (16 px) to the left, so a 32x16 tile drawn at buffer column
        // 0 of an odd row starts at x = -16 and its left half must also be drawn at the far right
        // of the wrapped buffer.
        int drawX = (x << 5) - ((tileY & 1) << 4); 	// odd rows are shifted half a tile left
        int drawY = y << 3;
        int maxRow = cameraY + bufferRows;
        // Tile IDs fall in three ranges: 1..tileSheetPositions.length are single tiles, the next
        // tileBlocks.length IDs are tile blocks, and higher IDs are extraTileBlocks (isExtraBlock
        // flag). Map cells are one unsigned byte, so the three counts together cannot exceed 255.
        if (tileID > tileSheetPositions.length) 	// ID refers to a tile block rather than a single tile
        {
            byte[] tileBlock = getTileBlock (tileID);
            boolean isExtraBlock = tileID > tileSheetPositions.length + tileBlocks.length;
            // Layer 0 draws only the block's base tile, entry 0. Other layers draw blocks only,
            // never plain tiles. Layer 2 never arrives here because draw turns it into 3, so the
            // default branch serves layer 1 and layers 4 and up.
            switch (layer)
            {
                case 0:
                    tileID = unsigned (tileBlock[0]);
                    break;
                default:
                    if (!isExtraBlock)
                    {
                        break;
                    }
                    // Extra-block entries 1..length-1 are stacked levels, each drawn 16 px higher
                    // than the one before. An entry that is a tile block shows one frame picked by
                    // animFrame, and the first empty entry ends the stack.
                    for (int level = 0; ++level < tileBlock.length; drawY -= 16)
                    {
                        if (tileY - level <= maxRow)
						{
                            int stackedID = unsigned (tileBlock[level]);
                            byte[] animatedBlock = null;
                            if (stackedID > tileSheetPositions.length)
							{
                                animatedBlock = getTileBlock (stackedID);
                            }
                            if (animatedBlock != null && stackedID <= tileSheetPositions.length + tileBlocks.length)
							{
                                stackedID = unsigned (animatedBlock [1 + animFrame % (animatedBlock.length - 1)]);
                            }
                            if (stackedID == 0)
							{
                                return;
                            }
                            target.drawRegion (GMIDlet.images [4], tileX (stackedID), tileY (stackedID), 32, 16, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    return;
                case 3:
                    if (!isExtraBlock)
                    {
                        // A tile block cycles through its entries 1..length-1 using animFrame. A
                        // block of length 1 makes the modulus zero and throws ArithmeticException.
                        int frameID = unsigned (tileBlock [1 + animFrame % (tileBlock.length - 1)]);
                        if (frameID == 0) return;
                        target.drawRegion (GMIDlet.images [4], tileX (frameID), tileY (frameID), 32, 16, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        return;
                    }
                    break;
            }
            return;
        }
        if (layer != 0
			|| tileID == 0)
        {
            return;
        }
		int sheetX = tileX (tileID);
        int sheetY = tileY (tileID);
        target.drawRegion (GMIDlet.images [4], sheetX, sheetY, 32, 16, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        boolean drewWrapped = false;
        // a shifted tile at the left edge also covers the right edge of the wrapped buffer
        if (x == 0 && (tileY & 1) == 1)
        {
            drewWrapped = true;
            target.drawRegion (GMIDlet.images [4], sheetX, sheetY, 16, 16, 0, (bufferCols << 5) - 16, drawY, Graphics.TOP | Graphics.LEFT);
        }
        // A tile in the last buffer row reaches 8 px past the buffer's bottom, so its lower half
        // is also drawn at y = 0. With bufferRows 42 the row starts at 328 and the tile spans 328
        // to 344 in a 336 px buffer.
        if (y == bufferRows - 1)
		{
            target.drawRegion (GMIDlet.images [4], sheetX, sheetY + 8, 32, 8, 0, drawX, 0, Graphics.TOP | Graphics.LEFT);
            if (drewWrapped)
			{
                target.drawRegion (GMIDlet.images [4], sheetX, sheetY + 8, 16, 8, 0, (bufferCols << 5) - 16, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**  Returns the x-coordinate of the tile with the given id in the tile set. */
    private final int tileX (int tileID)
    {
        // Sheet positions are 1-based slots read left to right. With tilesPerRow 8, slot 11 is at
        // column 2 and row 1, giving x = 64 and y = 16.
        return (tileSheetPositions [tileID - 1] - 1) % tilesPerRow << 5;
    }

    /** Returns the y-coordinate of the tile with the given id in the tile set. */
    private final int tileY (int tileID)
    {
        return (tileSheetPositions [tileID - 1] - 1) / tilesPerRow << 4;
    }

    public final int queryTile (int worldX, int worldY)
    {
        int tileFlags = 0;
        int tileRow = worldY >> 3;
        // The column is floor((x + 16 for odd rows) / 32), which matches the half-tile shift of
        // odd rows.
        int tileCol = ((worldX + pixelOffset) << 1) + ((tileRow & 1) << 5) >> 6;
		if (!inBounds (tileCol, tileRow))
        {
            return 0;
        }
        int mapX = wrapIndex (tileCol, mapWidth);
        int mapY = wrapIndex (tileRow, mapHeight);
		int subX = (worldX - ((mapX << 5) - ((mapY & 1) << 4))) - pixelOffset;
		int subY = (worldY - (mapY << 3));
        // point lies outside the diamond of this tile: move to the neighbouring tile
        if (!testBit (1, subX, subY))
        {
            if (subX < 16)
            {
            	subX += 16;
                if ((mapY & 1) == 1)
				{
                    mapX--;
                }
            	if (subY < 8)
            	{
                    subY += 8;
                    mapY--;
                }
				else
            	{
                    subY -= 8;
                    mapY++;
                }
            }
            else
            {
            	subX -= 16;
                if ((mapY & 1) == 0)
				{
                    mapX++;
                }
            	if (subY < 8)
            	{
                    subY += 8;
                    mapY--;
                }
				else
            	{
                    subY -= 8;
                    mapY++;
                }
            }
        }
        if (inBounds (mapX, mapY))
        {
            int tileID;
			if ((tileID = unsigned (mapData [mapX + mapY * mapWidth])) > tileSheetPositions.length)
            {
                tileID = unsigned (getTileBlock (tileID)[0]);
            }
            if (tileID > 0)
            {
                byte terrainType;
				// Terrain type 1 applies the tile's flags to the whole tile. Any other type
				// applies them only where its collision shape has a set bit. Flags from the
				// matched tile are ORed into the result, and the result is 0 outside the bounds.
				if ((terrainType = tileTypes [tileID - 1]) == 1)
                {
                    tileFlags |= tileValues [tileID - 1];
                }
				else if (testBit (terrainType, subX, subY))
                {
                    tileFlags |= tileValues [tileID - 1];
                }
            }
        }
        return tileFlags;
    }

    private final boolean testBit (int shape, int x, int y)
    {
        if(shape == 0)
            return false;
        // Each shape is 64 bytes: 16 rows of 4 bytes (32 px), read most significant bit first. For
        // shape 2, x = 10, y = 3, this reads byte 64 + 12 + 1 = 77 with mask 0x20.
        if ((collisionBits [(shape - 1 << 6) + (y << 2) + (x >> 3)] & 1 << 7 - (x & 7)) != 0)
        {
            return true;
        } else {
            return false;
        }
    }

    public final int findObject (int px, int py, boolean remove)
    {
        if (objectRows.length == 0) return -1;
        int tileY = py >> 3;
        int tileX = ((px + pixelOffset << 1) + ((tileY & 1) << 5)) >> 6;
        if (!inBounds (tileX, tileY)) return -1;
        for (int row = firstObjectRow; row <= lastObjectRow; row++)
        {
            short mapRowY;
            if ((mapRowY = objectRows [row][0]) == tileY)
            {
                short rowData[] = objectRows [row];
                for (int col = 1; col < rowData.length; col += 2)
                {
                    // Short.MAX_VALUE marks a used object. A negative type is only taken when
                    // removing, and the handler receives -1 - type. A non-negative type is
                    // consumed only when the handler returns 0. The search stops once rows pass
                    // tileY, so it relies on sorted rows and covers only the visible window.
                    if (rowData[col] == tileX && rowData[col + 1] != Short.MAX_VALUE)
                    {
                        short objectType;
    			        if ((objectType = rowData [col + 1]) < 0 && remove)
                        {
                            GameLevel.triggerCutscene (-1 - objectType, (short)tileX, (short)tileY);
                            rowData[col + 1] = Short.MAX_VALUE;
                            return objectType;
                        }
                        if (objectType >= 0 && !remove)
                        {
                            if (GameLevel.triggerCutscene (objectType, (short)tileX, (short)tileY) == 0)
                            {
                                rowData[col + 1] = Short.MAX_VALUE;
                            }
                            return objectType;
                        }
                    }
                }
                return -1;
            }
            if (mapRowY > tileY)
            {
                return -1;
            }
        }
        return -1;
    }

    public final void removeObject (int tileX, int tileY)
    {
        // Unlike findObject, this takes tile coordinates and scans every row from the first.
        for (int row = 0; row < objectRows.length; row++)
        {
            short mapRowY;
            if ((mapRowY = objectRows [row][0]) == tileY)
            {
                short rowData[] = objectRows[row];
                for (int col = 1; col < rowData.length; col += 2)
                {
                    if (rowData[col] == tileX)
                    {
                        rowData[col + 1] = Short.MAX_VALUE;
                        return;
                    }
                }
                return;
            }
            if (mapRowY > tileY)
            {
                return;
            }
        }
    }

    /**  Loads the object rows, then the map resource with its tiles, tile blocks, entities and sprites. */
    public final void loadMap(DataInputStream datainputstream) throws Exception
    {
        // Read the object rows
        objectRows = new short[datainputstream.readShort()][];
        for (int rowIdx = 0; rowIdx < objectRows.length; rowIdx++)
        {
            short rowY = datainputstream.readShort();
            short rowData[] = new short[1 + 2 * datainputstream.readShort()];
            rowData[0] = rowY;
            int arrIdx = 1;
            while (arrIdx < rowData.length)
            {
                rowData[arrIdx++] = datainputstream.readShort();
                rowData[arrIdx++] = datainputstream.readShort();
            }
            objectRows[rowIdx] = rowData;
        }

        // The level byte selects the resource "/b" followed by its number.
        byte levelNumber = datainputstream.readByte();

         // Load the level
		DataInputStream mapStream = new DataInputStream (getClass().getResourceAsStream ("/b" + Integer.toString(levelNumber)));
        mapWidth = mapStream.readShort();
        mapHeight = mapStream.readShort();
		// Map cells are stored row-major, one byte per cell.
		mapData = new byte[mapWidth * mapHeight];
        mapStream.readFully(mapData);

        int tileTypeCount = unsigned(mapStream.readByte());
        tileSheetPositions = new short [tileTypeCount];
        tileTypes = new byte[tileTypeCount];
        tileValues = new byte [tileTypeCount];

		for (int idx = 0; idx < tileTypeCount; idx++)
        {
            tileSheetPositions [idx] = mapStream.readShort();
            tileTypes [idx] = mapStream.readByte();
            tileValues[idx] = mapStream.readByte();
        }

        int blocksCount = unsigned (mapStream.readByte());
        tileBlocks = new byte [blocksCount][];
        for (int blk = 0; blk < blocksCount; blk++)
		{
            byte blockData[] = new byte [mapStream.readByte()];
            mapStream.readFully (blockData);
            tileBlocks[blk] = blockData;
        }

        blocksCount = unsigned (mapStream.readByte());
        extraTileBlocks = new byte [blocksCount][];
        for (int blk = 0; blk < blocksCount; blk++)
		{
            byte extraBlock[] = new byte[mapStream.readByte()];
            mapStream.readFully (extraBlock);
            extraTileBlocks [blk] = extraBlock;
            // maxAnimLength is one more than the longest extra block.
            if (extraBlock.length + 1 > maxAnimLength)
			{
                maxAnimLength = extraBlock.length + 1;
            }
        }

        loadEntities (mapStream);
        loadSprites (mapStream);

		mapStream.close();
    }

    /** Clamps the x-position of the player to within the range of the level, so that the player will not move outside the level bounds. */
    public final int clampScrollX (int px)
    {
        int worldX;
        // The world position is clamped to minPixelX..maxPixelX inclusive, then returned without
        // pixelOffset.
        if ((worldX = px + pixelOffset) < minPixelX)
		{
            worldX = minPixelX;
        }
        if (worldX >= maxPixelX)
		{
            worldX = maxPixelX;
        }
        return worldX - pixelOffset;
    }

    /** Clamps the y-position of the player to within the level, so that the player will not move outside the level bounds. */
    public final int clampScrollY (int py)
    {
        if (py < minPixelY)
        {
            py = minPixelY;
        }
        if (py >= maxPixelY)
        {
            py = maxPixelY;
        }
        return py;
    }

    /** Steps from startX,startY towards endX,endY (fixed point) until a blocking tile is hit; returns its flags. */
    public int hitX; /** x-position at which the ray stopped. */
    public int hitY; /** y-position at which the ray stopped. */
    public final int raycast (int startX, int startY, int endX, int endY, boolean onlySolid)
    {
        int tileFlags = 0;
        int dx = endX - startX;
        int dy = endY - startY;
        // Positions carry 14 fractional bits, as the >> 14 before queryTile shows. len is the
        // number of steps, and each step adds one scaleX,scaleY increment.
        int len = Sprite.divFixed(Sprite.sqrtFixed(Sprite.mulFixed(dx, dx) + Sprite.mulFixed(dy, dy)), 0x20000) >> 14;
        // A zero-length ray returns without touching hitX and hitY, so they keep their previous
        // values.
        if (len == 0)
        {
            return 0;
        }
        int scaleX = Sprite.divFixed(dx, len << 14);
        int scaleY = Sprite.divFixed(dy, len << 14);
        int cx = startX;
        int cy = startY;
        for (len--; len >= 0; len--)
        {
            cx += scaleX;
            cy += scaleY;
            tileFlags = queryTile (cx >> 14, cy >> 14);
            if (onlySolid)
            {
                // Flag 4 stops only solid-only rays, and flags 1 or 2 stop all others. If nothing
                // is hit, the ray stops at the end point and returns the last tile's flags.
                if ((tileFlags & 4) != 0)
                {
                    break;
                }
            }
			else
            if ((tileFlags & 1) != 0 || (tileFlags & 2) != 0)
            {
                break;
            }
        }
        hitX = cx >> 14;
        hitY = cy >> 14;
        return tileFlags;
    }

    /** Sets the visible part of the map, in map-sized units, and the scrolling limits. */
    public final void setBounds(int left, int top, int right, int bottom)
    {
        // Bounds are in whole-map units. The buffer is sized as in initBuffer, but it is never
        // wider or taller than the visible span. The existing buffer image is kept.
        int spanX = (right - left) * mapWidth;
        int spanY = (bottom - top) * mapHeight;
        bufferCols = (viewWidth + 16) / 32 + 2;
        if ((bufferCols & 1) == 1)
        {
            bufferCols++;
        }
        bufferRows = (viewHeight + 4) / 8 + 2;
        if ((bufferRows & 1) == 1)
        {
            bufferRows++;
        }
        if (bufferCols > spanX)
        {
            bufferCols = spanX;
        }
        if (bufferRows > spanY)
        {
            bufferRows = spanY;
        }
        minTileX = left * mapWidth;
        minTileY = top * mapHeight;
        maxTileX = right * mapWidth - bufferCols;
        maxTileY = bottom * mapHeight - bufferRows;
        // Pixel limits keep half a tile inside the edges, so with left = 0 the minimum x is 16.
        minPixelX = (minTileX * 32) + 16;
		minPixelY = ((minTileY + 1) * 16) / 2;
		maxPixelX = (right * mapWidth * 32) - 16;
        maxPixelY = (bottom * mapHeight * 16) / 2 - 4;
    }

    /** Returns whether the given tile coordinates lie within the bounds of the level. */
    private boolean inBounds(int tileX, int tileY)
    {
		return tileX >= minTileX && tileX < maxTileX + bufferCols && tileY >= minTileY && tileY < maxTileY + bufferRows;
    }

    public static final int unsigned(byte value)
    {
        if(value < 0)
            return value + 256;
        else
            return value;
    }

    /** Sets the tile at <code>x,y</code> to <code>val</code> and redraws it if it lies in the buffer. A value of 0 is ignored. */
    public final void setTile(int x, int y, int val)
    {
        if(val != 0)
        {
            byte[] block;
            // Placing a block whose base is empty makes its base the tile currently under it, so
            // the block is layered over that ground. Block arrays are shared, so every cell using
            // this block sees the new base.
            if(val > tileSheetPositions.length && (block = getTileBlock(val))[0] == 0)
            {
                int currentID;
                if((currentID = unsigned (mapData[x + y * mapWidth])) > tileSheetPositions.length)
                    currentID = getTileBlock(currentID)[0];
                block[0] = (byte)currentID;
            }
            mapData[x + y * mapWidth] = (byte)val;
            // Only layer 0 is redrawn here. x and y index mapData without wrapping, so they must
            // lie within the map.
            if(x >= cameraX && x < cameraX + bufferCols && y >= cameraY && y < cameraY + bufferRows)
            {
                drawTile(0, x, y);
            }
        }
    }

    private byte[] getTileBlock(int tileID)
    {
        byte[] tileData = null;
        // With 20 tiles and 5 blocks, IDs 21..25 select tileBlocks 0..4 and ID 26 selects
        // extraTileBlocks 0.
        if(tileID > tileSheetPositions.length + tileBlocks.length)
            tileData = extraTileBlocks[tileID - tileSheetPositions.length - tileBlocks.length - 1];
        else
            tileData = tileBlocks[(tileID - tileSheetPositions.length) - 1];
        return tileData;
    }

    private final void loadSprites(DataInputStream datainputstream) throws Exception
    {
        short spriteCount;
        sprites = new Unit[spriteCount = datainputstream.readShort()];
        for(int idx = 0; idx < spriteCount; idx++)
        {
            int terrainData = 0;
            short xStart = datainputstream.readShort();
            short yStart = datainputstream.readShort();
            byte isTerrain;
            if((isTerrain = datainputstream.readByte()) == 1)
            {
                terrainData = datainputstream.readInt();
            }
            byte neighbours[] = new byte[datainputstream.readByte()];
            datainputstream.readFully(neighbours);
            Unit unit = new Unit(idx, xStart, yStart, neighbours);
            if(isTerrain == 1)
            {
                // three 10-bit values packed into one int
                unit.terrain = 1;
                // Three 10-bit fields, each 0..1023, come from one int.
                unit.resolved = terrainData & 1023;
                unit.radius = (terrainData >> 10) & 1023;
                unit.range = (terrainData >> 20) & 1023;
            }
            sprites [idx] = unit;
        }

        // Costs are computed in a second pass, only after every unit in sprites exists.
        for(int idx = 0; idx < spriteCount; idx++)
        {
            sprites[idx].updateCosts();
        }

    }

    public final void removeLink(int unitIdx, int neighbour)
    {
        Unit unit = sprites [unitIdx];
        int found = -1;
        int length = unit.tileIndices.length;
        // If neighbour appears more than once, only its last occurrence is removed. tileIndices
        // and costs stay parallel.
        for(int idx = 0; idx < length; idx++)
            if(unit.tileIndices[idx] == neighbour)
                found = idx;

        if(found < 0)
            return;
        byte indices[] = new byte[length - 1];
        short costs[] = new short[length - 1];
        if(found > 0)
        {
            System.arraycopy(unit.tileIndices, 0, indices, 0, found);
            System.arraycopy(unit.costs, 0, costs, 0, found);
        }
        if(found < length - 1)
        {
            System.arraycopy(unit.tileIndices, found + 1, indices, found, length - found - 1);
            System.arraycopy(unit.costs, found + 1, costs, found, length - found - 1);
        }
        unit.tileIndices = indices;
        unit.costs = costs;
        // Removing the only link marks the unit skip.
        if(length == 1)
            unit.skip = true;
    }

    private final void loadEntities(DataInputStream datainputstream) throws Exception
    {
        short entityCount;
        // entityStarts interleaves x and y for each entity.
        entityStarts = new short[(entityCount = datainputstream.readShort()) << 1];
        entityTargets = new byte[entityCount];
        entityPaths = new byte[entityCount][];
        entitySpeeds = new byte[entityCount];

        for(int idx = 0; idx < entityCount; idx++)
        {
            entityStarts[idx << 1] = datainputstream.readShort();
            entityStarts[(idx << 1) + 1] = datainputstream.readShort();
            entitySpeeds[idx] = datainputstream.readByte();

            byte path[] = new byte[datainputstream.readByte()];
            datainputstream.readFully(path);
            entityPaths[idx] = path;
        }

    }

    /**  Places the sprite at waypoint node and chooses the next neighbouring waypoint for it to move to. */
    public final int chooseMove(int node, Sprite sprite, int avoidNeighbour, int targetX, int targetY)
    {
        short curX = entityStarts[node << 1];
        short curY = entityStarts[(node << 1) + 1];
        byte[] neighbours = entityPaths[node];
        byte randomWeight = entitySpeeds[node];
        int directionWeight = 100 - randomWeight;
        byte lastNeighbour = entityTargets[node];
        sprite.x = curX;
        sprite.xFixed = curX << 14;
        sprite.y = curY;
        sprite.yFixed = curY << 14;
        byte bestNeighbour = -1;
        int bestScore = -1;
        boolean haveTarget = false;
        // A targetX of -1000 or less means there is no target.
        if (targetX > -1000)
            haveTarget = ((sprite instanceof Unit2)) && ((Unit2)sprite).isNear(targetX, targetY);
        int bestNeighbourDir = 0;
        int targetDir = 0;
        if (haveTarget)
            targetDir = Sprite.directionOf(targetX - curX, targetY - curY);
        for (int idx = -1 + neighbours.length; idx >= 0; idx--)
        {
            int proximityScore = 0;
            byte neighbourZoneId = neighbours[idx];
            int neighbourDir = Sprite.directionOf(entityStarts[neighbourZoneId << 1] - curX, entityStarts[(neighbourZoneId << 1) + 1] - curY);
            if (haveTarget) {
                // prefer neighbours whose direction is close to the target's (8 directions)
                int dirDiff = Math.abs(targetDir - neighbourDir);
                if (dirDiff > 4) dirDiff = 8 - dirDiff;
                proximityScore = directionWeight * (100 - 100 * dirDiff / 4);
            }
            int score;
            // The last target and the avoided neighbour still compete, but with half the random
            // weight. The random part is speed times 0..99.
            if (neighbourZoneId == lastNeighbour || neighbourZoneId == avoidNeighbour)
                score = proximityScore + randomWeight * Math.abs(GameScreen.random.nextInt() % 100) / 2;
			else
                score = proximityScore + randomWeight * Math.abs(GameScreen.random.nextInt() % 100);
            if (score > bestScore)
            {
                bestScore = score;
                bestNeighbour = neighbourZoneId;
                bestNeighbourDir = neighbourDir;
            }
        }

        entityTargets[node] = bestNeighbour;
        // An entity with no neighbours gets -1 and stops.
        if (bestNeighbour >= 0)
        {
            sprite.turnTo(bestNeighbourDir, (sprite.speed << 14));
            if ((sprite instanceof Unit2))
                ((Unit2)sprite).setMoveDistance(bestNeighbour, bestNeighbourDir, (sprite.speed << 14));
        } else
        {
            sprite.setVelocity(0, 0);
        }
        return bestNeighbour;
    }

	/** Finds the unit to head for from fromX,fromY towards destX,destY; out holds x, y and unit index (-1 for none). */
    public final void findNextWaypoint (int fromX, int fromY, int destX, int destY, int out[], int excludeIdx)
    {
        int lastX = out[0];
        int lastY = out[1];
        int lastIdx = out[2];

        Unit foundUnit = null;
        int bestDistance = Integer.MAX_VALUE;
        int bestScore = Integer.MAX_VALUE;
        int foundIdx = -1;
		// out is both input and result. If fromX,fromY is the last result and a unit is already chosen,
		// only that unit's links are considered.
		if (lastX == fromX && lastY == fromY && lastIdx > -1)
		{
            // already heading for a unit: choose among its linked neighbours
            Unit selectedUnit = sprites[lastIdx];
			byte[] links = selectedUnit.tileIndices;
			short[] linkCosts = selectedUnit.costs;
			int target = selectedUnit.findTarget();

			int count = links.length;
			for (int idx = 0; idx < count; idx++)
            {
 				byte neighbourIdx = links [idx];
				Unit unit = sprites[neighbourIdx];
				if (unit.resolved == 0) {
                    short linkDistance = linkCosts [idx];
                    int adjD = linkDistance + unit.distance;
                    int score = adjD - unit.findTarget();
                    // The excluded neighbour is penalised rather than skipped, so it is chosen
                    // only when no other link exists.
                    if (excludeIdx == neighbourIdx) score += 10000;
					if (score < bestScore)
					{
						bestScore = score;
						bestDistance = linkDistance;
						foundIdx = neighbourIdx;
						foundUnit = unit;
					}
	            }
			}

			int dx = fromX - destX;
			int dy = fromY - destY;
			int destDist = Unit.isqrt((dx * dx) + (dy * dy));
			// The choice is dropped when the destination is within 50 or nearer than the chosen link.
			if (destDist + target < bestDistance || destDist < 50) foundUnit = null;
		}
		else
		{
            int count = sprites.length;
            for (int idx = 0; idx < count; idx++)
            {
                Unit unit = sprites[idx];
                if (unit.resolved == 0 && !unit.skip)
                {
                    int unitX = unit.posX;
                    int unitY = unit.posY;
                    int dx = fromX - unitX;
                    int dy = fromY - unitY;
                    int dx_square = dx * dx;
                    int dy_square = dy * dy;
                    // A 100 px box on each axis is checked before the square root. Units also need
                    // a nodeDistance under 50.
                    if (dx_square <= 10000 && dy_square <= 10000)
                    {
                        int nodeDistance = Unit.isqrt(dx_square + dy_square);
                        int base_distance = nodeDistance + unit.distance;
                        int final_distance = base_distance - unit.findTarget();
                        if (final_distance < bestScore && nodeDistance < 50)
                        {
                            bestScore = final_distance;
                            bestDistance = nodeDistance;
                            foundIdx = idx;
                            foundUnit = unit;
                        }
                    }
                }
            }

			int dx = fromX - destX;
			int dy = fromY - destY;
			int destDist = Unit.isqrt((dx * dx) + (dy * dy));
			if (destDist < bestDistance) foundUnit = null;
		}

		// With no unit found, out holds the destination and index -1.
		if (foundUnit == null)
		{
			out[0] = destX;
			out[1] = destY;
			out[2] = -1;
			return;
		}
		out[0] = foundUnit.posX;
		out[1] = foundUnit.posY;
		out[2] = foundIdx;
    }
}
