/*
 * Holds a vertical list of MenuItem rows, keeps a focus and a scrolling window over them, and
 * turns key codes into actions. Items are appended through addItem, addEntry or addEntryWithIcon;
 * resetFocus must then run so computeVisible sets visibleCount and the first visible selectable
 * row gets focus. handleKey moves focus through moveFocus, which scrolls firstVisible and
 * refreshes the soft-key labels, or hands the chosen item to the GameScreen listener. paint draws
 * title, labels, scroll arrows and the visible rows, and while animated is set a shared thread
 * calls repaint every 100 ms.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen implements Runnable
{
	public static final int ITEM_SELECTABLE = 0;
	public static final int ITEM_TEXT = 1;
	public static final int ITEM_IMAGE = 4;
	public static final int ITEM_ANIMATION = 6;
	public static final int ITEM_SUBMENU = 3;
	public static final int ITEM_LINES = 8;
	
	/**
	 * When set in modifiers, moving past the first or last row no longer wraps around.
	 */
	public static final int MODIFIER_DISALLOW_VERTICAL_CIRCULATION = 0x100;
	
	public static GameScreen canvas = null;

	public final int width;
	/**
	 * Space left after the title is subtracted in the constructor; labels and arrows are drawn
	 * against it.
	 */
	public int height;
	public int offsetY = 5;
	
	public int titleIcon = -1;
	public int titleIndex = -1;
	
	public static Thread repaintThread;

	public final Vector items = new Vector();

	public int offsetX = - 20;

	public boolean animated;

	public MenuItem focused;
	/**
	 * firstVisible and visibleCount form the scroll window; focusIndex stays -1 until resetFocus
	 * finds a row.
	 */
	public int firstVisible = 0;
	public int visibleCount = -1;
	public int focusIndex = -1;
	/**
	 * Blocks focus movement, the secondary action and key 5 as back, but not acting on the focused
	 * row.
	 */
	public boolean locked;
	public MenuItem backItem;
	public MenuItem secondaryItem;
	public int modifiers;
	public GameScreen listener;

	public int fixedHeight = -1;
	public boolean showUpArrow;
	public boolean showDownArrow;

	/**
	 * Row last drawn with the cursor and the letter spacing for its next frame; see paint.
	 */
	public int lastSelected;
	public byte flashCount = 1;

	private String leftLabel;
	private String rightLabel;

	public int itemAnchor = Graphics.TOP | Graphics.LEFT;
	
	public MenuScreen( int width, int height, int titleIcon, int titleIndex )
	{
		this.width = width;
		this.height = height;
		
		// With an icon 20 high and a font-1 title 12 high, height loses 20 + 12 + 4, the same
		// space paint skips before drawing rows.
		if( titleIcon >= 0 )
		{
			this.titleIcon = titleIcon;
			this.height -= GMIDlet.getImageHeight( titleIcon );
		}
		
		if( titleIndex >= 0 )
		{
			this.titleIndex = titleIndex;
			this.height -= GMIDlet.getFontHeight( 1 );
		}
		
		if( titleIndex >= 0 || titleIcon >= 0 )
			this.height -= 4;
		
		offsetX = 18;
	}
	
	public final void addItem( MenuItem item )
	{
		items.addElement( item );
		// The back reference lets an animation item read animated.
		item.menu = this;
	}
	
	public final MenuItem addEntry( int type, Object content )
	{
		// type 2: text wrapped into ITEM_TEXT lines
		if( type == 2 && content != null )
		{
			if( content instanceof String )
			{
				String text = (String)content;
				int start = 0;
				int end = text.indexOf( "\n" );
				if( end < 0 ) end = text.length();
				
				// An empty string becomes one item.
				if( text.length() == 0 )
					items.addElement( new MenuItem( ITEM_TEXT, null, text ) );
				else
					while( start < text.length() )
					{
						// Each paragraph between newlines is wrapped to the width minus 10 in font
						// 2; a trailing newline adds nothing because the loop ends once start
						// reaches the length.
						String [] lines = wrapText( text.substring( start, end ), width - 10, 2 );
						for( int i = 0; i < lines.length; i++ )
						{
							MenuItem mi;
							(mi = new MenuItem( ITEM_TEXT, null, lines[ i ] )).indent = 0;
							items.addElement( mi );
						}
						start = end + 1; 
						end = text.indexOf( "\n", start );
						if( end < 0 ) end = text.length();
					}
			}
			else
			{
				for( int i = 0, length = ((String[])content).length; i < length; i++ )
					addEntry( 2, ((String[])content)[i] );
			}
			
			// Type 2 may create several items, so no single one is returned.
			return null;
		}

		// Other types keep only content; indices stay null.
		MenuItem menuItem = new MenuItem( type, null, content );
		items.addElement( menuItem );
		menuItem.menu = this;
		return menuItem;
	}

	/**
	 * For type 2, textIndex names a text-table entry appended after content and wrapped at full
	 * width; with neither given, "Error!" is added. For other types, textIndex becomes the item's
	 * single index.
	 */
	public final MenuItem addEntryWithIcon( int type, int textIndex, Object content )
	{
		if( type == 2 )
		{
			if( content != null )
			{
				
				if( content instanceof String )
				{
					String text = (String)content;
					int start = 0;
					int end = text.indexOf( "\n" );
					if( end < 0 ) end = text.length();

					while( start < text.length() )
					{
						// Unlike addEntry, lines wrap at the full width and keep the default
						// indent of 5.
						String [] lines = wrapText( text.substring( start, end ), width, 2 );
						for( int i = 0; i < lines.length; i++ )
						{
							items.addElement( new MenuItem( ITEM_TEXT, null, lines[ i ] ) );
						}
						start = end + 1; 
						end = text.indexOf( "\n", start );
						if( end < 0 ) end = text.length();
					}
				}
				else
				{
					for( int i = 0, length = ((String[])content).length; i < length; i++ )
						addEntryWithIcon( 2, -1, ((String[])content)[i] );
				}
				
			}
			if( textIndex >= 0 )
			{
				String text = GameScreen.texts[ textIndex ];
				int start = 0;
				int end = text.indexOf( "\n" );
				if( end < 0 ) end = text.length();

				while( start < text.length() )
				{
					String [] lines = wrapText( text.substring( start, end ), width, 2 );
					for( int i = 0; i < lines.length; i++ )
					{
						items.addElement( new MenuItem( ITEM_TEXT, null, lines[ i ] ) );
					}
					start = end + 1; 
					end = text.indexOf( "\n", start );
					if( end < 0 ) end = text.length();
				}
			}
			else if( content == null )
				addEntryWithIcon( 2, -1, "Error!" );
			return null;
		}
		
		MenuItem menuItem;
		
		if( textIndex != -1 )
			menuItem = new MenuItem( type, textIndex, content );
		else
			menuItem = new MenuItem( type, null, content );
		items.addElement( menuItem );
		menuItem.menu = this;
		return menuItem;
	}
	
	public final void resetFocus()
	{
		firstVisible = 0;
		focusIndex = -1;
		computeVisible();
		final int count = Math.min( visibleCount, items.size() );
		
		while( ++focusIndex < count && !((MenuItem)items.elementAt( focusIndex )).isSelectable()  ) ;
		if( focusIndex == count )
			focusIndex = count - 1;
		
		if (focusIndex >= 0)
		focused = (MenuItem) items.elementAt( focusIndex );
		
		updateLabels();
	}

	private void computeVisible()
	{
		int usedHeight = 0;
		int count = items.size();
		// The limit comes from height minus offsetY, or fixedHeight when set, then loses font 2's
		// height less one, the band where paint draws the soft-key labels.
		int bottom = height - offsetY;
		if (fixedHeight > 0) bottom = fixedHeight;
		bottom -= GMIDlet.getFontHeight(2) - 1;
		int index = firstVisible;
		for( ; index < count; ++index )
		{
			MenuItem item = (MenuItem)this.items.elementAt( index );
			usedHeight += item.getHeight() + item.indent;
			// The row that overflows is not counted: with a limit of 100 and rows of 22 plus
			// indent 5, sums of 27, 54, 81 fit and 108 stops at three visible.
			if (usedHeight > bottom) break;
		}
		visibleCount = index - firstVisible;
	}

	private void moveFocus( boolean up )
	{
		MenuItem focusedOld = focused;

		if( up )
		{
			// Upward the search stops one row above the window, so each press scrolls at most one
			// step; at the first row with circulation allowed it wraps to the last row.
			int last = Math.max( 0, firstVisible - 1 );
			
			if( focusIndex == last && (modifiers & MODIFIER_DISALLOW_VERTICAL_CIRCULATION) == 0 )
			{
				focusIndex = items.size() - 1;
				focused = (MenuItem)items.elementAt( focusIndex );
				
				// The old visibleCount places the window so it ends at the last row before
				// computeVisible recalculates it.
				firstVisible = items.size() - visibleCount;
				computeVisible();
				updateLabels();
				return;
			}
			
			// If no selectable row lies before the limit, focus rests on the limit row even if it
			// is not selectable.
			while( focusIndex > last )
			{
				--focusIndex;
				MenuItem item = ((MenuItem)items.elementAt( focusIndex )); 
				if( item.isSelectable() ) break;
			}
			
			while( focusIndex < firstVisible )
			{
				--firstVisible;
				computeVisible();
			}
		}
		else
		{
			// Downward the limit is the first row below the window, clamped to the last index;
			// focus already there wraps to the top when circulation is allowed.
			int next = Math.min( items.size() - 1, firstVisible + visibleCount );
			
			if( focusIndex == next && (modifiers & MODIFIER_DISALLOW_VERTICAL_CIRCULATION) == 0 )
			{
				focusIndex = 0;
				focused = (MenuItem)items.elementAt( focusIndex );
				
				firstVisible = 0;
				computeVisible();
				updateLabels();
				return;
			}
			
			while( focusIndex < next )
			{
				++focusIndex;
				MenuItem item = ((MenuItem)items.elementAt( focusIndex )); 
				if( item.isSelectable() ) break;
			}
		
			while( focusIndex >= firstVisible + visibleCount )
			{
				++firstVisible;
				computeVisible();
			}
			
		}

		focused = (MenuItem)items.elementAt( focusIndex );
		updateLabels();
		
		// A wrap returns earlier and plays nothing, and moving onto or off a non-selectable row is
		// silent too.
		if( focusedOld != null && focusedOld.isSelectable() && focused != focusedOld && focused.isSelectable() )
		{
			GMIDlet.playSound(2);
		}
	}
	
	public final void updateLabels()
	{
		leftLabel = null;
		rightLabel = null;

		if( focused != null )
		{
			if( focused.type == MenuScreen.ITEM_SELECTABLE )
			{
				// Single-choice selectable rows without a caption show text 15; every other
				// selectable row shows text 16.
				if( ((focused.content instanceof String 
					|| focused.content instanceof MenuItem
					|| focused.indices != null) 
					&& focused.labelIndex == -1) )
						leftLabel = GameScreen.texts[ 15 ];
				else
					leftLabel = GameScreen.texts[ 16 ];
			}
			else if( focused.type == MenuScreen.ITEM_LINES )
			{
				leftLabel = GameScreen.texts[ 15 ];
			}
		}
		
		// Without a focused action the left soft key falls back to the back item's text; the right
		// one shows the secondary item's text unless the focused row is locked.
		if( leftLabel == null )
			leftLabel  = labelFor( backItem );

		if( rightLabel == null && (focused == null || !focused.locked) )
			rightLabel = labelFor( secondaryItem );
	}
	
	private static String labelFor( MenuItem item )
	{
		if( item == null )
			return null;
		
		if( item.type == ITEM_SELECTABLE )
		{
			if( item.content instanceof String )
				return (String)item.content;
			
			// A selectable item without String content must have indices here, or this throws
			// NullPointerException.
			return GameScreen.texts[ item.indices[ 0 ] ];
		}
		
		if( item.type == ITEM_SUBMENU )
			return GameScreen.texts[ item.indices[ 0 ] ];
		
		return null;
	}
	
	public final void handleKey( int eventKey )
	{
		MenuItem action = null;
		
		// The digit keys 8, 2 and 5 are accepted next to the configured keys.
		if( (eventKey == GMIDlet.buffer[ 8 ] || eventKey == Canvas.KEY_NUM8) 
			&& !locked )
		{
			moveFocus( false );
			((Canvas)canvas).repaint();
		}
		else if( (eventKey == GMIDlet.buffer[ 7 ] || eventKey == Canvas.KEY_NUM2)
			&& !locked )
		{
			moveFocus( true );
			((Canvas)canvas).repaint();
		}
		else if( focused != null && (focused.type == ITEM_SELECTABLE || focused.type == ITEM_LINES) )
		{
			// Buffer keys 9, 10, 4, 11, 3 and key 5 all act on a selectable or lines row; buffer 9
			// steps a choice back and each other key steps it forward, wrapping at both ends.
			if( eventKey == GMIDlet.buffer[ 9 ] || eventKey == GMIDlet.buffer[ 10 ]
				|| eventKey == GMIDlet.buffer[ 4 ]
				|| eventKey == GMIDlet.buffer[ 11 ]
				|| eventKey == GMIDlet.buffer[ 3 ]
				|| eventKey == Canvas.KEY_NUM5
				)
			{
				action = focused;
				if( focused.content instanceof Object[] && focused.type == ITEM_SELECTABLE )
				{
					if( eventKey == GMIDlet.buffer[ 9 ] )
					{
						// With three options and index 0, stepping back gives -1, which wraps to
						// 2.
						if( --focused.index < 0 )
							focused.index = ((Object[]) focused.content).length - 1;
					}
					else
					{
						if( ++focused.index == ((Object[]) focused.content).length )
							focused.index = 0;
					}
				}
				else if( focused.indices != null  && focused.indices.length > 1 && focused.type == ITEM_SELECTABLE )
				{
					if( eventKey == GMIDlet.buffer[ 9 ] )
					{
						if( --focused.index < 0 )
							focused.index = focused.indices.length - 1;
					}
					else
					{
						if( ++ focused.index >= focused.indices.length  )
							focused.index = 0;
					}
				}
				else if( eventKey == GMIDlet.buffer[ 9 ] || eventKey == GMIDlet.buffer[ 10 ] )
				{
					action = null;
				}
			}
			((Canvas)canvas).repaint();
		}

		// Buffer 11, 3 and 4 already chose the focused row above, so they reach backItem only when
		// focus is not on a selectable or lines row.
		if( action == null && (eventKey == GMIDlet.buffer[ 11 ]
			|| eventKey == GMIDlet.buffer[ 3 ]
			|| eventKey == GMIDlet.buffer[ 4 ] 
			|| (!locked && eventKey == Canvas.KEY_NUM5)) && backItem != null )
		{
			action = backItem;
		}
		
		if( action == null && eventKey == GMIDlet.buffer[ 12 ] && secondaryItem != null &&
			!locked && ( focused == null || !focused.locked ) )
			action = secondaryItem;
		
		// A submenu item opens its content, which must be a MenuScreen, as the next form; action
		// is cleared so no sound follows.
		if( action != null && action.type == ITEM_SUBMENU )
		{
			if( listener != null )
				listener.onMenuAction( action, this );
			canvas.showForm( (MenuScreen)action.content );
			action = null;
		}
		
		// Other actions notify the listener and play sound 3.
		if( action != null )
		{
			if( listener != null )
				listener.onMenuAction( action, this );
			
			GMIDlet.playSound(3);
		}
	}

	public final void paint( Graphics g )
	{
		// The thread field is static, so one repaint thread serves all menus; clearing it when not
		// animated makes run exit after its next sleep.
		if( animated )
		{
			if( repaintThread == null )
			{
				repaintThread = new Thread( this );
				repaintThread.start();
			}
		}
		else
			repaintThread = null;

		
		if( titleIcon >= 0 )
		{
			// Subtracting the x translation centres the icon on the whole canvas rather than on
			// the translated origin.
			GMIDlet.drawStoredImage( titleIcon, - g.getTranslateX() + (((Canvas)canvas).getWidth() >> 1), 4, Graphics.HCENTER | Graphics.TOP );
			g.translate( 0, GMIDlet.getImageHeight( titleIcon ) );
		}
		
		if( titleIndex >= 0 )
		{
			g.setColor( 0xffffff );
			GMIDlet.drawText( 1, GameScreen.texts[ titleIndex ], width >> 1, 6, Graphics.HCENTER | Graphics.TOP );
			g.translate( 0, GMIDlet.getFontHeight( 1 ) );
		}

		if( titleIcon >= 0 || titleIndex >= 0 )
			g.translate( 0, 4 );
		
		
		// Labels sit on the bottom edge at height - 1, each anchored to its outer side.
		if( leftLabel != null || rightLabel != null )
		{
			int left = (1 - g.getTranslateX());
			int leftAnchor = Graphics.BOTTOM | Graphics.LEFT;
			int right = ( width - 1) + g.getTranslateX();
			int rightAnchor = Graphics.BOTTOM | Graphics.RIGHT;
			// soft keys swapped: exchange label sides
			if( GMIDlet.buffer[ 11 ] == GMIDlet.buffer[ 1 ] )
			{
				int temp = right;
				right = left;
				left = temp;
				leftAnchor = Graphics.BOTTOM | Graphics.RIGHT;
				rightAnchor = Graphics.BOTTOM | Graphics.LEFT;
			}
			if( leftLabel != null )
				GMIDlet.drawText( 2, leftLabel, left, height - 1, leftAnchor );
			if( rightLabel != null )
				GMIDlet.drawText( 2, rightLabel, right, height - 1, rightAnchor );
		}

		int x = (width >> 1);
		boolean down = canScrollDown();
		boolean up = canScrollUp();
		// With both scroll arrows the down region sits left of centre and the up region right; a
		// single one is centred by shifting half the image width.
		if( down || up || showUpArrow || showDownArrow )
		{
			int w = GMIDlet.getImageWidth( 2 );
			int y = height - (GMIDlet.getImageHeight( 2 ) >> 1) - 2;
			
			if( down )
			{
				GMIDlet.drawImageRegion( 2, x + (up ? -w : -(w >> 1)), y, 1, 2, 0, 1 ); 
			}
			if( up )
			{
				GMIDlet.drawImageRegion( 2, x + (down ? 0 : -(w >> 1)), y, 1, 2, 0, 0 ); 
			}

			// The extra side arrows are raised by half the image width and placed farther out, up
			// on the left and down on the right.
			y -= (w >> 1);

			if( showUpArrow )
			{
				GMIDlet.drawImageRegion(2, x - (w << 1), y, 2, 1, 0, 0 );
			}

			if( showDownArrow )
			{
				GMIDlet.drawImageRegion(2, x + w + (w >> 1), y, 2, 1, 1, 0 );
			}
			
		}

		// Rows start at offsetX, offsetY, and each row's paint moves the origin down past itself.
		g.translate( offsetX,  offsetY );
		
		byte oldLetterSpacing = 1;
		final int canvasWidth = ((Canvas)canvas).getWidth();
		final int canvasHeight = ((Canvas)canvas).getHeight();

		for( int i = firstVisible, itemsLeft = visibleCount; i < items.size(); ++i )
		{
			MenuItem item = (MenuItem)items.elementAt( i );

			boolean drawCursor = focused != null && item == focused && 
					(focused.type == ITEM_SELECTABLE || focused.type == ITEM_LINES); 
			
			if( item.type == MenuScreen.ITEM_SELECTABLE || item.type == MenuScreen.ITEM_LINES ) 
			{
				if( i == focusIndex )
					item.font = 1;
				else
					item.font = 0;
			}
			
			// Focus on a new row sets its letter spacing to 3, then 2 on the next frame, then the
			// font's own spacing, so 3, 2, 1, 1 for a spacing of 1; the spacing is restored after
			// the row is drawn.
			if( drawCursor )
			{
				oldLetterSpacing = GMIDlet.charSpacing[ item.font ];
			
				if( i != lastSelected )
				{
					lastSelected = i;
					flashCount = 3;
				}
				GMIDlet.charSpacing[ item.font ] = flashCount;
				flashCount--;
				if( flashCount < oldLetterSpacing )
					flashCount = oldLetterSpacing;

			}

			// The clip is reset to the whole canvas in the current translated coordinates, since
			// each row shifts the origin.
			g.setClip( -g.getTranslateX(), -g.getTranslateY(), canvasWidth, canvasHeight );
			item.paint( g, itemAnchor );
			
			if( drawCursor )
			{
				GMIDlet.charSpacing[ item.font ] = oldLetterSpacing;
				g.translate( 0, 0 );
			}

			// Stops after visibleCount rows; if visibleCount is 0 or still -1 the countdown never
			// reaches zero and every remaining row is drawn.
			if( --itemsLeft == 0 )
				break;
		}
	}


	/**
	 * Greedy word wrap: wordEnd advances one space at a time, and once the text from lineStart
	 * reaches width, lastWordEnd backs off until it fits, the line ends there and the next starts
	 * after it. With every character 6 pixels wide and width 40, "aaa bbb ccc" gives "aaa", "bbb"
	 * and "ccc".
	 */
	public static final String[] wrapText(String text, int width, int font) {
		if (GMIDlet.measureText(font, text) > width ) {
			Vector lines = new Vector();
			int lineStart = 0;
			int wordEnd = 1;
			int lastWordEnd = 1;
			while (lineStart < wordEnd) {
				if (GMIDlet.measureText(font, text.substring(lineStart, wordEnd)) < width) {
					if (wordEnd == text.length()) {
						lines.addElement(text.substring(lineStart, wordEnd));
						break;
					}
				} else {
					while ( GMIDlet.measureText(font, text.substring(lineStart, lastWordEnd)) >= width ) --lastWordEnd;
					// If backing off stopped inside a word, the character at lastWordEnd stays on
					// this line and the word is split there.
					if (text.charAt(lastWordEnd) == 0x20) {
						lines.addElement(text.substring(lineStart, lastWordEnd));
					} else {
						lines.addElement(text.substring(lineStart, lastWordEnd + 1));
					}
					lineStart = lastWordEnd + 1;
				}
				lastWordEnd = wordEnd;
				wordEnd = text.indexOf(0x20, wordEnd + 1);
				if (wordEnd == -1) wordEnd = text.length();
			}
			String[] wrapStr = new String[lines.size()];
			lines.copyInto(wrapStr); 
			return wrapStr;
		}
		return new String[] {text};
	}
	
	public final boolean canScrollUp()
	{
		if( firstVisible > 0 )
			return true;
		
		return false;
	}
	
	/**
	 * True while rows remain below the window; paint draws the down arrow from this.
	 */
	public final boolean canScrollDown()
	{
		if( firstVisible + visibleCount < items.size() )
			return true;
		
		return false;
	}
	
	/**
	 *  Util para animaçőes.
	 */
	public final void run()
	{
		// The second check after the sleep avoids one last repaint once paint has cleared the
		// thread.
		while (repaintThread != null)
		{
			try
			{
				Thread.sleep(100);
			}
			catch( InterruptedException e) {}
			
			
			if( repaintThread == null )
				return;
			((Canvas)canvas).repaint();
		}
	}



}
