/*
 * Calls BarCodeManager and CodePageManager directly, with no printer, to pin down the rules the
 * print calls depend on. valid() builds a 1D code command and treats null as refusal, covering
 * each system's length and characters and the ranges of bar width, height and HRI. overflows()
 * builds a QR command, which must succeed, then reads the manager's static overflow flag left by
 * that same call. The last case checks how text maps to bytes per code page and how code pages map
 * to eight-digit switch strings.
 */
package teltato.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import teltato.printer.print.BarCodeManager;
import teltato.printer.property.CodePageManager;

/** The rules that printing rests on: bar code data, QR code capacity and code pages. */
public class RulesTest {

	private static boolean valid(int system, String data) {
		// ISO-8859-1 keeps é as the single byte 0xE9, so CODE93 refuses a non-ASCII byte. The call
		// uses alignment 0, width 3, height 80 and HRI 2.
		return BarCodeManager.get1DBarCode(data.getBytes(StandardCharsets.ISO_8859_1), system, 0, 3, 80, 2) != null;
	}

	@Test
	public void acceptsOnlyDataThatTheBarCodeSystemTakes() {
		// UPC-A takes 11 digits but not 10, and UPC-E takes 7 but not 9.
		assertTrue(valid(TeltaTo.BAR_CODE_UPC_A, "01234567890"));
		assertFalse(valid(TeltaTo.BAR_CODE_UPC_A, "0123456789"));
		assertTrue(valid(TeltaTo.BAR_CODE_UPC_E, "0123456"));
		assertFalse(valid(TeltaTo.BAR_CODE_UPC_E, "012345678"));
		assertTrue(valid(TeltaTo.BAR_CODE_EAN8, "1234567"));
		assertFalse(valid(TeltaTo.BAR_CODE_EAN8, "123456a"));
		assertTrue(valid(TeltaTo.BAR_CODE_CODE39, "AB-12 $"));
		assertFalse(valid(TeltaTo.BAR_CODE_CODE39, "ab"));
		// ITF needs an even digit count: 4 passes and 3 fails.
		assertTrue(valid(TeltaTo.BAR_CODE_ITF, "1234"));
		assertFalse(valid(TeltaTo.BAR_CODE_ITF, "123"));
		// Codabar needs start and stop letters, so bare digits fail.
		assertTrue(valid(TeltaTo.BAR_CODE_CODABAR, "A12-3B"));
		assertFalse(valid(TeltaTo.BAR_CODE_CODABAR, "123"));
		assertTrue(valid(TeltaTo.BAR_CODE_CODE93, "any text"));
		assertFalse(valid(TeltaTo.BAR_CODE_CODE93, "\u00E9"));
		// CODE128 data must begin with a code set selector such as {B.
		assertTrue(valid(TeltaTo.BAR_CODE_CODE128, "{Babc"));
		assertFalse(valid(TeltaTo.BAR_CODE_CODE128, "abc"));
		// An unknown system number gives null.
		assertFalse(valid(64, "123"));
		byte[] data = "1234567".getBytes();
		assertNull(BarCodeManager.get1DBarCode(data, TeltaTo.BAR_CODE_EAN8, 0, 7, 80, 2));		// bar width 2 to 6
		assertNull(BarCodeManager.get1DBarCode(data, TeltaTo.BAR_CODE_EAN8, 0, 3, 0, 2));		// height 1 to 255
		assertNull(BarCodeManager.get1DBarCode(data, TeltaTo.BAR_CODE_EAN8, 0, 3, 80, 4));		// HRI 0 to 3
	}

	private static boolean overflows(String data, int level, int version) {
		// isOverFlow is static and reflects only the last getQrCode call. The command must still
		// be built even when it overflows.
		assertNotNull(BarCodeManager.getQrCode(data.getBytes(), TeltaTo.QR_CODE_MODEL2, 3, level, version));
		return BarCodeManager.isOverFlow();
	}

	@Test
	public void tellsWhenTheQrCodeVersionCannotHoldTheData() {
		String seventeen = "abcdefghijklmnopq";
		// 17 bytes is version 1's byte capacity at level L, so 18 overflow. Level H needs version
		// 3 for the same 17.
		assertFalse(overflows(seventeen, TeltaTo.QR_CODE_ERROR_CORRECTION_LEVEL_L, 1));
		assertTrue(overflows(seventeen + "r", TeltaTo.QR_CODE_ERROR_CORRECTION_LEVEL_L, 1));
		assertTrue(overflows(seventeen, TeltaTo.QR_CODE_ERROR_CORRECTION_LEVEL_H, 1));
		assertFalse(overflows(seventeen, TeltaTo.QR_CODE_ERROR_CORRECTION_LEVEL_H, 3));
		// 41 digits still fit version 1 at level L, since digits pack more densely than bytes.
		assertFalse(overflows("12345678901234567890123456789012345678901", TeltaTo.QR_CODE_ERROR_CORRECTION_LEVEL_L, 1));
		// Version 0 lets the size follow the data, so 34 bytes do not overflow.
		assertFalse(overflows(seventeen + seventeen, TeltaTo.QR_CODE_ERROR_CORRECTION_LEVEL_L, 0));
		// Each out-of-range parameter gives null: model 48, module size 17, level 52, version 41.
		assertNull(BarCodeManager.getQrCode(seventeen.getBytes(), 48, 3, 48, 0));
		assertNull(BarCodeManager.getQrCode(seventeen.getBytes(), 50, 17, 48, 0));
		assertNull(BarCodeManager.getQrCode(seventeen.getBytes(), 50, 3, 52, 0));
		assertNull(BarCodeManager.getQrCode(seventeen.getBytes(), 50, 3, 48, 41));
	}

	@Test
	public void encodesTextWithTheCodePageCharset() {
		assertArrayEquals(new byte[] { (byte) 0xE9 }, CodePageManager.getBytes("\u00E9", TeltaTo.CODE_PAGE_1252_LATIN1));
		// Code page 437, the default -1 and TCVN-3 all give é as 0x82.
		assertArrayEquals(new byte[] { (byte) 0x82 }, CodePageManager.getBytes("\u00E9", TeltaTo.CODE_PAGE_437_USA));
		assertArrayEquals(new byte[] { (byte) 0x82 }, CodePageManager.getBytes("\u00E9", -1));
		assertArrayEquals(new byte[] { (byte) 0x82 }, CodePageManager.getBytes("\u00E9", TeltaTo.CODE_PAGE_TCVN_3_VIETNAM));
		// Code page 124 is double-byte and turns U+D55C into the two bytes 0xC7 0xD1.
		assertArrayEquals(new byte[] { (byte) 0xC7, (byte) 0xD1 }, CodePageManager.getBytes("\uD55C", 124));
		// The name lookup reads the low seven digits as the number: 0010000 is 16, windows-1252,
		// and 0010001 is 17, IBM866.
		assertEquals("windows-1252", CodePageManager.getSingleByteCodePageName("10010000".getBytes()));
		assertEquals("IBM866", CodePageManager.getSingleByteCodePageName("00010001".getBytes()));
		// The command writes the number as eight binary digits, high first, with the top digit set
		// when the flag is true: 125 = 1111101 becomes 11111101.
		assertArrayEquals(new byte[] { 2, '0', '0', '0', '1', '0', '0', '0', '0' }, CodePageManager.getCodePageCommand(16, false));
		assertArrayEquals(new byte[] { 2, '1', '1', '1', '1', '1', '1', '0', '1' }, CodePageManager.getCodePageCommand(125, true));
	}
}
