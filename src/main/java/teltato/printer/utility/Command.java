package teltato.printer.utility;

/**
 * The printer commands. Standard ESC/POS where the name is a standard command; the GS ( E
 * functions named by letters and the other commands marked as this printer's own are its
 * vendor commands. Commands that TeltaTo puts in place of each other have the same length.
 */
public final class Command {

	public static final byte[] INITIALIZATION = { 0x1B, 0x40 };							// ESC @
	public static final byte[] LINE_FEED = { 0x0A };									// LF
	public static final byte[] FORM_FEED = { 0x0C };									// FF
	public static final byte[] PRINT_AND_FEED_PAPERN = { 0x1B, 0x64 };					// ESC d n

	// ESC a n
	public static final byte[] ALIGNMENT_LEFT = { 0x1B, 0x61, 0x00 };
	public static final byte[] ALIGNMENT_CENTER = { 0x1B, 0x61, 0x01 };
	public static final byte[] ALIGNMENT_RIGHT = { 0x1B, 0x61, 0x02 };

	// ESC M n
	public static final byte[] DEVICE_FONT_A = { 0x1B, 0x4D, 0x00 };
	public static final byte[] DEVICE_FONT_B = { 0x1B, 0x4D, 0x01 };
	public static final byte[] DEVICE_FONT_C = { 0x1B, 0x4D, 0x02 };

	// ESC - n
	public static final byte[] UNDERLINE_OFF = { 0x1B, 0x2D, 0x00 };
	public static final byte[] UNDERLINE_1DOT_THICK = { 0x1B, 0x2D, 0x01 };
	public static final byte[] UNDERLINE_2DOT_THICK = { 0x1B, 0x2D, 0x02 };

	// ESC E n, GS B n, ESC SP n
	public static final byte[] EMPHASIZED_OFF = { 0x1B, 0x45, 0x00 };
	public static final byte[] EMPHASIZED_ON = { 0x1B, 0x45, 0x01 };
	public static final byte[] REVERSE_OFF = { 0x1D, 0x42, 0x00 };
	public static final byte[] REVERSE_ON = { 0x1D, 0x42, 0x01 };
	public static final byte[] SETRIGHTSPACE_0 = { 0x1B, 0x20, 0x00 };

	public static final byte[] CHARACTER_SIZE = { 0x1D, 0x21 };							// GS ! n
	public static final byte[] PRINT_MODE = { 0x1B, 0x21 };								// ESC ! n
	public static final byte[] CHARACTER_CODE_PAGE = { 0x1B, 0x74 };					// ESC t n
	public static final byte[] SET_CODEPAGE = CHARACTER_CODE_PAGE;
	public static final byte[] PRINT_COLOR_BLACK = { 0x1B, 0x72, 0x00 };				// ESC r n
	public static final byte[] PRINT_COLOR_RED = { 0x1B, 0x72, 0x01 };
	public static final byte[] ENABLE_PRINTER = { 0x1B, 0x3D, 0x01 };					// ESC = 1

	// GS V m [n]: cut after feeding n, cut and feed to the print start, cut without feeding
	public static final byte[] PARTIAL_CUT = { 0x1D, 0x56, 0x42 };
	public static final byte[] FULL_CUT = { 0x1D, 0x56, 0x41 };
	public static final byte[] PARTIAL_CUT_AND_START = { 0x1D, 0x56, 0x68 };
	public static final byte[] FULL_CUT_AND_START = { 0x1D, 0x56, 0x67 };
	public static final byte[] PARTIAL_CUT_NO_FEED = { 0x1D, 0x56, 0x01 };
	public static final byte[] FULL_CUT_NO_FEED = { 0x1D, 0x56, 0x00 };

	public static final byte[] PAPER_BACK_FEED = { 0x1B, 0x65 };						// ESC e n
	public static final byte[] SET_DOT_POSITION = { 0x1B, 0x5C };						// ESC \ nL nH
	public static final byte[] RASTER_BIT_IMAGE_NORMAL = { 0x1D, 0x76, 0x30, 0x00 };	// GS v 0 0

