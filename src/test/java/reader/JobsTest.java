/*
 * Drives the BookReader MIDlet through MicroEmulator for each reading job and checks what the user
 * would see and what gets saved. Each test shelves books and sometimes a props.ini with the
 * ReaderTest helpers, then starts the MIDlet. It then presses keys, taps the canvas or types into
 * text boxes, and asserts the book list, the canvas position, the modes and the saved properties.
 * Every test begins with shelf(), directly or through openFirstBook, which empties the shelf and
 * the record store. Where a test restarts the MIDlet itself, it is checking what the earlier run
 * saved.
 */
package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of ../shared/JOBS.md, through the MIDlet running in the emulator. */
public class JobsTest extends ReaderTest {
	@Test
	public void listsTheBooksAndReopensTheLastRead() throws Exception {
		byte[] two = resource("two.txt");
		// The third book is a copy of the second under another file name. props.ini marks
		// textfile.txt finished and gives textfile1.txt a label, a saved position and the lasttext
		// mark.
		shelf(resource("one.txt"), two, two);
		writeChars("props.ini", "J/textfile.txt.fini=1\r\nJ/textfile1.txt.label=Second\r\n"
			+ "J/textfile1.txt.position=9\r\nlasttext=J/textfile1.txt\r\n");
		reader = start();
		List list = reader.bookList;
		// A book without a label is listed as Jar Book n, counting from 1, while the labelled one
		// shows its label.
		assertEquals(3, list.size());
		assertEquals("Jar Book 1", list.getString(0));
		assertEquals("Second", list.getString(1));
		assertEquals("Jar Book 3", list.getString(2));
		// Icons are compared by identity: finished, saved place, and no saved state for the third
		// book.
		assertTrue(list.getImage(0) == reader.finishedIcon);
		assertTrue(list.getImage(1) == reader.positionIcon);
		assertTrue(list.getImage(2) == reader.newIcon);
		// The lasttext book is selected, and its page form comes up with no select command sent.
		assertEquals(1, list.getSelectedIndex());
		until(() -> reader.pageForm != null && reader.pageForm.isShown());
	}

	@Test
	public void opensABookAtItsSavedPlace() throws Exception {
		shelf();
		writeChars("props.ini", "J/textfile.txt.position=289\r\n");
		reader = start();
		// On this first run an about form with the (c) text comes before the book. The test waits
		// for its title to become empty before sending Ok, as open() does.
		reader.commandAction(BookReader.selectCommand, reader.bookList);
		Form about = reader.pageForm;
		shows(about);
		assertTrue(((StringItem) about.get(0)).getText().startsWith("(c)ExampleSoft\n"));
		until(() -> "".equals(about.getTitle()));
		reader.commandAction(BookReader.okCommand, about);
		canvas = reader.canvas;
		shows(canvas);
		// The canvas opens at the 289 saved in props.ini. 24% on the soft key labels follows from
		// 289 of the 1199 characters reported in showsTheInfoPage, and the second pattern requires
		// a clock time such as 12:05.
		assertEquals(289, canvas.pagePosition);
		until(() -> labels(canvas).contains("24% ") && labels(canvas).matches("(?s).*\\d\\d:\\d\\d .*"));
	}

	@Test
	public void renamesABook() throws Exception {
		shelf();
		reader = start();
		List list = reader.bookList;
		// Edit opens a box holding the current name, and Ok with new text renames the entry.
		// Cancel leaves the name as it was, even though the box text had been changed.
		reader.commandAction(BookReader.editCommand, list);
		TextBox box = box();
		assertEquals("Edit", box.getTitle());
		assertEquals("Jar Book 1", box.getString());
		type("Lighthouse", reader);
		shows(list);
		assertEquals("Lighthouse", list.getString(0));
		reader.commandAction(BookReader.editCommand, list);
		box().setString("Other");
		reader.commandAction(BookReader.cancelCommand, box());
		shows(list);
		assertEquals("Lighthouse", list.getString(0));
	}

