package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

/** One test a job of ../shared/JOBS.md, through the MIDlet running in the emulator. */
public class JobsTest {
	BookReader reader;
	ReaderCanvas canvas;

	/** Ends the MIDlet as Exit does, so that the next test's start finds none running. */
	@After
	public void exit() {
		if (reader != null) {
			reader.destroyApp(true);
		}
	}

	/** Starts the reader over the two test books and opens the first past its about page. */
	void openFirstBook() throws Exception {
		Phone.shelf();
		reader = Phone.start();
		reader.commandAction(BookReader.selectCommand, reader.bookList);
		Form about = reader.pageForm;
		Phone.shows(about);
		Phone.until(() -> "".equals(about.getTitle()));
		reader.commandAction(BookReader.okCommand, about);
		canvas = reader.canvas;
		Phone.shows(canvas);
	}

	/** A key as the phone sends it, and the repaint that follows. */
	void press(int key) {
		canvas.keyPressed(key);
		canvas.serviceRepaints();
	}

	int code(int gameAction) {
		return canvas.getKeyCode(gameAction);
	}

	/** Fire opens the in-book menu; down to the item; Fire chooses it. */
	void menu(int item) {
		press(code(Canvas.FIRE));
		for (int i = 0; i < item; i++) {
			press(code(Canvas.DOWN));
		}
		press(code(Canvas.FIRE));
	}

	void tap(int x, int y) {
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
		canvas.serviceRepaints();
	}

