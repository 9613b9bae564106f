package reader;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * The tests' phone: BookReader started in MicroEmulator headless, over the books, props.ini and
 * encoding.txt that a test writes to target/test-classes (on the class path, where the MIDlet looks
 * for its resources), with its record store in target/home (user.home of the test JVM).
 */
class Phone {
	static final File SHELF = new File("target/test-classes");
	static final File STORE = new File("target/home/.microemulator");

	/** Empties the shelf and the record store, then puts the books on it: textfile.txt, textfile1.txt, ... */
	static void shelf(byte[]... books) throws IOException {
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
		InputStream in = Phone.class.getResourceAsStream("/books/" + name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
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
		Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", "reader.BookReader"});
		until(() -> BookReader.display.getCurrent() != null);
		return BookReader.instance;
	}

	/** Waits until the screen shows d; a canvas also gets its pending paint, as a phone's screen would. */
	static void shows(Displayable d) {
		until(() -> d.isShown());
		if (d instanceof ReaderCanvas) {
			((ReaderCanvas) d).serviceRepaints();
		}
	}

	static void until(BooleanSupplier condition) {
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
}
