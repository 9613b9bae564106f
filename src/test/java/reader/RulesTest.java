/*
 * Checks the rules underneath the jobs directly: TextLayout line breaking, justifying and
 * hyphenating over a TextFile, PagedText menu keys, BookReader's properties and token reader, and
 * the error paths of search, Go to and opening a missing or empty book. The helpers shelve one
 * book, set TextLayout's static char table from an 8-bit encoding and collect the lines as
 * breakLine yields them. justify and wrapMode are static too, so every layout test sets them
 * before laying out.
 */
package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The rules that the jobs rest on, their branches and error paths. */
public class RulesTest extends ReaderTest {

	/** TextLayout over the book, as ReaderCanvas.open makes it, with the book's 8-bit encoding. */
	static TextLayout layout(byte[] book, String encoding) throws Exception {
		// The book is shelved alone as textfile.txt, opened as J/textfile.txt, and laid out at
		// width 176 with the table of the encoding's bytes 0x80 to 0xFF.
		shelf(book);
		TextLayout.charTable = upperHalf(encoding).toCharArray();
		TextFile file = new TextFile();
		file.open("J/textfile.txt");
		return new TextLayout(file, 176);
	}

	/** The lines, each closed by '|', from a place on, in the bitmap font (7 pixels a char) as drawPage asks for them. */
	static String lines(byte[] book, int from, int width, String encoding) throws Exception {
		TextLayout layout = layout(book, encoding);
		StringBuilder lines = new StringBuilder();
		// prepare gives the first index and breakLine each next one, until -1. lineChars hold the
		// bytes as chars, so going through ISO-8859-1 recovers the bytes, which the encoding then
		// turns back into letters.
		for (int index = layout.prepare(from, false, 7, width); index != -1;) {
			index = layout.breakLine(index);
			String line = new String(layout.lineChars, 0, layout.lineLength);
			lines.append(new String(line.getBytes("ISO-8859-1"), encoding)).append('|');
		}
		return lines.toString();
	}

	@Test
	public void breaksLinesAtSpacesWithinTooLongWordsOrAnywhere() throws Exception {
		// A width of 70 at 7 pixels a char fits 10 chars. Mode 0 breaks at spaces and splits only
		// a word longer than a line. Mode -1 fills each line to 10 chars wherever that falls, as
		// in th|ree.
		TextLayout.justify = false;
		TextLayout.wrapMode = 0;
		byte[] book = "one two three four\nabcdefghijklmnop\n".getBytes("ISO-8859-1");
		assertEquals("one two |three four|abcdefghij|klmnop|", lines(book, 0, 70, "ISO-8859-1"));
		TextLayout.wrapMode = -1;
		assertEquals("one two th|ree four|abcdefghij|klmnop|", lines(book, 0, 70, "ISO-8859-1"));
	}

	@Test
	public void justifiesAllButTheLastLineOfAParagraph() throws Exception {
		TextLayout.justify = true;
		TextLayout.wrapMode = 0;
		TextLayout layout = layout("aa bb cc dd ee\n".getBytes("ISO-8859-1"), "ISO-8859-1");
		// "aa bb cc" takes 56 of the 70 pixels, and the 14 left over go to its 2 spaces, making
		// each 7 + 7 = 14. The paragraph's last line is not spread: no spaces are counted and the
		// space width stays at 7.
		int index = layout.breakLine(layout.prepare(0, false, 7, 70));
		assertEquals(2, layout.spaceCount);
		assertEquals(14, layout.spaceWidth);
		layout.breakLine(index);
		assertEquals(0, layout.spaceCount);
		assertEquals(7, layout.spaceWidth);
	}

	@Test
	public void hyphenatesTheWordsOfCp1251BooksBetweenSyllables() throws Exception {
		TextLayout.justify = false;
		// Mode 1 hyphenates cp1251 text between syllables, as in за-мечатель-ную, and the hyphen
		// takes one of the 10 chars.
		TextLayout.wrapMode = 1;
		byte[] book = "Читатель открыл замечательную книгу о путешествиях\n".getBytes("windows-1251");
		assertEquals("Читатель |открыл за-|мечатель-|ную книгу |о путешес-|твиях|", lines(book, 0, 70, "windows-1251"));
		// books in other encodings are only wrapped
		assertEquals("one two |encyclopae|dia|", lines("one two encyclopaedia\n".getBytes(), 0, 70, "ISO-8859-1"));
	}