	/** The colour at (x, y) of the canvas as it paints itself now. */
	int pixel(int x, int y) {
		Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(screen.getGraphics());
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void opensABookAndTurnsAPage() throws Exception {
		Phone.shelf();
		reader = Phone.start();
		List list = reader.bookList;
		assertEquals(2, list.size());
		assertEquals("Jar Book 1", list.getString(0));
		assertEquals("Jar Book 2", list.getString(1));

		reader.commandAction(BookReader.selectCommand, list);
		Form about = reader.pageForm;
		Phone.shows(about);
		assertTrue(((StringItem) about.get(0)).getText().startsWith("(c)ExampleSoft\n"));
		Phone.until(() -> "".equals(about.getTitle()));
		reader.commandAction(BookReader.okCommand, about);
		canvas = reader.canvas;
		Phone.shows(canvas);
		assertEquals(0, canvas.pagePosition);
		int firstPageEnd = canvas.pageEnd;
		assertTrue(firstPageEnd > 0);

		canvas.keyPressed(Canvas.KEY_NUM6);
		assertEquals(firstPageEnd, canvas.pagePosition);
	}

	@Test
	public void pagesByKeypadArrowsAndTouch() throws Exception {
		openFirstBook();
		int secondLine = canvas.pageStart;
		int secondPage = canvas.pageEnd;
		int[][] moves = {{Canvas.KEY_NUM6, secondPage}, {Canvas.KEY_NUM4, 0}, {Canvas.KEY_NUM8, secondLine},
			{Canvas.KEY_NUM2, 0}, {code(Canvas.RIGHT), secondPage}, {code(Canvas.LEFT), 0},
			{code(Canvas.DOWN), secondLine}, {code(Canvas.UP), 0}};
		for (int[] move : moves) {
			press(move[0]);
			assertEquals(move[1], canvas.pagePosition);
		}
		int height = canvas.getHeight();
		int[][] taps = {{height - 1, secondPage}, {0, 0}, {height * 5 / 8, secondLine}, {height * 3 / 8, 0}};
		for (int[] touch : taps) {
			tap(10, touch[0]);
			assertEquals(touch[1], canvas.pagePosition);
		}

		// the progress bar along the right edge marks the page's place in the book
		press(Canvas.KEY_NUM6);
		int barTop = secondPage * ReaderCanvas.screenHeight / Phone.resource("one.txt").length;
		assertEquals(0x000000, pixel(canvas.getWidth() - 1, barTop));
		assertEquals(0xFFFFFF, pixel(canvas.getWidth() - 1, barTop - 1));

		// display mode 1 is turned a quarter, and so is its keypad: 8 pages forward, 4 a line
		press(Canvas.KEY_NUM4);
		press(Canvas.KEY_POUND);
		assertEquals(1, ReaderCanvas.displayMode);
		int[][] turned = {{Canvas.KEY_NUM8, canvas.pageEnd}, {Canvas.KEY_NUM2, 0}, {Canvas.KEY_NUM4, canvas.pageStart},
			{Canvas.KEY_NUM6, 0}, {code(Canvas.DOWN), canvas.pageEnd}, {code(Canvas.UP), 0}};
		for (int[] move : turned) {
			press(move[0]);
			assertEquals(move[1], canvas.pagePosition);
		}
	}

	@Test
	public void cyclesDisplayModesAndKeepsThem() throws Exception {
		openFirstBook();
		assertEquals(0, ReaderCanvas.displayMode);
		for (int mode : new int[] {1, 2, 3, 4, 0, 1}) {
			press(Canvas.KEY_POUND);
			assertEquals(mode, ReaderCanvas.displayMode);
		}
		menu(7);
		assertEquals(2, ReaderCanvas.displayMode);
		canvas.pointerPressed(100, 150);
		canvas.pointerReleased(100, 50);
		assertEquals(3, ReaderCanvas.displayMode);

		// kept for the book, and the default of a book opened for the first time
		menu(1);
		reader.bookList.setSelectedIndex(1, true);
		reader.commandAction(BookReader.selectCommand, reader.bookList);
		Phone.until(() -> "Jar Book 2".equals(canvas.bookName) && canvas.isShown());
		assertEquals(3, ReaderCanvas.displayMode);
		press(Canvas.KEY_POUND);
		menu(1);
		reader.bookList.setSelectedIndex(0, true);
		reader.commandAction(BookReader.selectCommand, reader.bookList);
		Phone.until(() -> "Jar Book 1".equals(canvas.bookName) && canvas.isShown());
		assertEquals(3, ReaderCanvas.displayMode);
	}

	@Test
	public void marksTheEndOfABookAndOpensTheNext() throws Exception {
		openFirstBook();
		List list = reader.bookList;
		assertTrue(list.getImage(0) == reader.newIcon);
		menu(1);
		assertTrue(list.getImage(0) == reader.positionIcon);
		reader.commandAction(BookReader.selectCommand, list);
		Phone.shows(canvas);
		while (canvas.mode == 0) {
			press(Canvas.KEY_NUM6);
		}
		assertTrue(canvas.pagedText.text == BookReader.aboutChars);
		assertEquals(3, canvas.pagedText.selected);
		assertEquals("1", BookReader.getProp("J/textfile.txt.fini"));

		press(code(Canvas.FIRE));
		assertTrue(list.getImage(0) == reader.finishedIcon);
		Phone.until(() -> "Jar Book 2".equals(canvas.bookName) && canvas.isShown());
		assertEquals(1, list.getSelectedIndex());
	}

	@Test
	public void switchesTheSoundModeAndSavesIt() throws Exception {
		openFirstBook();
		assertEquals(0, ReaderCanvas.soundMode);
		press(Canvas.KEY_STAR);
		assertEquals(1, ReaderCanvas.soundMode);
		press(Canvas.KEY_STAR);
		assertEquals(2, ReaderCanvas.soundMode);
		menu(8);
		assertTrue(canvas.pagedText.text == BookReader.helpChars);
		assertEquals(2, canvas.pagedText.selected);
		press(code(Canvas.UP));
		press(code(Canvas.FIRE));
		assertEquals(1, ReaderCanvas.soundMode);
		assertEquals(0, canvas.mode);
		menu(1);
		assertEquals("1", BookReader.getProp("backlight"));
	}
}