	@Test
	public void pagesByKeypadArrowsAndTouch() throws Exception {
		openFirstBook();
		// These are read on the first page: the position one line on and one page on.
		int secondLine = canvas.secondLineStart;
		int secondPage = canvas.pageEnd;
		// Each pair is a key and the position expected after it. 6 and 4 move a page, 8 and 2 move
		// a line, and the game actions Right, Left, Down and Up do the same as 6, 4, 8 and 2.
		int[][] moves = {{Canvas.KEY_NUM6, secondPage}, {Canvas.KEY_NUM4, 0}, {Canvas.KEY_NUM8, secondLine},
			{Canvas.KEY_NUM2, 0}, {code(Canvas.RIGHT), secondPage}, {code(Canvas.LEFT), 0},
			{code(Canvas.DOWN), secondLine}, {code(Canvas.UP), 0}};
		for (int[] move : moves) {
			press(move[0]);
			assertEquals(move[1], canvas.pagePosition);
		}
		int height = canvas.getHeight();
		// Taps at the bottom and top edges page forward and back. Taps at 5/8 and 3/8 of the
		// height move a line down and up.
		int[][] taps = {{height - 1, secondPage}, {0, 0}, {height * 5 / 8, secondLine}, {height * 3 / 8, 0}};
		for (int[] touch : taps) {
			tap(10, touch[0]);
			assertEquals(touch[1], canvas.pagePosition);
		}

		// the progress bar along the right edge marks the page's place in the book
		press(Canvas.KEY_NUM6);
		// The bar's top is the page start scaled from the book's byte length to the screen height.
		// The pixel there is black and the one just above it is white.
		int barTop = secondPage * ReaderCanvas.screenHeight / resource("one.txt").length;
		assertEquals(0x000000, pixel(canvas.getWidth() - 1, barTop));
		assertEquals(0xFFFFFF, pixel(canvas.getWidth() - 1, barTop - 1));

		// display mode 1 is turned a quarter, and so is its keypad: 8 pages forward, 4 a line
		press(Canvas.KEY_NUM4);
		// 4 returns to position 0 before # turns the display, so the pageEnd and secondLineStart
		// read in the array below belong to the first page in the turned mode.
		press(Canvas.KEY_POUND);
		assertEquals(1, ReaderCanvas.displayMode);
		int[][] turned = {{Canvas.KEY_NUM8, canvas.pageEnd}, {Canvas.KEY_NUM2, 0}, {Canvas.KEY_NUM4, canvas.secondLineStart},
			{Canvas.KEY_NUM6, 0}, {code(Canvas.DOWN), canvas.pageEnd}, {code(Canvas.UP), 0}};
		for (int[] move : turned) {
			press(move[0]);
			assertEquals(move[1], canvas.pagePosition);
		}
	}

	@Test
	public void choosesFromTheInBookMenu() throws Exception {
		openFirstBook();
		// Fire opens the menu in mode 2 over mainMenuChars, and Down moves the cursor to item 1.
		// Pressing 1 then shows the page form, whose Ok returns to reading in mode 0.
		press(code(Canvas.FIRE));
		assertEquals(2, canvas.mode);
		assertTrue(canvas.pagedText.text == BookReader.mainMenuChars);
		press(code(Canvas.DOWN));
		assertEquals(1, canvas.pagedText.selected);
		press(Canvas.KEY_NUM1);
		shows(reader.pageForm);
		canvas.commandAction(BookReader.okCommand, reader.pageForm);
		shows(canvas);
		assertEquals(0, canvas.mode);

		press(code(Canvas.FIRE));
		// A tap one pixel into the fifth menu line, four line heights down, opens the navigate
		// menu; its item 0 returns to reading.
		tap(10, canvas.pagedText.lineHeight * 4 + 1);
		assertTrue(canvas.pagedText.text == BookReader.navigateMenuChars);
		choose(0);
		assertEquals(0, canvas.mode);
	}

