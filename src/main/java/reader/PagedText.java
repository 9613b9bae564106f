package reader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Scrolling list of ';'-separated items; the selected item is always drawn in the top row.
 */
public class PagedText {
     char[] text;
     int startOffset;
     int selected;
     int itemCount;
     int width;
     int height;
     int lineHeight;
     int drawnHeight;



	public PagedText(final int width, final int height) {
		this.width = width;
		this.height = height;
	}


	/**
	 * Items are one more than the ';' before the last char, so a trailing ';' adds none. The
	 * selected parameter shadows the field and is stepped down with moveCursor, which also moves
	 * startOffset to that item.
	 */
	public void setText(final char[] text, int selected) {
		this.selected = 0;
		this.text = text;
		startOffset = 0;
		itemCount = 1;
		for( int i = 0; i < text.length; ++i ) {
			if( text[i] == ';' && i < text.length-1 ) ++itemCount;
		}

		while( selected-- > 0 ) {
			moveCursor( true );
		}
	}


	/**
	 * Row r shows item (r + selected) mod itemCount, as paint starts at the selected item and
	 * wraps: with 4 items and item 2 selected, row 3 is item 1. Before the first paint drawnHeight
	 * is 0, so every y gives -1 and lineHeight is never divided by.
	 */
	public int itemAt(int y) {
		return y >= 0 && y < drawnHeight ? (y / lineHeight + selected) % itemCount : -1;
	}


	/**
	 * startOffset is the first char of the selected item. Down from the last item goes to offset
	 * 0; up from item 0 goes to the item after the last ';'.
	 */
	public void moveCursor(boolean isDown)
	{
		int step = isDown?1:-1;

		final char[] text = this.text;
		int start = startOffset;
		final int textLen = text.length;
		boolean looped = false;

		// When moving up, step back past the separator in front of the current item
		if( step < 0 && start > 0 ) {
			// This lands on the last char of the previous item, so the backward scan stops at the
			// ';' in front of that item and not at the one just passed.
			start -= 2;
		}

		for(;;) {
			// move cursor until a ';' separator is reached
			for( ; text[start] != ';' ; ) {
				start += step;
				if( start < 0 ) {

					// If we're currently at the top and allowed to wrap, move to the end
					if( !looped && startOffset <= 0 ) {
						// Scan back from the last char to the last ';'; looped allows only one
						// wrap.
						start = textLen + step;
						looped = true;
						continue;
					}

					// Only the first item has no ';' in front of it.
					start = 0;
				}
				else if( start < textLen ) continue;
				else start = 0;
				break;
			}

			// skip over the separator to the start of the item
			if( text[start] == ';' ) ++start;

			// past the end of the text, back to the top of the text
			if( start >= textLen ) start = 0;
			break;
		}

		startOffset = start;

		int newCursorPos = 0;
		// count the separators before the new start to get the item index
		for( int i = 0; i < start; ++i ) {
			if( text[i] == ';' ) ++newCursorPos;
		}

		this.selected = newCursorPos;
	}


	public void paint(final Graphics g) {
		final int width = this.width;
		final int height = this.height;
		// lineHeight is only known here; itemAt uses the height from the last paint.
		final int rowh = lineHeight = g.getFont().getHeight();

		g.setClip( 0, 0, width, height );
		g.setColor( 0xFF );
		g.fillRect( 0, 0, width, rowh ); // paint header row blue

		g.setColor( 0xFFFFFF );
		g.fillRect( 0, rowh, width, height - rowh ); // paint the rest white

		int start = startOffset;
		int cursorPos = 0;
		final int textLen = text.length;
		final int firstLine = this.startOffset;
		final char[] text = this.text;

			// Rows run from the selected item and wrap to the text's start. They stop when the
			// screen is full or the first row's item comes round again, so a short list is drawn
			// once.
			for( int lineStart = start; cursorPos < height; ) {

				// move cursor until an ';' is reached
				for( ; start < textLen && text[start] != ';' ; ++start) ;

				// A line across the top of this row marks where the list wraps to its first item.
				if( lineStart == 0 && cursorPos > 0 ) {
					g.drawLine( 0, cursorPos, width, cursorPos );
				}
				// The first row is drawn in white on the blue header; every row after it is black.
				g.drawChars( text, lineStart, start - lineStart, 0, cursorPos, Graphics.LEFT | Graphics.TOP );

				if( ++start >= textLen ) start = 0;
				lineStart = start;
				cursorPos += rowh;
				if( start == firstLine ) break;
				g.setColor( 0 );
			}
		// This is the number of rows drawn times rowh; itemAt takes taps below it as no item.
		drawnHeight = cursorPos;
	}


	/**
	 * Returns the chosen item's index, or -1 for a move or no match. Without direction buttons,
	 * Up, Down and Fire win over the keypad. With them, a digit, '*' or '#' jumps to the first
	 * item starting with that char, and an unmatched key does nothing.
	 */
	public int handleKey( final int key, final int gameAction, final boolean hasDirButtons ) {
		if( !hasDirButtons && (gameAction == Canvas.UP || gameAction == Canvas.DOWN ) ) {
			moveCursor( gameAction == Canvas.DOWN );
			return -1;
		}
		else if( !hasDirButtons && gameAction == Canvas.FIRE ) {
			return selected;
		}
		else {
			char keyChar = 0;

			if( key == Canvas.KEY_POUND ) {
				keyChar = '#';
			}
			else if( key == Canvas.KEY_STAR ) {
				keyChar = '*';
			}
			else if( key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 ) {
				keyChar = (char) ( '0' + (key - Canvas.KEY_NUM0) );
			}
			else if( gameAction == Canvas.UP || gameAction == Canvas.DOWN ) {
				moveCursor( gameAction == Canvas.DOWN );
				return -1;
			}
			else if( gameAction == Canvas.FIRE ) {
				return selected;
			}

			int itemNum = 0;
			boolean isItemStart = true;

			// find the item whose first character matches the key
			for( final char c : text ) {
				if( isItemStart && c == keyChar  ) {
					return itemNum;
				}
				isItemStart = c == ';';
				if( isItemStart ) ++itemNum;
			}


		}
		return -1;
	}


}
