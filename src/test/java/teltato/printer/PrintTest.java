/*
 * Checks the bytes TeltaTo sends for text, 1D and 2D codes, raster and dot-matrix images, NV
 * images, paper handling and page mode. Each case connects through the base class, calls print
 * methods and matches the output in order with expect(), or waits for an error message when input
 * is refused. The shadows configured on the class give RGB_565 bitmaps real pixel bytes, decode
 * files as ARGB_8888 and give text a nonzero ascent and descent. The image and text-to-bitmap
 * expectations rely on all three.
 */
package teltato.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Message;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import teltato.printer.utility.Command;

/** Text, bar codes, images, NV images, paper and layout. */
@org.robolectric.annotation.Config(shadows = { Rgb565Bitmap.class, Decoder.class, Rgb565Bitmap.FontMetrics.class })
public class PrintTest extends PrinterTestBase {

	// GS v 0 raster for halfBlack(): mode 0, width 2 bytes (16 dots / 8), height 2 rows, each pair
	// low byte first, then each row as 0xFF for the eight black dots and 0x00 for the eight white.
	private static final byte[] RASTER_16X2 = bytes(0x1D, 0x76, 0x30, 0x00, 0x02, 0x00, 0x02, 0x00, 0xFF, 0x00, 0xFF, 0x00);