	// page mode: ESC L, ESC S, ESC W, ESC T n, ESC $, GS $
	public static final byte[] PAGE_MODE = { 0x1B, 0x4C };
	public static final byte[] STANDARD_MODE = { 0x1B, 0x53 };
	public static final byte[] WP_PAGE_MODE_ON = PAGE_MODE;
	public static final byte[] WP_PAGE_MODE_OFF = FORM_FEED;
	public static final byte[] PRINT_AREA = { 0x1B, 0x57 };
	public static final byte[] PRINT_DIRECION_LEFT_TO_RIGHT = { 0x1B, 0x54, 0x00 };
	public static final byte[] PRINT_DIRECION_BOTTOM_TO_TOP = { 0x1B, 0x54, 0x01 };
	public static final byte[] PRINT_DIRECION_RIGHT_TO_LEFT = { 0x1B, 0x54, 0x02 };
	public static final byte[] PRINT_DIRECION_TOP_TO_BOTTOM = { 0x1B, 0x54, 0x03 };
	public static final byte[] ABSOLUTE_POSITION = { 0x1B, 0x24 };
	public static final byte[] ABSOLUTE_VERTICAL_POSITION = { 0x1D, 0x24 };
	// GS ( Q: draw a line or a box, then x1 y1 x2 y2 and the thickness
	public static final byte[] PRINT_LINE = { 0x1D, 0x28, 0x51, 0x0A, 0x00, 0x30 };
	public static final byte[] PRINT_BOX = { 0x1D, 0x28, 0x51, 0x0A, 0x00, 0x31 };

	// ESC p m t1 t2
	public static final byte[] KICKOUT_DRAWER1 = { 0x1B, 0x70, 0x00, 0x19, (byte) 0xFA };
	public static final byte[] KICKOUT_DRAWER2 = { 0x1B, 0x70, 0x01, 0x19, (byte) 0xFA };

	// GS a n: automatic status back
	public static final byte[] ENABLE_ASB = { 0x1D, 0x61, (byte) 0xFF };
	public static final byte[] DISABLE_ASB = { 0x1D, 0x61, 0x00 };

	public static final byte[] SELF_TEST = { 0x1D, 0x28, 0x41, 0x02, 0x00, 0x00, 0x02 };	// GS ( A

	// GS ( k: QR code version, this printer's own function
	public static final byte[] SelectQrCodeVersion = { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x76 };

	// GS ( L: define, print and remove NV graphics, and list their key codes
	public static final byte[] NV_IMAGE_DEFINITION = { 0x1D, 0x28, 0x4C };
	public static final byte[] NV_IMAGE_DEFINITION_FUNCTION = { 0x30, 0x43, 0x30 };
	public static final byte[] NV_IMAGE_PRINT = { 0x1D, 0x28, 0x4C, 0x06, 0x00, 0x30, 0x45 };
	public static final byte[] NV_IMAGE_PRINT_FOOTER = { 0x01, 0x01 };
	public static final byte[] NV_IMAGE_REMOVAL = { 0x1D, 0x28, 0x4C, 0x04, 0x00, 0x30, 0x42 };
	public static final byte[] NV_IMAGE_ALL_REMOVAL = { 0x1D, 0x28, 0x4C, 0x05, 0x00, 0x30, 0x41, 0x43, 0x4C, 0x52 };
	public static final byte[] NV_IMAGE_KEY_CODE_LIST = { 0x1D, 0x28, 0x4C, 0x04, 0x00, 0x30, 0x40, 0x4B, 0x43 };

	// GS I n: each answered '_', text, NUL; n 'W', 'T' and 'N' are this printer's own
	public static final byte[] PRINTER_ID_MODEL_ID = { 0x1D, 0x49, 0x01 };
	public static final byte[] PRINTER_ID_TYPE_ID = { 0x1D, 0x49, 0x02 };
	public static final byte[] PRINTER_ID_FEATURE_ID = { 0x1D, 0x49, 0x03 };
	public static final byte[] PRINTER_ID_FIRMWARE_VERSION = { 0x1D, 0x49, 0x41 };
	public static final byte[] PRINTER_ID_MANUFACTURER = { 0x1D, 0x49, 0x42 };
	public static final byte[] PRINTER_ID_PRINTER_MODEL = { 0x1D, 0x49, 0x43 };
	public static final byte[] PRINTER_ID_PRODUCT_SERIAL = { 0x1D, 0x49, 0x44 };
	public static final byte[] PRINTER_ID_CODE_PAGE = { 0x1D, 0x49, 0x45 };
	public static final byte[] GET_PRINTER_MAXWIDTH = { 0x1D, 0x49, 0x57 };		// '_' three digits NUL
	public static final byte[] GET_CODE_PAGE = { 0x1D, 0x49, 0x54 };			// '_' digit NUL
	public static final byte[] GET_CHARSET = { 0x1D, 0x49, 0x4E };				// '_' digit NUL

