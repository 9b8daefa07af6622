package teltato.printer.property;

import java.nio.charset.Charset;

import teltato.printer.utility.Utility;

/**
 * The printer's code pages: their names, the Java charsets that encode them, and the memory switch
 * that selects one.
 */
public final class CodePageManager {

	/**
	 * Indexed by TeltaTo's CODE_PAGE_* numbers; 124 to 127 are the double-byte tables. A name that
	 * is not a charset of this machine is encoded with the default, PC437.
	 */
	private static final String[] NAMES = new String[128];
	static {
		String[] singleByte = { "IBM437", "JIS_X0201", "IBM850", "IBM860", "IBM863", "IBM865", null, null, null, null, null,
				"CP851", "CP853", "IBM857", "x-IBM737", "ISO-8859-7", "windows-1252", "IBM866", "IBM852", "IBM00858",
				"KU42", "TIS-620", "TIS-620", "Thai14", "Thai16", "Thai17", "Thai18", null, null, null, "TCVN-3", "TCVN-3",
				"CP720", "IBM775", "IBM855", "IBM861", "IBM862", "IBM864", "IBM869", "ISO-8859-2", "ISO-8859-15",
				"x-IBM1098", "CP1118", "CP1119", "CP1125", "windows-1250", "windows-1251", "windows-1253", "windows-1254",
				"windows-1255", "windows-1256", "windows-1257", "windows-1258", "KZ-1048" };
		System.arraycopy(singleByte, 0, NAMES, 0, singleByte.length);
		NAMES[124] = "EUC-KR";
		NAMES[125] = "Big5";
		NAMES[126] = "GB2312";
		NAMES[127] = "Shift_JIS";
	}

	/**
	 * Encodes text for the printer code page codePage; -1 means none was selected.
	 */
	public static byte[] getBytes(String text, int codePage) {
		String name = codePage >= 0 && codePage < NAMES.length ? NAMES[codePage] : null;
		return text.getBytes(Charset.forName(name != null && Charset.isSupported(name) ? name : NAMES[0]));
	}

	/**
	 * Memory switch 2 holds the double-byte flag in bit 8 and the code page number in bits 7 to 1.
	 *
	 * @param memorySwitch the eight '0' or '1' of the switch, bit 8 first
	 * @return the name of the code page that it selects
	 */
	public static String getSingleByteCodePageName(byte[] memorySwitch) {
		return NAMES[Integer.parseInt(new String(memorySwitch), 2) & 0x7F];
	}

	/**
	 * @return the setting of memory switch 2 that selects codePage, with the double-byte flag
	 */
	public static byte[] getCodePageCommand(int codePage, boolean doubleByte) {
		return Utility.toMemorySwitch(2, (doubleByte ? 0x80 : 0) | codePage);
	}
}
