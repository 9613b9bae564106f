/*
 * Renders a text book page by page on a MIDP canvas, using either a bitmap glyph sheet (upright,
 * or rotated for landscape) or a system font, and turns keys, pointer gestures, menu choices and
 * text-box commands into paging, searching and settings changes. open loads the file and fonts,
 * builds the TextLayout and PagedText helpers, restores the saved position and starts a worker
 * thread. paint calls drawPage, which records pageEnd and secondLineStart so that forward paging
 * and auto-scroll know where the next page or line begins. mode switches between the page (0) and
 * the PagedText menu (2), and dialogMode tells commandAction which text box returned. Settings
 * come from BookReader properties in the constructor and go back through saveState, while the
 * worker polls every 100 ms to auto-scroll and refresh the clock and percentage commands.
 */
package reader;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class ReaderCanvas extends Canvas implements Runnable,
		CommandListener {
	/**
	 * The open book; its size, unicode flag, chunk buffer and seek position are shared by drawing,
	 * paging and findText.
	 */
	private TextFile file = new TextFile();
	/**
	 * Press coordinates kept by pointerPressed so that pointerReleased can tell a swipe from a
	 * tap.
	 */
	int pointerDownX = 0;
	int pointerDownY = 0;
	/** Display loaned from main app */
	static Display display;
	/**
	 * Time spent drawing the last page, shown by showInfo.
	 */
	private long paintMillis;
	/** Name of the book being read. */
	String bookName = null;
	/** current sound mode */
	static int soundMode;
	/** bitmap font for portrait display */
	Image fontImage = null;
	/** bitmap font for landscape display */
	Image lscpFontImage = null;
	/** system font, null when a bitmap font is used */
	Font font = null;
	/** font display mode */
	static int displayMode;
	/**
	 * 0 shows the page and 2 shows the PagedText menu; keys and taps are routed by it, and the
	 * worker auto-scrolls only in mode 0.
	 */
	int mode = 0;
	TextLayout layout;
	/** end offset of current page */
	int pageEnd = 0;
	/** offset of the second line of the current page */
	int secondLineStart = 0;
	/**
	 * Start time of the latest paint; the worker advances only once scrollDelay has passed since
	 * it, so the delay counts from the last repaint.
	 */
	private long paintStart;
	/** background thread which does the scrolling */
	Thread thread;
	/** indicates the current mode, running or not */
	private boolean autoScroll;
	/** time interval for scrolling, in milliseconds */
	int scrollDelay;
	/**
	 * Background color.
	 * (User setting)
	 */
	static public int backgroundColor;
	/**
	 * Foreground (text) color.
	 * (User setting)
	 */
	static public int foregroundColor;
	/**
	 * Device has direction buttons.
	 * (User setting)
	 */
	static public boolean hasDirButtons;
	
	/**
	 * Volume keys control paging.
	 * (User setting)
	 */
	private static boolean volumeKeysPaging;
	
	/**
	 * When set, pageEnd is taken one line early so the last line of a page reappears at the top of
	 * the next, and goBack skips one line fewer.
	 */
	private static boolean spareLineEnabled;
	/** display brightness */
	private static int brightness;
	/** If true, auto-scroll advances by one line instead of a page */
	private static boolean scrollToFirstLine;
	/** background image buffer */
	Image backBuffer;
	/** canvas size */
	static int screenWidth, screenHeight;
	/**
	 * Draws the menus in mode 2 and maps keys or taps to a menu index; which menu is shown is
	 * identified by comparing its text array by reference.
	 */
	PagedText pagedText;
	/** If true, there are pages to go forward */
	boolean hasMore;
	/** Unique ID key for book being read */
	String bookKey = null;
	/**
	 * Result of the last findText; the 9 key repeats a search only while it is true.
	 */
	static boolean searchFound;
	/** Last searches placed in this variable for future reuse. */
	static String searchText;
	/**
	 * Swaps which keys move back by a line and which by a page.
	 */
	static boolean altDirection;
	/**
	 * Command whose label shows reading progress; the worker rebuilds it whenever commandsStale is
	 * false.
	 */
	private Command percentCommand;
	/** clock display command */
	private Command clockCommand;
	/**
	 * Time at which the clock command is next rebuilt; 0 forces a rebuild on the worker's next
	 * pass.
	 */
	private long clockUpdate;
	/**
	 * True while the percent label is current; code that moves the page or toggles auto-scroll
	 * clears it so the worker rebuilds the label.
	 */
	private boolean commandsStale;
	/** index of first placeholder character in scrollMenuChars */
	private static int placeholderIndex = -1;

	/** current file position */
	int pagePosition;
	/**
	 * Height of one glyph row, from the system font or the bitmap sheet divided by 14; set by
	 * cycleFontMode.
	 */
	int lineHeight;
	/**
	 * Number of lines drawn per page, derived in cycleFontMode from the text height and line
	 * pitch.
	 */
	int linesPerPage;
	/**
	 * Margins in pixels, measured relative to the text, so in rotated mode they apply to the
	 * turned page.
	 */
	int marginLeft;
	int marginRight;
	int marginTop;
	int marginBottom;

	/**
	 * which dialog is open: 0=nothing 1=search 2=goto
	 */
	int dialogMode = 0;

	/**
	 * Player created on first use by playAlert and reused; open clears it.
	 */
	static Object player = null;

	/**
	 * Reads every setting from BookReader properties; flag settings count as on when the property
	 * exists at all, whatever its value, except spareline, which must equal "true".
	 */
	public ReaderCanvas(Display screenDisplay) {
		display = screenDisplay;
		scrollToFirstLine = BookReader.getProp("ascrln") != null;
		brightness = BookReader.getIntProp("blint", 100);
		TextLayout.justify = BookReader.getProp("wjust") != null;
		TextLayout.wrapMode = BookReader.getIntProp("wrap", 0);
		backgroundColor = BookReader.getIntProp("bgcolor", 0xFFFFFF);
		foregroundColor = BookReader.getIntProp("fgcolor", 0x000000);
		hasDirButtons = BookReader.getProp("hasdirbuttons") != null;
		volumeKeysPaging = BookReader.getProp("sevolumekeys") != null;
		altDirection = BookReader.getProp("altdir") != null;
		marginLeft = BookReader.getIntProp("mgleft", 0);
		marginRight = BookReader.getIntProp("mgright", 0);
		marginTop = BookReader.getIntProp("mgtop", 0);
		marginBottom = BookReader.getIntProp("mgbottom", 0);
		// With sbpos 1 the progress bar runs along the text's bottom edge, so at least two pixels
		// of bottom margin keep the text off it.
		if (marginBottom < 2 && BookReader.getIntProp("sbpos", 0) == 1) {
			marginBottom = 2;
		}
		// The '$' lookup runs once per class because formatScrollDelay overwrites the text from
		// that index, so a later search for '$' would no longer find it.
		if (placeholderIndex == -1) {
			placeholderIndex = new String(BookReader.scrollMenuChars).indexOf('$');
		}
		screenWidth = getWidth();
		// plusheight adds a configurable number of pixels to the height the canvas reports.
		screenHeight = getHeight() + BookReader.getIntProp("plusheight", 0);
		soundMode = BookReader.getIntProp("backlight", 0);
		spareLineEnabled = "true".equals(BookReader.getProp("spareline"));
		String search = BookReader.getProp("search");
		if (search == null) {
			search = "";
		}
		searchText = search;
		// Without platform double buffering, pages are drawn into this off-screen image and copied
		// in a single drawImage.
		if (!isDoubleBuffered()) {
			backBuffer = Image.createImage(screenWidth, screenHeight);
		}
		// Delay in milliseconds, 500 by default; formatScrollDelay writes it into the scroll menu
		// text.
		scrollDelay = BookReader.getIntProp("ascr", 500);
		formatScrollDelay();
	}

	/**
	 * Resets per-book state before loading so a second open on the same canvas starts clean;
	 * setting thread to null stops the previous worker, whose loop runs only while it is the
	 * current value of thread. If file.open throws, the state stays reset and layout stays null.
	 */
	public void open(String key, String name)
		throws IOException
	{
		searchFound = false;
		bookName = name;
		bookKey = key;
		hasMore = true;
		autoScroll = false;
		mode = 0;
		layout = null;
		pagedText = null;
		thread = null;
		player = null;
		commandsStale = false;
		if (clockCommand != null) {
			removeCommand(clockCommand);
		}
		if (percentCommand != null) {
			removeCommand(percentCommand);
		}
		clockCommand = null;
		percentCommand = null;
		fontImage = null;
		lscpFontImage = null;

		file.open(key);
		fontImage = BookReader.loadImage("/font.png");
		lscpFontImage = BookReader.loadImage("/font-lscp.png");
		// The layout receives the larger of width and height, the widest wrap either orientation
		// can need.
		layout = new TextLayout(file, screenWidth > screenHeight ? screenWidth
				: screenHeight);
		pagedText = new PagedText(screenWidth, screenHeight);
		// Offset saved by saveState under the book key plus ".position", 0 for a new book.
		pagePosition = BookReader.getIntProp(key + ".position", 0);
		secondLineStart = pageEnd = 0;
		int defaultFont = BookReader.getIntProp("deffont", 0);
		// The font mode is remembered per resource path and defaults to the mode last used for any
		// book.
		displayMode = BookReader.getIntProp(file.resourcePath + ".pagedisplay", defaultFont);
		// Checks the restored mode against the loaded images and the file encoding and computes
		// lineHeight and linesPerPage; it must follow the layout construction because it calls
		// layout.setFont.
		cycleFontMode(false);
		thread = new Thread(this);
		thread.start();
		// Zero makes the worker create the clock command on its first pass.
		clockUpdate = 0;
	}

	/** Shows the open book's page in reading mode, after the canvas has been made current. */
	public static void restart() {
		ReaderCanvas canvas = BookReader.instance.canvas;
		// Resetting mode makes paint draw the page instead of a menu left open.
		canvas.mode = 0;
		canvas.repaint();
	}

	/**
	 * Mode 2 hands painting to PagedText. An empty file or any exception while drawing closes the
	 * book and returns to the book list behind an error alert.
	 */
	public void paint(Graphics graphics) {
		paintStart = System.currentTimeMillis();
		if (mode == 2) {
			pagedText.paint(graphics);
			return;
		}
		String fail = null;
		try {
			if (file.getSize() == 0) {
				fail = "No text";
			} else {
				Graphics graphics2 = (backBuffer != null ? backBuffer.getGraphics() : graphics);
				if( font != null  ) {
					graphics2.setFont(font);
				}
				drawPage(graphics2);
				// Measures drawing only, before the back buffer is copied to the screen.
				paintMillis = System.currentTimeMillis() - paintStart;
				if (backBuffer != null) {
					graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
		} catch (Exception e) {
			fail = e.toString();
		}
		if (fail != null) {
			BookReader.instance.finishBook(false);
			showAlert("Display Error", fail, AlertType.ERROR, BookReader.instance.bookList);
		}
	}

	public void showAlert(String title, String text, AlertType type,
		Displayable nextScreen)
	{
		Alert alert = new Alert("", "", null, AlertType.INFO);
		alert.setTitle(title);
		alert.setType(AlertType.ERROR);
		alert.setString(text);
		if (nextScreen != null) {
			display.setCurrent(alert, nextScreen);
			// Leaving the reader for another screen saves position and settings first.
			if (nextScreen != this) {
				saveState();
			}
		} else {
			display.setCurrent(alert);
		}
	}

	/**
	 * Both pageEnd and secondLineStart start at the current position; the line loop replaces them
	 * with the layout's nextOffset after the first line and after the last counted line. With
	 * linesPerPage 10, pageEnd comes from the tenth line, or from the ninth with the spare line
	 * on, so the tenth is shown again on the next page.
	 */
	public void drawPage(Graphics g) {
		int position = pagePosition;
		pageEnd = secondLineStart = position;
		g.setColor(backgroundColor);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(foregroundColor);

		int fontSize = 0;
		int lineHeight = this.lineHeight;
		int extent = screenWidth;
		Image image = null;
		Font font = this.font;
		boolean rotated = false;
		// Mode 0 uses the upright sheet, whose glyph cells are a sixteenth of its width; mode 1
		// uses the rotated sheet, whose cells are a sixteenth of its height, and wraps to the
		// screen height; modes 2 to 4 use a system font with fontSize 0.
		if (displayMode == 0) {
			image = fontImage;
			fontSize = image.getWidth() / 16;
		} else if (displayMode == 1) {
			image = lscpFontImage;
			fontSize = image.getHeight() / 16;
			extent = screenHeight;
			rotated = true;
		}
		int wrapWidth = extent - (marginLeft + marginRight);

		int nextIndex = layout.prepare(position, font != null, fontSize, wrapWidth);
		int yOffs = marginTop;
		// Line pitch is the text height plus the optional linesp spacing.
		int yIncrement = this.lineHeight + BookReader.getIntProp("linesp", 0);
		char[] chars = layout.lineChars;
		int linesLeft = linesPerPage;

		g.setClip(marginLeft, marginTop, screenWidth - marginLeft - marginRight,
			screenHeight - marginTop - marginBottom);
		// In rotated mode lines advance across the screen width, so that is the extent the bottom
		// margin is taken from.
		int bottomLimit = (rotated ? screenWidth : screenHeight) - marginBottom;
		while (nextIndex != -1 && linesLeft > 0) {
			nextIndex = layout.breakLine(nextIndex);
			// secondLineStart still equals the page start only after the first line, so this
			// captures where the second line begins.
			if (secondLineStart == position) {
				secondLineStart = layout.nextOffset;
			}
			if (linesLeft == (spareLineEnabled ? 2 : 1)) {
				pageEnd = layout.nextOffset;
			}
			int clipHeight = lineHeight;
			// A bitmap line that crosses the bottom limit, such as the partial line incbotln adds,
			// is clipped to the remaining height so it does not draw into the margin.
			if (font == null && (yOffs + clipHeight > bottomLimit)) {
				clipHeight = bottomLimit - yOffs;
			}
			int lineLength = layout.lineLength;
			int spaceWidth = layout.spaceWidth;
			int spacesLeft = layout.spaceCount;

			if (lineLength > 0) {
				if (font != null) {
					// draw with system font
					int start = 0;	// char index of chunk start
					int xOffs = marginLeft;
					int width = 0;
					do {
						int end;
						// For justified lines each chunk runs to and including the next space, and
						// the pen advances by the chunk's width without the space plus the
						// layout's spaceWidth, spreading the extra room over the gaps; once no
						// spaces remain the rest of the line is drawn as one chunk. For "a b" with
						// spaceWidth 7, "b" starts at the width of "a" plus 7.
						if (spacesLeft > 0 && TextLayout.justify) {
							end = start;
							while (chars[end++] != ' ') {	}
							--spacesLeft;
							width = font.charsWidth(chars, start, end - start - 1) + spaceWidth;
						} else {
							end = lineLength;
						}
						g.drawChars(chars, start, end - start, xOffs, yOffs, Graphics.TOP | Graphics.LEFT);
						start = end;
						xOffs += width;
					} while (start < lineLength);
				} else {
					drawText(g, chars, 0, lineLength, yOffs, fontSize, lineHeight, clipHeight, rotated, image,
						spaceWidth);
				}
			}
			yOffs += yIncrement;
			--linesLeft;
		}
		// hasMore is false when the layout ran out of text before the page was full.
		hasMore = nextIndex != -1;

		// set default values in case of empty page
		if (secondLineStart == -1) {
			secondLineStart = position;
		}
		if (pageEnd == -1) {
			pageEnd = position;
		}

		/* draw progress bar */
		g.setClip(0, 0, screenWidth, screenHeight);
		// sbpos 0 or 1 draws a progress bar, 2 or more none. Offsets are scaled to the edge
		// length: with fileSize 10000, position 2500 and an edge of 320, barStart is 80, and a
		// page of 400 bytes gives barLength 12.
		int pbPos = BookReader.getIntProp("sbpos", 0);
		if (pbPos < 2) {
			int fileSize  = file.getSize();
			int barStart = (pagePosition * (rotated ? screenWidth : screenHeight)) / fileSize;
			int barLength = ((pageEnd - pagePosition) * (rotated ? screenWidth : screenHeight)) / fileSize;
			if (barLength < 2) {
				barLength = 2;
			}
			int x = screenWidth - 1;
			int y = screenHeight - 1;
			int dx = 0, dy = 0;	// direction of scanline
			// A dotted track is drawn every second pixel: up the right edge, up the left edge for
			// rotated mode with sbpos 1, or leftward along the bottom row; leftward with sbpos 0
			// mirrors barStart so progress grows from the right.
			if (displayMode != 1 && pbPos == 0) {
				// moving up
				dx = 0;
				dy = -2;
			} else if (displayMode == 1 && pbPos == 1) {
				// moving up along the left edge
				x = 0;
				dx = 0;
				dy = -2;
			} else {
				// moving left
				dx = -2;
				dy = 0;
				if (pbPos == 0) {
					barStart = screenWidth - barStart;
				}
			}
			// The loop leaves x or y one step past the edge; for a vertical track x is unchanged
			// and reused below, which is why the horizontal case uses screenHeight - 1 directly.
			while (x >= 0 && y >= 0) {
				g.drawLine(x, y, x, y);
				x = x + dx;
				y = y + dy;
			}
			// A background line one pixel longer at each end clears the dots under the bar before
			// the bar is drawn in the text color.
			g.setColor(backgroundColor);
			if (dx == 0) {
				g.drawLine(x, barStart - 1, x, barStart + barLength + 1);
				g.setColor(foregroundColor);
				g.drawLine(x, barStart, x, barStart + barLength);
			} else {
				g.drawLine(barStart - 1, screenHeight - 1, barStart + barLength + 1, screenHeight - 1);
				g.setColor(foregroundColor);
				g.drawLine(barStart, screenHeight - 1, barStart + barLength, screenHeight - 1);
			}
		}
	}

	/**
	 * Draws each character by clipping to one glyph cell and drawing the whole sheet offset so
	 * only the wanted glyph falls inside the clip. Cells are 16 per row starting at code 32: 'A'
	 * (65) gives index 33, column 1, row 2, so the sheet is drawn one cell width left and two line
	 * heights up. Index 0, the space, draws nothing and advances by spaceWidth; other characters
	 * advance by a full cell.
	 */
	private void drawText(Graphics g, char[] chars, int start, int end, 
		int yOffs, int fontSize, int lineHeight, int clipHeight, boolean rotated, Image image,
		int spaceWidth)
	{
		int xOffs = marginLeft;
		// In rotated mode a line's y becomes an x measured from the right edge; xDiff2 shifts the
		// sheet back when the cell is clipped short, and rows are counted from the far end of the
		// 14-row sheet.
		int xDiff = screenWidth - yOffs - clipHeight;
		int xDiff2 = xDiff - (lineHeight - clipHeight);
		int chunkWidth = fontSize;
		int i = start;
		int len = end - start;
		while (len != 0) {
			int index = ((int) chars[i]) - 32;
			if (index > 0) {
				int xAdj = index & 0xf;
				int yAdj = index >> 4;
				if (rotated) {
					g.setClip(xDiff, xOffs, clipHeight, chunkWidth);
					g.drawImage(image, xDiff2 - (13 - yAdj) * lineHeight, xOffs - xAdj * chunkWidth,
						Graphics.TOP | Graphics.LEFT);
				} else {
					g.setClip(xOffs, yOffs, chunkWidth, clipHeight);
					g.drawImage(image, xOffs - xAdj * chunkWidth, yOffs - yAdj * lineHeight,
						Graphics.TOP | Graphics.LEFT);
				}
			}
			xOffs += (index == 0 ? spaceWidth : chunkWidth);
			++i;
			--len;
		}
	}

	private int skipLinesBack(int lines, int fontSize, int wrapWidth) {
		int pos = pagePosition;
		while (true) {
			int nextPos = layout.findBreak(pos, font != null, fontSize, wrapWidth);
			if (nextPos == pos) {
				break;
			}
			pos = nextPos;
			--lines;
			if (lines <= 0) {
				break;
			}
		}
		return pos;
	}

	/**
	 * Book values are written only while a book is open; the display mode is also stored as
	 * deffont so the next new book starts in it, and soundMode is stored under the backlight key
	 * the constructor reads.
	 */
	public void saveState() {
		if (bookKey != null) {
			String key = bookKey + ".position";
			String value = Integer.toString(pagePosition);
			BookReader.setProp(key, value);
			value = "" + displayMode;
			BookReader.setProp(file.resourcePath + ".pagedisplay", value);
			BookReader.setProp("deffont", value);
		}
		BookReader.setProp("blint", Integer.toString(brightness));
		BookReader.setProp("ascr", Integer.toString(scrollDelay));
		BookReader.setProp("backlight", Integer.toString(soundMode));
		BookReader.setProp("search", searchText);
	}

	/**
	 * A whole page starts at pageEnd, a single line at secondLineStart. On the last page the book
	 * is marked finished under its resource path plus ".fini", then either the next book opens
	 * (autoadv) or the end menu appears with item 3 selected.
	 */
	private void goForward(boolean wholePage)
	{
		if (hasMore) {
			gotoPage(wholePage ? pageEnd : secondLineStart);
		} else { // last page
			BookReader.setProp(file.resourcePath + ".fini", "1");
			if (BookReader.getProp("autoadv") != null) {
				BookReader.instance.finishBook(true);
			} else {
				pagedText.setText(BookReader.endMenuChars, 3);
				mode = 2;
				repaint();
			}
		}
	}

	/**
	 * Uses the same fontSize and wrap width as drawPage so backward line breaks match the forward
	 * layout; a whole page skips linesPerPage lines, one fewer with the spare line so the repeated
	 * line stays visible.
	 */
	private void goBack(boolean wholePage) {
		int fontSize = 0;
		int wrapWidth = screenWidth;
		if (displayMode == 0) {
			fontSize = fontImage.getWidth() / 16;
		} else if (displayMode == 1) {
			fontSize = lscpFontImage.getHeight() / 16;
			wrapWidth = screenHeight;
		}
		wrapWidth -= marginLeft + marginRight;
		int lines = 1;
		if (wholePage) {
			lines = linesPerPage;
			if (spareLineEnabled) {
				--lines;
			}
		}
		gotoPage(skipLinesBack(lines, fontSize, wrapWidth));
	}

	/**
	 * Ignores offsets outside the file and the current one; for two-byte files an odd offset is
	 * rounded down, so 1001 becomes 1000. Clearing commandsStale makes the worker refresh the
	 * percent label.
	 */
	private void gotoPage(int position) {
		if (position >= 0 && position < file.getSize()) {
			if (position == pagePosition) {
				return;
			}
			// keep two-byte characters aligned
			if (file.unicode && (position % 2) == 1) {
				--position;
			}
			pagePosition = position;
			repaint();
			commandsStale = false;
		}
	}

	/**
	 * Converts scrollDelay value to string suitable for menu buttons.
	 */
	private void formatScrollDelay() {
		StringBuffer buf = new StringBuffer();
		buf.append(scrollDelay / 1000);
		buf.append("." + ((scrollDelay % 1000) / 100));
		while (buf.length() < 4) {
			buf.append(' ');
		}
		buf.getChars(0, buf.length(), BookReader.scrollMenuChars, placeholderIndex);
	}

	/**
	 * @param menuIndex index of menu item
	 */
	private void handleMenuKey(int menuIndex) {
		if (menuIndex < 0) {
			repaint();
			return;
		}
		BookReader reader = BookReader.instance;
		boolean showBook = false;
		if (pagedText.text == BookReader.brightnessMenuChars) {
			// Items 0 and 1 set soundMode to 0 or 2 and close; higher items set brightness to
			// (index - 1) * 10, so item 5 gives 40, with soundMode 1, and choosing the same value
			// again closes the menu.
			if (menuIndex < 2) {
				showBook = true;
				soundMode = menuIndex << 1;
			} else {
				// set new brightness value
				int brVal = (menuIndex - 1) * 10;
				if (brVal == brightness && soundMode == 1) {
					showBook = true;
				} else {
					soundMode = 1;
					brightness = brVal;
					playAlert();
					pagedText.setText(BookReader.brightnessMenuChars, menuIndex);
				}
			}
		} else if (pagedText.text == BookReader.scrollMenuChars) {
			// Items 0 and 3 start or stop auto-scrolling and close; items 1 and 2 lengthen or
			// shorten the delay and rewrite its label while the menu stays open.
			if (menuIndex == 0 || menuIndex == 3) {
				autoScroll = (menuIndex == 0);
				commandsStale = false;
				showBook = true;
			} else {
				adjustScrollDelay(menuIndex == 1 ? 1 : -1);
				formatScrollDelay();
			}
		} else if (pagedText.text == BookReader.soundMenuChars) {
			soundMode = menuIndex;
			showBook = true;
		} else {
			// In the remaining menus item 0 returns to the page. In the navigate menu, 6 jumps to
			// the last character and then back a whole page so the final page is full; in the main
			// and end menus, 3 opens the next book on the end menu and the search box otherwise.
			if (menuIndex == 0) 	{
				showBook = true;
			} else if (pagedText.text == BookReader.navigateMenuChars) {
				showBook = true;
				if (menuIndex == 4) {
					showGotoDialog();
				} else if (menuIndex == 5) {
					gotoPage(0);
				} else if (menuIndex == 6) {
					gotoPage(file.getSize() - (file.unicode ? 2 : 1));
					goBack(true);
				}
			} else if (menuIndex == 1) {
				reader.finishBook(false);
			} else if (menuIndex == 2) {
				reader.destroyApp(true);
			} else if (menuIndex == 3) {
				if (pagedText.text == BookReader.endMenuChars) {
					reader.finishBook(true);
				} else {
					openSearchBox();
				}
			} else if (menuIndex == 4) {
				pagedText.setText(BookReader.navigateMenuChars, 0);
			} else if (menuIndex == 5) {
				pagedText.setText(BookReader.scrollMenuChars, 0);
			} else if (menuIndex == 6) {
				spareLineEnabled = !spareLineEnabled;
				BookReader.setProp("spareline", spareLineEnabled ? "true" : "false");
				showBook = true;
			} else if (menuIndex == 7) {
				cycleFontMode(true);
				showBook = true;
			} else if (menuIndex == 8) {
				pagedText.setText(BookReader.soundMenuChars, soundMode);
			} else if (menuIndex == 9) {
				showInfo();
			}
		}
		if (showBook) {
			mode = 0;
		}
		repaint();
	}

	/**
	 * Fills the shared pageForm with the book name, its place in the book list, percent and byte
	 * position and paint time, titled with the current time. The first StringItem is reused when
	 * the form holds more than one item, otherwise one is inserted; with this canvas as listener,
	 * any command brings the page back.
	 */
	private void showInfo() {
		Form form = BookReader.instance.pageForm;
		List bookList = BookReader.instance.bookList;
		form.setCommandListener(this);
		form.setTitle(formatTime());
		StringBuffer buf = new StringBuffer();
		int fileSize = file.getSize();
		buf.append(bookName).append(" (").append(bookList.getSelectedIndex() + 1);
		buf.append('/').append(bookList.size()).append(")\n");
		buf.append(BookReader.positionLabel).append(' ').append((pagePosition * 100) / fileSize).append("% (");
		buf.append(pagePosition).append('/').append(fileSize).append(')');
		buf.append("\nPaint: ").append(paintMillis).append("");
		buf.append("").append(screenHeight).append('/').append(isDoubleBuffered()).append('\n');
		if (form.size() > 1) {
			StringItem item = (StringItem)form.get(0);
			item.setText(buf.toString());
		} else {
			StringItem item = new StringItem("", buf.toString());
			form.insert(0, item);
		}
		display.setCurrent(form);
	}

	/**
	 * getGameAction may throw for some key codes, which leaves cmd at 0. In menu mode keys go to
	 * PagedText; otherwise FIRE opens the main menu, star switches soundMode between 1 and 2,
	 * pound cycles the font and 0 opens the navigate menu.
	 */
	protected void keyPressed(int keyVal) {
		int cmd = 0;
		try {
			cmd = getGameAction(keyVal);
		} catch (Exception e) { }
		if (mode == 2) {
			handleMenuKey(pagedText.handleKey(keyVal, cmd, hasDirButtons));
		} else if (cmd == Canvas.FIRE) {
			pagedText.setText(BookReader.mainMenuChars, 0);
			mode = 2;
			repaint();
		} else if (keyVal == KEY_STAR) {
			// STAR = sound
			soundMode = (soundMode == 1 ? 2 : 1);
		} else if (keyVal == KEY_POUND) {
			// POUND = font mode
			cycleFontMode(true);
			repaint();
		} else if (keyVal == KEY_NUM0) {
			// 0 = navigate menu
			pagedText.setText(BookReader.navigateMenuChars, 0);
			mode = 2;
			repaint();
		} else {
			// numKey is the key's position in this string plus one, matched first by game action
			// and then by raw key code, whose digit codes equal the digits' character codes. In
			// portrait '4' gives numKey 4 and moves back; in landscape '4' sits at index 7, giving
			// numKey 8 and moving forward.
			String items = displayMode == 1 ? "369258147\5\2\1\6" : "123456789\1\6\2\5";
			int numKey = items.indexOf(cmd);
			if (numKey == -1) numKey = items.indexOf(keyVal);
			++numKey;

			if (numKey == 1) {
				showInfo();
			} else if (numKey == 2 || numKey == 10) {
				goBack(altDirection);
			} else if (numKey == 3) {
				autoScroll = !autoScroll;
				commandsStale = false;
			} else if (numKey == 4 || numKey == 12) {
				goBack(!altDirection);
			} else if (numKey == 6 || numKey == 13 || numKey == 8 || numKey == 11) {
				goForward((numKey == 6 || numKey == 13) != altDirection);
			} else if (numKey == 7) {
				openSearchBox();
			} else if (numKey == 9) {
				// The 9 key repeats the last search from the next character while the previous one
				// succeeded; otherwise it opens the search box.
				if (searchFound) {
					findText(searchText);
				}
				if (searchFound) {
					repaint();
				} else {
					openSearchBox();
				}
			} else if (keyVal == BookReader.getIntProp("pgup", 0)) {
				goBack(true);
			} else if (keyVal == BookReader.getIntProp("pgdn", 0)) {
				goForward(true);
			}
		}
		// Starts a worker when auto-scroll is on and no thread is held.
		if (autoScroll && thread == null) {
			thread = new Thread(this);
			thread.start();
		}
		// A key press in page mode plays the alert sound when sound is enabled.
		if (mode == 0 && soundMode > 0) {
			playAlert();
		}
	}

	/**
	 * Turns the page on key code 0 when volume-key paging is enabled.
	 */
	public void keyReleased(int keyCode) {
		if (!volumeKeysPaging) return;
		if (keyCode == 0) {
			goForward(true);
		}
	}

	/**
	 * The step depends on the current delay: 100 ms below 1 s, 250 below 5 s, 500 below 10 s, 1000
	 * above; 900 lengthened gives 1000, and 1000 shortened gives 900 because 999 falls in the
	 * lowest band. Out-of-range results wrap: 0 or less becomes 20000, above 20000 becomes 1000.
	 */
	private void adjustScrollDelay(int direction) {
		int delay = scrollDelay;
		if (direction != 0) {
			int increment = 1000;
			if (delay + direction < 1000) {
				increment = 100;
			} else if (delay + direction < 5000) {
				increment = 250;
			} else if (delay + direction < 10000) {
				increment = 500;
			}
			delay += (direction > 0) ? increment : -increment;
		}
		if (delay <= 0) {
			delay = 20000;
		} else if (delay > 20000) {
			delay = 1000;
		}
		scrollDelay = delay;
	}

	/**
	 * Runs until thread is replaced or cleared. Auto-scroll advances only in page mode while the
	 * canvas is shown and scrollDelay has passed since the last paint began; if the target equals
	 * the current page or lies past the end, auto-scroll stops.
	 */
	public void run() {
		try {
			while (thread == Thread.currentThread()) {
				long time = System.currentTimeMillis();
				if (mode == 0 && autoScroll && scrollDelay != 0
					&& (scrollDelay + paintStart) < time
					&& isShown())
				{
					int newPos = scrollToFirstLine ? secondLineStart : pageEnd;
					if (newPos != pagePosition && newPos < file.getSize()) {
						gotoPage(newPos);
						playAlert();
					} else {
						autoScroll = false;
						commandsStale = false;
					}
				}
				// The clock command is replaced by a new one with the current time once a minute,
				// and the percent command whenever commandsStale has been cleared.
				if (isShown()) {
					if (time >= clockUpdate) {
						clockUpdate = time + 60 * 1000;
						if (clockCommand != null) {
							removeCommand(clockCommand);
						}
						clockCommand = new Command(formatTime(), Command.SCREEN, 0);
						addCommand(clockCommand);
					}
					if (!commandsStale || percentCommand == null) {
						if (percentCommand != null) {
							removeCommand(percentCommand);
						}
						StringBuffer buf = new StringBuffer();
						buf.append((pagePosition * 100) / file.getSize()).append('%');
						if (autoScroll) {
							buf.append("");
						}
						percentCommand = new Command(buf.toString(), Command.SCREEN, 1);
						addCommand(percentCommand);
						commandsStale = true;
					}
				}
				// Waits up to 100 ms on the canvas monitor between passes; an interrupt ends the
				// thread.
				synchronized(this) {
					wait(100);
				}
			}
		} catch (InterruptedException e) { }
	}

	public void pointerPressed(int x, int y) {
		pointerDownX = x;
		pointerDownY = y;
	}

	/**
	 * In menu mode a tap picks the item at y. In page mode a drag left or up by more than a fifth
	 * of the screen cycles the font; otherwise the tap's position down the text, measured from the
	 * right edge in rotated mode, picks a quarter: back a page, back a line, forward a line,
	 * forward a page. With height 320, y 200 falls below 240 and moves forward one line.
	 */
	public void pointerReleased(int x, int y) {
		if (mode == 2) {
			handleMenuKey(pagedText.itemAt(y));
		} else if (mode == 0) {
			boolean rotated = displayMode == 1;
			if (pointerDownX - x > getWidth() / 5 || pointerDownY - y > getHeight() / 5) {
				cycleFontMode(true);
				repaint();
				return;
			}
			int height = (rotated ? screenWidth : screenHeight);
			int yCoord = (rotated ? height - x : y);
			if (yCoord < height / 4) {
				goBack(true);
			} else if (yCoord < height / 2) {
				goBack(false);
			} else if (yCoord < (height * 3) / 4) {
				goForward(false);
			} else {
				goForward(true);
			}
		}
	}

	/**
	 * Hours are 24-hour unless the ampm property exists, when hours above 12 drop by 12; both
	 * fields are zero padded, so 15:07 becomes "03:07".
	 */
	private String formatTime() {
		StringBuffer buf = new StringBuffer();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		int hh = calendar.get(Calendar.HOUR_OF_DAY);
		int mm = calendar.get(Calendar.MINUTE);
		if (hh > 12 && BookReader.getProp("ampm") != null) {
			hh -= 12;
		}
		if (hh < 10) {
			buf.append('0');
		}
		buf.append(hh).append(':');
		if (mm < 10) {
			buf.append('0');
		}
		buf.append(mm);
		return buf.toString();
	}

	/**
	 * Text boxes hold at most 50 characters and carry the shared OK and Cancel commands; the
	 * listener decides what the result does.
	 */
	public void openTextBox(String title, String prompt, int constraint,
													CommandListener listener) 
	{
		TextBox textBox = new TextBox(title, prompt, 50, constraint);
		textBox.addCommand(BookReader.okCommand);
		textBox.addCommand(BookReader.cancelCommand);
		textBox.setCommandListener(listener);
		display.setCurrent(textBox);
	}

	private void openSearchBox() {
		// dialogMode 1 tells commandAction to treat the returned text as a search.
		dialogMode = 1;
		openTextBox(BookReader.searchTitle, searchText, TextField.ANY, this);
	}

	/**
	 * Compares each file character, lowercased and folded through searchFoldFrom/searchFoldTo,
	 * with the search text, which must already be lowercased and folded as commandAction does. The
	 * scan starts one character after the page start, wraps to the file start when seek yields no
	 * chunk, and stops on a match or on returning to the start point. Bytes decode as
	 * little-endian two-byte units, or as single bytes mapped through TextLayout.charTable above
	 * 0x7F.
	 */
	public boolean findText(String searchText) {
		searchFound = false;
		int position = pagePosition;
		int bytesPerChar = file.unicode ? 2 : 1;
		int found = 0;	// characters found in a row
		position += bytesPerChar;
		if (position >= file.getSize()) {
			position = 0;
		}
		int endPosition = position;
		boolean wrapped = false;
		char searchChar = searchText.charAt(0);
		file.seek(position);
		byte[] chunk = file.chunk;
		int i = file.chunkPos;
		int chunkEnd = file.chunkEnd;
		char[] charTable = file.unicode ? null : TextLayout.charTable;
		String foldFrom = BookReader.searchFoldFrom;
		char[] foldTo = BookReader.searchFoldTo;

		// search until the start position is reached again after wrapping around
		while ((position >= endPosition) != wrapped) {
			// When i leaves the buffer, in either direction, the file is re-seeked to the absolute
			// offset chunkStart + i.
			if (i < 0 || i >= chunkEnd) {
				file.seek(file.chunkStart + i);
				chunk = file.chunk;
				i = file.chunkPos;
				chunkEnd = file.chunkEnd;
				if (chunk == null) {
					wrapped = true;
					found = 0;
					searchChar = searchText.charAt(0);
					file.seek(0);
					chunk = file.chunk;
					i = file.chunkPos;
					chunkEnd = file.chunkEnd;
					position = 0;
					continue;
				}
			}
			// convert bytes to a character value
			int b = 0xFF & chunk[i];
			if (charTable == null) {
				// little-endian int conversion
				b |= (0xFF & chunk[i + 1]) << 8;
			} else {
				char ch = b > 0x7F ? charTable[b - 0x80] : (char) b;
				b = ch;
			}
			i += bytesPerChar;
			position += bytesPerChar;
			// convert extended char to low-char
			if (b > 255) {
				int foldIndex = foldFrom.indexOf(b);
				if (foldIndex != -1) {
					b = foldTo[foldIndex];
				}
			}
			// check whether char is matching in lowercase
			if (Character.toLowerCase((char) b) != searchChar) {
				// After a partial match of length k that began at p, position stands at p + k + 1,
				// so rewinding by k resumes at p + 1; i may go negative here, which the refill
				// above handles.
				if (found != 0) {
					// go on from the character after the first one matched
					i -= found * bytesPerChar;
					position -= found * bytesPerChar;
					found = 0;
					searchChar = searchText.charAt(0);
				}
			} else {
				++found;
				if (found == searchText.length()) {
					break;
				}
				searchChar = searchText.charAt(found);
			}
		}
		// position points just past the match; subtracting its length, twice for two-byte files,
		// gives the match's first byte, where the page then starts.
		if (found == searchText.length()) {
			// found one!
			position = position - found;
			if (file.unicode) position = position - found;
			gotoPage(position);
			searchFound = true;
		}
		return searchFound;
	}

	private void showGotoDialog() {
		// The goto box opens prefilled with the current percent; dialogMode 2 marks its result as
		// a target percent.
		dialogMode = 2;
		openTextBox(BookReader.gotoTitle, Integer.toString((pagePosition * 100) / file.getSize()),
			TextField.NUMERIC, this);
	}

	/**
	 * Cancel, or any command from a screen that is not a text box such as the info form, just
	 * returns to the page. An empty goto entry becomes -1 and fails the range check, so the box
	 * stays open with a warning; a percent equal to the current one changes nothing; otherwise the
	 * offset is fileSize * num / 100, clamped to the last byte, so 35 in a 20000-byte file gives
	 * 7000.
	 */
	public void commandAction(Command command, Displayable d) {
		boolean restoreCanvas = true;
		if (command != BookReader.cancelCommand && d instanceof TextBox) {
			TextBox textBox = (TextBox) d;
			if (dialogMode == 2) { // Goto
				int fileSize = file.getSize();
				int curPos = (pagePosition * 100) / fileSize;
				int num = -1;
				if (textBox.getString().length() != 0) {
					num = Integer.parseInt(textBox.getString());
				}
				if (num != curPos) {
					if (num < 0 || num > 100) {
						restoreCanvas = false;
						textBox.setTitle(BookReader.warningText);
					} else {
						int position = (fileSize * num) / 100;
						if (position >= fileSize) {
							position = fileSize - 1;
						}
						gotoPage(position);
					}
				}
			} else if (dialogMode == 1) { // Find
				// The search text is lowercased and folded, written back into the box and kept in
				// searchText; if nothing is found the box stays open titled as not found.
				String text = textBox.getString().toLowerCase();
				if (text.length() != 0) {
					String foldFrom = BookReader.searchFoldFrom;
					char[] folded = new char[text.length()];
					char[] foldTo = BookReader.searchFoldTo;
					int len = text.length();
					for (int cnt = 0; cnt < len; ++cnt) {
						char c = text.charAt(cnt);
						int i = foldFrom.indexOf(c);
						if (i != -1) {
							c = foldTo[i];
						}
						folded[cnt] = c;
					}
					text = new String(folded);
					textBox.setString(text);
					searchText = text;
					textBox.setTitle(BookReader.searchingTitle);
					if (!findText(text)) {
						textBox.setTitle(BookReader.notFoundTitle);
						restoreCanvas = false;
					}
				}
			}
		}
		// Returning to the canvas also leaves menu mode and plays the alert sound.
		if (restoreCanvas) {
			mode = 0;
			display.setCurrent(this);
			playAlert();
			repaint();
		}
	}

	/**
	 * Modes run 0 to 4 and wrap after 4: 0 upright bitmap, 1 rotated bitmap, 2 small system font,
	 * 3 default system font, 4 large system font. A bitmap mode whose image did not load is
	 * skipped, and two-byte files always use a system font; if Font.getFont throws, the mode
	 * restarts from 0 and is checked again.
	 */
	private void cycleFontMode(boolean toggle) {
		if (toggle) {
			++displayMode;
		}
		if (displayMode > 4) {
			displayMode = 0;
		}
		if (displayMode == 0 && fontImage == null) {
			++displayMode;
		}
		if (displayMode == 1 && lscpFontImage == null) {
			++displayMode;
		}
		if (file.unicode && displayMode < 2) {
			displayMode = 2;
		}
		if (displayMode < 2) {
			font = null;
		} else {
			font = Font.getDefaultFont();
			if (displayMode != 3) {
				try {
					font = Font.getFont(font.getFace(), font.getStyle(), displayMode == 4 ? Font.SIZE_LARGE : Font.SIZE_SMALL);
				} catch (Exception e) {
					displayMode = 0;
					cycleFontMode(false);
					return;
				}
			}
		}
		// The bitmap sheet holds 14 glyph rows: upright, the row height is the image height / 14;
		// rotated, it is the image width / 14 and lines stack across the screen width.
		int extent = screenHeight;
		int height = 0;
		if (font != null) {
			layout.setFont(font);
			height = font.getHeight();
		} else {
			if (displayMode == 0) {
				height = fontImage.getHeight() / 14;
			} else {
				height = lscpFontImage.getWidth() / 14;
				extent = screenWidth;
			}
		}
		int displayHeight = extent - (marginTop + marginBottom);
		lineHeight = height;
		int linePitch = height + BookReader.getIntProp("linesp", 0);
		// Whole lines fit by integer division: 300 px with height 16 and linesp 2 gives 16 lines
		// with 12 px left over, and incbotln then adds a seventeenth, partial line.
		linesPerPage = displayHeight / linePitch;
		// add a partial line at the bottom if requested
		if (BookReader.getProp("incbotln") != null
			&& (displayHeight % linePitch) != 0)
		{
			++linesPerPage;
		}
	}

	/**
	 * Only soundMode 1 plays a sound here: the alert.imy iMelody resource, through a Player
	 * created once and reused; any exception is discarded.
	 */
	public static void playAlert() {
		if (soundMode == 0) return;
		boolean sound = (soundMode == 1);
		try {
			if (sound) {
				Player player1 = (Player) player;
				if (player1 == null) {
					Class clazz = BookReader.instance.getClass();
					player = player1 =
						Manager.createPlayer(clazz.getResourceAsStream("/alert.imy"),
							"audio/imelody");
				}
				player1.setLoopCount(1);
				player1.prefetch();
				player1.start();
			}
		} catch (Exception e) {	}
	}

}
