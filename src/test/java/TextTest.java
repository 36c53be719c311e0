/*
 * Tests the text layer of a started Phone: each language table read through getString and
 * appendString, BitReader reads at many bit offsets, line breaking and paging in drawWrappedText,
 * and descriptor properties with locale fallback and escape decoding. A single Phone is booted
 * once from three descriptor lines and shared by every test. Tests that change the loaded
 * language, the graphics or the locale set them back before finishing.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the texts rest on: the text tables, BitReader, drawWrappedText and the descriptor's properties. */
public class TextTest {

	private static final Phone phone = new Phone();

	@BeforeAll
	public static void start() throws Exception {
		// The descriptor values hold backslash-u escapes as raw text: the -en and -gn menu
		// variants feed the fallback test, and the URL keeps its escape for the plain read.
		phone.start("Operator-Menu-en: Caf\\u00e9 \\u0041", "Operator-Menu-gn: Men\\u00fa", "Operator-URL: http://localhost/\\u0041")
				.boot().key(Phone.FIRE).waitScreen(6);
	}

	@AfterAll
	public static void stop() {
		phone.stop();
	}

	@Test
	public void everyEntryOfEveryLanguageDecodesToItsSourceLine() {
		Object table = phone.get("localizer");
		for (String loc : new String[] { "eng", "spa", "fra", "ger", "czh", "ita", "por" }) {
			phone.run(() -> Phone.call(table, "load", loc));
			// Every language must report 85 entries in its first count, which also bounds the loop
			// below.
			assertEquals(85, ((short[]) Phone.get(table, "entryCounts"))[0]);
			for (int entry = 0; entry < 85; entry++) {
				int e = entry;
				// A non-empty buffer shows that appendString adds after existing content rather
				// than replacing it.
				StringBuffer appended = new StringBuffer(">");
				assertEquals(Phone.text(loc, entry), phone.run(() -> Phone.call(table, "getString", 0, e)), loc + " " + entry);
				phone.run(() -> Phone.call(table, "appendString", appended, 0, e));
				assertEquals(">" + Phone.text(loc, entry), appended.toString(), loc + " " + entry);
			}
		}
		// Puts English back for the tests that follow.
		phone.run(() -> Phone.call(table, "load", "eng"));
	}

	@Test
	public void bitReaderReadsAnyRunOfBitsAcrossByteBoundaries() {
		byte[] data = new byte[12];
		new Random(7).nextBytes(data);
		StringBuilder bits = new StringBuilder();
		// Spells the data out as bits, most significant first, each byte padded to eight digits,
		// so any window parses to its expected value; byte 5 becomes 00000101.
		for (byte b : data) bits.append(String.format("%8s", Integer.toBinaryString(b & 0xff)).replace(' ', '0'));
		BitReader reader = new BitReader();
		reader.setData(data);
		// Starts in the first three bytes with lengths up to 24, so a read can span four bytes;
		// each must leave the position at start plus count.
		for (int start = 0; start < 24; start++) {
			for (int count = 1; count <= 24; count++) {
				reader.seekBit(start);
				assertEquals(Integer.parseInt(bits.substring(start, start + count), 2), reader.readBits(count), start + "+" + count);
				assertEquals(start + count, reader.getBitPosition());
			}
		}
		// 3 plus 13 lands on bit 16, a byte boundary, so the next eight bits are exactly data[2].
		reader.seekBit(3);
		reader.skipBits(13);
		assertEquals(16, reader.getBitPosition());
		assertEquals(data[2] & 0xff, reader.readBits(8));
		// Bits 76 to 95 are the last 20 of 96, so the read ends at the final byte.
		reader.seekBit(76);
		assertEquals(Integer.parseInt(bits.substring(76), 2), reader.readBits(20), "a field that ends at the last byte");
	}

	/** The height drawWrappedText measures, or with a start index the index where the next page starts. */
	private int wrap(String text, int width, int height, int startIndex) {
		return phone.run(() -> {
			Object saved = phone.get("graphics");
			// A fresh image gives the call something to draw on, and the fixed font makes heights
			// match the test's line height; finally restores the earlier graphics even on failure.
			phone.set("graphics", Image.createImage(176, 220).getGraphics());
			Phone.call(phone.midlet, "setFont", Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
			try {
				return (Integer) Phone.call(phone.midlet, "drawWrappedText", false, text, 0, 0, width, height, 0, 0, 4, 0, 20,
						startIndex);
			} finally {
				phone.set("graphics", saved);
			}
		});
	}

	@Test
	public void drawWrappedTextBreaksAtSpacesBackslashesAndInLongWords() {
		int line = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
		assertEquals(line, wrap("Level 12", 170, 220, -1));
		assertEquals(2 * line, wrap("Level\\12", 170, 220, -1), "a backslash breaks the line");
		assertEquals(2 * line + 4, wrap("Level\\\\12", 170, 220, -1), "two start a paragraph");
		assertEquals(line, wrap("Score}120", 170, 220, -1), "a right-aligned value stays on its line");
		assertEquals(3 * line, wrap("one two three", 40, 220, -1));
		assertEquals(0, phone.num("wrapCount"), "words that fit their lines are not split");
		assertTrue(wrap("abcdefghijklmnopqrstuvwxyz", 40, 220, -1) >= 3 * line);
		assertTrue(phone.num("wrapCount") >= 2, "a word longer than the line is split");
		// With one line per page, a page starting at 0 holds "one" and the next starts at 4
		// ("two"); from 4 the next is 8 ("three"); from 8 nothing is left, so -1.
		assertEquals(4, wrap("one two three", 40, line, 0), "a page of one line ends before the second word");
		assertEquals(8, wrap("one two three", 40, line, 4));
		assertEquals(-1, wrap("one two three", 40, line, 8), "the last page");
	}

	private String property(String locale, String key, boolean localized) {
		return phone.run(() -> {
			// Sets the locale field directly instead of loading a table, so only the property
			// lookup sees the change.
			phone.set("localizer.locale", locale);
			return (String) Phone.call(phone.midlet, "getLocalizedProperty", key, localized);
		});
	}

	@Test
	public void localizedPropertiesFallBackToGnAndDecodeEscapes() {
		assertEquals("Café A", property("eng", "Operator-Menu", true));
		assertEquals("Menú", property("spa", "Operator-Menu", true), "no -es: the -gn value");
		assertEquals("Menú", property("czh", "Operator-Menu", true), "Czech reads -gn");
		// A key with no variant at all gives null.
		assertEquals(null, property("eng", "Operator-Prompt", true));
		assertEquals("http://localhost/\\u0041", property("eng", "Operator-URL", false), "plain properties are as written");
		// Leaves the locale at eng for later tests.
		property("eng", "Operator-Menu", true);
	}
}
