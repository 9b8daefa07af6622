package teltato.printer.utility;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class Utility {

	public static byte[] copyOfRange(byte[] original, int from, int to) {
		return Arrays.copyOfRange(original, from, to);
	}

	public static String toHexString(byte[] data) {
		return toHexString(data, 0, data.length);
	}

	public static String toHexString(byte[] data, int offset, int length) {
		return Encryptor.bytesToHex(copyOfRange(data, offset, offset + length));
	}

	/**
	 * Reads the whole asset of that name, or returns null when it can't be read.
	 */
	public static byte[] getBinary(Context context, String name) {
		try (InputStream in = context.getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A memory switch setting as GS ( E function 3 takes it: the switch number, then its eight
	 * bits as '0' or '1', bit 8 first. (2, 0x81) gives 02 '1' '0' '0' '0' '0' '0' '0' '1'.
	 */
	public static byte[] toMemorySwitch(int number, int bits) {
		String digits = Integer.toBinaryString(0x100 | (bits & 0xFF)).substring(1);
		return ((char) number + digits).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	}
}
