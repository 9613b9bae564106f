/*
 * Breaks text from a TextFile into screen lines. prepare copies up to 2000 bytes from an offset
 * into a buffer, breakLine fills lineChars with the next line that fits the width limit and
 * reports where the following line starts, and findBreak re-lays a paragraph to step back one
 * line. Single-byte text maps bytes above 0x7f through charTable, with widths taken from the font
 * or from a fixed cell width.
 */
package reader;

import javax.microedition.lcdui.Font;

public class TextLayout {
	private int cellWidth;
	private TextFile text;
	private int[] charWidths = new int[0xe0];
	private boolean useCharTable = false;
	private Font font;
	private int lineLimit;
	private int hyphenWidth = 0;

	public char[] lineChars;
	private byte[] lineBytes;
	public static boolean justify;
	public int lineLength;
	public int spaceWidth;
	public int spaceCount;
	public int nextOffset;
	public static char[] charTable = null;
	private int byteEnd;
	private int startOffset;
	/**
	 * 1 picks hyphenation from the text and the table, 0 wraps at spaces only, a negative value
	 * breaks at the exact character, and any other value is used as the hyphen width.
	 */
	public static int wrapMode = 1;

	TextLayout(TextFile textFile, int maxCapacity) {
		lineChars = new char[maxCapacity];
		lineBytes = new byte[2000];
		this.text = textFile;
	}

	public void setFont(Font aFont) {
		font = aFont;
		if (font != null) {
			int[] widths = charWidths;
			for (char i = 0x20; i < 0x100; i++) {
				widths[i - 0x20] = font.charWidth(i < 0x80 ? i : charTable[i - 0x80]);
			}
		}
	}

	public int prepare(int startOffset, boolean useCharTable, int cellWidth, int limit) {
		lineLimit = limit;
		this.cellWidth = cellWidth;
		this.useCharTable = useCharTable;
		hyphenWidth = wrapMode;
		if (wrapMode == 1) {
			// In mode 1, hyphenation is off for UTF-16 text or unless charTable[0x40] is 0x410;
			// charWidths[13] is the entry for code 0x2d.
			if (text.unicode || charTable[0x40] != 0x410) {
				hyphenWidth = 0;
			} else {
				hyphenWidth = useCharTable ? charWidths[13] : cellWidth;
			}
		}
		this.startOffset = startOffset;
		// breakLine offsets index this buffer, and nextOffset adds startOffset back.
		byteEnd = text.read(lineBytes, startOffset);
		return 0;
	}

