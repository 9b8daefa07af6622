/*
 * Robolectric tests, with Rgb565Bitmap shadowing bitmaps, for the SDK's helpers: the logger,
 * encryption, run-length encoding of raster lines and bitmap-to-dot conversion. Each test builds
 * an input, calls the helper and compares the result with hand-built bytes or sizes. The block
 * helper builds the framing that the encoding test expects around each run of lines.
 */
package teltato.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import teltato.printer.print.BitmapManager;
import teltato.printer.print.RunLengthEncoding;
import teltato.printer.utility.Encryptor;
import teltato.printer.utility.Wplog;

/** The log file, encryption, run-length encoding and the bitmap conversion. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = Rgb565Bitmap.class)
public class UtilityTest {

	@Test
	public void logsToAFile() throws Exception {
		Wplog log = new Wplog(RuntimeEnvironment.getApplication());
		log.info("paper low");
		log.warning("cover open");
		assertTrue(log.getLog().toString().contains("[Info]  paper low"));
		// The same lines must also reach a file named after log_filename with the suffix ".0".
		String file = new String(Files.readAllBytes(Paths.get(log.log_filename + ".0")));
		assertTrue(file, file.contains("paper low") && file.contains("cover open"));
		log.shutdown();

		// With storage mounted but a plain file in the way of the log folder, the logger must
		// still keep lines in memory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = new File(Environment.getExternalStorageDirectory(), "WP_Log");
		folder.getParentFile().mkdirs();
		assertTrue(folder.createNewFile());		// a file where the log folder goes: no log file opens
		log = new Wplog(RuntimeEnvironment.getApplication());
		log.info("paper low");
		assertTrue(log.getLog().toString().contains("[Info]  paper low"));
		log.shutdown();
	}

	@Test
	public void encryptsAndDecrypts() {
		byte[] plain = "font table".getBytes();
		byte[] secret = Encryptor.encrypt(plain);
		assertFalse(Arrays.equals(plain, secret));
		assertArrayEquals(plain, Encryptor.decrypt(secret));
	}

	private static byte[] block(int byteWidth, int height, int... payload) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The width goes in one byte as byteWidth * 8 dots, and the height as low then high byte;
		// a height of 600 gives 88, 2.
		out.writeBytes(PrinterTestBase.bytes(0x08, 0x43, 0x52, 0, 0, 0, 0, 0, byteWidth * 8, 0, height % 256, height / 256));
		out.writeBytes(PrinterTestBase.bytes(payload));
		// The closing bytes follow every payload.
		out.writeBytes(PrinterTestBase.bytes(0x08, 0x43, 0x52, 0xFF, 0));
		return out.toByteArray();
	}

	@Test
	public void encodesRunsInBlocksOf600Then300Lines() {
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// 1000 blank one-byte lines split into 600, 300 and 100; a run of zeros is 0 and a count,
		// so 600 becomes 255 + 255 + 90.
		expected.writeBytes(block(1, 600, 0, 255, 0, 255, 0, 90));		// runs stop at 255
		expected.writeBytes(block(1, 300, 0, 255, 0, 45));
		expected.writeBytes(block(1, 100, 0, 100));
		assertArrayEquals(expected.toByteArray(), RunLengthEncoding.encode(new byte[1000], 8, 1000));
		// The byte 0x55 stays as it is, while the two 0xFF bytes become 0xFF and a count of 2.
		assertArrayEquals(block(1, 3, 0x55, 0xFF, 2), RunLengthEncoding.encode(PrinterTestBase.bytes(0x55, 0xFF, 0xFF), 8, 3));
		byte[] stripes = new byte[72 * 1200];		// alternating bytes, each a run of one: twice as long
		for (int i = 0; i < stripes.length; i += 2) stripes[i] = (byte) 0xFF;
		// 1200 lines of 72 bytes make three blocks (600, 300, 300), each with 12 header and 5
		// closing bytes, so 3 * 17 is added.
		assertEquals(2 * stripes.length + 3 * 17, RunLengthEncoding.encode(stripes, 576, 1200).length);
	}

	@Test
	public void turnsBitmapsIntoDots() {
		Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		bitmap.setPixel(0, 0, Color.BLACK);
		bitmap.setPixel(19, 0, Color.BLACK);
		// A 20-pixel row takes 3 bytes: pixel 0 gives 0x80 in the first byte, and pixel 19 is bit
		// 3 of the third byte, 0x10.
		assertArrayEquals(PrinterTestBase.bytes(0x80, 0, 0x10), Arrays.copyOf(BitmapManager.bitmap2printerData(bitmap, 20, 50, 0, false), 3));
		// 30 is 3 bytes for each of the 10 rows.
		assertEquals(30, BitmapManager.bitmap2printerData(bitmap, 20, 50, 0, true).length);
		assertEquals(5, BitmapManager.getBitmapHeight(bitmap, 10));
		assertEquals(10, BitmapManager.getBitmapHeight(bitmap, 40));
		byte[] gray = { 85, 85, 85, 0, 85, 85, 85, 0 };		// two pixels of gray 85
		BitmapManager.makeDiffusionImageData(gray, 2, 1, 1);
		assertEquals(0, gray[4]);		// 7/16 of the first pixel's error leaves the second under 128
	}
}
