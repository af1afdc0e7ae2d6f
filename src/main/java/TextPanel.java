/*
 * Holds a vertical list of MenuItem rows for one menu or text screen and tracks which rows fit,
 * which row has focus and what the two soft keys show. appendItem and addItem fill items. layout
 * must then run to compute visibleCount and the first focus before paint or handleKey. handleKey
 * moves focus through moveFocus, cycles list options, and routes the chosen command either to the
 * static display for screen switches or to listener.handleAction. paint draws labels, scroll
 * arrows and the visible rows; while animating, a shared static thread repaints display every 150
 * ms.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPanel implements Runnable {
	/**
	 * Shared by all panels; run keeps looping until paint sets it back to null.
	 */
	public static Thread animThread;

	public GameScreen listener;
	// Implements all screens
	public static GameScreen display;
	/**
	 * When this command fires and parentList is set, handleKey returns to parentList instead of
	 * notifying the listener.
	 */
	public static MenuItem backItem;

	public TextPanel parentList;

	public MenuItem leftCommand, rightCommand;

	/**
	 * Computed by updateLabels and drawn by paint; null hides that side.
	 */
	private String leftLabel;
	private String rightLabel;

	public int itemAnchorStyle = Graphics.HCENTER | Graphics.TOP;

	public final Font itemFont = GMIDlet.mediumFont;
	/**
	 * paint translates to this point, so rows are drawn relative to the horizontal center and
	 * originY.
	 */
	public int originX;
	public int originY = 6;

	public final java.util.Vector items = new java.util.Vector();

	public MenuItem focusedItem;
	/**
	 * -1 until layout finds a row; handleKey reads focusedItem without a null check on
	 * non-navigation keys.
	 */
	public int focusIndex = -1;

	/**
	 * firstVisible and visibleCount together define the window of rows currently on screen.
	 */
	private int firstVisible;
	private int visibleCount = -1;

	public final int width, height;

	public boolean animating;
	/**
	 * Blocks focus movement, the number-5 fallback and the right command.
	 */
	public boolean keysLocked;

	public TextPanel(int width, int height) {

		this.width = width;
		this.height = height;
		originX = width / 2;
	}

	public final void addItem(MenuItem item) {
		this.items.addElement(item);
	}

	/**
	 * Adds an item of the given type. Text (type 2) is split at line breaks
	 * and wrapped to the panel width, one item per line; null is returned in
	 * that case.
	 */
	public final MenuItem appendItem(int type, Object data) {
		// Text items become type 1 rows, one per wrapped line. Example: "a\nbb" yields a row for
		// "a", then a row for "bb". An empty string gives one empty row, and String arrays recurse
		// element by element.
		if (type == 2 && data != null) {
			if (data instanceof String) {
				String line = (String) data;
				int end = 0, begin;
				begin = 0;
				if ((end = line.indexOf("\n")) < 0)
					end = line.length();
				if (line.length() == 0)
					items.addElement(new MenuItem(1, ""));
				else
					while (begin < line.length()) {
						String[] els = wrapText(line.substring(begin, end),
								width, itemFont);
						for (int i = 0; i < els.length; i++)
							items.addElement(new MenuItem(1, els[i]));
						// Skips the newline character itself.
						begin = end + 1;
						if ((end = line.indexOf("\n", begin)) < 0)
							end = line.length();
					}
			} else {
				int length = ((String[]) data).length;
				for (int i = 0; i < length; i++)
					appendItem(2, ((String[]) data)[i]);
			}
			return null;
		} else {
			MenuItem item = new MenuItem(type, data);
			this.items.addElement(item);
			return item;
		}
	}

	/**
	 * Scrolls to the top and focuses the first selectable visible item.
	 */
	public final void layout() {
		this.firstVisible = 0;
		this.focusIndex = -1;

		computeVisibleCount();

		int max = Math.min(visibleCount, items.size());
		// Advances to the first selectable visible row. If none is found, focusIndex ends at max
		// and is pulled back to the last visible row. An empty list leaves -1 and no focusedItem.
		do
			if (++focusIndex >= max)
				break;
		while (!((MenuItem) items.elementAt(this.focusIndex)).isSelectable());
		if (focusIndex == max)
			focusIndex = max - 1;
		if (focusIndex >= 0)
			focusedItem = (MenuItem) items.elementAt(focusIndex);
		updateLabels();
	}

	/**
	 * Counts the items that fit above the soft key labels, starting at the
	 * first visible item.
	 */
	private void computeVisibleCount() {
		// Each row takes its height plus marginY, and its lower margin is added only when the row
		// fits. The smallFont height is reserved at the bottom for the soft key labels.
		int y = originY;
		int size = items.size();
		int height = this.height - GMIDlet.smallFont.getHeight();
		MenuItem item;
		int i = this.firstVisible;
		for (; i < size; i++) {
			item = (MenuItem) items.elementAt(i);
			if ((y += item.getHeight() + item.marginY) <= height)
				y += item.marginY;
			else
				break;
		}
		this.visibleCount = i - firstVisible;
	}

	/**
	 * Steps past unselectable rows, going at most one row beyond the window. If focus leaves the
	 * window, the window scrolls by exactly one row and is re-measured. Focus can land on an
	 * unselectable row when no selectable one is in reach.
	 */
	private void moveFocus(boolean up) {
		if (up) {
			int start = Math.max(0, firstVisible - 1);
			while (focusIndex > start) {
				--focusIndex;
				MenuItem i = (MenuItem) items.elementAt(focusIndex);
				if (i.isSelectable())
					break;
			}
			if (focusIndex < firstVisible) {
				--firstVisible;
				computeVisibleCount();
			}
		} else {
			int end = Math.min(items.size() - 1, firstVisible + visibleCount);
			while (focusIndex < end) {
				++focusIndex;
				MenuItem i = (MenuItem) items.elementAt(focusIndex);
				if (i.isSelectable())
					break;
			}
			if (focusIndex >= firstVisible + visibleCount) {
				++firstVisible;
				computeVisibleCount();
			}
		}
		focusedItem = (MenuItem) items.elementAt(focusIndex);
		updateLabels();
	}

	/**
	 * Updates the labels for the left and right soft keys.
	 */
	public final void updateLabels() {
		// A type 0 row with plain data (String, MenuItem or int[]) and no title shows texts[17];
		// any other type 0 row shows texts[18]. Type 8 rows show texts[17] and type 3 rows show
		// texts[18]; otherwise the left label falls back to leftCommand. The right label appears
		// only when the focused row is disabled.
		leftLabel = rightLabel = null;
		if (focusedItem != null) {
			if (focusedItem.type == 0) {
				if (!(focusedItem.data instanceof String)
						&& !(focusedItem.data instanceof MenuItem)
						&& !(focusedItem.data instanceof int[])
						|| focusedItem.titleIndex != -1)
					leftLabel = GameScreen.texts[18];
				else
					leftLabel = GameScreen.texts[17];
			} else if (focusedItem.type == 8)
				leftLabel = GameScreen.texts[17];
			else if (focusedItem.type == 3)
				leftLabel = GameScreen.texts[18];
		}
		if (leftLabel == null)
			leftLabel = labelFor(leftCommand);
		if ((rightLabel == null) && (focusedItem != null) && !focusedItem.enabled)
			rightLabel = labelFor(rightCommand);
	}

	/**
	 * Returns the text to use for a label for the specified command. If the
	 * command is null, null is returned.
	 * 
	 * This function handles the item types 0 and 5.
	 */
	private static String labelFor(MenuItem command) {
		// For int[] data, command.index picks which entry selects the text.
		if (command != null)
			if (command.type == 0)
				if ((command.data instanceof String))
					return (String) command.data;
				else if ((command.data instanceof int[]))
					return GameScreen.texts[((int[]) command.data)[command.index]];
				else
					return null;
			else if (command.type == 5)
				return GameScreen.texts[command.index];
		return null;
	}

	/**
	 * keyBuffer[8] or the number-8 key moves down; keyBuffer[7] or the number-2 key moves up.
	 */
	public final void handleKey(int keyState) {
		MenuItem command = null;
		if ((!this.keysLocked)
				&& ((keyState == GMIDlet.keyBuffer[8])
						|| (keyState == Canvas.KEY_NUM8))) {
			moveFocus(false);
			if (this.focusedItem != null && this.focusedItem.type == 3)
				this.keysLocked = false;
			display.repaint();
		} else if (!this.keysLocked
				&& ((keyState == GMIDlet.keyBuffer[7])
						|| (keyState == Canvas.KEY_NUM2))) {

			moveFocus(true);
			if (this.focusedItem != null && this.focusedItem.type == 3)
				this.keysLocked = false;
			display.repaint();
		} else if ((this.focusedItem.type == 0)
				|| (this.focusedItem.type == 8)) {

			if (((keyState == GMIDlet.keyBuffer[9])
					|| (keyState == GMIDlet.keyBuffer[10])
					|| (keyState == GMIDlet.keyBuffer[4])
					|| (keyState == GMIDlet.keyBuffer[11])
					|| (keyState == Canvas.KEY_NUM5)
					|| (keyState == GMIDlet.keyBuffer[3]))
					&& ((this.focusedItem.type == 0)
							|| (this.focusedItem.type == 8))) {
				// Cycle through the options of a list item
				if ((this.focusedItem.data instanceof Object[])
						&& this.focusedItem.type == 0) {
					// keyBuffer[9] steps backwards and every other select key steps forward, both
					// wrapping: with three options, index 2 plus one becomes 0.
					if (keyState == GMIDlet.keyBuffer[9]) {
						this.focusedItem.index -= 1;
						if (this.focusedItem.index < 0)
							this.focusedItem.index = (((Object[]) this.focusedItem.data).length - 1);
					} else {
						this.focusedItem.index += 1;
						if (this.focusedItem.index == ((Object[]) this.focusedItem.data).length)
							this.focusedItem.index = 0;
					}
				}

				command = this.focusedItem;
			}
			display.repaint();
		}

		// Falls back to leftCommand when the focused row produced no command.
		if ((command == null)
				&& ((keyState == GMIDlet.keyBuffer[11])
						|| (keyState == GMIDlet.keyBuffer[3])
						|| (keyState == GMIDlet.keyBuffer[4])
						|| ((!this.keysLocked) && (keyState == Canvas.KEY_NUM5)))
				&& (this.leftCommand != null))
			command = this.leftCommand;
		// The right command needs the same disabled-row condition that makes updateLabels show its
		// label.
		if ((command == null)
				&& (keyState == GMIDlet.keyBuffer[12])
				&& (this.rightCommand != null) && !this.keysLocked
				&& !this.focusedItem.enabled)
			command = this.rightCommand;

		if (command != null) {
			// Back and type 5 commands are consumed here; type 5 notifies the listener first, then
			// shows the panel held in data.
			if ((command == backItem) && (this.parentList != null)) {
				display.setScreen(this.parentList);
				command = null;
			} else if (command.type == 5) {
				if (this.listener != null)
					this.listener.handleAction(command, this);
				display.setScreen((TextPanel) command.data);
				command = null;
			}
		}
		if ((this.listener != null) && (command != null))
			this.listener.handleAction(command, this);
	}

	/**
	 * Draws the panel to the specified graphics.
	 */
	public final void paint(Graphics g) {
		// The first animating paint starts the shared thread; a non-animating paint stops it.
		if (this.animating) {
			if (animThread == null) {
				animThread = new Thread(this);
				animThread.start();
			}
		} else
			animThread = null;

		// Draw the soft key labels, if present
		if ((this.leftLabel != null) || (this.rightLabel != null)) {
			g.setFont(GMIDlet.smallFont);
			g.setColor(0xFFFFFF);
			int xl = -g.getTranslateX() + 1;
			int leftAnchor = Graphics.LEFT | Graphics.BOTTOM;
			int xr = g.getTranslateX() + this.width - 1;
			int rightAnchor = Graphics.RIGHT | Graphics.BOTTOM;

			// When keyBuffer[11] equals keyBuffer[1], the soft keys are swapped, so the two labels
			// change sides and anchors.
			if (GMIDlet.keyBuffer[11] == GMIDlet.keyBuffer[1]) {
				// Soft keys are swapped: exchange the label sides
				int t = xl;
				xl = xr;
				xr = t;
				leftAnchor = Graphics.RIGHT | Graphics.BOTTOM;
				rightAnchor = Graphics.LEFT | Graphics.BOTTOM;
			}

			int labelY = this.height - 1;

			if (this.leftLabel != null)
				g.drawString(this.leftLabel, xl, labelY, leftAnchor);
			if (this.rightLabel != null)
				g.drawString(this.rightLabel, xr, labelY, rightAnchor);
		}

		final int x = this.width >> 1;

		{
			// With both arrows, down sits left of center and up at center; a single arrow is
			// centered.
			final boolean down = canScrollDown();
			final boolean up = canScrollUp();

			// Draw the scroll arrows
			if (down || up) {
				int w = GMIDlet.getSpriteWidth(2);

				int y = this.height
						- (GMIDlet.smallFont.getHeight() >> 1)
						- (GMIDlet.getSpriteHeight(2) >> 2) - 1;

				if (down) {
					GMIDlet.drawSpriteCell(2, x
							+ (canScrollUp() ? -w : -(w >> 1)), y, 1, 2, 0,
							1);
				}

				if (up) {
					int upX = x + (canScrollDown() ? 0 : -(w >> 1));
					GMIDlet.drawSpriteCell(2, upX, y, 1, 2, 0,
							0);
				}
			}
		}

		g.setFont(this.itemFont);

		g.translate(this.originX, this.originY);
		g.setClip(-512, -512, 1024, 1024);
		MenuItem item;
		// Stops after visibleCount rows, so rows below the window are not drawn.
		int remainingItems = this.visibleCount;
		for (int i = this.firstVisible; i < this.items.size(); ++i) {
			item = (MenuItem) this.items.elementAt(i);
			int color;
			// A non-negative selected value is an explicit color. Otherwise text rows are gray,
			// the focused row is red in defaultFont, and all others are white in mediumFont.
			if (item.selected < 0) {
				if (item.type == 1)
					color = 0xD3D3D3;
				else if (i == this.focusIndex) {
					item.font = GMIDlet.defaultFont;
					color = 0xFF0000;
				} else {
					item.font = GMIDlet.mediumFont;
					color = 0xFFFFFF;
				}
			} else {
				color = item.selected;
			}
			g.setColor(color);
			item.draw(g, this.itemAnchorStyle);
			if (--remainingItems == 0)
				break;
		}

	}

	/**
	 * Splits the text at spaces into lines no wider than the given width.
	 */
	public static final String[] wrapText(final String text, int width,
			Font font) {

		// Grows the candidate line a word at a time. Once it reaches the width, oldEnd backs off
		// from the previous word end character by character until it fits, and the line is cut
		// there. The last piece is added when end reaches the text length.
		if (font.stringWidth(text) > width) {
			java.util.Vector lines = new java.util.Vector();
			int start = 0, end = 1, wordStart = 1;
			while (start < end) {

				if (font.substringWidth(text, start, end - start) >= width) {
					int oldEnd = wordStart;
					while (font.substringWidth(text, start, oldEnd - start) >= width) {
						--oldEnd;
					}

					lines.addElement(text.substring(start, oldEnd + 1));

					start = oldEnd + 1;
				} else if (end == text.length()) {
					lines.addElement(text.substring(start, end));
					break;
				}
				wordStart = end;
				if ((end = text.indexOf(' ', end + 1)) == -1)
					end = text.length();
			}
			String out[] = new String[lines.size()];
			lines.copyInto(out);
			return out;
		} else {
			return (new String[] { text });
		}
	}

	public final boolean canScrollUp() {
		if (this.firstVisible > 0)
			return true;
		return false;
	}

	public final boolean canScrollDown() {
		if (this.firstVisible + this.visibleCount < this.items.size())
			return true;
		return false;
	}

	/**
	 * Checks animThread again after each sleep, so clearing it stops repaints within 150 ms.
	 */
	public final void run() {
		while (animThread != null) {
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
			}
			if (animThread == null)
				return;
			display.repaint();
		}
	}
}