	@Test
	public void searchesWithoutCaseAndFindsTheNextRoundTheEnd() throws Exception {
		openFirstBook();
		press(Canvas.KEY_NUM7);
		assertEquals("Search", box().getTitle());
		// The upper-case text is found at 28, so matching ignores case. Each 9 finds the next
		// match, and after 1172 the search wraps round to 28. "eper" is found at 30, two
		// characters into the same word.
		type("KEEPER", canvas);
		shows(canvas);
		assertEquals(28, canvas.pagePosition);
		for (int next : new int[] {717, 858, 1172, 28}) {
			press(Canvas.KEY_NUM9);
			assertEquals(next, canvas.pagePosition);
		}
		press(Canvas.KEY_NUM7);
		type("eper", canvas);
		shows(canvas);
		assertEquals(30, canvas.pagePosition);
	}

	@Test
	public void navigatesByPercentToTheBeginningAndTheEnd() throws Exception {
		openFirstBook();
		// 0 opens the navigate menu, and item 4 asks for a percentage. 50 lands at 599, which is
		// 1199 * 50 / 100 = 599.5 cut down.
		press(Canvas.KEY_NUM0);
		assertTrue(canvas.pagedText.text == BookReader.navigateMenuChars);
		choose(4);
		assertEquals("Go to %", box().getTitle());
		type("50", canvas);
		shows(canvas);
		assertEquals(599, canvas.pagePosition);
		press(Canvas.KEY_NUM0);
		// Item 6 goes to the end, where hasMore is false, and item 5 returns to 0.
		choose(6);
		assertFalse(canvas.hasMore);
		assertTrue(canvas.pagePosition > 599);
		press(Canvas.KEY_NUM0);
		choose(5);
		assertEquals(0, canvas.pagePosition);
	}

	@Test
	public void autoScrollsAtTheDelayShownInTheMenu() throws Exception {
		openFirstBook();
		// Menu item 5 opens the scroll menu, whose last entry shows the delay: 0.5 s before any
		// change. Item 1 adds 100 ms, giving 600, and the entry follows. Five presses of item 2
		// take 100 each, so 600 becomes 100.
		menu(5);
		assertTrue(canvas.pagedText.text == BookReader.scrollMenuChars);
		assertTrue(new String(BookReader.scrollMenuChars).endsWith("0.5  s"));
		choose(1);
		assertEquals(600, canvas.scrollDelay);
		assertTrue(new String(BookReader.scrollMenuChars).endsWith("0.6  s"));
		for (int i = 0; i < 5; i++) {
			choose(2);
		}
		assertEquals(100, canvas.scrollDelay);
		// Item 0 starts scrolling, so the page must reach at least the old pageEnd. After 3 stops
		// it, the position must not change over half a second.
		choose(0);
		int nextPage = canvas.pageEnd;
		until(() -> canvas.pagePosition >= nextPage);
		press(Canvas.KEY_NUM3);
		int stopped = canvas.pagePosition;
		Thread.sleep(500);
		assertEquals(stopped, canvas.pagePosition);
	}

	@Test
	public void cyclesDisplayModesAndKeepsThem() throws Exception {
		openFirstBook();
		assertEquals(0, ReaderCanvas.displayMode);
		// # steps the display mode from 0 to 4 and round to 0. Menu item 7 steps once more, from 1
		// to 2, and dragging up from y 150 to 50 steps again, to 3.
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
		openFromList(1);
		assertEquals(3, ReaderCanvas.displayMode);
		press(Canvas.KEY_POUND);
		openFromList(0);
		assertEquals(3, ReaderCanvas.displayMode);
	}

