/*
 * Describes one row of a MenuScreen, drawing it and reporting its height. The type chosen at
 * construction decides how content is read: a plain or cycling string, nested items, an image
 * descriptor in a byte array, a sprite or a block of lines, while indices point into
 * GameScreen.texts instead. paint draws an optional caption, then content, then indexed texts, and
 * finally moves the Graphics origin down by indent plus getHeight(), so the caller can paint the
 * next item straight after it. index picks the shown entry of an array content or of indices and
 * is cycled by MenuScreen.handleKey.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuItem
{
	/**
	 * Gap above the item in pixels; paint draws at y = indent and MenuScreen.computeVisible adds
	 * it to the item's height.
	 */
	public int indent = 5;
	public final int type;
	public int index;
	public Object content;
	public int[] indices = null;
	/**
	 * Text-table index of a caption drawn above the item in font 2; -1 means none and adds no
	 * height.
	 */
	public int labelIndex;
	public boolean locked;
	public MenuScreen menu;
	/**
	 * MenuScreen.paint overwrites this with 1 for the focused selectable or lines row and 0 for
	 * the others of those types.
	 */
	public int font;
	/**
	 * A negative value draws an arrow image before a selectable item.
	 */
	public int extra;
	
	public MenuItem( int type, int[] indices, Object content  )
	{
		this.type = type;
			 
		this.indices = indices;
		this.content = content;
		this.labelIndex = -1;
		initType( type );
	}
	
	public MenuItem( int type, int textIndex, Object content  )
	{
		this.type = type;
		// A negative textIndex leaves indices null, so the item then depends on content alone.
		if( textIndex >= 0 )
		{
			this.indices = new int[1];
			this.indices[0] = textIndex;
		}
		this.content = content;
		this.labelIndex = -1;
		initType( type );
	}
	
	public MenuItem( int type, int textIndex )
	{
		this.type = type;
		if( textIndex >= 0 )
		{
			this.indices = new int[1];
			this.indices[0] = textIndex;
		}
		
		this.content = null;
		this.labelIndex = -1;
		initType( type );
	}
	
	/**
	 * An animation item needs a Sprite as content because it is activated here, so a null content
	 * throws NullPointerException.
	 */
	private final void initType( int type )
	{
		switch( type )
		{
		case MenuScreen.ITEM_SELECTABLE:
			font = 0;
			break;
		case MenuScreen.ITEM_ANIMATION:
			((Sprite)content).activate();
			((Sprite)content).alive = true;
			font = 2;
			break;
		default:
			font = 2;
			break;
		}
	}
	
	public final void paint(Graphics g, final int anchor )
	{
		int labelSpace = 0;
		if( labelIndex != -1 )
		{
			labelSpace = GMIDlet.getFontHeight( 2 ) + 2;
			if( GameScreen.texts != null && GameScreen.texts[labelIndex] != null )
				GMIDlet.drawText( 2, GameScreen.texts[labelIndex], 0, indent,  anchor );
			// This shift is subtracted again in the final translate, so the net move stays indent
			// plus getHeight().
			g.translate( 0, labelSpace );
		}
		
		if( content != null )
		{
			int arrowOffset = 0;
			switch( type )
			{
			case MenuScreen.ITEM_SELECTABLE:
				arrowOffset = 0;
				if( extra < 0 )
				{
					//arrow
					GMIDlet.drawImageRegion( 7, -74, indent - 2, 1, 2, 0, font );
				}
				
				if(  content instanceof String )
				{
					GMIDlet.drawText( font, (String)content, 0, indent,  anchor );
				}
				else if(  content instanceof String [] )
				{
					GMIDlet.drawText( font, ((String[]) content)[ index ], 0, indent,  anchor );
				}
				else if( content instanceof MenuItem )
				{
					((MenuItem) content).paint( g, anchor );
				}
				else
				{
					((MenuItem [])content)[ index ].paint( g, anchor );
				}
				break;
			case MenuScreen.ITEM_TEXT:
				GMIDlet.drawText( font, (String)content, 0, indent,  anchor );
				break;
			case MenuScreen.ITEM_IMAGE:
				if( content instanceof byte[] )
				{
					if( ((byte[])content).length == 2 )
						GMIDlet.drawStoredImage( ((byte[])content)[0], 0, indent, ((byte[])content)[1] );
					else
						GMIDlet.drawImageRegion(((byte[])content)[0], 0, indent, ((byte[])content)[1], ((byte[])content)[2], ((byte[])content)[3], ((byte[])content)[4]);
				}
				break;

			case MenuScreen.ITEM_ANIMATION:
                                if (menu.animated) ((Sprite)content).update();
				((Sprite)content).drawSprite( 0, indent );
				break;
			
			case MenuScreen.ITEM_LINES:
				int yy = indent;
				int delta = GMIDlet.getFontHeight( font ) + 2;
				for (int i = 0; i < ((String[])content).length; i++)
				{
					GMIDlet.drawText( font, ((String[])content)[i], 0,  yy, anchor );
					yy += delta;
				}
				break;
			}
			
			// A nested item has already moved the origin in its own paint, so returning skips a
			// second move and the indexed texts.
			if( type == MenuScreen.ITEM_SELECTABLE && ( content instanceof MenuItem || content instanceof MenuItem[] ) )
				return;
		}
		
		// Indexed texts are drawn only once the text table is loaded.
		if( indices  != null && GameScreen.texts != null )
		{
			switch( type )
			{
			case MenuScreen.ITEM_SELECTABLE:
				// When indices holds several alternatives, index picks one; an index past the end
				// falls back to the first entry.
				if( indices.length > 1 && index < indices.length )
				{
					if(  GameScreen.texts != null )
						GMIDlet.drawText( font, GameScreen.texts[indices[index]], 0,  indent, anchor );
				}
				else
				{
					GMIDlet.drawText( font, GameScreen.texts[indices[0]], 0,  indent, anchor );
				}
				break;
			case MenuScreen.ITEM_TEXT:
				GMIDlet.drawText( font, GameScreen.texts[indices[0]], 0,  indent, anchor );
				break;
	
			case MenuScreen.ITEM_LINES:
				int yy = 0;
				int delta = GMIDlet.getFontHeight( font ) + 2;
				for (int i = 0; i < indices.length; i++)
				{
					GMIDlet.drawText( font, GameScreen.texts[indices[i]], 0, indent + yy, anchor );
					yy += delta;
				}
				break;
	
			}
		}
		
		// With a caption in a 10-pixel font, labelSpace is 12 and a selectable item's height is 22
		// + 12 = 34; with indent 5 this moves 5 + 34 - 12 = 27, for 39 pixels in all.
		g.translate( 0, indent + getHeight() - labelSpace );
		
	}
	
	/**
	 * Decides where focus may rest in MenuScreen; submenu items count although paint draws only
	 * their caption.
	 */
	public final boolean isSelectable()
	{
		return type == MenuScreen.ITEM_SUBMENU 
			|| type == MenuScreen.ITEM_SELECTABLE 
			|| type == MenuScreen.ITEM_LINES; 
	}
	
	/**
	 * The result excludes indent; content is checked before indices, and a selectable item is
	 * always 22 pixels plus its caption.
	 */
	public final int getHeight()
	{
		int result = 0;
		if( labelIndex != -1 )
			result = 2 + GMIDlet.getFontHeight( 2 );
		
		if( content != null )
		{
			switch( type )
			{
			case MenuScreen.ITEM_SELECTABLE:
				return result + 22;
				
			case MenuScreen.ITEM_TEXT:
				if( content instanceof MenuItem )
				{
					return result + ((MenuItem) content).getHeight();
				}
				if( content instanceof MenuItem [] )
				{
					return result + ((MenuItem [])content)[ index ].getHeight();
				}
				return result + GMIDlet.getFontHeight( font );

			case MenuScreen.ITEM_IMAGE:
				if( content instanceof byte[] )
				{
					// A two-byte descriptor is a whole stored image; a longer one is a region
					// whose height is the image height divided by byte 2, so 60 / 3 gives 20.
					if( ((byte[])content).length == 2 )
					{
						return result + GMIDlet.getImageHeight( ((byte[])content)[0] );
					}
					else
						return result + GMIDlet.getImageHeight( ((byte[])content)[0] ) / ((byte[])content)[2];
				}
				return result + ((Sprite)content).getTop() + ((Sprite)content).getBottom();
			
			case MenuScreen.ITEM_ANIMATION:
				return result + ((Sprite)content).getTop() + ((Sprite)content).getBottom();
			
			case MenuScreen.ITEM_LINES:
				// Each line takes the font height plus 2, the same step paint uses, so 3 lines of
				// a 12-pixel font take 42.
				return result + ((String [])content).length * ( GMIDlet.getFontHeight( font ) + 2 );
			}
		}

		if( indices != null )
		{
			switch( type )
			{
			case MenuScreen.ITEM_SELECTABLE:
				return result + 22;
				
			case MenuScreen.ITEM_TEXT:
				return result + GMIDlet.getFontHeight( font );
			
			case MenuScreen.ITEM_LINES:
				return result + indices.length *  ( GMIDlet.getFontHeight( font ) + 2 );
			}
		}
		
		return result;
	}
	
}
