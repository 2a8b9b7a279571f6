/*
 * Shows one canvas that paints a white screen, then uses TextRenderer with the device font to wrap
 * and draw a paragraph from the top left and one line anchored at the bottom right. run packs a
 * String into the two-byte-per-char TextRun form, which the tests reuse.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Draws a wrapped paragraph and one anchored line with the device font.
 */
public class ExampleMIDlet extends MIDlet {
	private static final String TEXT = "TextRenderer wraps this paragraph to the width of the screen "
			+ "and draws it line by line with the device font.\nA new line starts after the breaker.";

	protected void startApp() {
		TextRenderer.setMidlet(this);
		Display.getDisplay(this).setCurrent(new Canvas() {
			protected void paint(Graphics g) {
				g.setColor(0xffffff);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(0x000000);
				TextRenderer.setGraphics(g);
				TextRenderer.setSource(Font.getDefaultFont());

				TextRun text = run(TEXT);
				// Wraps to the canvas width less the 2-pixel margin on each side; going by the
				// tests, the result holds the line count first, then the line boundaries, then the
				// breaker.
				short[] lines = TextRenderer.wrapText(text, null, getWidth() - 4, (short) '\n');
				TextRenderer.drawLines(text, lines, 1, lines[0], 2, 2, Graphics.TOP | Graphics.LEFT);

				TextRenderer.drawString(run("Anchored right"), getWidth() - 2, getHeight() - 2,
						Graphics.BOTTOM | Graphics.RIGHT);
			}
		});
	}

	/**
	 * Two bytes per character, as the text packs hold it.
	 */
	static TextRun run(String s) {
		TextRun run = new TextRun();
		run.bytes = new byte[s.length() * 2];
		for (int i = 0; i < s.length(); ++i) {
			run.bytes[2 * i] = (byte) (s.charAt(i) >> 8);
			run.bytes[2 * i + 1] = (byte) s.charAt(i);
		}
		// length counts chars, not bytes.
		run.length = (short) s.length();
		return run;
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
