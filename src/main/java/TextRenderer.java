/*
 * Lays out, measures and draws text with either a platform Font or a bitmap glyph sheet, and loads
 * localized string tables from resources into page buffers. setSource picks the font and fills
 * metrics, setStyle turns a drawRegion transform into text and line directions, and setGraphics
 * supplies the Graphics used for drawing. wrapText splits a TextRun into line starts by width, and
 * drawLines draws those lines one by one through drawString. drawString also measures when the
 * drawing flag is off, and both read the static range set by setRange. parseHeader reads the table
 * layout and entry 0's strings, setLocale chooses the locale and reloads held pages, loadPage
 * fills a page slot from a resource, and getSprite and getPageSprite point a TextRun at the loaded
 * bytes.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class TextRenderer {
	/**
	 * Either a Font or an Object[] glyph sheet; useFont records which, and the Font path casts
	 * this back on each call.
	 */
	private static Object source;

	private static Object image;
	/**
	 * -1 means image is an Image drawn with drawRegion; any other value means image is a short[]
	 * of pixel rows this many pixels wide.
	 */
	private static int sheetWidth;
	/**
	 * Bytes read here: [0] and [6] base text and line directions, [1] signed line spacing, [2]
	 * ascent, [4] width of a slot with no glyph, [5] spacing added after each glyph, [7] the
	 * drawRegion transform, [8] and [9] the current text and line directions as 1 (+x), 2 (+y), 4
	 * (-x) or 8 (-y).
	 */
	private static byte[] metrics;
	/**
	 * Maps a glyph slot, found through charMap, to that glyph's offset in glyphData, or to -1 for
	 * a slot with no glyph data.
	 */
	private static short[] glyphIndex;
	private static byte[] glyphData;
	private static int glyphCount;

	private static boolean useFont;
	/**
	 * Row 0 lists character codes in ascending unsigned order, and a code's position there is its
	 * slot; every other row is a table indexed directly by character code that gives the slot.
	 */
	private static short[][] charMap;

	/**
	 * Sub-range of the TextRun used by drawString and wrapText; a negative rangeLength means up to
	 * the end of the text.
	 */
	private static int rangeStart = 0;
	private static int rangeLength = -1;
	/**
	 * When false, drawString only sums widths into measuredWidth; measureWidth clears and restores
	 * it.
	 */
	private static boolean drawing = true;
	private static int measuredWidth;
	
	/**
	 * Scratch array for wrapText when the caller passes none; results are copied out of it, so it
	 * is reused across calls.
	 */
	private static short[] lineBuffer;
	
	/**
	 * Page slots: an entry's strings load into slot pageIndex[entry], several entries may share
	 * one slot, and pageLoaded[slot] records which entry fills it now. Slot 0 holds entry 0 for
	 * all locales.
	 */
	private static byte[][] pageData;
	private static short[][] pageOffsets;
	private static byte[] pageIndex;
	/**
	 * Top two bits of each entry's header byte; 0x40 makes loadPage read the entry from locale 0
	 * whatever the current locale.
	 */
	private static byte[] entryFlags;
	private static byte loadMode;

	/**
	 * entrySizes[locale][entry] is the byte size of an entry's strings; maxSizes and pageCounts
	 * keep the largest size and offset count over all entries mapped to a slot, so one buffer per
	 * slot fits any of them.
	 */
	private static short[][] entrySizes;
	private static short[] entryCounts;
	private static short[] maxSizes;
	private static short[] pageCounts;
	private static byte[] pageLoaded;
	private static byte[] styleFlags;

	/**
	 * localeNames give resource names, styleFlags[locale] becomes the TextRun direction in
	 * getPageSprite, and currentLocale stays -1 until setLocale accepts a locale.
	 */
	private static String[] localeNames;
	private static byte[] altFlags;
	private static byte currentLocale = -1;
	
	private static Graphics graphics;

	/**
	 * Reused buffer for the Font path, emptied on each drawString.
	 */
	private static StringBuffer lineText;


	public static MIDlet midlet;

	public static void setSource(Object sourceArg) {
		// Everything is cleared first so a null source leaves no earlier sheet data behind.
		source = null;
		metrics = null;
		image = null;
		charMap = null;
		glyphIndex = null;
		glyphData = null;

		// An array source holds image, metrics, charMap, glyphIndex, glyphData and an Integer
		// sheetWidth at indices 0 to 5. For a Font, metrics is built here so that text advances
		// along +x (metrics[8] = 1) and lines step along +y (metrics[9] = 2).
		if (sourceArg != null) {
			if (sourceArg instanceof Font) {
				useFont = true;
				metrics = new byte[10];
				metrics[0] = 1;
				metrics[6] = 2;
				metrics[7] = 0;
				metrics[8] = 1;
				metrics[9] = 2;
				if (graphics != null)
					graphics.setFont((Font) sourceArg);
			} else {
				useFont = false;
				// The source's metrics array is used as is, not copied, so setStyle later writes
				// its direction and transform bytes into it.
				metrics = (byte[]) ((Object[]) sourceArg)[1];
				image = ((Object[]) sourceArg)[0];
				sheetWidth = ((Integer) ((Object[]) sourceArg)[5]).intValue();
				charMap = (short[][]) ((Object[]) sourceArg)[2];
				glyphIndex = (short[]) ((Object[]) sourceArg)[3];
				glyphData = (byte[]) ((Object[]) sourceArg)[4];
				glyphCount = glyphIndex.length;
			}
		}
		
		source = sourceArg;
	}

	/**
	 * style is a drawRegion transform; xFlip and yFlip count quarter turns that rotate the base
	 * directions. Example: style 5 gives xFlip 1 and yFlip 1, so text direction 1 becomes 2 (+y)
	 * and line direction 2 becomes 4 (-x); style 3 gives 2 and 2, turning them into 4 and 8.
	 */
	public static void setStyle(int style) {
		int xFlip;
		int yFlip;
		byte val;

		xFlip = style & 2;
		xFlip += (style >> 2) & 1;
		yFlip = (style >> 2) ^ (style & 1);
		yFlip <<= 1;
		yFlip += (style >> 2) & 1;

		val = (byte) (metrics[0] << xFlip);
		// A 4-bit rotate left: val & 0xf keeps a bit that stays within four bits, and val >> 4
		// wraps a bit pushed past 8 back to 1, e.g. 8 << 1 = 16 gives 1.
		metrics[8] = (byte) ((val & 0xf) | (val >> 4));
		val = (byte) (metrics[6] << yFlip);
		metrics[9] = (byte) ((val & 0xf) | (val >> 4));

		metrics[7] = (byte) style;
	}

	/**
	 * For a bitmap sheet the line height is metrics[2] plus metrics[3] plus the signed spacing
	 * metrics[1]; drawLines steps each line by this.
	 */
	public static int getHeight2() {
		if (useFont)
			return ((Font) source).getHeight();
		else
			return (metrics[2] & 0xff) + (metrics[3] & 0xff) + metrics[1];
	}

	/**
	 * Draws, or with drawing off measures, the characters from rangeStart for rangeLength of the
	 * run. A soft hyphen (0x00ad) is left out unless it is the last character of the range, so it
	 * appears only at the end of a line.
	 */
	public static void drawString(TextRun string, int x, int y, int anchor) {
		int start = rangeStart;
		int end = start + rangeLength;
		if (end < 0)
			end = string.length;
		int texLocale = string.getLocale();
		int symLocale = texLocale;

		int c;
		short index;
		
		if (useFont) {
			if (lineText == null)
				lineText = new StringBuffer();
			lineText.setLength(0);
			for (int i = start; i < end; ++i)
				if ((c = string.charAt(i)) != 0x00ad || i == end - 1)
					lineText.append((char) c);
		
			if (drawing)
				graphics.drawString(lineText.toString(), x, y, anchor);
			else
				measuredWidth = ((Font) source).stringWidth(lineText.toString());
		} else {
			int ascent;
			int fontHeight;
			byte textDir;
			byte lineDir;
			byte xIndex;
			byte yIndex;
			int width;
			int offsetX;
			int offsetY;

			int[] shift = new int[2];
			boolean pixelSheet = sheetWidth != -1;

			ascent = metrics[2] & 0xff;
			fontHeight = getHeight2();
			textDir = metrics[8];
			lineDir = metrics[9];

			if (drawing) {
				// measureWidth runs this method again over the same static range with drawing off,
				// so width covers only this range and drawing is back on afterwards.
				width = measureWidth(string);
				offsetX = offsetY = 0;

				// BASELINE uses metrics[2] as the distance down to the baseline.
				if ((anchor & Graphics.RIGHT) != 0)
					offsetX = 0 - width;
				else if ((anchor & Graphics.HCENTER) != 0)
					offsetX = 0 - (width >> 1);
				if ((anchor & Graphics.BASELINE) != 0)
					offsetY = 0 - ascent;
				else if ((anchor & Graphics.BOTTOM) != 0)
					offsetY = 0 - fontHeight;

				// Offsets were found along the text (offsetX) and across it (offsetY) and are
				// mapped to the screen by text direction. Example: width 40 with RIGHT and textDir
				// 2 (+y) gives offsetX -40, so y moves up by 40.
				if (textDir == 1) {
					x += offsetX;
					y += offsetY;
				} else if (textDir == 4) {
					x -= offsetX;
					y -= offsetY;
				} else if (textDir == 2) {
					x -= offsetY;
					y += offsetX;
				} else if (textDir == 8) {
					x -= offsetY;
					y -= offsetX;
				}
			}
			shift[0] = x;
			shift[1] = y;

			measuredWidth = 0;
			// A locale without its own table draws nothing and measures 0, except locale 1, which
			// falls back to locale 0's searched code list.
			if (charMap[texLocale] == null) {
				if (texLocale == 1)
					symLocale = 0;
				else return;
			}
			
			// xIndex and yIndex choose which tx offset places a region on screen x and on screen
			// y. Example: textDir 1 with lineDir 2 gives xIndex 0 and yIndex 3, so a region lands
			// ox to the right and ascent - oy - sh below the line top.
			xIndex = (byte) ((textDir & 5) != 0 ? ((textDir & 4) >> 1)
					: (((lineDir & 1) << 1) + ((~lineDir & 2) >> 1)));
			yIndex = (byte) ((textDir & 0xa) != 0 ? ((textDir & 8) >> 2) : (((lineDir & 2) + (~lineDir & 1))));

			for (int i = start; i < end; ++i){
				if ((c = string.charAt(i)) != 0x00ad || i == end - 1) {
					index = getGlyph((short) c, symLocale);
					width = getCharWidth(index);
					if (drawing) {
						// A slot with no glyph data, other than a space, is drawn as a green box
						// of its advance width with a red cross; the colour is restored and the
						// pen still advances.
						if (index == -1) {
							if (c != 0x0020) {
								int color = graphics.getColor();
								graphics.setColor(0, 255, 0);
								graphics.fillRect(shift[0], shift[1], width, fontHeight);
								graphics.setColor(255, 0, 0);
								graphics.drawLine(shift[0], shift[1], shift[0] + width, shift[1] + fontHeight);
								graphics.drawLine(shift[0], shift[1] + fontHeight, shift[0] + width, shift[1]);
								graphics.setColor(color);
							}
							advance(shift, width);
							continue;
						}
						
						// glyphData at a glyph index holds the advance width, then a region
						// count, then six bytes per region: sx, sy, signed ox, signed oy, sw, sh.
						int dat = (index & 0xffff) + 1;

						int countRegions = glyphData[dat++] & 0xff;

						for (int a = 0; a < countRegions; ++a) {
							int sx = glyphData[dat++] & 0xff;
							int sy = glyphData[dat++] & 0xff;

							int ox = glyphData[dat++];
							int oy = glyphData[dat++];
							int sw = glyphData[dat++] & 0xff;
							int sh = glyphData[dat++] & 0xff;
							// The candidates are the near edge and the negated far edge on each
							// axis: ox and -(ox + sw) horizontally, oy - ascent and -(oy - ascent
							// + sh) vertically, so placement follows the transform.
							int[] tx = new int[4];
							tx[0] = ox;
							tx[1] = oy - ascent;
							tx[2] = -ox - sw;
							tx[3] = ascent - oy - sh;

							int dx = shift[0] + tx[xIndex];
							int dy = shift[1] + tx[yIndex];

							if (pixelSheet) // glyph sheet held as short[] data
								drawGlyphs((short[]) image, sheetWidth, sx, sy, sw, sh, metrics[7], dx, dy, 0);
							else
								drawImageRegion((Image) image, sx, sy, sw, sh, metrics[7], dx, dy, 0);
						}
					}
				advance(shift, width);
				measuredWidth += width;
				}
			}
		}
	}
	
	/**
	 * Moves the pen by width along metrics[8]; any other value leaves it in place.
	 */
	private static void advance(int[] shift, int width) {
		if (metrics[8] == 1)
			shift[0] += width;
		else if (metrics[8] == 4)
			shift[0] -= width;
		else if (metrics[8] == 2)
			shift[1] += width;
		else if (metrics[8] == 8)
			shift[1] -= width;
	}

	/**
	 * breaks is the array from wrapText: breaks[0] is the line count and line n starts at
	 * breaks[n], so start is 1-based. Each line is drawn through drawString with its range set,
	 * then the pen steps one line height along metrics[9].
	 */
	public static void drawLines(TextRun string, short[] breaks, int start,
			int counts, int x, int y, int anchor) {
		int totalLineNum = start + counts;
		int stepX = 0;
		int stepY = 0;
		int height = getHeight2();

		if (metrics[9] == 1)
			stepX = height;
		else if (metrics[9] == 4)
			stepX = -height;
		else if (metrics[9] == 2)
			stepY = height;
		else
			stepY = -height;

		if ((anchor & Graphics.VCENTER) != 0) {
			// VCENTER centres the whole block: count lines of height, less the final spacing,
			// halved and moved back against the line direction. Example: 3 lines of height 12 with
			// spacing 2 give (36 - 2) >> 1 = 17.
			int realHeight = (breaks[0] * height) - metrics[1];

			realHeight >>= 1;

			if (metrics[9] == 1)
				x -= realHeight;

			else if (metrics[9] == 4)
				x += realHeight;

			else if (metrics[9] == 2)
				y -= realHeight;

			else
				y += realHeight;

			// VCENTER is then swapped for TOP so each line is drawn from its top;
			// Graphics.drawString does not accept VCENTER.
			anchor ^= Graphics.VCENTER;
		}
		
		anchor |= Graphics.TOP;
		
		// The breaker character that wrapText stores two places past the line count.
		int ch = breaks[(breaks[0] & 0xffff) + 2];
		
		for (int i = start; i < totalLineNum; ++i) {
			int lineStart = breaks[i] & 0xffff;
			int lineLength;
			int lineEnd = breaks[i + 1] & 0xffff;
			lineLength = lineEnd - lineStart;
			// A line ended by the breaker keeps that character in its span, so it is cut here.
			if (string.charAt(lineEnd - 1) == ch)
				--lineLength;

			setRange(lineStart, lineLength);
			drawString(string, x, y, anchor);
			x += stepX;
			y += stepY;
		}

		// The range goes back to the whole text for later calls.
		setRange(0, -1);
	}

	/**
	 * A slot's advance is its first glyphData byte, or metrics[4] for a slot with no data, plus
	 * the spacing metrics[5].
	 */
	private static int getCharWidth(short index) {
		int space = metrics[5] & 0xff;
		if (index == -1)
			return (metrics[4] & 0xff) + space;
		else
			return (glyphData[index & 0xffff] & 0xff) + space;
	}

	/**
	 * Locale 0 finds the slot by binary search over charMap[0], and a miss gives the last slot;
	 * other locales index their row directly, so the code must lie within that row.
	 */
	private static short getGlyph(short chara, int texLocale) {
		int index;
		if (texLocale == 0)
			index = findGlyphIndex(chara, 0, glyphCount - 2);
		else
			index = charMap[texLocale][chara] & 0xffff;
		return glyphIndex[index];
	}

	/**
	 * Breaks the run's range into lines no wider than width. The result holds the count at [0],
	 * line starts at [1] to [count], the end at [count+1] and the breaker at [count+2]. Example:
	 * width 10, 3 per character, "ab cd": the space sets breakAt 2, 'c' overflows at 12, so the
	 * next line starts at 3 with width 3, giving {2, 0, 3, 5, breaker}.
	 */
	public static short[] wrapText(TextRun text, short[] lines, int width, short breaker){
		boolean ownLines = false;
		
		if (lines == null) {
			if (lineBuffer == null)
				lineBuffer = new short[100];
			
			lines = lineBuffer;
			ownLines = true;
		}
		
		int texLocale = text.getLocale();
		int len = rangeLength < 0 ? text.length : rangeLength;
		int lineStart = rangeStart;
		int c;
		int breakAt = -1; // last break candidate (space or soft hyphen), -1 if none
		// widthSinceBreak is the width laid out since the last space or soft hyphen. After a break
		// there, that width moves to the new line.
		int widthSinceBreak = 0;
		int charWidth;
		int lineWidth = 0;
		int line = 1;
		
		for (int i = rangeStart; i < len + rangeStart; ++i) {
			// A breaker ends its line, and the breaker stays inside the line it ends.
			if ((c = text.charAt(i)) == breaker) {
				lines[line++] = (short) lineStart;
				lineStart = i + 1;
				lineWidth = 0;
				widthSinceBreak = 0;
				breakAt = -1;
			} else {
				charWidth = useFont
						? ((Font) source).charWidth((char) text.charAt(i))
						: getCharWidth(getGlyph((short) c, texLocale));
				lineWidth += charWidth;
				widthSinceBreak += charWidth;
				// On overflow with no space or soft hyphen seen yet, the line breaks before the
				// current character; otherwise it breaks after the last one, and the new line
				// starts with the width gathered since then.
				if (lineWidth > width) {
					lines[line++] = (short) lineStart;
					if (breakAt == -1) {
						lineStart = i;
						lineWidth = charWidth;
						widthSinceBreak = 0;
					} else {
						lineStart = breakAt + 1;
						breakAt = -1;
						lineWidth = widthSinceBreak;
						widthSinceBreak = 0;
					}
				} else if (c == 0x0020 || c == 0x00ad) {
					breakAt = i;
					widthSinceBreak = 0;
				}
			}
		}
	
		// Text left after the last break becomes a final line; a range that ends right at a break
		// adds none.
		if (lineStart <= len + rangeStart - 1)
			lines[line++] = (short) lineStart;
		lines[line] = (short) (len + rangeStart);
		lines[0] = (short) (line - 1);
		lines[(lines[0] & 0xffff) + 2] = breaker;

		// The shared buffer is copied down to count + 3 entries so later calls cannot overwrite
		// the result; its 100 entries hold at most 97 lines. A caller's own array is returned as
		// given.
		if (ownLines){
			short[] newLines = new short[(lines[0]&0xffff)+3];
			System.arraycopy(lines, 0, newLines, 0, newLines.length);
			lines = newLines;
		}
				
		return lines;
	}

	/**
	 * Wraps only length characters from start, then restores the full range.
	 */
	public static short[] wrapTextInRange(TextRun text, int start, int length,
			short[] lines, int width, short breaker) {
		setRange(start, length);
		lines = wrapText(text, lines, width, breaker);
		setRange(0, -1);

		return lines;
	}

	public static int measureWidth(TextRun s) {
		drawing = false;
		drawString(s, 0, 0, 0);
		drawing = true;
		return measuredWidth;
	}
	
	/**
	 * InputStream.skip may skip less than asked, so this repeats until done or a call skips
	 * nothing, and returns the total skipped.
	 */
	private static long skipBytes(InputStream in, long skip) throws IOException{
		long skipped = 0, n;
		while (skipped < skip && (n = in.skip(skip - skipped)) > 0)
			skipped += n;
		return skipped;
	}
	
	/**
	 * Reads one entry's offsets and string bytes from a resource into its page slot. It needs
	 * parseHeader and a current locale first; an IOException returns quietly, leaving the slot
	 * partly filled.
	 */
	public static void loadPage(int page) {
		InputStream in = null;
		try{
			byte locale = (entryFlags[page] & 0x40)==0 ? currentLocale : 0; 

			if (loadMode == 0) {
				in = "".getClass().getResourceAsStream("/t_" + localeNames[locale]);

				// In mode 0 one resource holds entries from 1 on, each as count + 1 two-byte
				// offsets and then its data; an entry flagged 0x40 is stored only in locale 0's
				// resource, so it is skipped only there.
				for (int i = 1; i < page; ++i) {
					if ((entryFlags[i] & 0x40) == 0 || locale == 0) {
						skipBytes(in, (entryCounts[i] + 1) << 1);
						skipBytes(in, entrySizes[locale][i] & 0xffff);
					}
				}
			}else if (loadMode == 1) {
				in = "".getClass().getResourceAsStream("/t_" + localeNames[locale] + page);
			}

			int pageCount = entryCounts[page]+1;
			byte pageNum = pageIndex[page];
			
			// Buffers are sized once to the slot's largest entry and reused by every entry loaded
			// into that slot.
			if (pageOffsets[pageNum] == null)
				pageOffsets[pageNum] = new short[pageCounts[pageNum]];
			
			for (int i = 0; i < pageCount; ++i) {
				byte[] item = new byte[]{(byte) in.read(), (byte) in.read()};
				pageOffsets[pageNum][i] = readShort(item, 0);
			}

			if (pageData[pageNum] == null)
				pageData[pageNum] = new byte[maxSizes[pageNum] & 0xffff];
			
			for (int i = 0; i < (entrySizes[locale][page]&0xffff); ++i)
				pageData[pageNum][i] = (byte) in.read();

			// Records which entry now fills the slot; setLocale reads this to reload it.
			pageLoaded[pageNum] = (byte) page;
			in.close();
		}catch(IOException ioe){
			return;
		}
	}

	/**
	 * Layout: a zero byte, the load mode, entry 0's string count as a big-endian short, then the
	 * locale, page and entry counts, each stored one less. Returns the locale count, or 0 if the
	 * first byte is not zero.
	 */
	public static int parseHeader(byte[] data) {
		int ptr = 0;

		if (data[ptr++] != 0x00)
			return 0;
		loadMode = data[ptr++]; // 0: one resource per locale, 1: one resource per entry.
		
		short firstPageEntries = readShort(data, ptr);
		ptr += 2;

		int localeCount;
		int pages;
		int entries;

		localeCount = data[ptr++];
		pages = data[ptr++];
		entries = data[ptr++];

		pages += 1;
		entries += 1;

		// init assets.
		styleFlags = new byte[localeCount];
		localeNames = new String[localeCount];
		altFlags = new byte[localeCount];

		entryCounts = new short[entries];
		entryFlags = new byte[entries];
		pageIndex = new byte[entries];

		// entry level.
		entrySizes = new short[localeCount][entries];

		// page level
		maxSizes = new short[entries];
		pageCounts = new short[entries];
		pageLoaded = new byte[entries];

		pageData = new byte[pages][];
		pageOffsets = new short[pages][];

		entryCounts[0] = firstPageEntries;

		firstPageEntries += 1;


		// Per locale: a 5-byte name, its style and alt bytes, then entry 0's count + 1 offsets
		// when entry 0 has strings; locale i's offsets start at i * (count + 1) in slot 0.
		for (int i = 0; i < localeCount; ++i) {
			localeNames[i] = new String(data, ptr, 5).trim();

			ptr += 5;
			styleFlags[i] = data[ptr++];
			altFlags[i] = data[ptr++];

			// loading first page (0)
			if (entryCounts[0] > 0) {

				if (pageOffsets[0] == null)
					pageOffsets[0] = new short[localeCount * firstPageEntries];

				for (int a = 0; a < firstPageEntries; ++a) {
					pageOffsets[0][i * firstPageEntries + a] = readShort(data, ptr);
					ptr += 2;
				}
			}
		}

		if (entryCounts[0] > 0) {
			// The offsets point into one shared buffer, so the last offset of the last locale is
			// the size of all of entry 0's data.
			int dataSize = pageOffsets[0][localeCount * firstPageEntries - 1];
			pageData[0] = new byte[dataSize];
			System.arraycopy(data, ptr, pageData[0], 0, dataSize);
			ptr += dataSize;
		}

		// entries.
		for (int i = 1; i < entries; ++i) {
			// Each further entry: one byte with flags in the top two bits and the slot in the low
			// six, then the string count, then a byte size per locale.
			entryFlags[i] = (byte) (data[ptr] & 0xc0);
			pageIndex[i] = (byte) (data[ptr] & 0x3f);

			ptr += 1;

			entryCounts[i] = readShort(data, ptr);
			ptr += 2;

			if (entryCounts[i] + 1 > pageCounts[pageIndex[i]])
				pageCounts[pageIndex[i]] = (short) (entryCounts[i] + 1);

			for (int ii = 0; ii < localeCount; ++ii) {

				entrySizes[ii][i] = readShort(data, ptr);

				if ((entrySizes[ii][i]&0xffff) > (maxSizes[pageIndex[i]] & 0xffff))
					maxSizes[pageIndex[i]] = entrySizes[ii][i];
				ptr += 2;

			}
		}

		return localeCount;
	}

	/**
	 * Points a TextRun at one string of entry 0 for a locale; locale blocks are count + 1 offsets
	 * apart. Example: with 4 strings, locale 1 index 2 reads offsets 7 and 8. The length is the
	 * byte span halved, with direction 0.
	 */
	public static TextRun getSprite(int index, int locale, TextRun sprite) {
		index = locale * (entryCounts[0] + 1) + index;

		if (sprite == null)
			sprite = new TextRun();

		sprite.bytes = pageData[0];
		sprite.offset = pageOffsets[0][index];
		sprite.length = (short) ((pageOffsets[0][index + 1] - pageOffsets[0][index]) >> 1);
		sprite.direction = 0;

		return sprite;
	}

	/**
	 * Takes an index counted across all entries in order and points a TextRun at that string in
	 * the entry's slot. Nothing here checks pageLoaded, so loadPage must already have put this
	 * entry in the slot.
	 */
	public static TextRun getPageSprite(int index, TextRun sprite) {
		int entry = -1;
		int end = 0;

		// Example: entryCounts {3, 5} and index 4: the running end reaches 8 at entry 1, and the
		// local index is 4 - (8 - 5) = 1.
		for (int i = 0; i < entryCounts.length; ++i) {
			end += entryCounts[i];
			if (index < end) {
				entry = i;
				break;
			}
		}

		index -= end - entryCounts[entry];

		byte pageNum = pageIndex[entry];

		if (sprite == null)
			sprite = new TextRun();

		sprite.bytes = pageData[pageNum];
		sprite.offset = pageOffsets[pageNum][index]&0xffff;
		sprite.length = (short) ((pageOffsets[pageNum][index + 1]&0xffff) - (pageOffsets[pageNum][index]&0xffff));
		// A flagged entry, or a locale whose style byte is 0, gets direction 0 and half the byte
		// span as length; otherwise the length stays in bytes.
		byte dat = styleFlags[currentLocale];
		if ((entryFlags[entry] & 0xc0) != 0x00)
			dat = 0;
		
		if (dat == 0)
			sprite.length >>= 1;
		sprite.direction = dat;

		return sprite;
	}

	/**
	 * Accepts a locale only within localeNames; on a change, each locale-dependent entry from 1 on
	 * that still fills its slot is reloaded. Returns whether the current locale now equals the one
	 * asked for.
	 */
	public static boolean setLocale(int locale) {
		byte previous = currentLocale;
		
		if (localeNames != null && (locale >= 0 && locale < localeNames.length)) // Ensure garbage values won't get in. 
			currentLocale = (byte) locale;
		
		if (currentLocale != previous){
			for (int i = 1; i < pageIndex.length; ++i){ // i = 0 is not needed to update since it's extracted from RAM  
				byte p = pageIndex[i]; 
				if (pageData[p] != null && pageLoaded[p] == i && (entryFlags[i] & 0x40) == 0)
					loadPage(i);
			}
		}

		if (currentLocale == locale) // Self explained. To ensure garbage values return false. 
			return true;
		else
			return false;
	}

	public static void setMidlet(MIDlet midletArg) {
		midlet = midletArg;
	}

	/**
	 * Only -1 asks for a choice; any other value comes back unchanged, and a one-locale table
	 * gives 0. Force-Locale absent or under 2 characters uses the device locale, "menu" returns a
	 * device match as -1 - index (index 2 gives -3), "auto-xx" tries the device then xx, and any
	 * other value tries the names first, then the device. -1 means no match.
	 */
	public static int selectLocale(int locale) {
		if (localeNames.length == 1)
			return 0;

		String app = midlet.getAppProperty("Force-Locale");
		String[] names = new String[localeNames.length];
		System.arraycopy(localeNames, 0, names, 0, names.length);

		if (locale == -1) {
			boolean listLocale = false;
			boolean useDevice = false;
			boolean autoFallback = false; // "auto-" prefix: device locale first, then the given one
			boolean forced = false; // explicit locale given

			if (app == null)
				useDevice = true;
			else {
				app = app.toLowerCase().trim();
				if (app.length() < 2) {
					useDevice = true;
				}else{
					if (app.equals("menu"))
						listLocale = true;
					else if (app.startsWith("auto-")){
						useDevice = true;
						autoFallback = true;
						app = app.substring(5);
					} else
						forced = true;
				}
			}

			// A name longer than two characters is cut to its first two when no other name shares
			// that prefix. Example: {"en", "de-de"} becomes {"en", "de"}, which matches a device
			// "de-at".
			for (int i = 0; i < names.length; ++i) {
				if (names[i].length() > 2) {
					String prefix = names[i].substring(0, 2);

					boolean altable = true;
					for (int a = 0; a < names.length; ++a) {
						if (i == a) 
							continue;
						if (names[a].startsWith(prefix)){
							altable = false;
							break;
						}
					}
					
					if (altable)
						names[i] = prefix;
				}
			}

			if (useDevice || listLocale) {
				locale = findLocaleIndex(names);

				if (listLocale)
					if (locale > -1)
						locale = -1 - locale;
			}

			if (forced || (autoFallback && locale == -1)){
				for (int i = 0; i < names.length; ++i){
					if (app.startsWith(names[i])) {
						locale = i;
						break;
					}
				}
			}

			if (forced && locale == -1){
				locale = findLocaleIndex(names);
			}
		}
		return locale;
	}

	/**
	 * The font is set here as well, so setSource and setGraphics work in either order.
	 */
	public static void setGraphics(Graphics g) {
		graphics = g;
		if (useFont && source != null)
			graphics.setFont((Font) source);
	}

	/**
	 * Big-endian signed 16-bit value; callers mask it with 0xffff where they need it unsigned.
	 */
	public static short readShort(byte[] data, int offset) {
		return (short) (((data[offset] & 0xFF) << 8) | ((data[offset + 1] & 0xFF)));
	}
	
	/**
	 * Finds the code that shows the same glyph in another locale. A locale 0 target reads the code
	 * straight from the sorted list; other targets scan codes 0 to 255 for a slot with the same
	 * glyph offset, so slots sharing glyph data also match. -1 means none.
	 */
	public static short lookupChar(short code, int srcLoc, int targetLoc){
		int index;
		if (srcLoc == 0)
			index = findGlyphIndex(code, 0, glyphCount - 2);
		else
			index = charMap[srcLoc][code] & 0xffff;
		if (targetLoc == 0)
			return charMap[0][index];
		
		short glyph = glyphIndex[index];
		for (short c = 0; c < 256; ++c){
			if (glyphIndex[charMap[targetLoc][c] & 0xffff] == glyph) 
				return c;
		}
		return -1;
	}

	/**
	 * Matches the lower-cased microedition.locale against names by prefix: a name the device
	 * locale begins with gives its index. It returns -1 as soon as a longer name begins with the
	 * device locale, e.g. device "pt" against "pt-br"; a missing or one-character property also
	 * gives -1.
	 */
	private static byte findLocaleIndex(String[] names) {
		String app;
		int length;
		if ((app = System.getProperty("microedition.locale")) != null) {
			app = app.toLowerCase().trim();
			if ((length = app.length()) < 2)
				return -1;
			
			for (int i = 0; i < names.length; ++i){
				if (names[i].length() > length && names[i].startsWith(app))
					return -1;
				if (app.startsWith(names[i]))
					return (byte) i;
			}
		}
		return -1;
	}
	
	/**
	 * imageData holds the sheet row by row, imageWidth pixels to a row, each pixel ARGB 4444. A
	 * 4-bit channel n stands for n * 17 in 8 bits.
	 */
	public static void drawGlyphs(short[] imageData, int imageWidth, int sx, int sy, int sw, int sh, int flip, int dx, int dy, int anchor){
		// Each call builds a new RGB Image with alpha for the region; channels go alpha first into
		// the top byte, so pixel 0xF80C becomes 0xFF8800CC.
		int[] rgb = new int[sw * sh];
		for (int j = 0; j < sh; ++j) {
			for (int i = 0; i < sw; ++i) {
				int pixel = imageData[(sy + j) * imageWidth + sx + i];
				int argb = 0;
				for (int shift = 12; shift >= 0; shift -= 4)
					argb = (argb << 8) | (((pixel >> shift) & 0xf) * 17);
				rgb[j * sw + i] = argb;
			}
		}
		drawImageRegion(Image.createRGBImage(rgb, sw, sh, true), 0, 0, sw, sh, flip, dx, dy, anchor);
	}
	
	/**
	 * flip is the drawRegion transform, metrics[7] from setStyle, so glyph regions turn with the
	 * text.
	 */
	public static void drawImageRegion(Image i, int sx, int sy, int sw, int sh, int flip, int dx, int dy, int anchor){
		graphics.drawRegion(i, sx, sy, sw, sh, flip, dx, dy, anchor);
	}

	/**
	 * Binary search of charMap[0] from start to end inclusive; a miss returns glyphCount - 1.
	 * Example: codes {32, 65, 97} with glyphCount 4: 65 hits at 1, while 66 narrows to 2..1 and
	 * returns 3.
	 */
	private static int findGlyphIndex(int code, int start, int end) {
		if (start > end)
			return glyphCount - 1;
		int mid = (start + end) >> 1;
		int chara = charMap[0][mid] & 0xffff;
		if (code == chara)
			return mid;
		else if (code < chara) 
			return findGlyphIndex(code, start, mid - 1);
		else return findGlyphIndex(code, mid + 1, end);
	}

	/**
	 * drawString and wrapText read this range; length -1 means to the end of the run.
	 */
	private static void setRange(int start, int length) {
		rangeStart = start;
		rangeLength = length;
	}
}
