package teltato.printer.print;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import teltato.printer.TeltaTo;
import teltato.printer.utility.Command;

/**
 * Builds the printer commands of bar codes and two-dimensional symbols.
 */
public final class BarCodeManager {

	/**
	 * The data that each 1D system takes (GS k format B, systems 65 to 73), as regular
	 * expressions over the data bytes.
	 */
	private static final String[] RULES = {
		"[0-9]{11,12}",								// UPC-A
		"[0-9]{6,8}|[0-9]{11,12}",					// UPC-E
		"[0-9]{12,13}",								// EAN13
		"[0-9]{7,8}",								// EAN8
		"[0-9A-Z $%*+\\-./]{1,255}",				// CODE39
		"([0-9][0-9]){1,127}",						// ITF: an even count
		"[A-Da-d][0-9$+\\-./:]{0,253}[A-Da-d]",		// CODABAR: start and stop characters
		"[\\x00-\\x7F]{1,255}",						// CODE93
		"\\{[A-C][\\x00-\\x7F]{0,253}",				// CODE128: the code set comes first
	};

	private static boolean mOverFlow;

	/**
	 * @return alignment, HRI position, bar width, height and the bar code, or null when the data or
	 *         a parameter breaks the rules of the system
	 */
	public static byte[] get1DBarCode(byte[] data, int system, int alignment, int width, int height, int hriPosition) {
		if (system < TeltaTo.BAR_CODE_UPC_A || system > TeltaTo.BAR_CODE_CODE128 || width < 2 || width > 6 || height < 1 || height > 255
				|| hriPosition < 0 || hriPosition > 3
				|| !new String(data, StandardCharsets.ISO_8859_1).matches(RULES[system - TeltaTo.BAR_CODE_UPC_A])) {
			return null;
		}
		ByteBuffer out = ByteBuffer.allocate(Command.ALIGNMENT_LEFT.length + 13 + data.length);
		out.put(alignment == TeltaTo.ALIGNMENT_CENTER ? Command.ALIGNMENT_CENTER
				: alignment == TeltaTo.ALIGNMENT_RIGHT ? Command.ALIGNMENT_RIGHT : Command.ALIGNMENT_LEFT);
		out.put(new byte[] { 0x1D, 0x48, (byte) hriPosition, 0x1D, 0x77, (byte) width, 0x1D, 0x68, (byte) height,
				0x1D, 0x6B, (byte) system, (byte) data.length });		// GS H, GS w, GS h, GS k
		out.put(data);
		return out.array();
	}

	/**
	 * @param model 49 or 50
	 * @param size module size, 1 to 16
	 * @param level error correction, 48 to 51 (L, M, Q, H)
	 * @param version 1 to 40, or 0 to let the printer choose
	 * @return GS ( k model, module size, error correction, version, store and print, or null for a
	 *         bad parameter
	 */
	public static byte[] getQrCode(byte[] data, int model, int size, int level, int version) {
		if (model < TeltaTo.QR_CODE_MODEL1 || model > TeltaTo.QR_CODE_MODEL2 || size < 1 || size > 16
				|| level < TeltaTo.QR_CODE_ERROR_CORRECTION_LEVEL_L || level > TeltaTo.QR_CODE_ERROR_CORRECTION_LEVEL_H
				|| version < 0 || version > 40) {
			return null;
		}
		mOverFlow = version != 0 && !fits(data, level, version);
		ByteBuffer out = ByteBuffer.allocate(25 + (version != 0 ? Command.SelectQrCodeVersion.length + 1 : 0) + data.length + 16);
		out.put(new byte[] { 0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, (byte) model, 0x00,
				0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) size,
				0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, (byte) level });
		if (version != 0) {
			out.put(Command.SelectQrCodeVersion);
			out.put((byte) version);
		}
		out.put(storeAndPrint(0x31, data));
		return out.array();
	}

	/**
	 * @return whether the data of the last QR code is more than its version holds at its level
	 */
	public static boolean isOverFlow() {
		return mOverFlow;
	}

	/**
	 * @return GS ( k square DataMatrix of automatic size, module size, store and print
	 */
	public static byte[] getDataMatrix(byte[] data, int size) {
		ByteBuffer out = ByteBuffer.allocate(18 + data.length + 16);
		out.put(new byte[] { 0x1D, 0x28, 0x6B, 0x05, 0x00, 0x36, 0x42, 0x30, 0x00, 0x00,
				0x1D, 0x28, 0x6B, 0x03, 0x00, 0x36, 0x43, (byte) size });
		out.put(storeAndPrint(0x36, data));
		return out.array();
	}

	/**
	 * GS ( k store the data in the symbol storage area of symbol cn, then print it.
	 */
	private static byte[] storeAndPrint(int cn, byte[] data) {
		ByteBuffer out = ByteBuffer.allocate(data.length + 16);
		int length = data.length + 3;
		out.put(new byte[] { 0x1D, 0x28, 0x6B, (byte) length, (byte) (length >> 8), (byte) cn, 0x50, 0x30 });
		out.put(data);
		out.put(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, (byte) cn, 0x51, 0x30 });
		return out.array();
	}

	private static boolean fits(byte[] data, int level, int version) {
		try {
			Encoder.encode(new String(data, StandardCharsets.ISO_8859_1), ErrorCorrectionLevel.values()[level - TeltaTo.QR_CODE_ERROR_CORRECTION_LEVEL_L],
					Collections.singletonMap(EncodeHintType.QR_VERSION, version));
			return true;
		} catch (WriterException e) {
			return false;
		}
	}
}