	@Test
	public void repeatsTheLastLineAtTheTopOfTheNextPage() throws Exception {
		openFirstBook();
		int nextPage = canvas.pageEnd;
		// Menu item 6 sets spareline to "true", and pageEnd then ends a line sooner. 6 starts the
		// next page at that last line, and 8, one line on, reaches the old page end.
		menu(6);
		assertEquals("true", BookReader.getProp("spareline"));
		int lastLine = canvas.pageEnd;
		assertTrue(lastLine < nextPage);
		press(Canvas.KEY_NUM6);
		assertEquals(lastLine, canvas.pagePosition);
		press(Canvas.KEY_NUM8);
		assertEquals(nextPage, canvas.pagePosition);
	}

	@Test
	public void switchesTheSoundModeAndSavesIt() throws Exception {
		openFirstBook();
		assertEquals(0, ReaderCanvas.soundMode);
		// * steps the sound mode 0, 1, 2. The sound menu, item 8, opens with the current mode
		// selected, and Up with Fire picks 1 and returns to reading. Leaving for the list with
		// item 1 stores backlight as "1".
		press(Canvas.KEY_STAR);
		assertEquals(1, ReaderCanvas.soundMode);
		press(Canvas.KEY_STAR);
		assertEquals(2, ReaderCanvas.soundMode);
		menu(8);
		assertTrue(canvas.pagedText.text == BookReader.soundMenuChars);
		assertEquals(2, canvas.pagedText.selected);
		press(code(Canvas.UP));
		press(code(Canvas.FIRE));
		assertEquals(1, ReaderCanvas.soundMode);
		assertEquals(0, canvas.mode);
		menu(1);
		assertEquals("1", BookReader.getProp("backlight"));
	}

	@Test
	public void showsTheInfoPage() throws Exception {
		openFirstBook();
		press(Canvas.KEY_NUM6);
		// 6 moves one page, to 289, and 1 shows the info form: the name, the book number out of
		// the total, and the percentage with the offset and the length.
		press(Canvas.KEY_NUM1);
		Form info = reader.pageForm;
		shows(info);
		String text = ((StringItem) info.get(0)).getText();
		assertTrue(text, text.startsWith("Jar Book 1 (1/2)\nPosition 24% (289/1199)\n"));
		canvas.commandAction(BookReader.okCommand, info);
		shows(canvas);
	}

	@Test
	public void marksTheEndOfABookAndOpensTheNext() throws Exception {
		openFirstBook();
		List list = reader.bookList;
		assertTrue(list.getImage(0) == reader.newIcon);
		// Leaving for the list turns book 1's icon to the saved-place one. 6 is then pressed, at
		// most 20 times, until reading mode ends at the end menu, with item 3 selected and fini
		// set to "1".
		menu(1);
		assertTrue(list.getImage(0) == reader.positionIcon);
		open();
		for (int i = 0; i < 20 && canvas.mode == 0; i++) {
			press(Canvas.KEY_NUM6);
		}
		assertTrue(canvas.pagedText.text == BookReader.endMenuChars);
		assertEquals(3, canvas.pagedText.selected);
		assertEquals("1", BookReader.getProp("J/textfile.txt.fini"));

		// Fire marks the book finished in the list and opens the next book, which the list selects
		// at index 1.
		press(code(Canvas.FIRE));
		assertTrue(list.getImage(0) == reader.finishedIcon);
		until(() -> "Jar Book 2".equals(canvas.bookName) && canvas.isShown());
		assertEquals(1, list.getSelectedIndex());
	}

	@Test
	public void exitAndBackSaveTheStateAndEndTheMidlet() throws Exception {
		openFirstBook();
		press(Canvas.KEY_NUM6);
		int position = canvas.pagePosition;
		// Menu item 2 ends the MIDlet, and the next start reopens the last book at once at its
		// position. Back from the list ends it too, and the third start stays on the list, with
		// book 1 still marked at its saved place.
		menu(2);
		assertFalse(MIDletBridge.getCurrentMIDlet() == reader);

		// the book read last opens again at once, at its place
		reader = start();
		canvas = reader.canvas;
		shows(canvas);
		assertEquals(position, canvas.pagePosition);
		menu(1);
		reader.commandAction(BookReader.backCommand, reader.bookList);
		assertFalse(MIDletBridge.getCurrentMIDlet() == reader);
		reader = start();
		assertTrue(BookReader.display.getCurrent() == reader.bookList);
		assertTrue(reader.bookList.getImage(0) == reader.positionIcon);
	}

