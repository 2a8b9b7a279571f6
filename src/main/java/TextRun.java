/**
 * A run of text codes in a byte array, as handed out by TextRenderer.getSprite and getPageSprite.
 */
public class TextRun {
	public byte[] bytes;
	public int offset;
	public short length;
	// The char table that the codes index: 0 is two bytes per character, any other one byte.
	public byte direction;

	/**
	 * The unsigned code of the i-th character.
	 */
	public int charAt(int i) {
		if (direction == 0)
			return TextRenderer.readShort(bytes, offset + 2 * i) & 0xffff;
		return bytes[offset + i] & 0xff;
	}

	public int getLocale() {
		return direction;
	}
}