	/** 16 by 2 dots, the left half black. */
	private static Bitmap halfBlack() {
		// ARGB_8888 keeps exact black and white through setPixel, so each row converts to one 0xFF
		// byte then one 0x00.
		Bitmap bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 16; x++) {
			for (int y = 0; y < 2; y++) {
				bitmap.setPixel(x, y, x < 8 ? Color.BLACK : Color.WHITE);
			}
		}
		return bitmap;
	}

	// Writes a lossless PNG and returns its path, for the overloads that load images from a file.
	private static String save(Bitmap bitmap) throws IOException {
		File file = File.createTempFile("image", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	@Test
	public void printsText() throws Exception {
		connect();
		// Trace: center is 0x1B 0x61 1, font B 0x1B 0x4D 1, underline 0x1B 0x2D 1, emphasized 0x1B
		// 0x45 1, reverse 0x1D 0x42 1, double width and height 0x1D 0x21 0x11, then the text and a
		// one-line feed 0x1B 0x64 1.
		printer.printText("Hi", TeltaTo.ALIGNMENT_CENTER, TeltaTo.TEXT_ATTRIBUTE_FONT_B | TeltaTo.TEXT_ATTRIBUTE_UNDERLINE1
				| TeltaTo.TEXT_ATTRIBUTE_EMPHASIZED | TeltaTo.TEXT_ATTRIBUTE_REVERSE, TeltaTo.TEXT_SIZE_HORIZONTAL2 | TeltaTo.TEXT_SIZE_VERTICAL2, false);
		expect(bytes(0x1B, 0x61, 1, 0x1B, 0x4D, 1, 0x1B, 0x2D, 1, 0x1B, 0x45, 1, 0x1D, 0x42, 1, 0x1D, 0x21, 0x11, 'H', 'i', 0x1B, 0x64, 1));
		// Dot-matrix text folds font B, emphasized, double height and double width into one ESC !
		// byte, 0x01 + 0x08 + 0x10 + 0x20 = 0x39, and ends with right spacing 0 rather than a
		// feed.
		printer.printDotMatrixText("Hi", TeltaTo.ALIGNMENT_RIGHT, TeltaTo.TEXT_ATTRIBUTE_FONT_B | TeltaTo.TEXT_ATTRIBUTE_EMPHASIZED,
				TeltaTo.TEXT_SIZE_HORIZONTAL2 | TeltaTo.TEXT_SIZE_VERTICAL2, false);
		expect(bytes(0x1B, 0x61, 2, 0x1B, 0x21, 0x39, 0x1B, 0x2D, 0, 0x1B, 0x20, 0, 'H', 'i'));
		// Thai goes as UTF-16LE after 0x1C 0x55 and a two-byte length: U+0E01 is 0x01 0x0E, length
		// 2. A size argument of 1 still yields 0x1D 0x21 0x11.
		printer.printText_THAI("\u0E01", TeltaTo.ALIGNMENT_LEFT, 0, 1, false);
		expect(bytes(0x1B, 0x61, 0, 0x1B, 0x4D, 0, 0x1B, 0x2D, 0, 0x1B, 0x45, 0, 0x1D, 0x42, 0, 0x1D, 0x21, 0x11, 0x1C, 0x55, 2, 0, 0x01, 0x0E));
		printer.printText_ARABIC("\u0644\u0627", 0, 1, false);
		// Lam then alef become the single ligature U+FEFB, sent as 0xFB 0xFE.
		expect(bytes(0x1D, 0x21, 0x11, 0x1C, 0x55, 2, 0, 0xFB, 0xFE, '\n'));		// the shaped text, not a listing
		printer.SP_printBig5("\u4E2D", TeltaTo.ALIGNMENT_LEFT, 0, 0, false);
		// Big5 encodes U+4E2D as 0xA4 0xA4, and these SP_ calls end with a zero byte instead of a
		// feed.
		expect(bytes(0x1B, 0x61, 0, 0x1B, 0x4D, 0, 0x1B, 0x2D, 0, 0x1B, 0x45, 0, 0x1D, 0x42, 0, 0x1D, 0x21, 0, 0xA4, 0xA4, 0));
		// The named charset is applied as given: é in UTF-8 is 0xC3 0xA9.
		printer.SP_printText("UTF-8", "\u00E9", TeltaTo.ALIGNMENT_LEFT, 0, 0, false);
		expect(bytes(0x1D, 0x21, 0, 0xC3, 0xA9, 0));
		// Once code page 16 is selected and stored, printText encodes é through windows-1252 as
		// the single byte 0xE9.
		printer.SelectCodePage(TeltaTo.CODE_PAGE_1252_LATIN1);
		expect(bytes(0x1B, 0x74, 16));
		assertEquals(16, printer.getPrinterCodePage());
		printer.printText("\u00E9", TeltaTo.ALIGNMENT_LEFT, 0, 0, false);
		expect(bytes(0x1D, 0x21, 0, 0xE9, 0x1B, 0x64, 1));
	}

	@Test
	public void shapesArabicLettersByTheirNeighbours() throws Exception {
		connect();
		// Each letter becomes its presentation form for its position, sent UTF-16LE after the
		// length 6: beh initial U+FE91, yeh medial U+FEF4, teh final U+FE96.
		printer.printText_ARABIC("\u0628\u064A\u062A", 0, 0, false);	// joined: initial, medial, final
		expect(bytes(6, 0, 0x91, 0xFE, 0xF4, 0xFE, 0x96, 0xFE));
		// Dal stays isolated (U+FEA9), and so the beh after it is isolated too (U+FE8F).
		printer.printText_ARABIC("\u062F\u0628", 0, 0, false);			// dal does not join forward
		expect(bytes(4, 0, 0xA9, 0xFE, 0x8F, 0xFE));
		// After a joining beh the lam-alef pair takes the final ligature U+FEFC, so two forms of
		// two bytes each give length 4.
		printer.printText_ARABIC("\u0628\u0644\u0627", 0, 0, false);	// lam-alef after a joining letter
		expect(bytes(4, 0, 0x91, 0xFE, 0xFC, 0xFE));
	}

	@Test
	public void printsBarCodes() throws Exception {
		connect();
		// EAN13 trace: HRI below is GS H 2, width GS w 3, height GS h 80, then GS k with system 67
		// and the length 12 before the digits.
		printer.print1dBarcode("123456789012", TeltaTo.BAR_CODE_EAN13, TeltaTo.ALIGNMENT_CENTER, 3, 80, TeltaTo.HRI_CHARACTERS_BELOW_BAR_CODE, false);
		expect(bytes(0x1B, 0x61, 1, 0x1D, 0x48, 2, 0x1D, 0x77, 3, 0x1D, 0x68, 80, 0x1D, 0x6B, 67, 12, '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '1', '2'));
		// Letters in EAN13 data are refused with a message, and no bytes are matched for them.
		printer.print1dBarcode("12AB", TeltaTo.BAR_CODE_EAN13, TeltaTo.ALIGNMENT_CENTER, 3, 80, 0, false);
		waitFor(m -> m.what == TeltaTo.MESSAGE_ERROR_INVALID_ARGUMENT);

		// QR trace, all GS ( k: model 50, module size 4, default correction 48, store with length
		// 8 (0x31 0x50 0x30 plus five data bytes), then print 0x51.
		printer.printQrCode("hello", TeltaTo.ALIGNMENT_LEFT, TeltaTo.QR_CODE_MODEL2, 4, false);
		expect(bytes(0x1B, 0x61, 0, 0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 50, 0, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 4, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 48,
				0x1D, 0x28, 0x6B, 8, 0, 0x31, 0x50, 0x30, 'h', 'e', 'l', 'l', 'o', 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30));
		// Level H is sent as correction byte 51; expect skips the unchanged bytes before it.
		printer.printQrCode("hello", TeltaTo.ALIGNMENT_RIGHT, TeltaTo.QR_CODE_MODEL2, 4, TeltaTo.QR_CODE_ERROR_CORRECTION_LEVEL_H, false);
		expect(bytes(0x1B, 0x61, 2));
		expect(bytes(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 51));
		// An explicit version 2 adds the version command, and it comes before the print command.
		printer.printQrCode("hello", TeltaTo.ALIGNMENT_LEFT, TeltaTo.QR_CODE_MODEL2, 4, TeltaTo.QR_CODE_ERROR_CORRECTION_LEVEL_L, 2, false);
		expect(bytes(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x76, 2));
		expect(bytes(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30));
		// Forty bytes exceed version 1 at level L, so nothing at all is sent and only the error
		// message appears.
		printer.printQrCode(new String(new char[40]).replace('\0', 'x'), TeltaTo.ALIGNMENT_LEFT, TeltaTo.QR_CODE_MODEL2, 4,
				TeltaTo.QR_CODE_ERROR_CORRECTION_LEVEL_L, 1, false);
		waitFor(m -> m.what == TeltaTo.MESSAGE_ERROR_INVALID_ARGUMENT);
		expectNothing();

		// Data Matrix uses the same GS ( k frame with code 0x36: a type command, module size 5,
		// store the two bytes with length 5, then print.
		printer.printDataMatrix("DM", TeltaTo.ALIGNMENT_RIGHT, 5, false);
		expect(bytes(0x1B, 0x61, 2, 0x1D, 0x28, 0x6B, 5, 0, 0x36, 0x42, 0x30, 0, 0, 0x1D, 0x28, 0x6B, 3, 0, 0x36, 0x43, 5,
				0x1D, 0x28, 0x6B, 5, 0, 0x36, 0x50, 0x30, 'D', 'M', 0x1D, 0x28, 0x6B, 3, 0, 0x36, 0x51, 0x30));
		printer.SP_SetQRcodeVersion((byte) 5);
		expect(bytes(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x76, 5));
		// The SP_ correction call sends 0x40 as the byte 0x30.
		printer.SP_SelectCorrectionLevel((byte) 0x40);
		expect(bytes(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x30));
	}

	@Test
	public void printsImages() throws Exception {
		connect();
		Bitmap bitmap = halfBlack();
		// Width 16 equals the bitmap width, so no scaling happens and the raster is exactly
		// RASTER_16X2 after the alignment.
		printer.printBitmap(bitmap, TeltaTo.ALIGNMENT_LEFT, 16, 50, false, false, false);
		expect(Command.ALIGNMENT_LEFT);
		expect(RASTER_16X2);
		printer.printBitmap(bitmap, TeltaTo.ALIGNMENT_CENTER, 16, 50, true, false, false);
		expect(Command.ALIGNMENT_CENTER);
		expect(RASTER_16X2);
		// The second flag switches to another framing; its header still carries width 16 and
		// height 2 as low-byte-first pairs.
		printer.printBitmap(bitmap, TeltaTo.ALIGNMENT_LEFT, 16, 50, false, true, false);
		expect(bytes(0x08, 0x43, 0x52, 0, 0, 0, 0, 0, 0x10, 0, 2, 0, 0xFF, 1, 0, 1, 0xFF, 1, 0, 1, 0x08, 0x43, 0x52, 0xFF, 0));
		// A raw array is sent unchanged: 8 dots is 1 byte per row, and there are 2 rows.
		printer.printBitmap(bytes(0xF0, 0x0F), TeltaTo.ALIGNMENT_RIGHT, 8, 2, false);
		expect(bytes(0x1B, 0x61, 2, 0x1D, 0x76, 0x30, 0, 1, 0, 2, 0, 0xF0, 0x0F));
		// An array of 196481 bytes is refused with MESSAGE_ERROR_NV_MEMORY_CAPACITY instead of
		// being sent.
		printer.printBitmap(new byte[196481], TeltaTo.ALIGNMENT_LEFT, 8, 2, false);
		waitFor(m -> m.what == TeltaTo.MESSAGE_ERROR_NV_MEMORY_CAPACITY);

		String path = save(bitmap);
		printer.printBitmap(path, TeltaTo.ALIGNMENT_LEFT, 16, 50, false, false, false);
		expect(RASTER_16X2);
		// BITMAP_WIDTH_NONE keeps the file's own 16-dot width.
		printer.printBitmap(path, TeltaTo.ALIGNMENT_LEFT, TeltaTo.BITMAP_WIDTH_NONE, 50, false);
		expect(RASTER_16X2);
		// With invalid data disallowed the missing file fails to decode, and the call must return
		// without throwing. The flag is then restored for the files that follow.
		ShadowBitmapFactory.setAllowInvalidImageData(false);		// a file that can't be decoded: no crash
		printer.printBitmap(path + ".missing", TeltaTo.ALIGNMENT_LEFT, TeltaTo.BITMAP_WIDTH_NONE, 50, false);
		ShadowBitmapFactory.setAllowInvalidImageData(true);
		printer.printFixedBitmap(path, TeltaTo.ALIGNMENT_LEFT, 50);
		expect(RASTER_16X2);
		Bitmap tall = Bitmap.createBitmap(8, 256, Bitmap.Config.ARGB_8888);
		tall.eraseColor(Color.BLACK);
		// 256 rows are split into two raster commands of 128 rows, each 1 byte wide.
		printer.printFixedBitmap(save(tall), TeltaTo.ALIGNMENT_LEFT, 50);		// two whole blocks of 128
		expect(bytes(0x1D, 0x76, 0x30, 0, 1, 0, 128, 0));
		expect(bytes(0x1D, 0x76, 0x30, 0, 1, 0, 128, 0));
		// 600 dots exceeds maxPrinterWidth 576, so the image is scaled to 576 dots (72 bytes) and
		// its 100 rows to 100 × 576 / 600 = 96.
		printer.printFixedBitmap(save(Bitmap.createScaledBitmap(tall, 600, 100, false)), TeltaTo.ALIGNMENT_LEFT, 50);
		expect(bytes(0x1D, 0x76, 0x30, 0, 72, 0, 96, 0));					// scaled to the printer width
		// With the first flag the 248 rows go as one command, the rows follow as 248 bytes of
		// 0xFF, and expectNothing rules out any further bytes.
		printer.printBitmap(Bitmap.createScaledBitmap(tall, 8, 248, false), TeltaTo.ALIGNMENT_LEFT, 8, 50, true, false, false);
		expect(bytes(0x1D, 0x76, 0x30, 0, 1, 0, 248, 0));		// one whole block of 248
		byte[] black = new byte[248];
		java.util.Arrays.fill(black, (byte) 0xFF);
		expect(black);
		expectNothing();
		// ESC * mode 33 is 24-dot bands of 3 bytes per column over 16 columns. The two black rows
		// set the top bits 0xC0 of the first byte in each of the 8 left columns.
		byte[] columns = new byte[3 * 16];
		for (int x = 0; x < 8; x++) columns[3 * x] = (byte) 0xC0;
		printer.printDotMatrixBitmap(bitmap, TeltaTo.ALIGNMENT_LEFT, 16, 50, false);
		expect(bytes(0x1B, 0x61, 0, 0x1B, 0x2A, 0x21, 16, 0));
		expect(columns);
		// ESC J 24 advances the paper one 24-dot band after the image.
		expect(bytes(0x1B, 0x4A, 24));
		printer.printDotMatrixBitmap(path, TeltaTo.ALIGNMENT_LEFT, 16, 50, false);
		expect(columns);
		printer.StringToBitMap("Ag", 24, TeltaTo.ALIGNMENT_LEFT, 50, false, false);
		// At size 24 the FontMetrics shadow gives an ascent of 22.32 and a descent of 5.76, about
		// 28 rows, and the bitmap spans the full 576 dots, or 72 bytes.
		expect(bytes(0x1D, 0x76, 0x30, 0, 72, 0, 28, 0));		// ascent and descent, not the font size

		// The converted pixels come back in a message: arg1 is the width, arg2 the height, and
		// there is one byte per 8 dots of each row.
		printer.getMonoPixels(path, 16, 50);
		Message pixels = waitFor(m -> m.what == TeltaTo.MESSAGE_COMPLETE_PROCESS_BITMAP);
		assertEquals(16, pixels.arg1);
		assertEquals(2, pixels.arg2);
		assertArrayEquals(bytes(0xFF, 0, 0xFF, 0), pixels.getData().getByteArray(TeltaTo.KEY_STRING_MONO_PIXELS));
	}

	@Test
	public void definesPrintsAndRemovesNvImages() throws Exception {
		connect();
		// Key 7 is sent as the ASCII digits '0' '7'. The length 15 counts the 11 bytes from 0x30
		// to colour 0x31, which include width 16 and height 2, plus 4 bytes of halfBlack rows.
		printer.defineNvImage(halfBlack(), 16, 50, 7);
		expect(bytes(0x1D, 0x28, 0x4C, 15, 0, 0x30, 0x43, 0x30, '0', '7', 1, 16, 0, 2, 0, 0x31, 0xFF, 0, 0xFF, 0));
		// The file overload sends the same define command, so only its key part is matched.
		printer.defineNvImage(save(halfBlack()), 16, 50, 8);
		expect(bytes(0x30, 0x43, 0x30, '0', '8'));
		// Print function 0x45 with key '0' '7' and a scale of 1 by 1.
		printer.printNvImage(7, false);
		expect(bytes(0x1D, 0x28, 0x4C, 6, 0, 0x30, 0x45, '0', '7', 1, 1));
		printer.SP_PrintNVimage((byte) 1, (byte) 0, TeltaTo.ALIGNMENT_CENTER, false);
		expect(bytes(0x1B, 0x61, 1, 0x1C, 0x70, 1, 0));
		printer.removeNvImage(7);
		expect(bytes(0x1D, 0x28, 0x4C, 4, 0, 0x30, 0x42, '0', '7'));
		printer.removeAllNvImage();
		expect(bytes(0x1D, 0x28, 0x4C, 5, 0, 0x30, 0x41, 'C', 'L', 'R'));
		printer.getDefinedNvImageKeyCodes();
		expect(Command.NV_IMAGE_KEY_CODE_LIST);
		// The two-digit keys after the reply header parse to 7 and 12, posted with MESSAGE_READ
		// arg1 18.
		reply('7', 'r', 0x40, '0', '7', '1', '2', 0);
		assertArrayEquals(new int[] { 7, 12 }, waitFor(TeltaTo.MESSAGE_READ, 18).getData().getIntArray(TeltaTo.NV_IMAGE_KEY_CODES));
	}

	@Test
	public void feedsCutsAndLaysOutPaper() throws Exception {
		connect();
		// These calls are matched as one run, so no byte may come between them. The run ends with
		// SP_SetDotposition(300) as ESC \ 0x2C 1, which is 300 = 0x012C low byte first.
		printer.lineFeed(2, false);
		printer.cutPaper(3, false);
		printer.cutPaper(false);
		printer.SP_cutPaper(TeltaTo.CutType.FULL_CUT_MODE, false);
		printer.SP_cutPaper((byte) 4, TeltaTo.CutType.PART_CUT_MODE, true, false);
		printer.formFeed(false);
		printer.SP_PrintFeedPaperDot((byte) 5);
		printer.SP_SetPaperBackFed((byte) 2);
		printer.SP_SetDotposition(300);
		expect(bytes(0x0A, 0x0A, 0x1D, 0x56, 0x42, 3, 0x1D, 0x56, 1, 0x1D, 0x56, 0, 0x1D, 0x56, 0x68, 4, 0x0C, 0x1B, 0x4A, 5,
				0x1B, 0x65, 2, 0, 0x1B, 0x5C, 0x2C, 1));
		// ESC W carries the area as four low-byte-first pairs: 0, 0, 576 = 0x0240 and 300 =
		// 0x012C. Lines and boxes use GS ( Q with the same pairs.
		printer.setPageMode();
		printer.setPrintArea(0, 0, 576, 300);
		printer.setPrintDirection(1);
		printer.setAbsoluteVerticalPrintPosition(10);
		printer.setAbsolutePrintPosition(20);
		printer.setStandardMode();
		printer.SP_SetPageMode();
		printer.SP_PrintPageMode();
		printer.printLine(1, 2, 300, 4, 5, false);
		printer.printBox(1, 2, 3, 4, 5, false);
		expect(bytes(0x1B, 0x4C, 0x1B, 0x57, 0, 0, 0, 0, 0x40, 2, 0x2C, 1, 0x1B, 0x54, 1, 0x1D, 0x24, 10, 0, 0x1B, 0x24, 20, 0, 0x1B, 0x53,
				0x1B, 0x4C, 0x0C, 0x1D, 0x28, 0x51, 10, 0, 0x30, 1, 0, 2, 0, 0x2C, 1, 4, 0, 5, 0x1D, 0x28, 0x51, 10, 0, 0x31, 1, 0, 2, 0, 3, 0, 4, 0, 5));
		// At this point the SDK no longer sends these page-mode calls, and expectNothing checks
		// that.
		printer.setPrintArea(0, 0, 576, 300);		// only in page mode
		printer.setPrintDirection(1);
		expectNothing();
	}
}
