/*
 * Checks TextRenderer in a headless emulator by drawing into a fresh 40x30 image and reading back
 * its ARGB pixels. Most tests use a tiny image font with glyphs A and B, given as an Image or as a
 * sheet of shorts, to test glyphs, missing chars, anchors, mirrored and turned styles, measuring,
 * wrapping and multi-line layout. Others cover the device font, per-locale header strings and char
 * lookup between locale tables.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class TextRendererTest {
	private static final int BLUE = 0xff0000ff;
	private static final int BROWN = 0xff884400;
	private static final int GREEN = 0xff00ff00;
	private static final int RED = 0xffff0000;
	private static final int WHITE = 0xffffffff;

	private Image screen;

	@BeforeClass
	public static void device() {
		Headless.main(new String[] {"--rms", "memory"});
	}

	@Before
	public void clear() {
		// A new mutable image starts filled white, so WHITE marks pixels nothing was drawn on.
		screen = Image.createImage(40, 30);
		TextRenderer.setGraphics(screen.getGraphics());
	}

	/**
	 * Glyph A is a blue 3x4 block, glyph B a brown one with a clear top row; both advance 3, plus
	 * 1 of spacing. A char with no glyph advances 3 + 1. Lines are 4 + 1 + 1 = 6 high.
	 */
	private static Object[] font(boolean shortSheet) {
		int[] argb = new int[6 * 4];
		short[] sheet = new short[6 * 4];
		for (int i = 0; i < argb.length; ++i) {
			// Columns 0 to 2 of the 6-wide sheet hold A and columns 3 to 5 hold B, whose first row
			// (i below 6) is clear. In the short sheet each nibble of 0xf840 widens to a byte,
			// matching BROWN.
			boolean a = i % 6 < 3;
			argb[i] = a ? BLUE : i < 6 ? 0 : BROWN;
			sheet[i] = (short) (a ? 0xf00f : i < 6 ? 0 : 0xf840);
		}
		byte[] metrics = {1, 1, 4, 1, 3, 1, 2, 0, 1, 2};
		byte[] glyphData = {3, 1, 0, 0, 0, 0, 3, 4, 3, 1, 3, 0, 0, 0, 3, 4};
		return new Object[] {shortSheet ? (Object) sheet : Image.createRGBImage(argb, 6, 4, true), metrics,
				new short[][] {{'A', 'B', 0}}, new short[] {0, 8, -1}, glyphData,
				Integer.valueOf(shortSheet ? 6 : -1)};
	}

	private static int[] pixels(Image image) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	private int px(int x, int y) {
		return pixels(screen)[y * screen.getWidth() + x];
	}

	private static TextRun run(String s) {
		return ExampleMIDlet.run(s);
	}

	private static String text(TextRun run) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < run.length; ++i)
			s.append((char) run.charAt(i));
		return s.toString();
	}

	@Test
	public void deviceFontDropsSoftHyphensButTheLast() {
		TextRenderer.setSource(Font.getDefaultFont());
		TextRenderer.drawString(run("a\u00adb\u00ad"), 2, 2, Graphics.TOP | Graphics.LEFT);
		Image expected = Image.createImage(40, 30);
		expected.getGraphics().drawString("ab\u00ad", 2, 2, Graphics.TOP | Graphics.LEFT);
		assertArrayEquals(pixels(expected), pixels(screen));
	}

	@Test
	public void imageFontDrawsGlyphsMissingBoxAndAnchors() {
		TextRenderer.setSource(font(false));
		TextRenderer.drawString(run("A BC"), 1, 1, 0);
		// Each char advances 3 + 1, so with anchor 0 A starts at 1, the space at 5, B at 9 and C
		// at 13.
		assertEquals(BLUE, px(1, 1));
		assertEquals(BLUE, px(3, 4));
		assertEquals(WHITE, px(6, 3)); // the space only advances
		assertEquals(WHITE, px(10, 1));
		assertEquals(BROWN, px(10, 2));
		assertEquals(GREEN, px(16, 4)); // C has no glyph: a box at 13, 4 wide and 6 high
		assertEquals(RED, px(13, 1));

		// A is 4 wide with its spacing and 6 high; its baseline is 4 down.
		TextRenderer.drawString(run("A"), 30, 20, Graphics.RIGHT | Graphics.BOTTOM);
		// Right edge 30 less the width 4 puts A at x 26, and bottom 20 less the height 6 puts its
		// top at y 14.
		assertEquals(BLUE, px(26, 14));
		assertEquals(WHITE, px(25, 14));
		TextRenderer.drawString(run("A"), 30, 28, Graphics.HCENTER | Graphics.BASELINE);
		// Centred, 30 less half of 4 gives x 28; the baseline 28 less 4 gives a top of 24.
		assertEquals(BLUE, px(28, 24));
		assertEquals(WHITE, px(28, 23));
	}

	@Test
	public void shortSheetDrawsAsTheImageSheetAlsoTurned() {
		// For each style the image sheet and the short sheet draw the same text onto a cleared
		// screen and must give identical pixels.
		for (int style : new int[] {0, Sprite.TRANS_ROT90}) {
			int[][] drawn = new int[2][];
			for (int k = 0; k < 2; ++k) {
				clear();
				TextRenderer.setSource(font(k == 1));
				TextRenderer.setStyle(style);
				TextRenderer.drawString(run("AB"), 20, 10, 0);
				drawn[k] = pixels(screen);
			}
			assertArrayEquals(drawn[0], drawn[1]);
		}
		// Turned, B runs down from y 14 with its clear top row turned to the right.
		assertEquals(BLUE, px(16, 10));
		assertEquals(BROWN, px(16, 14));
		assertEquals(WHITE, px(19, 14));
	}

	@Test
	public void turnedAndMirroredTextRunsAlongItsDirection() {
		TextRenderer.setSource(font(false));
		TextRenderer.setStyle(Sprite.TRANS_MIRROR);
		TextRenderer.drawString(run("AB"), 20, 1, 0);
		// Mirrored, chars step 4 to the left of x 20: A covers 17 to 19, B 13 to 15, and x 20
		// stays clear.
		assertEquals(BLUE, px(17, 1));
		assertEquals(BROWN, px(13, 2));
		assertEquals(WHITE, px(20, 1));

		// Turned 90 degrees, text runs down and the next line lies 6 to the left.
		TextRenderer.setSource(font(false));
		TextRenderer.setStyle(Sprite.TRANS_ROT90);
		TextRun text = run("A\nB");
		short[] lines = TextRenderer.wrapText(text, null, 100, (short) '\n');
		TextRenderer.drawLines(text, lines, 1, lines[0], 30, 10, 0);
		// A runs from y 10 across x 26 to 29; B's line sits 6 further left at x 20, its clear row
		// turned to column 23.
		assertEquals(BLUE, px(26, 10));
		assertEquals(BLUE, px(29, 12));
		assertEquals(BROWN, px(20, 10));
		assertEquals(WHITE, px(23, 10));
	}

	@Test
	public void measureWidthAndHeightOfBothFonts() {
		TextRenderer.setSource(font(false));
		// A, B and C, the last with no glyph, add 4 each, and the soft hyphen between them adds
		// nothing: 12.
		assertEquals(12, TextRenderer.measureWidth(run("A\u00adBC")));
		assertEquals(6, TextRenderer.getHeight2());

		Font font = Font.getDefaultFont();
		TextRenderer.setSource(font);
		assertEquals(font.stringWidth("ab"), TextRenderer.measureWidth(run("a\u00adb")));
		assertEquals(font.getHeight(), TextRenderer.getHeight2());
	}

	@Test
	public void wrapBreaksAtBreakerSpaceSoftHyphenAndCutsLongWords() {
		TextRenderer.setSource(font(false));
		short breaker = '\n';
		// Width 12 fits three 4-wide chars, so every case gives 0 to 3 and 3 to 5: after the
		// space, the soft hyphen or the breaker, or by cutting AAAAA after its third char.
		short[] twoLines = {2, 0, 3, 5, breaker};
		assertArrayEquals(twoLines, TextRenderer.wrapText(run("AB AB"), null, 12, breaker));
		assertArrayEquals(twoLines, TextRenderer.wrapText(run("AB\u00adAB"), null, 12, breaker));
		assertArrayEquals(twoLines, TextRenderer.wrapText(run("AB\nAB"), null, 100, breaker));
		assertArrayEquals(twoLines, TextRenderer.wrapText(run("AAAAA"), null, 12, breaker));

		TextRun text = run("AB AB AB");
		assertArrayEquals(new short[] {2, 3, 6, 8, breaker},
				TextRenderer.wrapTextInRange(text, 3, 5, null, 12, breaker));
		assertEquals(32, TextRenderer.measureWidth(text));
	}

	@Test
	public void drawLinesStepsLinesDropsBreakerAndCentres() {
		TextRenderer.setSource(font(false));
		TextRun text = run("A\nB");
		short[] lines = TextRenderer.wrapText(text, null, 100, (short) '\n');
		// Two lines of 6, less the last spacing, are 11 high: the block starts 5 above y.
		TextRenderer.drawLines(text, lines, 1, lines[0], 1, 15, Graphics.VCENTER | Graphics.LEFT);
		assertEquals(BLUE, px(1, 10));
		assertEquals(WHITE, px(1, 9));
		// The second line starts 6 lower at 16, so B's first brown row is 17; (6, 12) stays white
		// because the breaker after A draws no box.
		assertEquals(BROWN, px(1, 17));
		assertEquals(WHITE, px(6, 12));
	}

	@Test
	public void headerStringsPerLocale() {
		// Mode 0, two strings, locales "en" (offsets 0 4 8) and "de" (8 12 16), no entries.
		byte[] header = TextPackTest.bytes("\0\0\0\2\2\0\0en   \0\0\0\0\0\4\0\10de   \0\0\0\10\0\14\0\20"
				+ "\0H\0i\0Y\0o\0H\0a\0J\0a");
		assertEquals(2, TextRenderer.parseHeader(header));
		String[][] strings = {{"Hi", "Yo"}, {"Ha", "Ja"}};
		for (int locale = 0; locale < 2; ++locale)
			for (int index = 0; index < 2; ++index)
				assertEquals(strings[locale][index], text(TextRenderer.getSprite(index, locale, null)));
	}

	@Test
	public void lookupCharMapsThroughTheSharedGlyph() {
		// Locale 1 puts A at 0x41 and B at 0xc1, and has no C.
		short[] table = new short[256];
		// Every other code maps to 3, so no code of locale 1 shares C's glyph index 2 and the
		// lookup from C gives -1.
		Arrays.fill(table, (short) 3);
		table[0x41] = 0;
		table[0xc1] = 1;
		TextRenderer.setSource(new Object[] {null, new byte[10], new short[][] {{'A', 'B', 'C', 0}, table},
				new short[] {0, 8, 16, -1}, null, Integer.valueOf(-1)});
		// B is glyph 1 in locale 0's table, and locale 1 gives glyph 1 only to 0xc1.
		assertEquals(0xc1, TextRenderer.lookupChar((short) 'B', 0, 1));
		assertEquals('B', TextRenderer.lookupChar((short) 0xc1, 1, 0));
		assertEquals(-1, TextRenderer.lookupChar((short) 'C', 0, 1));
	}
}