	@Test
	public void readsABookAcrossItsChunksAndUtf16Books() throws Exception {
		TextLayout.justify = false;
		TextLayout.wrapMode = 0;
		// 9000 digits give a book spanning several chunks. Lines from 3995 run on unbroken, and
		// from 8995 only the last 5 chars remain. UTF-16 books in either byte order read as the
		// same text, with the byte order mark dropped.
		char[] digits = new char[9000];
		for (int i = 0; i < digits.length; i++) {
			digits[i] = (char) ('0' + i % 10);
		}
		byte[] book = new String(digits).getBytes("ISO-8859-1");
		assertTrue(lines(book, 3995, 70, "ISO-8859-1").startsWith("5678901234|"));
		assertTrue(lines(book, 8995, 70, "ISO-8859-1").equals("56789|"));
		assertEquals("one two|three|", lines("\uFEFFone two\nthree\n".getBytes("UTF-16LE"), 0, 70, "ISO-8859-1"));
		assertEquals("one two|three|", lines("\uFEFFone two\nthree\n".getBytes("UTF-16BE"), 0, 70, "ISO-8859-1"));
	}

	@Test
	public void menuCursorWrapsRoundAndKeysChooseItemsByTheirFirstChar() {
		// Items are split at ';', with item 2 selected. Down goes 2, 3, then wraps to 0, and Up
		// from 0 wraps to 3; both return -1. Fire returns the selected item, and a key returns the
		// item starting with that char, or -1 when none does.
		PagedText menu = new PagedText(176, 176);
		menu.setText("Continue;Book list;7 Search;# Font".toCharArray(), 2);
		assertEquals(2, menu.selected);
		assertEquals(-1, menu.handleKey(0, Canvas.DOWN, false));
		assertEquals(-1, menu.handleKey(0, Canvas.DOWN, false));
		assertEquals(0, menu.selected);
		assertEquals(-1, menu.handleKey(0, Canvas.UP, false));
		assertEquals(3, menu.selected);
		assertEquals(3, menu.handleKey(0, Canvas.FIRE, false));
		assertEquals(2, menu.handleKey(Canvas.KEY_NUM7, 0, false));
		assertEquals(3, menu.handleKey(Canvas.KEY_POUND, 0, false));
		assertEquals(-1, menu.handleKey(Canvas.KEY_NUM5, 0, false));
	}

	@Test
	public void linesDropTheCarriageReturnAndPropertiesReplaceValuesInPlace() throws Exception {
		shelf();
		// setProp replaces an existing value and adds a new key, getIntProp parses the value, and
		// an absent key gives null. readToken splits at newlines and drops a carriage return
		// before one.
		writeChars("props.ini", "ascr=700\r\nbacklight=2\r\n");
		reader = start();
		assertEquals("700", BookReader.getProp("ascr"));
		BookReader.setProp("ascr", "1500");
		BookReader.setProp("search", "keeper");
		assertEquals("1500", BookReader.getProp("ascr"));
		assertEquals(2, BookReader.getIntProp("backlight", 0));
		assertEquals("keeper", BookReader.getProp("search"));
		assertEquals(null, BookReader.getProp("backlight2"));
		BookReader.setSource("Open\nBack\r\nEdit".toCharArray(), 0);
		assertEquals("Open|Back|Edit", reader.readToken() + "|" + reader.readToken() + "|" + reader.readToken());
	}