	public int breakLine(int offset) {
		int maxWidth = lineLimit;
		char[] table = useCharTable ? charTable : null;
		boolean isUnicode = text.unicode;
		int step = isUnicode ? 2 : 1;
		int[] charWidths = this.charWidths;
		byte[] lineBytes = this.lineBytes;
		char[] lineChars = this.lineChars;
		int charCount = 0;
		int lineWidth = 0;
		int lineStart = offset;
		int lastBreak = offset;
		int breakChars = 0;
		int hyphenStart = -1;
		int hyphenEnd = -1;
		int hyphenate = 0;
		int spacePending = 0;
		// Without a table, single-byte text is fixed width, so every character counts as
		// cellWidth.
		int spaceWidth = !isUnicode && table == null ? cellWidth : charWidths[0];
		int spaceCount = 0;
		int scan = offset;
		while (scan < byteEnd) {
			int value = lineBytes[scan++] & 255;
			int width = spaceWidth;
			if (isUnicode) {
				value |= (lineBytes[scan++] & 255) << 8;
				width = value > 0xff ? font.charWidth((char) value) : (value > 0x20 ? charWidths[value - 0x20] : 0);
			} else {
				if (table != null && value > 0x20) {
					width = charWidths[value - 0x20];
					if (value > 0x7f) {
						value = table[value - 0x80];
					}
				}
			}
			if (value == '\n') {
				spaceCount = 0;
				break;
			} else if (value == '\t' || value == 0x20) {
				spacePending = 1;
				continue;
			} else if (value < 0x20) {
				continue;
			} else if (spacePending != 0) {
				lineWidth += spaceWidth;
				if (lineWidth > maxWidth) {
					// An overflowing space is dropped, and the next line starts at the visible
					// character.
					scan -= step;
					break;
				}
				spacePending = 0;
				spaceCount++;
				lineChars[charCount++] = ' ';
				// lastBreak is the word's first byte and breakChars the count of chars through the
				// space, so a wrap can rewind to both.
				lastBreak = scan - step;
				breakChars = charCount;
				hyphenStart = hyphenEnd = -1;
			}
			lineWidth += width;
			if (hyphenWidth > 0) {
				// Letters outside ASCII (and dots or commas inside a word) may be hyphenated
				boolean isHyphen = !((value <= 0x7f) && (hyphenStart < 0 || (value != '.' && value != ',')));
				if (isHyphen != (hyphenStart >= 0)) {
					hyphenStart = isHyphen ? scan - 1 : -1;
				}
				if (isHyphen && lineWidth + hyphenWidth <= maxWidth) {
					hyphenEnd = scan;
				}
			}
			if (lineWidth <= maxWidth) {
				lineChars[charCount++] = (char) value;
				continue;
			} else {
				if (hyphenWidth > 0 && hyphenStart >= 0 && hyphenEnd >= 0 && hyphenEnd - hyphenStart > 1) {
					hyphenate = 1;
				} else if (hyphenWidth >= 0 && lastBreak > lineStart) {
					scan = lastBreak;
					charCount = breakChars;
				} else {
					scan -= step;
				}
				break;
			}
		}
		if (hyphenate != 0) {
			// Split the overflowing word between syllables, guided by its vowels
			scan--;
			int pos = hyphenStart;
			int syllableStart = -1;
			while (true) {
				int value = lineBytes[pos] & 255;
				if (value > 127) {
					if (syllableStart >= 0) {
						pos++;
						continue;
					}
					if ("\u00e0\u00ee\u00e8\u00e5\u00f3\u00ee\u00fd\u00fe\u00ff\u00c0\u00ce\u00c8\u00c5\u00d3\u00ce\u00dd\u00de\u00df\u00fb\u00db".indexOf(value) >= 0) {
						syllableStart = pos;
						pos++;
						continue;
					} else if (pos + 1 != hyphenEnd) {
						pos++;
						continue;
					}
				}
				int found = 0;
				if (syllableStart > 0) {
					int before = pos - 1;
					int afterVowel = -1;
					if (syllableStart == hyphenStart) {
						syllableStart++;
					}
					for (; before >= syllableStart; before--) {
						boolean isVowel = "\u00e0\u00ee\u00e8\u00e5\u00f3\u00ee\u00fd\u00fe\u00ff\u00c0\u00ce\u00c8\u00c5\u00d3\u00ce\u00dd\u00de\u00df\u00fb\u00db".indexOf(lineBytes[before] & 255) != -1;
						if (afterVowel >= 0 && before < hyphenEnd && pos - before > 2) {
							boolean sameVowel = (before + 1 == afterVowel);
							if ((isVowel || !sameVowel) && (sameVowel || "\u00e9\u00c9\u00fc\u00dc\u00fa\u00da".indexOf(lineBytes[before + 1] & 255) == -1)) {
								found = before;
								break;
							}
						}
						if (isVowel) {
							afterVowel = before;
						}
					}
				}
				if (found > 0) {
					// A word starting at lastBreak 10 after 6 stored chars and split at found 13
					// keeps bytes 10 to 13: charCount becomes 10, the hyphen goes at index 10, and
					// the next line starts at byte 14.
					int offsetIntoWord = found + 1 - lastBreak;
					charCount = breakChars + offsetIntoWord;
					lineChars[charCount++] = '-';
					scan = lastBreak + offsetIntoWord;
					break;
				}
				// With no valid split, the line ends at the last space, or else before the
				// overflowing byte.
				if (lastBreak > lineStart) {
					scan = lastBreak;
					charCount = breakChars;
				}
				break;
			}
		}
		nextOffset = startOffset + scan;
		lineLength = charCount;
		this.spaceWidth = spaceWidth;
		// Spare width goes to the spaces: width 4, 3 spaces, limit 100 and measured width 91 give
		// (12 + 100 - 91) / 3 = 7. A line ended by a newline has spaceCount 0 and is not
		// justified.
		if (justify && spaceCount > 0) {
			if (lineChars[charCount - 1] == ' ') {
				charCount--;
				spaceCount--;
			}
			if (spaceCount > 0) {
				int charsWidth = !isUnicode && table == null ? spaceWidth * charCount : font.charsWidth(lineChars, 0, charCount);
				this.spaceWidth = (spaceWidth * spaceCount + maxWidth - charsWidth) / spaceCount;
			}
		}
		this.spaceCount = spaceCount;
		// A value of -1, both here and in nextOffset, means the loaded bytes are used up.
		if (scan >= byteEnd) {
			scan = -1;
			nextOffset = scan;
		}
		return scan;
	}

	/**
	 * Returns the offset just after the nearest newline before offset, or 0; a UTF-16 newline
	 * needs a zero high byte, and the method seeks back whenever the position reaches the chunk
	 * start.
	 */
	private int lineStartBefore(int offset) {
		int step = text.unicode ? 2 : 1;
		int start = offset;
		text.seek(start);
		int chunkPos = text.chunkPos;
		byte[] chunk = text.chunk;
		while (true) {
			chunkPos -= step;
			if (chunkPos <= 0) {
				if (start == 0) {
					return start;
				}
				text.seek(start - step);
				chunkPos = text.chunkPos;
				chunk = text.chunk;
			}
			if (chunk[chunkPos] == '\n' && (step != 2 || chunk[chunkPos + 1] == 0)) {
				return start;
			}
			start -= step;
		}
	}

	/**
	 * When target starts a paragraph, layout begins at the previous paragraph and the method
	 * returns that paragraph's last line; otherwise it returns the start of the last line
	 * beginning before target. A target of 0 gives 0.
	 */
	public int findBreak(int target, boolean useTable, int cellWidth, int limit) {
		int line = lineStartBefore(target);
		if (line == target && line != 0) {
			line = lineStartBefore(line - (text.unicode ? 2 : 1));
		}
		if (line == target) {
			return line;
		}
		int offset = prepare(line, useTable, cellWidth, limit);
		while (true) {
			offset = breakLine(offset);
			if (nextOffset == -1 || nextOffset >= target) {
				break;
			}
			line = nextOffset;
		}
		return line;
	}
}