	@Test
	public void keepsTheStateForTheNextStart() throws Exception {
		// One session renames the book, searches, steps the display and sound modes, and sets the
		// scroll delay with items 2 then 3, which end at 400. Menu item 2 ends it, and the next
		// start restores all of these.
		shelf();
		reader = start();
		reader.commandAction(BookReader.editCommand, reader.bookList);
		type("Lighthouse", reader);
		shows(reader.bookList);
		open();
		press(Canvas.KEY_NUM7);
		type("stranger", canvas);
		shows(canvas);
		press(Canvas.KEY_POUND);
		press(Canvas.KEY_STAR);
		menu(5);
		choose(2);
		choose(3);
		menu(2);

		reader = start();
		canvas = reader.canvas;
		shows(canvas);
		assertEquals("Lighthouse", reader.bookList.getString(0));
		assertEquals(638, canvas.pagePosition);
		assertEquals(1, ReaderCanvas.displayMode);
		assertEquals(400, canvas.scrollDelay);
		assertEquals(1, ReaderCanvas.soundMode);
		assertEquals("stranger", ReaderCanvas.searchText);
	}

	@Test
	public void readsTheSettingsOfPropsIni() throws Exception {
		shelf();
		// Colours are decimal RGB: 255 is 0x0000FF blue and 16711680 is 0xFF0000 red. With these
		// margins and a line spacing of 4, a page holds 9 lines.
		writeChars("props.ini", "bgcolor=255\r\nfgcolor=16711680\r\nmgleft=10\r\nmgtop=20\r\nlinesp=4\r\n"
			+ "sbpos=1\r\naltdir=\r\npgdn=102\r\n");
		reader = start();
		open();
		assertEquals(9, canvas.linesPerPage);
		assertEquals(0x0000FF, pixel(2, 50));
		assertEquals(0xFF0000, pixel(1, canvas.getHeight() - 1));
		assertEquals(0x0000FF, pixel(canvas.getWidth() - 1, 101));
		int secondLine = canvas.secondLineStart;
		int nextPage = canvas.pageEnd;
		// altdir, even when empty, swaps the keys so that 6 moves a line and 4 moves back. The key
		// code 102, set as pgdn, pages forward.
		press(Canvas.KEY_NUM6);
		assertEquals(secondLine, canvas.pagePosition);
		press(Canvas.KEY_NUM4);
		assertEquals(0, canvas.pagePosition);
		press(102);
		assertEquals(nextPage, canvas.pagePosition);
	}

	@Test
	public void readsEightBitBooksThroughEncodingTxtAndUtf16Books() throws Exception {
		// Positions are byte offsets. The cp1251 word, searched through the table in encoding.txt,
		// is at 14. In the UTF-16 book it is at 22: 2 bytes each for the byte order mark and the
		// ten characters before it.
		shelf("Книга первая. Читатель открыл её.\n".getBytes("windows-1251"),
			"\uFEFFΚαλημέρα, αναγνώστη.\n".getBytes("UTF-16LE"));
		writeChars("encoding.txt", upperHalf("windows-1251"));
		reader = start();
		open();
		press(Canvas.KEY_NUM7);
		type("ЧИТАТЕЛЬ", canvas);
		shows(canvas);
		assertEquals(14, canvas.pagePosition);

		openFromList(1);
		// The UTF-16 book opens in display mode 2.
		assertEquals(2, ReaderCanvas.displayMode);
		press(Canvas.KEY_NUM7);
		type("αναγνώστη", canvas);
		shows(canvas);
		assertEquals(22, canvas.pagePosition);
	}
}
