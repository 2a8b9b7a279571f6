import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Locale;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs TextRenderer as the emulator loads it for ExampleMIDlet, so that it reads the MIDlet's
 * resources (the packs t_en, t_de and t_fr1 here), app properties and device locale.
 */
public class TextPackTest {
	// Mode 0, no strings in the header, locales "en" and "de" of style 0, then entry 1 in page 1
	// with one string of 4 bytes in en and 6 in de, and entry 2 in page 2, flagged 0x40, of 4 bytes.
	private static final byte[] PACK = bytes("\0\0\0\0\2\2\2en   \0\0de   \0\0\1\0\1\0\4\0\6\102\0\1\0\4\0\0");
	// Mode 1, locale "fr" of style 1 (one byte a char), entry 1 with one string of 3 bytes.
	private static final byte[] PACK_FR = bytes("\0\1\0\0\1\1\1fr   \1\0\1\0\1\0\3");

	private static Class<?> renderer;

	static byte[] bytes(String s) {
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; ++i)
			b[i] = (byte) s.charAt(i);
		return b;
	}

	/**
	 * Starts ExampleMIDlet, with a JAD that sets Force-Locale unless it is null, and parses PACK.
	 */
	private static void start(String forceLocale) throws Exception {
		String[] args = {"--rms", "memory", "ExampleMIDlet"};
		if (forceLocale != null) {
			File jad = File.createTempFile("force", ".jad");
			jad.deleteOnExit();
			FileOutputStream out = new FileOutputStream(jad);
			out.write(("Force-Locale: " + forceLocale + "\n").getBytes("UTF-8"));
			out.close();
			args = new String[] {args[0], args[1], args[2], "--propertiesjad", jad.getPath()};
		}
		Headless.main(args);
		renderer = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("TextRenderer");
		call("parseHeader", PACK);
	}

	private static Object call(String name, Object... args) throws Exception {
		for (Method m : renderer.getMethods())
			if (m.getName().equals(name))
				return m.invoke(null, args);
		throw new NoSuchMethodException(name);
	}

	private static String page(int index) throws Exception {
		Object run = call("getPageSprite", index, null);
		StringBuffer s = new StringBuffer();
		Method charAt = run.getClass().getMethod("charAt", int.class);
		for (int i = 0; i < run.getClass().getField("length").getShort(run); ++i)
			s.append((char) ((Integer) charAt.invoke(run, i)).intValue());
		return s.toString();
	}

	@Test
	public void loadPageReadsBothModes() throws Exception {
		start(null);
		call("setLocale", 0);
		call("loadPage", 1);
		assertEquals("Hi", page(0));
		call("loadPage", 2);
		assertEquals("Ok", page(1));
		call("setLocale", 1);
		call("loadPage", 1);
		assertEquals("Hal", page(0));
		call("loadPage", 2);
		assertEquals("Ok", page(1));

		call("parseHeader", PACK_FR);
		call("setLocale", 0);
		call("loadPage", 1);
		assertEquals("Sal", page(0));
	}

	@Test
	public void setLocaleSwitchesReloadsAndRefusesOutOfRange() throws Exception {
		start(null);
		assertEquals(true, call("setLocale", 0));
		call("loadPage", 1);
		assertEquals(true, call("setLocale", 1));
		assertEquals("Hal", page(0));
		assertEquals(false, call("setLocale", 2));
		assertEquals(false, call("setLocale", -1));
		call("loadPage", 1);
		assertEquals("Hal", page(0));
	}

	@Test
	public void selectLocaleFollowsForceLocaleThenDevice() throws Exception {
		Locale device = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("de"));
			start(null);
			assertEquals(1, call("selectLocale", -1));
			assertEquals(0, call("selectLocale", 0));
			start("menu");
			assertEquals(-2, call("selectLocale", -1));
			start("auto-en");
			assertEquals(1, call("selectLocale", -1));
			start("EN");
			assertEquals(0, call("selectLocale", -1));
			start("it");
			assertEquals(1, call("selectLocale", -1));

			Locale.setDefault(new Locale("fr"));
			start("auto-en");
			assertEquals(0, call("selectLocale", -1));
		} finally {
			Locale.setDefault(device);
		}
	}
}
