/*
 * Runs a book reader as a MIDlet. The constructor loads the byte-to-char table and the localized
 * strings from jar resources and counts the bundled text files. startApp restores settings and
 * fills the book list, and choosing a book shows an info form while run loads that book into the
 * canvas on a separate thread. Settings are one newline-separated key=value string that getProp
 * and setProp edit in memory and saveProps writes to record 1. Per-book keys start with
 * textFileName, so a book's label and state follow its index.
 */
package reader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class BookReader extends MIDlet implements CommandListener, Runnable {
	static BookReader instance = null;
	public static Display display;
	
	ReaderCanvas canvas = null;
	List bookList = null;
	/**
	 * Lets commandAction send Ok from a text box to editLabel only when the box came from the edit
	 * command.
	 */
	Command pendingCommand = null;

	public static final Command okCommand = new Command("Ok", Command.OK, 0);
	public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);
	static Command selectCommand, backCommand, editCommand;
	static final Command downloadCommand = new Command("Download", Command.ITEM, 1);

	Image finishedIcon, positionIcon, newIcon;
	/**
	 * While true, run stays on the info form instead of switching to the canvas; stored settings
	 * or one completed load clear it.
	 */
	boolean firstRun = true;
	static RecordStore recordStore = null;
	/**
	 * Entries are "\n" + key + "=" + value, so the string starts with a newline and a lookup finds
	 * the first key too.
	 */
	private static String properties = null;
	int textFileCount = 0;
	public static String tooLargeText, aboutText, touchHelpText;
	public static char[] mainMenuChars, endMenuChars, soundMenuChars, scrollMenuChars;
	public static String searchFoldFrom;
	public static char[] searchFoldTo;
	public static String searchTitle, searchingTitle, notFoundTitle;
	public static char[] navigateMenuChars;
	public static String gotoTitle, warningText, positionLabel;
	public static String pageTitle;
	public static char[] brightnessMenuChars;
	Form pageForm = null;

	public BookReader() {
		instance = this;
		// Entry i maps byte 0x80 + i; without the resource each such byte maps to the char with
		// the same code.
		char[] list = loadChars("/encoding.txt");
		if (list == null) {
			list = new char[128];
			for (int i = 0; i < list.length; i++) {
				list[i] = (char) (128 + i);
			}
		}
		TextLayout.charTable = list;

		try {
			InputStream is = null;
			// Probes /textfile.txt, then /textfile1.txt, /textfile2.txt and so on, stopping at the
			// first missing name.
			do {
				String file = textFileCount == 0 ? "/textfile.txt" : "/textfile" + textFileCount + ".txt";
				is = getClass().getResourceAsStream(file);
				if (is != null) {
					is.close();
					++textFileCount;
				}
			} while (is != null);
		} catch (Exception e) {}

		try {
			// Tokens come one per line in a fixed order; if the resource is missing or runs short,
			// the exception is swallowed and the fields not yet assigned stay null.
			setSource(loadChars("/loc.txt"), 0);
			selectCommand = new Command(readToken(), Command.OK, 0);
			backCommand = new Command(readToken(), Command.STOP, 0);
			editCommand = new Command(readToken(), Command.ITEM, 1);
			tooLargeText = readToken();
			aboutText = "(c)ExampleSoft\n" + readToken();
			touchHelpText = "\n" + readToken();
			mainMenuChars = readToken().toCharArray();
			endMenuChars = readToken().toCharArray();
			searchFoldFrom = readToken();
			searchFoldTo = readToken().toCharArray();
			searchTitle = readToken();
			searchingTitle = readToken();
			notFoundTitle = readToken();
			soundMenuChars = readToken().toCharArray();
			scrollMenuChars = readToken().toCharArray();
			navigateMenuChars = readToken().toCharArray();
			gotoTitle = readToken();
			warningText = readToken();
			positionLabel = readToken();
			pageTitle = readToken();
			brightnessMenuChars = readToken().toCharArray();
		} catch (Exception e) {}
	}

	/**
	 * readChar is big-endian; the first char is read and dropped, EOFException ends the loop, an
	 * odd last byte is lost, and any other failure returns null.
	 */
	public char[] loadChars(String resource) {
		StringBuffer sb = new StringBuffer();
		try {
			InputStream is = getClass().getResourceAsStream(resource);
			DataInputStream dis = new DataInputStream(is);
			dis.readChar();
			try {
				while (true) {
					sb.append(dis.readChar());
				}
			} catch (EOFException e) {
				is.close();
			}
		} catch (Exception e) {
			return null;
		}
		char[] chars = new char[sb.length()];
		sb.getChars(0, chars.length, chars, 0);
		return chars;
	}

	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	public void startApp() throws MIDletStateChangeException {
		display = Display.getDisplay(this);
		newIcon = loadImage("/b0.png");
		positionIcon = loadImage("/b1.png");
		finishedIcon = loadImage("/b2.png");

		properties = null;
		try {
			recordStore = RecordStore.openRecordStore("strprops", true);
			// A next record ID of 1 means no record has been stored yet.
			if (recordStore.getNextRecordID() != 1) {
				byte[] props = recordStore.getRecord(1);
				if (props != null) {
					properties = new DataInputStream(new ByteArrayInputStream(props)).readUTF();
					firstRun = false;
				}
			}
		} catch (Exception e) {
			recordStore = null;
			properties = null;
		}
		if (properties == null) {
			properties = "\n";
			char[] props = loadChars("/props.ini");
			if (props != null) {
				properties += new String(props);
			}
		}
		canvas = new ReaderCanvas(display);
		bookList = new List("Books", List.IMPLICIT);
		bookList.addCommand(selectCommand);
		bookList.addCommand(backCommand);
		bookList.addCommand(editCommand);
		bookList.setCommandListener(this);

		String lastfname = getProp("lasttext");

		for (int i = 0; i < textFileCount; i++) {
			String fname = textFileName(i);
			String label = getProp(fname + ".label");
			if (label == null) {
				label = "Jar Book " + (i + 1);
			}
			// A finished flag outranks a saved position; a book with neither gets the new icon.
			Image img = getProp(fname + ".fini") != null ? finishedIcon : (getProp(fname + ".position") != null ? positionIcon : newIcon);
			bookList.append(label, img);
			if (fname.equals(lastfname)) {
				bookList.setSelectedIndex(i, true);
			}
		}
		display.setCurrent(bookList);
		// A non-empty lasttext means a book was open when the app last stopped, so it is reopened;
		// finishBook stores "" to prevent this.
		if (lastfname != null && !lastfname.equals("")) {
			openPage();
		}
	}

	public void pauseApp() {
		if (canvas != null) {
			canvas.saveState();
			canvas = null;
		}
		saveProps(true);
		finishedIcon = null;
		newIcon = null;
		positionIcon = null;
		display = null;
	}

	public void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.saveState();
		}
		saveProps(true);
		notifyDestroyed();
	}

	/**
	 * TextFile.load strips the first character, so "J/textfile.txt" loads "/textfile.txt"; the
	 * same string prefixes the book's settings keys.
	 */
	private String textFileName(int index) {
		return index == 0 ? "J/textfile.txt" : "J/textfile" + index + ".txt";
	}

	/**
	 * The order of checks matters: Ok on the info form is tested before the text box case, and
	 * Back exits the app only from the book list.
	 */
	public void commandAction(Command cmd, Displayable scr) {
		if (cmd == List.SELECT_COMMAND || cmd == selectCommand) {
			openPage();
		} else if (cmd == editCommand) {
			editLabel(null);
		} else if (cmd == okCommand && scr == pageForm) {
			display.setCurrent(canvas);
			ReaderCanvas.restart();
		} else if ((cmd == okCommand) && (pendingCommand == editCommand) && (scr instanceof TextBox)) {
			editLabel((TextBox) scr);
		} else if (cmd == cancelCommand) {
			display.setCurrent(bookList);
		} else if (cmd == backCommand) {
			if (scr != bookList) {
				display.setCurrent(bookList);
			} else {
				destroyApp(true);
			}
		}
	}

	/**
	 * Replaces the value after "\nkey=" up to the next newline, or appends a new entry; for
	 * example "\na=1\nb=2" with setProp("a", "7") becomes "\na=7\nb=2".
	 */
	public static void setProp(String key, String value) {
		String lookup = "\n" + key + "=";
		int start = properties.indexOf(lookup);
		if (start == -1) {
			properties += lookup + value;
		} else {
			start += lookup.length();
			int end = properties.indexOf("\n", start);
			if (end == -1) {
				end = properties.length();
			}
			properties = properties.substring(0, start) + value + properties.substring(end);
		}
	}

	public static int getIntProp(String key, int defaultValue) {
		String value = getProp(key);
		return value != null ? Integer.parseInt(value) : defaultValue;
	}

	/**
	 * Returns null when the key is absent and "" for an empty value; a trailing carriage return is
	 * dropped, so CRLF lines from props.ini give the bare value.
	 */
	public static String getProp(String key) {
		String lookup = "\n" + key + "=";
		String value = null;
		int start = properties.indexOf(lookup);
		if (start != -1) {
			start += lookup.length();
			int end = properties.indexOf("\n", start);
			if (end == -1) {
				end = properties.length();
			}
			if (properties.charAt(end - 1) == '\r') {
				end--;
			}
			value = properties.substring(start, end);
		}
		return value;
	}

	/**
	 * With close set, the store is closed and nulled, so later saves do nothing until startApp
	 * reopens it; any exception, such as a string too long for writeUTF, is swallowed.
	 */
	public static void saveProps(boolean close) {
		try {
			if (recordStore != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeUTF(properties);
				byte[] data = baos.toByteArray();
				if (recordStore.getNextRecordID() == 1) {
					recordStore.addRecord(data, 0, data.length);
				} else {
					recordStore.setRecord(1, data, 0, data.length);
				}
				if (close) {
					recordStore.closeRecordStore();
					recordStore = null;
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Runs on the thread that openPage starts, and adds Ok to the form only after a successful
	 * load. An OutOfMemoryError shows the too-large text, and any other Throwable shows its
	 * message or toString, in an alert that returns to the book list.
	 */
	public void run() {
		String errorMessage = null;
		try {
			int index = bookList.getSelectedIndex();
			String fname = textFileName(index);
			canvas.open(fname, bookList.getString(index));
			pageForm.addCommand(okCommand);
			pageForm.setTitle("");
			if (!firstRun) {
				display.setCurrent(canvas);
				ReaderCanvas.restart();
			}
			firstRun = false;
		} catch (OutOfMemoryError e) {
			errorMessage = tooLargeText;
		} catch (Throwable e) {
			errorMessage = e.getMessage();
			if (errorMessage == null) {
				errorMessage = e.toString();
			}
		}
		if (errorMessage != null) {
			canvas.showAlert("Error", errorMessage, AlertType.ERROR, bookList);
		}
	}

	/**
	 * The form is built once, and the touch help is added only on pointer devices and only once.
	 * Later calls delete all items but the last and remove Ok until run adds it back. lasttext is
	 * saved first, so a restart reopens this book.
	 */
	void openPage() {
		Form form = pageForm;
		if (form == null) {
			form = pageForm = new Form(pageTitle);
			if (canvas.hasPointerEvents()) {
				aboutText += "\n" + touchHelpText;
				touchHelpText = null;
			}
			form.append(aboutText);
		} else {
			while (form.size() > 1) {
				form.delete(0);
			}
			form.setTitle(pageTitle);
			form.removeCommand(okCommand);
		}
		form.setCommandListener(this);
		display.setCurrent(form);
		setProp("lasttext", textFileName(bookList.getSelectedIndex()));
		saveProps(false);
		new Thread(this).start();
	}

	/**
	 * The canvas thread is stopped by clearing its field and notifying under the canvas lock
	 * before its state is saved. Clearing lasttext makes the next start show the list, and a
	 * finished book opens the next one if there is one.
	 */
	public void finishBook(boolean finished) {
		synchronized (canvas) {
			canvas.thread = null;
			canvas.notify();
		}
		canvas.saveState();
		int index = bookList.getSelectedIndex();
		bookList.set(index, bookList.getString(index), finished ? finishedIcon : positionIcon);
		setProp("lasttext", "");
		saveProps(false);
		display.setCurrent(bookList);
		if (finished && ++index < bookList.size()) {
			bookList.setSelectedIndex(index, true);
			openPage();
		}
	}

	/**
	 * Called with null, it opens a text box holding the stored label, or the list text, and marks
	 * editCommand pending; called with a box, it stores the box text as the label and updates the
	 * row, keeping its icon.
	 */
	private void editLabel(TextBox tb) {
		String fname = textFileName(bookList.getSelectedIndex());
		String prop;
		if (tb == null) {
			pendingCommand = editCommand;
			prop = getProp(fname + ".label");
			if (prop == null) {
				prop = bookList.getString(bookList.getSelectedIndex());
			}
			canvas.openTextBox(editCommand.getLabel(), prop, 0, this);
		} else {
			prop = tb.getString();
			setProp(fname + ".label", prop);
			saveProps(false);
			bookList.set(bookList.getSelectedIndex(), prop, bookList.getImage(bookList.getSelectedIndex()));
			display.setCurrent(bookList);
		}
	}

	static char[] sourceChars = null;
	static int readPos = 0;
	static int tokenStart = 0;
	static int tokenLength = 0;

	public static void setSource(char[] chars, int offset) {
		sourceChars = chars;
		readPos = offset;
	}

	public String readToken() {
		return nextLine() ? new String(sourceChars, tokenStart, tokenLength) : null;
	}

	// Finds the next line of the source, turning "\n" escapes into real line breaks
	public boolean nextLine() {
		if (readPos >= sourceChars.length) {
			return false;
		}
		char[] text = sourceChars;
		int scan = readPos;
		int len = sourceChars.length;
		for (; scan < len; scan++) {
			char ch = text[scan];
			if (ch == '\n') {
				break;
			}
			// A backslash-n pair becomes a space and a newline in the source array itself; ch
			// still holds 'n', so the token continues across the new line break.
			if (ch == 'n' && scan > 0 && text[scan - 1] == '\\') {
				text[scan - 1] = ' ';
				text[scan] = '\n';
			}
		}
		int endPos = scan;
		// A carriage return is trimmed only before a newline; the last line keeps everything to
		// the end of the array and leaves readPos past the length.
		if (endPos < len) {
			if (endPos > readPos && text[endPos - 1] == '\r') {
				endPos--;
			}
		}
		tokenStart = readPos;
		tokenLength = endPos - readPos;
		readPos = scan + 1;
		return true;
	}
}
