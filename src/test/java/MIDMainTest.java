/*
 * Checks MIDMain's static helpers with no emulator running: firstLineLength wraps text against a
 * fake font, and the codecs write and read little-endian UTF-16, shorts and ints in byte arrays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;

public class MIDMainTest {
	private static Font font;

	/** Every glyph 6 pixels wide, as in firstLineLength's own example. */
	@BeforeClass
	public static void sixPixelFont() {
		// Dynamic proxies replace the device and its font manager: charWidth answers 6 for every
		// glyph, getFontManager returns that manager, and every other method answers 0 or null, so
		// Font.getFont works without a real device.
		final FontManager fonts = (FontManager) Proxy.newProxyInstance(FontManager.class.getClassLoader(),
			new Class[] { FontManager.class }, (proxy, method, args) -> method.getName().equals("charWidth") ? 6 : 0);
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
			new Class[] { Device.class }, (proxy, method, args) -> method.getName().equals("getFontManager") ? fonts : null));
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	@Test
	public void firstLineLengthGivesTheLengthOfTheFirstLine() {
		// The newline is counted in the length: "ab\ncd" gives 3 (a, b and the break).
		assertEquals(3, MIDMain.firstLineLength("ab\ncd", font, 100, false));
		assertEquals(1, MIDMain.firstLineLength("\nab", font, 100, false));
		// Width 20 holds three 6-pixel glyphs (18 pixels) but not four (24), so "abcdef" breaks
		// after 3.
		assertEquals(3, MIDMain.firstLineLength("abcdef", font, 20, false));
		// Text that fits entirely, and empty text, are expected to give 0 rather than their
		// length.
		assertEquals(0, MIDMain.firstLineLength("abc", font, 100, false));
		assertEquals(0, MIDMain.firstLineLength("", font, 100, false));
		// Width 4 is narrower than one glyph, yet 1 is returned, so at least one character is
		// still taken.
		assertEquals(1, MIDMain.firstLineLength("ab", font, 4, false));
	}

	@Test
	public void firstLineLengthWithWordBreakBreaksAfterTheLastSpace() {
		// Without word break, width 30 fits five glyphs, giving 5; with it, the line ends just
		// after the space at index 2, giving 3.
		assertEquals(5, MIDMain.firstLineLength("ab cdef", font, 30, false));
		assertEquals(3, MIDMain.firstLineLength("ab cdef", font, 30, true));
		// A line with no space keeps the hard width break at 5.
		assertEquals(5, MIDMain.firstLineLength("abcdefg", font, 30, true));
		// Text with no spaces breaks by width alone: three 6-pixel glyphs fit in 20 pixels.
		assertEquals(3, MIDMain.firstLineLength("\u4E00\u4E8C\u4E09\u56DB", font, 20, true));
	}

	@Test
	public void utf16IsLowByteFirstAndReadsUpToAZeroPair() {
		// Each char is written low byte first, so 'A' becomes 0x41 then 0.
		assertArrayEquals(new byte[] { 0x41, 0, 0x42, 0 }, MIDMain.toUtf16Bytes("AB"));
		byte[] bytes = MIDMain.toUtf16Bytes("\u57CE\u5899A");
		// The third argument is the last byte index, bytes.length - 1, not a length.
		assertEquals("\u57CE\u5899A", MIDMain.readUtf16(bytes, 0, bytes.length - 1));
		byte[] padded = { 0x41, 0, 0, 0, 0x42, 0 };
		// Reading stops at the first 0,0 pair, so the B after it is not returned.
		assertEquals("A", MIDMain.readUtf16(padded, 0, padded.length - 1));
	}

	@Test
	public void littleEndianShortsAndIntsKeepTheirSign() {
		byte[] buffer = new byte[4];
		MIDMain.writeShort(buffer, 1, (short) -2);
		// -2 as a short is 0xFFFE and is stored low byte first from offset 1, leaving bytes 0 and
		// 3 untouched.
		assertArrayEquals(new byte[] { 0, (byte) 0xFE, (byte) 0xFF, 0 }, buffer);
		assertEquals(-2, MIDMain.readShort(buffer, 1));
		MIDMain.writeShort(buffer, 0, (short) 300);
		// 300 is 0x012C, which uses both bytes, so the high byte has to be joined back.
		assertEquals(300, MIDMain.readShort(buffer, 0));
		MIDMain.writeInt(buffer, 0, -1);
		assertArrayEquals(new byte[] { -1, -1, -1, -1 }, buffer);
		assertEquals(-1, MIDMain.readInt(buffer, 0));
		MIDMain.writeInt(buffer, 0, 0x12C4B6F8);
		// The bytes come out lowest first: F8, B6, C4, 12.
		assertArrayEquals(new byte[] { (byte) 0xF8, (byte) 0xB6, (byte) 0xC4, 0x12 }, buffer);
		assertEquals(0x12C4B6F8, MIDMain.readInt(buffer, 0));
		MIDMain.writeInt(buffer, 0, -70000);
		// -70000 is outside the short range and sets bits in all four bytes, so losing the sign in
		// any byte would show.
		assertEquals(-70000, MIDMain.readInt(buffer, 0));
	}
}
