package reader;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The tests' phone: BookReader started in MicroEmulator headless, over the books, props.ini and
 * encoding.txt that a test writes to target/test-classes (on the class path, where the MIDlet looks
 * for its resources), with its record store in target/home (user.home of the test JVM); and the
 * keys, taps and text boxes that drive it.
 */
public abstract class ReaderTest {
	/**
	 * This is on the class path, where the MIDlet reads its books and settings.
	 */
	static final File SHELF = new File("target/test-classes");
	static final File STORE = new File("target/home/.microemulator");

	/** Empties the shelf and the record store, then puts the books on it: textfile.txt, textfile1.txt, ... */
	static void shelf(byte[]... books) throws IOException {
		// Only the files the tests write are removed. The store goes too, so each start finds no
		// saved state.
		for (File file : SHELF.listFiles()) {
			if (file.getName().matches("textfile\\d*\\.txt|props\\.ini|encoding\\.txt")) {
				file.delete();
			}
		}
		delete(STORE);
		for (int i = 0; i < books.length; i++) {
			write(i == 0 ? "textfile.txt" : "textfile" + i + ".txt", books[i]);
		}
	}

	/** The two books kept in the test resources. */
	static void shelf() throws IOException {
		shelf(resource("one.txt"), resource("two.txt"));
	}

	static byte[] resource(String name) throws IOException {
		InputStream in = ReaderTest.class.getResourceAsStream("/books/" + name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end and 0 only for an empty buffer, so the copy stops only at the
		// end.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static void write(String name, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(SHELF, name))) {
			out.write(data);
		}
	}

	/** The characters of the bytes 0x80 to 0xFF in an 8-bit encoding, as encoding.txt holds them. */
	static String upperHalf(String encoding) throws IOException {
		// Char i of the result is the byte 0x80 + i decoded, 128 in all.
		byte[] bytes = new byte[128];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (0x80 + i);
		}
		return new String(bytes, encoding);
	}

	/** props.ini or encoding.txt as BookReader.loadChars reads them: UTF-16 big-endian after a byte order mark. */
	static void writeChars(String name, String text) throws IOException {
		write(name, ("\uFEFF" + text).getBytes("UTF-16BE"));
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
		file.delete();
	}

	/** Starts the MIDlet as the emulator does and waits for its first screen. */
	static BookReader start() {
		// --rms file keeps the record store in files under user.home, so it outlives a start and a
		// test can restart.
		Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", "reader.BookReader"});
		until(() -> BookReader.display.getCurrent() != null);
		return BookReader.instance;
	}

	/** Waits until the screen shows d; a canvas also gets its pending paint, as a phone's screen would. */
	static void shows(Displayable d) {
		until(() -> d.isShown());
		// The canvas's pending paint is done before the test reads it.
		if (d instanceof ReaderCanvas) {
			((ReaderCanvas) d).serviceRepaints();
		}
	}

	/** The labels of the commands on the screen's soft keys, each followed by a space. */
	static String labels(Displayable screen) {
		try {
			// getCommands is not public API; the emulator keeps the commands in a Vector.
			Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
			getCommands.setAccessible(true);
			StringBuilder labels = new StringBuilder();
			for (Object command : (Vector<?>) getCommands.invoke(screen)) {
				labels.append(((Command) command).getLabel()).append(' ');
			}
			return labels.toString();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void until(BooleanSupplier condition) {
		// Polls every 10 ms and fails after 5 s.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("the phone did not get there in 5 s");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	BookReader reader;
	ReaderCanvas canvas;

	/** Ends the MIDlet as Exit does, so that the next test's start finds none running. */
	@After
	public void exit() {
		// A test that ended the MIDlet itself, or never started it, is left alone.
		if (reader != null && MIDletBridge.getCurrentMIDlet() == reader) {
			reader.destroyApp(true);
		}
	}

	/** Starts the reader over the two test books and opens the first. */
	void openFirstBook() throws Exception {
		shelf();
		reader = start();
		open();
	}

	/** Opens the book selected in the list, past the about page when it stops there, as the Ok key does. */
	void open() {
		// Read before the select, as the about page comes only on a first run.
		boolean about = reader.firstRun;
		reader.commandAction(BookReader.selectCommand, reader.bookList);
		canvas = reader.canvas;
		if (about) {
			Form page = reader.pageForm;
			until(() -> page.isShown() && "".equals(page.getTitle()));
			reader.commandAction(BookReader.okCommand, page);
		}
		// The canvas has the book once its name matches the list entry.
		until(() -> reader.bookList.getString(reader.bookList.getSelectedIndex()).equals(canvas.bookName));
		shows(canvas);
	}

	/** A key as the phone sends it, and the repaint that follows while the MIDlet runs. */
	void press(int key) {
		canvas.keyPressed(key);
		// A key that ends the MIDlet leaves nothing to repaint.
		if (MIDletBridge.getCurrentMIDlet() == reader) {
			canvas.serviceRepaints();
		}
	}

	int code(int gameAction) {
		return canvas.getKeyCode(gameAction);
	}

	/** Fire opens the in-book menu, then the item is chosen. */
	void menu(int item) {
		press(code(Canvas.FIRE));
		choose(item);
	}

	/** Down from the menu's selected item to the item, and Fire. */
	void choose(int item) {
		// At most 20 steps, so an item the menu lacks ends in Fire on whatever is selected and not
		// in a hang.
		for (int i = 0; i < 20 && canvas.pagedText.selected != item; i++) {
			press(code(Canvas.DOWN));
		}
		press(code(Canvas.FIRE));
	}

	/** Book list in the in-book menu, then the book at the index opened from the list. */
	void openFromList(int index) {
		menu(1);
		reader.bookList.setSelectedIndex(index, true);
		open();
	}

	void tap(int x, int y) {
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
		canvas.serviceRepaints();
	}

	/** The text box on the screen. */
	TextBox box() {
		until(() -> BookReader.display.getCurrent() instanceof TextBox);
		return (TextBox) BookReader.display.getCurrent();
	}

	/** Types into the text box on the screen and presses Ok, which goes to the box's listener; returns the box. */
	TextBox type(String text, CommandListener listener) {
		TextBox box = box();
		box.setString(text);
		listener.commandAction(BookReader.okCommand, box);
		return box;
	}

	/** The colour at (x, y) of the canvas as it paints itself now. */
	int pixel(int x, int y) {
		// The canvas is painted into an offscreen image of its size; the mask drops alpha.
		Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(screen.getGraphics());
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