	@Test
	public void searchFindsAcrossChunksKeepsTheBoxWhenNothingIsFoundAndLeavesOnAnEmptyText() throws Exception {
		// The needle sits at 5000 among 6000 x's. A miss keeps the box on screen, titled Not
		// found, and an empty text leaves it for the canvas, still at 5000.
		char[] text = new char[6000];
		Arrays.fill(text, 'x');
		"needle".getChars(0, 6, text, 5000);
		shelf(new String(text).getBytes("ISO-8859-1"));
		reader = start();
		open();
		press(Canvas.KEY_NUM7);
		type("needle", canvas);
		shows(canvas);
		assertEquals(5000, canvas.pagePosition);
		press(Canvas.KEY_NUM7);
		TextBox box = type("thread", canvas);
		assertEquals("Not found", box.getTitle());
		assertTrue(BookReader.display.getCurrent() == box);
		type("", canvas);
		shows(canvas);
		assertEquals(5000, canvas.pagePosition);
	}

	@Test
	public void goToKeepsTheBoxOpenForNumbersOutside0To100AndAnEmptyBox() throws Exception {
		// Both 101 and an empty box retitle it with the range and keep it on screen, so the
		// position stays 0.
		openFirstBook();
		press(Canvas.KEY_NUM0);
		choose(4);
		for (String wrong : new String[] {"101", ""}) {
			TextBox box = type(wrong, canvas);
			assertEquals("Go to % (0 to 100)", box.getTitle());
			assertTrue(BookReader.display.getCurrent() == box);
		}
		assertEquals(0, canvas.pagePosition);
	}

	/**
	 * A book gone since the start fails with an exception that has no message, as on a phone (see the
	 * pom's argLine). The empty book's "No text" alert is not seen in MicroEmulator, which shows the
	 * list set just before it.
	 */
	@Test
	public void aMissingOrEmptyBookGoesBackToTheList() throws Exception {
		// Book 1 is empty, and book 2 is deleted after the start, so opening it fails.
		shelf(new byte[0], resource("two.txt"));
		reader = start();
		new File(SHELF, "textfile1.txt").delete();
		// the host may cover the alert with the about page queued before it, so the alert's text is kept here
		String[] alert = new String[1];
		// The subclass records the alert text; for the missing file that text is only the
		// exception's class name.
		reader.canvas = new ReaderCanvas(BookReader.display) {
			public void showAlert(String title, String text, AlertType type, Displayable nextScreen) {
				alert[0] = text;
				super.showAlert(title, text, type, nextScreen);
			}
		};
		reader.bookList.setSelectedIndex(1, true);
		reader.commandAction(BookReader.selectCommand, reader.bookList);
		until(() -> alert[0] != null);
		assertEquals("java.lang.NullPointerException", alert[0]);
		// After the about page, the empty book returns to the list with lasttext set to "" and the
		// saved-place icon.
		reader.bookList.setSelectedIndex(0, true);
		reader.commandAction(BookReader.selectCommand, reader.bookList);
		until(() -> "".equals(reader.pageForm.getTitle()));
		reader.commandAction(BookReader.okCommand, reader.pageForm);
		shows(reader.bookList);
		assertEquals("", BookReader.getProp("lasttext"));
		assertTrue(reader.bookList.getImage(0) == reader.positionIcon);
	}

	@Test
	public void autoadvGoesOnToTheNextBookAndTheLastEndsOnTheList() throws Exception {
		shelf();
		// autoadv, even when empty, makes the end of a book open the next. 6 is pressed until book
		// 1 is left. The end of book 2, the last, goes to the list with index 1 selected and both
		// books marked finished.
		writeChars("props.ini", "autoadv=\r\n");
		reader = start();
		open();
		for (int i = 0; i < 20 && canvas.isShown() && "Jar Book 1".equals(canvas.bookName); i++) {
			press(Canvas.KEY_NUM6);
		}
		until(() -> "Jar Book 2".equals(canvas.bookName) && canvas.isShown());
		press(Canvas.KEY_NUM6);
		shows(reader.bookList);
		assertEquals(1, reader.bookList.getSelectedIndex());
		assertTrue(reader.bookList.getImage(0) == reader.finishedIcon);
		assertTrue(reader.bookList.getImage(1) == reader.finishedIcon);
	}
}
