/*
 * Compresses a packed 1-bit raster, byteWidth bytes per row, into blocks of rows. Each block holds
 * a header with the width in dots and the row count, then run-length data, then an end marker.
 * encode walks the rows block by block, and compress copies each block's bytes. Runs of 0x00 or
 * 0xFF become value and count pairs; other bytes are copied as they are. data must hold at least
 * byteWidth times height bytes.
 */
package teltato.printer.print;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

import teltato.printer.TeltaTo;

public class RunLengthEncoding {
	private static final String TAG = RunLengthEncoding.class.getSimpleName();
	private static final boolean D = TeltaTo.D;

	private static byte[] RLE_COMMAND1 = new byte[]{0x08, 0x43, 0x52, 0, 0, 0, 0, 0};                // block start
	private static byte[] RLE_COMMAND3 = new byte[]{0x08, 0x43, 0x52, (byte) 0xFF, 0};                // block end
	private static int HEIGHT_OFFSET = 600;
	/**
	 * The least size of the buffer. Alternating 0x00 and 0xFF bytes double in size, so encode()
	 * makes it larger when the data may need more.
	 */
	private static int CAPACITY = 172032;

	public static byte[] encode(byte[] data, int widh, int height) {
		// at most two bytes for each data byte, and 17 header and end bytes for each block
		ByteBuffer buffer = ByteBuffer.allocate(Math.max(CAPACITY, 2 * data.length + 17 * (height / (HEIGHT_OFFSET / 2) + 1)));
		boolean everFirst = true;
		int offset = 0;
		int aux = 0;
		// Rounds up to whole bytes, so widths of 384 and 385 give 48 and 49.
		int byteWidth = (widh % 8 == 0 ? (widh / 8) : (widh / 8) + 1);
		int counterHeight = HEIGHT_OFFSET;
		int remaingHeight = height;

		// first block is HEIGHT_OFFSET lines high, the following blocks half of it
		while (remaingHeight > 0) {
			// The test is strict, so a height of exactly 600 gives a single block through the else
			// branch.
			if (remaingHeight > counterHeight) {
				buffer.put(RLE_COMMAND1);
				// The width is written in dots, low byte first: 48 bytes give 384, written as 0x80
				// then 0x01.
				buffer.put((byte) (byteWidth * 8 % 256));
				buffer.put((byte) (byteWidth * 8 / 256));
				buffer.put((byte) (counterHeight % 256));
				buffer.put((byte) (counterHeight / 256));

				// offset is moved to this block's end before compress runs, so runs stop at the
				// block boundary while aux still marks the block start.
				offset += byteWidth * counterHeight;
				if (D) Log.i(TAG, "compress(" + data + ", " + buffer.position() + ", " + byteWidth * counterHeight
						+ ", " + aux + ", " + offset + ")");
				aux += compress(data, buffer, byteWidth * counterHeight, aux, offset);

				buffer.put(RLE_COMMAND3);

				remaingHeight -= counterHeight;
			} else {
				buffer.put(RLE_COMMAND1);
				buffer.put((byte) (byteWidth * 8 % 256));
				buffer.put((byte) (byteWidth * 8 / 256));
				buffer.put((byte) (remaingHeight % 256));
				buffer.put((byte) (remaingHeight / 256));

				offset += byteWidth * remaingHeight;
				aux += compress(data, buffer, byteWidth * remaingHeight, aux, offset);

				buffer.put(RLE_COMMAND3);

				remaingHeight = 0;
			}
			// Block heights come out as 600, 300, 300 and so on: a height of 1000 gives blocks of
			// 600, 300 and 100.
			if (everFirst) {
				everFirst = false;
				counterHeight = HEIGHT_OFFSET/2;
			}
		}

		byte[] newarray = Arrays.copyOfRange(buffer.array(), 0, buffer.position());
		if (D) Log.i(TAG, "New array lenght: " + newarray.length);
		return newarray;
	}


	private static int compress(byte[] data, ByteBuffer payloadBuffer, int lengthToStop, int offset, int
				offsetStop) {
		int i = 0;
		int countTimes;

		for (i = 0; i < lengthToStop; i++) {
			if (data[i + offset] == (byte) 0) {
				countTimes = getCodeCount(data, (byte) 0, (i + offset), offsetStop);
				payloadBuffer.put((byte) 0);
				payloadBuffer.put((byte) countTimes);
				// Skips the rest of the run, since the loop's own increment adds one more.
				i += (countTimes - 1);
			} else if ((data[i + offset] & 0xFF) == 0xFF) {
				countTimes = getCodeCount(data, (byte) -1, (i + offset), offsetStop);
				payloadBuffer.put((byte) 0xFF);
				payloadBuffer.put((byte) countTimes);
				i += (countTimes - 1);
			} else {
				payloadBuffer.put(data[i + offset]);
			}
		}

		return i;
	}

	/**
	 * Counts equal bytes from offset up to offsetStop, which is excluded. The result is at least
	 * 1, because callers check the first byte first.
	 */
	private static int getCodeCount(byte[] data, byte code, int offset, int offsetStop) {
		int count = 0;
		for (int i = offset; i < offsetStop; i++) {
			if (code == data[i]) {
				count++;

				// The cap keeps the count within one byte, so 300 zero bytes become the pairs (0,
				// 255) and (0, 45).
				if (count == 255) {
					return count;
				}
			} else {
				break;
			}
		}
		return count;
	}
}