	// DLE EOT n: one status byte with the bits 0x12 set; 5 and 6 are this printer's own
	public static final byte[] REAL_TIME_PAPER_STATUS = { 0x10, 0x04, 0x01 };
	public static final byte[] REAL_TIME_OFF_LINE_STATUS = { 0x10, 0x04, 0x02 };
	public static final byte[] REAL_TIME_ERROR_STATUS = { 0x10, 0x04, 0x03 };
	public static final byte[] REAL_TIME_PAPER_ROLL_SENSOR_STATUS = { 0x10, 0x04, 0x04 };
	public static final byte[] REAL_TIME_KIOSK_STATUS = { 0x10, 0x04, 0x05 };
	public static final byte[] REAL_TIME_TPH_POWER_STATUS = { 0x10, 0x04, 0x06 };

	// GS ( E: function 2 ends the setting, 3 sets a switch (then its number and eight '0' or '1',
	// bit 8 first), 4 reads one (then its number; answered '7' '!' the eight digits NUL)
	public static final byte[] MEMORY_SWITCH_SETTING_FUNCTION2 = { 0x1D, 0x28, 0x45, 0x04, 0x00, 0x02, 0x4F, 0x55, 0x54 };
	public static final byte[] MEMORY_SWITCH_SETTING_FUNCTION3 = { 0x1D, 0x28, 0x45, 0x0A, 0x00, 0x03 };
	public static final byte[] MEMORY_SWITCH_SETTING_FUNCTION4 = { 0x1D, 0x28, 0x45, 0x02, 0x00, 0x04 };
	// switch settings: 3 turns the double-byte font on; 2 holds the double-byte flag and the code page
	public static final byte[] DOUBLE_BYTE_FONT = { 0x03, '0', '0', '0', '0', '0', '0', '0', '1' };
	public static final byte[] KS5601 = { 0x02, '1', '1', '1', '1', '1', '1', '0', '0' };

	// GS ( E functions of this printer's own; the queries are answered '7' 'E' value NUL
	public static final byte[] GET_BATTERY_STATUS = { 0x1D, 0x28, 0x45, 0x01, 0x00, 'B' };
	public static final byte[] GET_POWER_SAVING_TIME_STATUS = { 0x1D, 0x28, 0x45, 0x01, 0x00, 'P' };
	public static final byte[] ENABLE_POWER_SAVING_TIME = { 0x1D, 0x28, 0x45, 0x02, 0x00, 'p' };
	public static final byte[] DISABLE_POWER_SAVING_TIME = { 0x1D, 0x28, 0x45, 0x02, 0x00, 'p', 0x00 };
	public static final byte[] MSR_SETTING_VALUE = { 0x1D, 0x28, 0x45, 0x01, 0x00, 'M' };
	public static final byte[] MSR_SET_123TRACK_READER_MODE = { 0x1D, 0x28, 0x45, 0x02, 0x00, 'm', '1' };
	public static final byte[] MSR_CANCEL_READER_MODE = { 0x1D, 0x28, 0x45, 0x02, 0x00, 'm', '0' };
	public static final byte[] LABEL_MODE = { 0x1D, 0x28, 0x45, 0x02, 0x00, 'l', '1' };
	public static final byte[] RECEIPT_MODE = { 0x1D, 0x28, 0x45, 0x02, 0x00, 'l', '0' };
	public static final byte[] AUTOMATIC_CALIBRATION = { 0x1D, 0x28, 0x45, 0x01, 0x00, 'c' };
	public static final byte[] USB_DISCONNECT = { 0x1D, 0x28, 0x45, 0x01, 0x00, 'u' };
	public static final byte[] TIMEOUT_TEST = { 0x1D, 0x28, 0x45, 0x01, 0x00, 't' };		// never answered

	// FS U nL nH: print n bytes of UTF-16LE text (Thai, Arabic forms), this printer's own
	public static final byte[] PRN_UNITCODE_THAI_STRING = { 0x1C, 0x55 };
}
