/*
 * Turns application calls for text, barcodes, images, cuts, modes and queries into printer command
 * bytes and passes them to a ServiceManager, which owns the link to the printer and reports
 * results through the application Handler. Print methods build a byte array, mostly with
 * ByteBuffer, and send it with executeCommand(byte[], isRecive). Queries pass a PROCESS_ code with
 * an int or byte[] argument instead. Most methods first check is_connected() and silently do
 * nothing when it is false. Connection type, selected code page, printer width, a status step and
 * the PrinterStatus bits are static, so every instance shares them. Page-mode tracking and the
 * ServiceManager belong to each instance, and shutDown() must be the last call on one.
 */
package teltato.printer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.BitSet;

import teltato.printer.charset.Uni_0600;
import teltato.printer.connectivity.ConnectivityManager;
import teltato.printer.print.BarCodeManager;
import teltato.printer.print.BitmapManager;
import teltato.printer.print.RunLengthEncoding;
import teltato.printer.property.CodePageManager;
import teltato.printer.service.PrinterHandler;
import teltato.printer.service.ServiceManager;
import teltato.printer.utility.Command;

public class TeltaTo {

	/**
	 * get_SDK_Version returns this text with the device API level appended after the dash.
	 */
	private static final String SDK_VERSION = "1.0.17" + "-";
    public static final String TAG = "WPSDK";
    /**
     * Static debug switch shared by every instance. When true, most methods log their arguments
     * under TAG, and the Arabic helpers also log every table row they match and every shaped code
     * they produce.
     */
    public static boolean D = false; // DEBUG
    
    /**
     * Vendor ids checked by disconnect(Intent). A detach event for a USB device with any other
     * vendor id leaves the printer connection open.
     */
    public final static int VID1 = 1240;
    public final static int VID2 = 8864;
    
    public static String SelectDevice = null ;

    /**
     * Paper Cut Type Constants
     */
    public enum CutType {
        PART_CUT_MODE,
        FULL_CUT_MODE
    }

    /**
     * Printer width in dots. Every image path uses it as the upper bound for the image width, and
     * StringToBitMap uses it as the bitmap width. It is read through getmaxPrinterWidth(), and
     * because it is static a change applies to all instances at once.
     */
    public static int maxPrinterWidth = 576;
    /**
     * Static and shared. printText and the Thai row helper encode their text with this value.
     * printDotMatrixText asks the ServiceManager for its code page instead, so the two paths can
     * encode the same string differently.
     */
    public static int CodePageValue = 0; // code page selected through SelectCodePage()
    public static int CharSetValue = 0; // character set value


   public static boolean SocketErr = false;
   public static final int TYPE_USB = 0;
   public static final int TYPE_BLUETOOTH = 1;
   public static final int TYPE_TCP = 2;
   /**
    * Last transport chosen by a find or connect call. The Bluetooth connect overloads leave it
    * unchanged, and only findBluetoothPrinters sets TYPE_BLUETOOTH. Net_connect and Net_disconnect
    * act only while it holds TYPE_TCP.
    */
   public static byte Device_type=TYPE_USB;
   /**
    * executeDirectIo sets this to 5 for a 15-byte command that starts with 0x10 0x04. Because it
    * is static, the value is seen by every instance.
    */
   public static int Prnstatus_step = 0;
   
   // Message types sent to the application Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_LOG = 6;
    public static final int MESSAGE_BLUETOOTH_DEVICE_SET = 7;
    public static final int MESSAGE_PRINT_COMPLETE = 8;
    public static final int MESSAGE_COMPLETE_PROCESS_BITMAP = 9;
    public static final int MESSAGE_USB_DEVICE_SET = 10;
    public static final int MESSAGE_USB_SERIAL_SET = 11;
    public static final int MESSAGE_NETWORK_DEVICE_SET = 12;
    /**
     * The error messages are sent with the instance's hashCode() as obj. An application that
     * creates several TeltaTo objects can use it to tell which one reported the problem.
     */
    public static final int MESSAGE_ERROR_INVALID_ARGUMENT = 13;
    public static final int MESSAGE_ERROR_OUT_OF_MEMORY = 14;
    public static final int MESSAGE_ERROR_NV_MEMORY_CAPACITY = 15;
    public static final int MESSAGE_ERROR_CLASSES_NOT_FOUND = 16;
    public static final int MESSAGE_NOTICE_MSG = 17;  // send a notice to the ap
    

    // Connection states
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    // key values
    public static final String KEY_STRING_DEVICE_NAME = "device_name";
    public static final String KEY_STRING_TOAST = "toast";
    public static final String KEY_STRING_MSR_TRACK1 = "msr_track1";
    public static final String KEY_STRING_MSR_TRACK2 = "msr_track2";
    public static final String KEY_STRING_MSR_TRACK3 = "msr_track3";
    public static final String KEY_STRING_PRINTER_ID = "printer_id";
    public static final String KEY_STRING_DIRECT_IO = "direct_io";
    public static final String KEY_STRING_CODE_PAGE = "code_page";
    /**
     * getMonoPixels uses this Bundle key for the converted pixel bytes it places in a
     * MESSAGE_COMPLETE_PROCESS_BITMAP message.
     */
    public static final String KEY_STRING_MONO_PIXELS = "mono_pixels";

    public static final int MSG_CODE_1 = 1;
    public static final int MSG_CODE_2 = 2;
    public static final int MSG_CODE_3 = 3;
    public static final int MSG_CODE_DEVICE_NAME = 4;
    public static final int MSG_CODE_UNABLE_CONNECT = 5;
    public static final int MSG_CODE_CONNECT_LOST = 6;
    public static final int MSG_CODE_DISCONNECT = 7;
    
    /*For internal service use*/
    public static final String NV_IMAGE_KEY_CODES  = "nv_image_key_codes";
    public static final String EXECUTE_DIRECT_IO = "EXECUTE_DIRECT_IO";
    
    
    /**
     * Text Attribute Constants
     */
    public static final int ALIGNMENT_LEFT = 00;
    public static final int ALIGNMENT_CENTER = 01;
    public static final int ALIGNMENT_RIGHT = 02;
	
    /**
     * Attribute flags are single bits that callers OR together: 01, 02, 04, 010, 020, 040 and 0100
     * are 1, 2, 4, 8, 16, 32 and 64. Font A is 0, so it is selected by setting neither the font B
     * bit nor the font C bit. When both are set, font B wins because the text methods test it
     * first.
     */
    public static final int TEXT_ATTRIBUTE_FONT_A = 0;
    public static final int TEXT_ATTRIBUTE_FONT_B = 01;
    public static final int TEXT_ATTRIBUTE_FONT_C = 02;
    /**
     * If both underline bits are set, the text methods test UNDERLINE1 first and send the 1-dot
     * underline.
     */
    public static final int TEXT_ATTRIBUTE_UNDERLINE1 = 04;
    public static final int TEXT_ATTRIBUTE_UNDERLINE2 = 010;

    public static final int TEXT_ATTRIBUTE_EMPHASIZED = 020;
    public static final int TEXT_ATTRIBUTE_REVERSE = 040;
    public static final int TEXT_ATTRIBUTE_REVERSE_ORDER = 0100;
    
    /**
     * Horizontal factors step by 020 (0x10), so they fill the high nibble of the size byte, and
     * vertical factors fill the low nibble. TEXT_SIZE_HORIZONTAL2 | TEXT_SIZE_VERTICAL3 is 0x10 |
     * 0x02 = 0x12, which printText sends unchanged after CHARACTER_SIZE.
     */
    public static final int TEXT_SIZE_HORIZONTAL1 = 000;
    public static final int TEXT_SIZE_HORIZONTAL2 = 020;
    public static final int TEXT_SIZE_HORIZONTAL3 = 040;
    public static final int TEXT_SIZE_HORIZONTAL4 = 060;
    public static final int TEXT_SIZE_HORIZONTAL5 = 0100;
    public static final int TEXT_SIZE_HORIZONTAL6 = 0120;
    public static final int TEXT_SIZE_HORIZONTAL7 = 0140;
    public static final int TEXT_SIZE_HORIZONTAL8 = 0160;
    
    public static final int TEXT_SIZE_VERTICAL1 = 000;
    public static final int TEXT_SIZE_VERTICAL2 = 001;
    public static final int TEXT_SIZE_VERTICAL3 = 002;
    public static final int TEXT_SIZE_VERTICAL4 = 003;
    public static final int TEXT_SIZE_VERTICAL5 = 004;
    public static final int TEXT_SIZE_VERTICAL6 = 005;
    public static final int TEXT_SIZE_VERTICAL7 = 006;
    public static final int TEXT_SIZE_VERTICAL8 = 007;
    
    /**
     * These equal the vertical factors, 0 to 7. printText_THAI and printText_ARABIC copy such a
     * value into both nibbles, so TEXT_SIZE_2 (1) becomes 1 * 16 + 1 = 0x11.
     */
    public static final int TEXT_SIZE_1 = 000;
    public static final int TEXT_SIZE_2 = 001;
    public static final int TEXT_SIZE_3 = 002;
    public static final int TEXT_SIZE_4 = 003;
    public static final int TEXT_SIZE_5 = 004;
    public static final int TEXT_SIZE_6 = 005;
    public static final int TEXT_SIZE_7 = 006;
    public static final int TEXT_SIZE_8 = 007;
    
    /**
     * National Character Set Constants
     */
    public enum NationalCharSetType {
        USA,
        FRANCE,
        GERMANY,
        UK,
        DENMARK_I,
        SWEDEN,
        ITALY,
        SPAIN_I, 
        JAPAN,
        NORWAY,
        DENMARK_II,
        SPAIN_II,
        LATIN_AMERICAN,
        KOREA
    }
    
    /**
     *  Code Page Constants
     */
    public static final byte CODE_PAGE_437_USA = 0;
    public static final byte CODE_PAGE_KATAKANA = 1;
    public static final byte CODE_PAGE_850_MULTILINGUAL = 2;
    public static final byte CODE_PAGE_860_PORTUGUESE = 3;
    public static final byte CODE_PAGE_863_CANADIAN_FRENCH = 4;
    public static final byte CODE_PAGE_865_NORDIC = 5;
    public static final byte CODE_PAGE_851_GREEK = 11;
    public static final byte CODE_PAGE_853_TURKISH = 12;
    public static final byte CODE_PAGE_857_TURKISH = 13;
    public static final byte CODE_PAGE_737_GREEK = 14;
    public static final byte CODE_PAGE_ISO8859_7_GREEK = 15;
	public static final byte CODE_PAGE_1252_LATIN1 = 16;	
	public static final byte CODE_PAGE_866_CYRILLIC2 = 17;
	public static final byte CODE_PAGE_852_LATIN2 = 18;
	public static final byte CODE_PAGE_858_EURO = 19;
	public static final byte CODE_PAGE_KU42_THAI42 = 20;
	public static final byte CODE_PAGE_TIS11_THAI11 = 21;
	public static final byte CODE_PAGE_TIS13_THAI13 = 22;
	public static final byte CODE_PAGE_THAI14 = 23;
	public static final byte CODE_PAGE_THAI16 = 24;
	public static final byte CODE_PAGE_THAI17 = 25;
	public static final byte CODE_PAGE_THAI18 = 26;
	public static final byte CODE_PAGE_TCVN_3_VIETNAM = 30;
	public static final byte CODE_PAGE_TCVN_3_VIETNAM_II = 31;
	public static final byte CODE_PAGE_PC720_ARABIC = 32;
	public static final byte CODE_PAGE_775_BALTIC = 33;
	public static final byte CODE_PAGE_PC855_CYRILLIC = 34;
	public static final byte CODE_PAGE_PC861_ICELAND = 35;
	public static final byte CODE_PAGE_PC862_HEBREW = 36;
	public static final byte CODE_PAGE_864_ARABIC = 37;
	public static final byte CODE_PAGE_PC869_GREEK = 38;
	public static final byte CODE_PAGE_ISO8859_2_EURO = 39;
	public static final byte CODE_PAGE_ISO8859_15_LATIN9 = 40;
	public static final byte CODE_PAGE_PC1098_FARSI = 41;
	public static final byte CODE_PAGE_PC1118_LITHUANIAN = 42;
	public static final byte CODE_PAGE_PC1119_LITHUANIAN = 43;
	public static final byte CODE_PAGE_PC1125_UKRAINIAN = 44;
	public static final byte CODE_PAGE_WPC1250_EURO = 45;
	public static final byte CODE_PAGE_WPC1251_CYRILLIC = 46;
	public static final byte CODE_PAGE_WPC1253_CREEK = 47;
	public static final byte CODE_PAGE_WPC1254_TURKISH = 48;
	public static final byte CODE_PAGE_WPC1255_HEBREW = 49;
	public static final byte CODE_PAGE_WPC1256_ARABIC = 50;
	public static final byte CODE_PAGE_WPC1257_BALTIC = 51;
	public static final byte CODE_PAGE_WPC1258_VIETNAMESE = 52;
	public static final byte CODE_PAGE_KZ1048_KAZAKHSTAN= 53;

	/**
	 * BarCode Constants
	 */
	public static final int BAR_CODE_UPC_A = 65;
	public static final int BAR_CODE_UPC_E = 66;
	public static final int BAR_CODE_EAN13 = 67;
	public static final int BAR_CODE_EAN8 = 68;
	public static final int BAR_CODE_CODE39 = 69;
	public static final int BAR_CODE_ITF = 70;
	public static final int BAR_CODE_CODABAR = 71;
	public static final int BAR_CODE_CODE93 = 72;
        public static final int BAR_CODE_CODE128 = 73;
	
	/**
	 * HRI position values 0 to 3, passed unchanged to BarCodeManager.get1DBarCode as
	 * characterPosition.
	 */
	public static final int HRI_CHARACTER_NOT_PRINTED = 000;
	public static final int HRI_CHARACTERS_ABOVE_BAR_CODE = 001;
	public static final int HRI_CHARACTERS_BELOW_BAR_CODE = 002;
	public static final int HRI_CHARACTERS_ABOVE_AND_BELOW_BAR_CODE = 003;
	
	/**
	 * QR Code Constants
	 */
	public static final int QR_CODE_MODEL1 = 49;
	public static final int QR_CODE_MODEL2 = 50;
	public static final int QR_CODE_ERROR_CORRECTION_LEVEL_L = 48;
	public static final int QR_CODE_ERROR_CORRECTION_LEVEL_M = 49;
	public static final int QR_CODE_ERROR_CORRECTION_LEVEL_Q = 50;
	public static final int QR_CODE_ERROR_CORRECTION_LEVEL_H = 51;
	
	/**
	 * Maxi Code Constants
	 */
	public static final int MAXI_CODE_MODE2 = 50;
	public static final int MAXI_CODE_MODE3 = 51;
	public static final int MAXI_CODE_MODE4 = 52;
	
	
	/**
	 * getPrinterId hands one of these id type selectors to the service as the int argument of
	 * PROCESS_GET_PRINTER_ID.
	 */
	public static final int PRINTER_ID_MODEL_ID = 001;
	public static final int PRINTER_ID_TYPE_ID = 002;
	public static final int PRINTER_ID_FEATURE_ID = 003;
	public static final int PRINTER_ID_FIRMWARE_VERSION = 65;
	public static final int PRINTER_ID_MANUFACTURER = 66;
	public static final int PRINTER_ID_PRINTER_MODEL = 67;
	public static final int PRINTER_ID_CODE_PAGE = 69;
	public static final int PRINTER_ID_PRODUCT_SERIAL = 68;
	
	/********* Printer Operating Status Information Constants *********/
	/* Printer Operation and Error Status*/
	
	public enum Status{
		/**
		 * Each constant carries a power-of-two value, but the is_ accessors read PrinterStatus by
		 * ordinal(), so the bit index is the position in this list. BIT_PAPERNOTPRESENT holds
		 * 16384, bit 14 of the value, yet is read from bit 13, and BIT_PAPER_OUT is bit 18.
		 * Reordering or inserting a constant moves every later bit.
		 */
		BIT_DRAWER_OUT_PIN(1L),		    	// 0
		BIT_OFFLINE(2L),		            	// 1
		BIT_WAITING(4L),		            	// 2
		BIT_FEDBUTTON(8L),		        	// 3
		BIT_COVER_OPPEN(16L),      			// 4
		BIT_PAPERFEED_BY_BUTTON(32L), 		// 5
		BIT_STOP_BY_PAPEREND(64L), 		// 6
		BIT_HAS_ERROR(128L),    		// 7
		BIT_HAS_RECOVERABLE_ERROR(256L), 		// 8
		BIT_AUTOCUTTER_ERROR(512L),    		// 9
		BIT_UNRECOVERABLE_ERROR(1024L), 		// 10
		BIT_AUTO_RECOVERABLE_ERROR(2048L), 		// 11
		BIT_ROLLPAPER_NEAR_END(4096L),			// 12
		BIT_PAPERNOTPRESENT(16384L),			// 13
		BIT_KIOSK_END1(65536L),    			// 14
		BIT_KIOSK_END2(131072L), 			// 15
		BIT_KIOSK_END3(262144L),  			// 16
		BIT_KIOSK_END4(524288L),  			// 17
		                             
		BIT_PAPER_OUT(1048576L),                  // 18
		BIT_END(2097152L);
		
		private final long value;
		
		Status(long value) {
			
	        this.value = value;
	    }
	}
	/**
	 * Several of these values overlap. STATUS_PAPER_NEAR_END 0xC is the union of STATUS_COVER_OPEN
	 * 0x4 and STATUS_PAPER_FED 0x8, and STATUS_PAPER_NOT_PRESENT 0x60 is the union of 0x20 and
	 * 0x40. A test with == therefore gives a different answer from a test with &.
	 */
	public final static  int STATUS_NORMAL=0;
	public final static  int STATUS_COVER_OPEN=0x4;
	public final static  int STATUS_PAPER_FED=0x8;
	public final static  int STATUS_PRINTING_STOPPED=0x20;
	public final static  int STATUS_ERROR_OCCURRED=0x40;
	public final static  int STATUS_PAPER_NEAR_END=0xC;
	public final static  int STATUS_PAPER_NOT_PRESENT=0x60;
	
	
	
	 /************************************************
	  * Current Printer Status, indexed by Status ordinal
	  ************************************************/
	
     public static BitSet PrinterStatus= new BitSet(32);
     
     
	 /************************************************
	  * Printer Operation and Error Status Masks
	  ************************************************
	   */
	  public final static  int STATUS_TPH_OVER_HEATING=0x4;

	  /**
	   * STATUS_SMPS_MODE 0x40 and STATUS_BATTERY_LOW_VOLTAGE 0x20 are single bits. The battery
	   * levels 0x30 to 0x33 are consecutive values rather than separate bits.
	   */
	  public final static  int STATUS_SMPS_MODE=0x40;
	  public final static  int STATUS_BATTERY_LOW_VOLTAGE=0x20;
	  public final static  int STATUS_BATTERY_FULL=0x30;
	  public final static  int STATUS_BATTERY_HIGH=0x31;
	  public final static  int STATUS_BATTERY_MIDDLE=0x32;
	  public final static  int STATUS_BATTERY_LOW=0x33;
	  
	  
	/**
	 * Other Constants
	 */
	public static final int BITMAP_WIDTH_FULL = -1;
    public static final int BITMAP_WIDTH_NONE = 0;
    /**
     * Upper bound for the raw data accepted by printBitmap(byte[], ...). A larger array posts
     * MESSAGE_ERROR_NV_MEMORY_CAPACITY and nothing is sent.
     */
    private static final int MAX_BITMAP_SIZE = 196480;
    /**
     * Target box that printDotMatrixBitmap(String, ...) passes to calculateInSampleSize, where the
     * image width is counted double.
     */
    private static final int MAX_BITMAP_WIDTH = 640;
    private static final int MAX_BITMAP_HEIGHT = 1662;
    /**
     * Largest converted image data that defineNvImage will send. Anything larger posts
     * MESSAGE_ERROR_NV_MEMORY_CAPACITY and no definition is sent.
     */
    private static final int MAX_NV_GRAPHIC_SIZE = 65535; 
    
    /**
	 * Automatic Status Back Constants
	 */
	public static final int AUTO_STATUS_OFF_LINE = 010;
    public static final int AUTO_STATUS_COVER_OPEN = 040;
    public static final int AUTO_STATUS_PAPER_FED = 0100;
    public static final int AUTO_STATUS_UNRECOVERABLE_ERROR = 002;
    public static final int AUTO_STATUS_AUTO_RECOVERABLE_ERROR = 004;
    public static final int AUTO_STATUS_NO_PAPER = 014;
    
    public enum ASBv1{    	
    	/**
    	 * The three ASB enums are independent bit-mask lists, so the same value, such as 1<<2,
    	 * appears in more than one. Version 1 uses bits 2, 3, 5 and 6, version 2 uses bits 0 to 3,
    	 * 5 and 6, and version 3 uses bits 0 to 3.
    	 */
    	BIT_ASB_DRAWER_OUT_PIN(1<<2),
		BIT_ASB_OFFLINE(1<<3),		            
		BIT_ASB_COVEROPEN(1<<5),      			           
		BIT_ASB_PAPERFEED_BY_BUTTON(1<<6);
		
		private final int value;
		
		ASBv1(int value) {
			
	        this.value = value;
	    }
    }
    
    public enum ASBv2{    	
    	BIT_ASB_WAITING(1),		            	
		BIT_ASB_PAPERBUTTON_PUSHED(1<<1),		        	
		BIT_ASB_HAS_RECOVERABLE_ERROR(1<<2), 		    
		BIT_ASB_AUTOCUTTER_ERROR(1<<3),
		BIT_ASB_UNRECOVERABLE_ERROR(1<<5),
		BIT_ASB_AUTO_RECOVERABLE_ERROR(1<<6);
		
		private final int value;
		
		ASBv2(int value) {			
	        this.value = value;
	    }
    }
    
    
    public enum ASBv3{    	
    	BIT_ASB_ROLLPAPER_NEAR_END1(1),		        		     	
		BIT_ASB_ROLLPAPER_NEAR_END2(1<<1),				
    	BIT_ASB_PAPERNOTPRESENT1(1<<2), 			        		
		BIT_ASB_PAPERNOTPRESENT2(1<<3);
		
		private final int value;
		
		ASBv3(int value) {			
	        this.value = value;
	    }
    }
    
	
    
    /**
	 * Image Printing Constants
	 */
    public static final int DIRECTION_0_DEGREE_ROTATION = 000;
    public static final int DIRECTION_90_DEGREE_ROTATION = 001;
    public static final int DIRECTION_180_DEGREE_ROTATION = 002;
    public static final int DIRECTION_270_DEGREE_ROTATION = 003;
    
    /**
  	 * Drawer Connector Pin Number Constants
  	 */
    public static final int DRAWER_CONNECTOR_PIN2 = 0x0;
	public static final int DRAWER_CONNECTOR_PIN5 = 0x1;
    
	
	/*! 
	 * Process codes passed to ServiceManager.executeCommand
	 */
	public static final int PROCESS_NONE                             = 0x00;
	/**
	 * The calling method chooses the argument that goes with each code. For example, getStatus
	 * sends PROCESS_GET_PRINTER_STATUS with the int 1, and defineNvImage sends
	 * PROCESS_DEFINE_NV_IMAGE with the full command array.
	 */
	public static final int PROCESS_RESPONSE   							          = 0x01;
	public static final int PROCESS_GET_PRINTER_ID	 				 = 0x05;
	public static final int PROCESS_AUTO_STATUS_BACK  			     = 0x06;
	public static final int PROCESS_GET_TPH_THEMISTOR_STATUS  	 	 = 0x07;

	public static final int PROCESS_GET_POWER_MODE 				 	 = 0x08;
	public static final int PROCESS_EXECUTE_DIRECT_IO                = 0x09;
	public static final int PROCESS_SET_SINGLE_BYTE_FONT 	         = 0x0A;
	public static final int PROCESS_SET_DOUBLE_BYTE_FONT		         = 0x0B;
	public static final int PROCESS_GET_DOUBLE_BYTE_FONT 		     = 0x0D;
	public static final int PROCESS_GET_PRINT_SPEED 				 = 0x0E;
	public static final int PROCESS_SET_PRINT_SPEED   				 = 0x0F;	
	public static final int PROCESS_GET_PRINT_DENSITY 		     	 = 0x10;
	public static final int PROCESS_SET_PRINT_DENSITY   		     = 0x11;
	public static final int PROCESS_GET_NV_IMAGE_KEY_CODES      	 = 0x12;
	public static final int PROCESS_DEFINE_NV_IMAGE 	         	 = 0x13;
	public static final int PROCESS_REMOVE_NV_IMAGE 	        	 = 0x14;
	public static final int PROCESS_UPDATE_FIRMWARE  		         = 0x15;
	public static final int PROCESS_CONNECTED					     = 0x16;
	public static final int PROCESS_MSR_TRACK					     = 0x17;
	public static final int PROCESS_GET_POWER_SAVING_MODE			 = 0x18;
	public static final int PROCESS_GET_BATTERY_VOLTAGE_STATUS		 = 0x19;
	public static final int PROCESS_GET_BS_CODE_PAGE   		         = 0x1A;
	public static final int PROCESS_SET_BS_CODE_PAGE_START   		 = 0x1B;
	public static final int PROCESS_SET_BS_CODE_PAGE   		         = 0x1C;
	public static final int PROCESS_GET_BATTERY_STATUS 	     		 = 0x1D;
	public static final int PROCESS_GET_MSR_MODE 	         		 = 0x1E;
	public static final int PROCESS_GET_RECEIVE_BUFFER_DATA_SIZE	 = 0x1F;	
	public static final int PROCESS_KICK_OUT_CASH_DRAWER	 		 = 0x20;
	
	public static final int PROCESS_SMART_CARD_POWER_DOWN			 = 0x21;
	public static final int PROCESS_SMART_CARD_POWER_UP				 = 0x22;
	public static final int PROCESS_SMART_CARD_EXCHANGE_APDU		 = 0x23;
	public static final int PROCESS_SMART_CARD_CHANGE_MODE			 = 0x24;
	public static final int PROCESS_SMART_CARD_STATUS				 = 0x25;
	public static final int PROCESS_SMART_CARD_SELECT				 = 0x26;
	public static final int PROCESS_GET_PRINTER_STATUS				 = 0x27;
	public static final int PROCESS_GET_OFFLINE_STATUS				 = 0x28;
	public static final int PROCESS_GET_ERROR_STATUS                 = 0x29;
	public static final int PROCESS_GET_PAPER_ROLL_SENSOR_STATUS     = 0x2A;
	public static final int PROCESS_GET_KIOSK_STATUS 				 = 0x2B;
	public static final int PROCESS_GET_MAXWIDTH_STATUS 				 = 0x2C;	
	// get the vendor's default code page number and character set number
    public static final int PROCESS_GET_DEFAULT_CODE_PAGE            = 0x2D;
    public static final int PROCESS_GET_DEFAULT_CHAR_SET             = 0x2E;
	public static final int PROCESS_GET_SDK_MAKER				 	= 0x5A;
	public static final int PROCESS_TIMEOUT_TEST					 = 0x5B;
	
	
	/**
	 * Receives the error and result messages posted by this class; every one carries hashCode() as
	 * obj.
	 */
	private Handler mApplicationHandler;
	/**
	 * Sends every command and owns the connection. shutDown() sets it to null, after which any
	 * method that uses it throws NullPointerException.
	 */
	private ServiceManager mServiceManager;
	/**
	 * True after setPageMode. While it is true, printQrCode leaves out its alignment prefix. While
	 * it is false, setPrintArea and setAbsoluteVerticalPrintPosition send nothing. setStandardMode
	 * and formFeed clear it, and SP_SetPageMode and SP_PrintPageMode never touch it.
	 */
	private boolean mIsPageMode;
	private ConnectivityManager mConnectivityManager;
	
	  /**
     * create printer.
     *
     * @param context : The Activity Context.
     * @param handler : The Handler that will receive messages from the
     *                  printer and invoke the callback.
     * @param looper : The Looper used by the printer service.
     */
    public TeltaTo(Context context, Handler handler, Looper looper) {
        if (D) Log.i(TAG, "+++ Wp PRINTER +++");
        mApplicationHandler = handler;
        // The instance's hashCode() becomes the ServiceManager id, the same value posted as obj in
        // the error messages from this class.
        mServiceManager = new ServiceManager(hashCode(), context, handler, looper);
    }

   
    /**
     * Find printers that support Bluetooth Protocol.
     */	
    
    public void findBluetoothPrinters() {
        if (D) Log.i(TAG, "++ findBluetoothPrinters() ++");
        mServiceManager.findBluetoothPrinters();
        // Setting the shared transport here is what lets a later Net_connect or Net_disconnect
        // tell whether it should act; a Bluetooth search switches both of them off.
        Device_type=TYPE_BLUETOOTH;
    }

    /**
     * connect to printer that support Bluetooth Protocol.
     *
     * @param address : Printer's Bluetooth address.
     */
    public void connect(String address) {
        if (D) Log.i(TAG, "++ connect(" + address + ") ++");
        // Delegates with useSecure false, so this overload is the insecure form of
        // connect(address, useSecure).
        mServiceManager.connect(address, false);
    }

    /**
     * connect to printer that support Bluetooth Protocol.
     *
     * @param address : Printer's Bluetooth address.
     * @param useSecure : Socket Security type - Secure (true) , Insecure (false)
     */
    public void connect(String address, boolean useSecure) {
        if (D) Log.i(TAG, "++ connect(" + address + ", " + useSecure + ") ++");
        mServiceManager.connect(address, useSecure);
    }
    
    /**
     * connect to printer that support network protocol.
     */       
    public void connect(String ipAddr, int port, int timeout) {
        if (D) Log.i(TAG, "++ connect(" + ipAddr + ", " + port + ", " + timeout + ") ++");
        mServiceManager.connect(ipAddr, port, timeout);
    }
    
    /**
     * connect to printer that support network protocol.
     */ 
    public void connect() {

        if (D) Log.i(TAG, "++ connect() ++");

        mServiceManager.connect();
    }

    
    /**
     * Returns true on both paths. Tcp_connect is called only while Device_type is TYPE_TCP, which
     * findNetworkPrinters sets, and its outcome does not change the returned value.
     */
    public  boolean Net_connect(String ipAddr, int port, int timeout) {
        if (Device_type !=TYPE_TCP) {
        	return true;
        }    
        		
        mServiceManager.Tcp_connect(ipAddr, port, timeout);
        return true;
    }
    
    
    /**
     * Does nothing unless Device_type is TYPE_TCP; other transports are closed through
     * disconnect().
     */
    public void Net_disconnect() {
        if (Device_type !=TYPE_TCP ) return;
        if (D) Log.i(TAG, "++ disconnect() ++");
        mServiceManager.Tcp_disconnect();
    }
    
    
    
	public void findUsbPrinters() {
        if (D) Log.i(TAG, "++ findUsbPrinters() ++");
        mServiceManager.findUsbPrinters();
        Device_type =TYPE_USB;
    }
    
	

    public void connect(UsbDevice aUsbDev) {
        if (D) Log.i(TAG, "++ connect(" + aUsbDev + ") ++");
        mServiceManager.connect(aUsbDev);
        Device_type =TYPE_USB;
    }
    
    
    public void findUsbPrintersBySerial() {
        if (D) Log.i(TAG, "++ findUsbPrintersBySerial() ++");
        mServiceManager.findUsbPrintersBySerial();
        Device_type =TYPE_USB;
    }
    
    public void connectUsb(String usbSerial) {
        if (D) Log.i(TAG, "++ connect(" + usbSerial + ") ++");
        mServiceManager.connectUsb(usbSerial);
        Device_type =TYPE_USB;
    }
    
    /**
     * Find printers that support network socket protocol.
     */ 
    public void findNetworkPrinters(String ipAddr, int port, int timeout) {
        // Unlike the other find methods this logs nothing. Setting TYPE_TCP afterwards is what
        // makes Net_connect and Net_disconnect take effect.
        mServiceManager.findNetworkPrinters(ipAddr, port, timeout);
        Device_type =TYPE_TCP;
    }


    /**
     * disconnect from printer.
     */
    public void disconnect() {
        if (D) Log.i(TAG, "++ disconnect() ++");
        mServiceManager.disconnect();
    }
    
    public void disconnect(Intent intent) {
        if (D) Log.i(TAG, "++ disconnect(Intent) ++");
    	// getParcelableExtra yields null when the intent carries no USB device, so the vendor id
    	// falls back to 0 and the check below fails.
    	UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    	int vid = device != null ? device.getVendorId() : 0;
    	// Only a device whose vendor id is VID1 or VID2 closes the connection. A detach broadcast
    	// for any other USB device leaves the printer connected.
    	if (device != null && (vid  == VID1 || vid == VID2)) {
        	if (D) Log.d(TAG, "DEATTACHED-" + device);
            mServiceManager.disconnect();
    	}
    }

    /**
     * disconnect USB connection from printer.
     */
    public void ReleaseUSB() {
        if (D) Log.i(TAG, "++ Release USB connection");
    	byte[] commandByte = Command.USB_DISCONNECT;
        // Command.USB_DISCONNECT is copied into a new array, so executeCommand receives its own
        // buffer rather than that array itself. No response is awaited, and no connection check
        // comes first.
        ByteBuffer command = ByteBuffer.allocate(commandByte.length);
        command.put(commandByte);
        mServiceManager.executeCommand(command.array(), false);
	}
    
    /**
     * shutdown printer service.
     */
    public void shutDown() {
        if (D) Log.i(TAG, "++ shutDown() ++");
        // disconnect() has to run while mServiceManager is still set. Afterwards it is null, so
        // this instance cannot be used again; create a new TeltaTo instead.
        disconnect();
        mServiceManager.shutDown();
        mServiceManager = null;
    }


   
	/********************* Printer Query Methods *********************/

	/**
     * request current printer status.
     */
    public void getStatus() {
        if (D) Log.i(TAG, "++ getStatus() ++");
        // Unlike most methods here, getStatus and the battery, thermistor and power queries below
        // skip the is_connected() check and hand their PROCESS_ code straight to the service.
        mServiceManager.executeCommand(PROCESS_GET_PRINTER_STATUS, 1);
    }
    
    /**
     * Get USB Serial number.
     */    
    public String getUsbSerial() {
        if (D) Log.i(TAG, "++ getUsbSerial() ++");
        return mServiceManager.getUsbSerial();
    }
    
    /**
     * Get Bluetooth MAC Address.
     */    
    public String getMacAddress() {
        if (D) Log.i(TAG, "++ getMacAddress() ++");
        return mServiceManager.getMacAddress();
    }  
    
    
    /**
     * request battery status.
     */
    public void getBatteryStatus() {
        if (D) Log.i(TAG, "++ getBatteryStatus() ++");
        mServiceManager.executeCommand(PROCESS_GET_BATTERY_STATUS, 0);
    }		    
	
	
	/**
     * request thermistor status
     */
    public void getTphThermistorStatus() {
        if (D) Log.i(TAG, "++ getTphThermistorStatus() ++");
        mServiceManager.executeCommand(PROCESS_GET_TPH_THEMISTOR_STATUS, 0);
    }
    
        

    /**
     * Check power mode status
     */
    public void getPowerMode() {
        if (D) Log.i(TAG, "++ getPowerMode() ++");
        mServiceManager.executeCommand(PROCESS_GET_POWER_MODE, 0);
    }
    
    

    /**
     * request battery voltage status.
     */
    public void getBatteryVoltageStatus() {
        if (D) Log.i(TAG, "++ getBatteryVoltageStatus() ++");
        mServiceManager.executeCommand(PROCESS_GET_BATTERY_VOLTAGE_STATUS, 0);
    }


    /********************* Printing Methods *********************/

    /**
     * initialize the printer.
     */
    public void initialize() {
        if (D) Log.i(TAG, "++ initialize() ++");
        // Sent without a connection check and without waiting for a response.
        mServiceManager.executeCommand(Command.INITIALIZATION, false);
    }

    /**
     * execute direct input and output.
     *
     * @param binaryData : The command data.
     * @param isRecive : response flag.
     */
    public void executeDirectIo(byte[] binaryData, boolean isRecive) 
    {
        // Nothing is sent while disconnected or when binaryData is null or empty. With isRecive
        // true, the data goes through PROCESS_EXECUTE_DIRECT_IO so the service can deliver the
        // reply. Otherwise it is written as a plain command.
        if (is_connected()) {

            if (D) Log.i(TAG, "++ directIo(" + binaryData + ", " + isRecive + ") ++");
            if (binaryData == null || binaryData.length == 0) {
                return;
            }
            // DLE EOT status polling command
            if (binaryData.length == 15 && binaryData[0] == 0x10 && binaryData[1] == 0x04)
            Prnstatus_step=5;

            if (isRecive == true) {
                mServiceManager.executeCommand(PROCESS_EXECUTE_DIRECT_IO, binaryData);
            }
            else {
                mServiceManager.executeCommand(binaryData, false);
            }
        }
    }

    
    /** 
     * print a text on selected printer.
     *
     * @param text : Text to print.
     * @param alignment : Text Alignment
     * @param attribute : Text formatting - Reversed, Emphasized, Underlined, Font A, Font B, Font C
     * @param size : Character size
     * @param isRecive : response flag.
     */
    public void printText(String text, int alignment, int attribute, int size, boolean isRecive) {
        if (is_connected()) {
            if (D) Log.i(TAG, "++ printText(" + text + ", " + alignment + ", " + attribute + ", " + size + ", " + isRecive + ") ++");
            if (text == null) return;
            
            // check whether reverse order is set
            if ((attribute & TEXT_ATTRIBUTE_REVERSE_ORDER) == TEXT_ATTRIBUTE_REVERSE_ORDER) {
            	// Reversal is applied to the Java string before encoding. The characters reach the
            	// printer in reverse order while every formatting command stays the same.
            	text = new StringBuffer(text).reverse().toString();            	
            	if (D) Log.i(TAG, "reverse order: " + text); 
            }  
            

            // Encodes with the static code page last passed to SelectCodePage, which is 0 until
            // then, not with any value the printer reports.
            byte[] data = CodePageManager.getBytes(text, getPrinterCodePage());
            // The size is summed from the left, font A and "off" variants. Every alternative
            // chosen below (center, right, fonts B and C, the underline, emphasis and reverse "on"
            // variants) must have the same length, or ByteBuffer.put overflows or trailing zero
            // bytes are sent. The two single 1s are the size byte and the feed count.
            int commandLength = Command.ALIGNMENT_LEFT.length +
            					Command.DEVICE_FONT_A.length +
            					Command.UNDERLINE_OFF.length +
            					Command.EMPHASIZED_OFF.length +
            					Command.REVERSE_OFF.length +
            					Command.CHARACTER_SIZE.length +
            					1 +
            					Command.PRINT_AND_FEED_PAPERN.length +
            					1 +
            					data.length;
            ByteBuffer command = ByteBuffer.allocate(commandLength);
            
            

            // set text alignment
            if (alignment == ALIGNMENT_CENTER) {
            	command.put(Command.ALIGNMENT_CENTER);
            }
            else if (alignment == ALIGNMENT_RIGHT) {
            	command.put(Command.ALIGNMENT_RIGHT); 
            }
            else {
            	command.put(Command.ALIGNMENT_LEFT);
            }
 
            // set device font
            if ((attribute & TEXT_ATTRIBUTE_FONT_B) == TEXT_ATTRIBUTE_FONT_B) {
                command.put(Command.DEVICE_FONT_B);
            }
            else if ((attribute & TEXT_ATTRIBUTE_FONT_C) == TEXT_ATTRIBUTE_FONT_C) { 
                command.put(Command.DEVICE_FONT_C);
            }
            else {                   
                command.put(Command.DEVICE_FONT_A);
            }            

            // set underline
            if ((attribute & TEXT_ATTRIBUTE_UNDERLINE1) == TEXT_ATTRIBUTE_UNDERLINE1) {
               command.put(Command.UNDERLINE_1DOT_THICK);
            }
            else if ((attribute & TEXT_ATTRIBUTE_UNDERLINE2) == TEXT_ATTRIBUTE_UNDERLINE2) { 
                command.put(Command.UNDERLINE_2DOT_THICK);
            }
            else {
                command.put(Command.UNDERLINE_OFF);
            }
            
            // set emphasized
            if ((attribute & TEXT_ATTRIBUTE_EMPHASIZED) == TEXT_ATTRIBUTE_EMPHASIZED) {
                command.put(Command.EMPHASIZED_ON);
            }
            else {
                command.put(Command.EMPHASIZED_OFF);
            }

            // set reverse
            if ((attribute & TEXT_ATTRIBUTE_REVERSE) == TEXT_ATTRIBUTE_REVERSE) { 
                command.put(Command.REVERSE_ON);
            }
            else {
                command.put(Command.REVERSE_OFF);
            }

            // set character size
            command.put(Command.CHARACTER_SIZE);
            // size is sent as one byte, with the horizontal factor in the high nibble and the
            // vertical one in the low nibble; 0x11 doubles both width and height.
            command.put((byte) size);

            // print text
            command.put(data);
            // The text is followed by PRINT_AND_FEED_PAPERN with a count of 1, so each call prints
            // its line and feeds one line.
            command.put(Command.PRINT_AND_FEED_PAPERN);
            command.put((byte)1);
            mServiceManager.executeCommand(command.array(), isRecive);
        }
    }
    
	/**
	 * Writes the same alignment and attribute prefix as printText, but into a growing
	 * ByteArrayOutputStream, so no length has to be computed up front. The text then goes as raw
	 * 16-bit code units after PRN_UNITCODE_THAI_STRING instead of being encoded with the code
	 * page.
	 */
	public void printText_THAI(String text, int alignment, int attribute, int size, boolean isRecive)
	{

		if (is_connected()) {
			if (D)
				Log.i(TAG, "++ printText(" + text + ", " + attribute + ", " + size + ", " + isRecive + ") ++");
			if (text == null)
				return;

			// check whether reverse order is set
			if ((attribute & TEXT_ATTRIBUTE_REVERSE_ORDER) == TEXT_ATTRIBUTE_REVERSE_ORDER) {
				text = new StringBuffer(text).reverse().toString();
				if (D)
					Log.i(TAG, "reverse order: " + text);
			}

			// Here size is one factor applied to both nibbles: 0 gives 0x00 and 2 gives 2 * 16 + 2
			// = 0x22. Do not pass TEXT_SIZE_HORIZONTAL values here, since they would be multiplied
			// again.
			byte char_size = (byte) (size * 16 + size);

			ByteArrayOutputStream TxBuf = new ByteArrayOutputStream();

			try {

				if (alignment == ALIGNMENT_CENTER) {
					TxBuf.write(Command.ALIGNMENT_CENTER);
				} else if (alignment == ALIGNMENT_RIGHT) {
					TxBuf.write(Command.ALIGNMENT_RIGHT);
				} else {
					TxBuf.write(Command.ALIGNMENT_LEFT);
				}

				// set device font
				if ((attribute & TEXT_ATTRIBUTE_FONT_B) == TEXT_ATTRIBUTE_FONT_B) {
					TxBuf.write(Command.DEVICE_FONT_B);
				} else if ((attribute & TEXT_ATTRIBUTE_FONT_C) == TEXT_ATTRIBUTE_FONT_C) {
					TxBuf.write(Command.DEVICE_FONT_C);
				} else {
					TxBuf.write(Command.DEVICE_FONT_A);
				}
				// set underline
				if ((attribute & TEXT_ATTRIBUTE_UNDERLINE1) == TEXT_ATTRIBUTE_UNDERLINE1) {
					TxBuf.write(Command.UNDERLINE_1DOT_THICK);
				} else if ((attribute & TEXT_ATTRIBUTE_UNDERLINE2) == TEXT_ATTRIBUTE_UNDERLINE2) {
					TxBuf.write(Command.UNDERLINE_2DOT_THICK);
				} else {
					TxBuf.write(Command.UNDERLINE_OFF);
				}
				// set emphasized
				if ((attribute & TEXT_ATTRIBUTE_EMPHASIZED) == TEXT_ATTRIBUTE_EMPHASIZED) {
					TxBuf.write(Command.EMPHASIZED_ON);
				} else {
					TxBuf.write(Command.EMPHASIZED_OFF);
				}

				// set reverse
				if ((attribute & TEXT_ATTRIBUTE_REVERSE) == TEXT_ATTRIBUTE_REVERSE) {
					TxBuf.write(Command.REVERSE_ON);
				} else {
					TxBuf.write(Command.REVERSE_OFF);
				}

				// set character size
				TxBuf.write(Command.CHARACTER_SIZE);
				TxBuf.write(char_size);

				char[] newbuf;
				newbuf = text.toCharArray();
				// Two bytes per char, low byte first. A char 0x1234 becomes 0x34, 0x12, so a
				// three-char string gives buf_len 6.
				int buf_len=newbuf.length*2;
				byte[] chr_buf= new byte[buf_len]; // UTF-16LE characters
				
				 for (int i1 = 0; i1 < newbuf.length; i1++) {
					 chr_buf[i1 * 2]      = (byte) newbuf[i1];
					 chr_buf[i1 * 2 + 1]  = (byte) (newbuf[i1] >> 8);
				 }
				TxBuf.write(Command.PRN_UNITCODE_THAI_STRING); // command to print a Unicode Thai string
	             
				// The byte count follows the command as a 16-bit little-endian value: 300 bytes
				// are sent as 0x2C, 0x01.
				TxBuf.write((byte) buf_len );  //Lsb of len
	            TxBuf.write((byte) (buf_len >>8));  //Msb of len
	            TxBuf.write(chr_buf);
	            mServiceManager.executeCommand(TxBuf.toByteArray(),isRecive);				
				
			} catch (IOException ie) {
				// ByteArrayOutputStream does not fail on write. The handler is needed only because
				// OutputStream.write(byte[]) declares IOException.
				ie.printStackTrace();
			}
		}
	}         
   
    // Lays Thai code page bytes out on three lines: upper marks, base characters, lower marks
    private byte[][] Unicode_to_THAI_Convert(String text, int attribute,int size)
   	{
        
    	
        // Works on code page bytes rather than Unicode chars, so the same text is laid out
        // differently when CodePageValue changes.
        byte[] inbuf = CodePageManager.getBytes(text, getPrinterCodePage());
        int token_cnt=0;
        byte buf_max;
        byte lines=3;
        byte chr_width;
        
        // Both branches set chr_width to size + 1; only the row capacity differs, 48 cells without
        // the font B bit and 64 with it. With size 1 and font A, each row holds 48 / 2 = 24 cells.
        if ((attribute & TEXT_ATTRIBUTE_FONT_B) == 0) {        		
            buf_max=48;
            chr_width=(byte) (size+1);
        }
        else {
            buf_max=64;
            chr_width=(byte) (size+1);
        }   
		
        // Cell c of row r is the byte printed at column c of line r. Every cell starts as 0x20 so
        // that unused positions print as spaces.
        byte buf[][] = new byte[lines][buf_max/chr_width];

        Arrays.fill(buf[0], (byte) 0x20);
        Arrays.fill(buf[1], (byte) 0x20);
        Arrays.fill(buf[2], (byte) 0x20);

        // token_cnt counts input bytes that did not take a column of their own, so i - token_cnt
        // is the column of the current base byte. Trace: a base byte at i = 3 lands in column 3,
        // and a mark at i = 4 raises token_cnt to 1 and also lands in column 3, on its own row.
        for (int i = 0; i < inbuf.length; i++) {
            byte data = inbuf[i];
            if ((i) > buf[0].length ) {
            	break;
            }
            if (data >= (byte) 0xA1) {
                if (data >= (byte) 0xD8 && data <= (byte) 0xDA) {
                    token_cnt++;
                    buf[2][i - token_cnt] = data;
                } else if (data==(byte) 0xD2) {
                	buf[1][i - token_cnt] = data;
                } else if(data==(byte) 0xD3) {
                	// 0xD3 fills two cells. On row 0, at the previous column, it stores 0xED if
                	// that cell is still blank, or 0x8C plus the offset from 0xE8 of the byte
                	// already there (0xE9 gives 0x8D). On row 1, at its own column, it stores
                	// 0xD2, because token_cnt is raised and then lowered again.
                	token_cnt++;
                	byte last_token= buf[0][(i - token_cnt)];
                    if(last_token ==(byte)0x20) {
                    	   buf[0][i - token_cnt] = (byte)(0xED);
                    }
                    else {
                        byte idx =(byte)( last_token - (byte) 0xE8);
                        buf[0][i - token_cnt] = (byte)((byte)(0x8C)+idx);
                    }
                    token_cnt--;
                    buf[1][i - token_cnt] = (byte) 0xD2;
                    
                } else if (data >= (byte) 0xD1 && data <= (byte) 0xD7) {
                    token_cnt++;
                    buf[0][i - token_cnt] = data;
                } else if(data==(byte) 0xE7){
                    token_cnt++;
                    buf[0][i - token_cnt] = data;
                }else if (data >= (byte) 0xE8 && data <= (byte) 0xEE) {
                	// A byte from 0xE8 to 0xEE goes to the row-0 cell of the previous column. If
                	// that cell holds 0xD1, 0xD4, 0xD5, 0xD6 or 0xD7, the two are merged into one
                	// code, data - 0xE8 + offset; for example 0xE9 over 0xD4 gives 1 + 0x96 =
                	// 0x97. Otherwise the byte overwrites the cell as it is.
                	token_cnt++;
                	byte lasttoken= buf[0][(i - token_cnt)];
                	
                	  // combine a tone mark with the preceding upper vowel
                	  switch(lasttoken)
                      {
                      case (byte)0xD1:            	
                    	  byte offset=(byte) 0x92;
                    	  buf[0][i - token_cnt]= (byte)(data-(byte) 0xE8+offset);
                    	  break;
                      
                      case (byte)0xD4:
                    	  offset=(byte) 0x96;
                    	  buf[0][i - token_cnt]= (byte)(data-(byte) 0xE8+offset);
                    	  break;
                      case (byte)0xD5:
                    	  offset=(byte) 0x9B;
                    	  buf[0][i - token_cnt]= (byte)(data-(byte) 0xE8+offset);
                      	  break;
                      case (byte)0xD6:
                    	  offset=(byte) 0xDB;
                    	  buf[0][i - token_cnt]= (byte)(data-(byte) 0xE8+offset);
                    	  break;
                      case (byte)0xD7:
                    	  offset=(byte) 0xFB;
                    	  buf[0][i - token_cnt]= (byte)(data-(byte) 0xE8+offset);
                          break;
                      default:            	  
                    	  offset=(byte) data;
                    	  buf[0][i - token_cnt]= data;
                      	  break;
                      }
                } else {
                    buf[1][i - token_cnt] = data;
                }
            } else {
                // Spaces are not stored because the cells already hold 0x20. They still take a
                // column, since token_cnt is left unchanged.
                if (data != (byte) 0x20) {
                    buf[1][i - token_cnt] = data;
                }
            }
        }
        return buf;
    }

    
	/**
	 * Shapes the text with Unicode_to_Arabic_Convert, then sends it as printText_THAI does:
	 * UTF-16LE after PRN_UNITCODE_THAI_STRING with a length prefix. No alignment, font, underline,
	 * emphasis or reverse command is sent. attribute only decides whether the text is reversed,
	 * and size fills both nibbles of the size byte.
	 */
	public void printText_ARABIC(String text, int attribute, int size, boolean isRecive)
	{

		if (is_connected()) {
			if (D)
				Log.i(TAG, "++ printText(" + text + ", " + attribute + ", " + size + ", " + isRecive + ") ++");
			if (text == null)
				return;

			// check whether reverse order is set
			if ((attribute & TEXT_ATTRIBUTE_REVERSE_ORDER) == TEXT_ATTRIBUTE_REVERSE_ORDER) {
				text = new StringBuffer(text).reverse().toString();
				if (D)
					Log.i(TAG, "reverse order: " + text);
			}

			byte char_size = (byte) (size * 16 + size);

			char[] newbuf;
			// Shaping runs on the text after any reversal, so each character's neighbours are
			// taken in the reversed order.
			newbuf = Unicode_to_Arabic_Convert(text);

			ByteArrayOutputStream TxBuf = new ByteArrayOutputStream();

			try {

				String str0;
				// list the table entries of each input character
				char[][] tbl;
				tbl = new Uni_0600().Tbl;
				char[] inbuf = text.toCharArray();

				// A hex listing for the debug log: a header, one line per input character with its
				// code and, from 0x600 up, the four forms from its table row.
				str0 = "     ISO  Fin  Init Mid \n";
				TxBuf.write(str0.getBytes());

				for (int idx = 0; idx < inbuf.length; idx++) {

					str0 = String.format("%04X", (int) inbuf[idx]) + "=";
					TxBuf.write(str0.getBytes());

					if (inbuf[idx] < 0x600) {
						str0 = String.format("%04X", (int) inbuf[idx]) + '\n';
						TxBuf.write(str0.getBytes());
					} else {
						// A character at or above 0x600 without a table row lists only its code
						// and "=" with no newline, so the next entry continues on the same line.
						for (int i = 0; i < tbl.length; i++)
							if (tbl[i][0] == inbuf[idx]) {
								str0 = String.format("%04X", (int) tbl[i][1]) + ',' + String.format("%04X", (int) tbl[i][2]) + ',' + String.format("%04X", (int) tbl[i][3]) + ','
										+ String.format("%04X", (int) tbl[i][4]) + '\n';
								TxBuf.write(str0.getBytes());
							}
					}
				}

				if (D)
					Log.i(TAG, TxBuf.toString());
				// reset() throws away the hex listing, so only the bytes written after it reach
				// the printer. The listing is still built when D is false.
				TxBuf.reset();

				// Print result: the shaped codes as UTF-16LE, sent as printText_THAI sends its text
				StringBuilder shaped = new StringBuilder();
				for (int idx = 0; idx < newbuf.length; idx++) {
					// Zero slots (absorbed ligature halves, unmapped characters) are left out.
					if (newbuf[idx] != 0) {
						shaped.append(newbuf[idx]);
					}
				}
				// UTF-16LE gives two bytes per char, low byte first, the same layout
				// printText_THAI builds by hand. Three shaped chars give 6 bytes, and the length
				// is sent as 0x06, 0x00.
				byte[] chr_buf = shaped.toString().getBytes(StandardCharsets.UTF_16LE);
				TxBuf.write(Command.CHARACTER_SIZE);
				TxBuf.write(char_size);
				TxBuf.write(Command.PRN_UNITCODE_THAI_STRING);
				TxBuf.write((byte) chr_buf.length);
				TxBuf.write((byte) (chr_buf.length >> 8));
				TxBuf.write(chr_buf);
				// The newline follows the string data and is not counted in the length prefix.
				TxBuf.write("\n".getBytes());
				mServiceManager.executeCommand(TxBuf.toByteArray(), isRecive);
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}
	}
	// Converts Arabic characters to their contextual presentation forms
	private static char[] Unicode_to_Arabic_Convert(String text) {

		char[] inbuf = text.toCharArray();

		char[][] tbl;
		tbl = new Uni_0600().Tbl;

		// One slot per input char. A slot stays 0 when its char has no table row and lies outside
		// 0x20 to 0x7F, or when it is the second char of a merged pair.
		char[] newbuf = new char[inbuf.length];
		int idx_prev = 0;
		int idx_next = 0;

		// Column layout of a table row: 0 holds the input code, and 1 to 4 hold the isolated,
		// final, initial and medial codes. A 0 in a form column means that form does not exist,
		// and every choice below depends on such zero tests.
		final int INDEX_ISO = 1;
		final int INDEX_FINAL = 2;
		final int INDEX_INIT  = 3;
		final int INDEX_MID   = 4;

		for (int idx = 0; idx < inbuf.length; idx++) {

			// Each char is found by a linear search over all rows. The break after a form is
			// written ends the search, so only the first matching row is used.
			for (int i = 0; i < tbl.length; i++)
				if (tbl[i][0] == inbuf[idx]) {
					if (D) {
						String str0 = String.format("%04X", (int) tbl[i][0]);
						String str1 = String.format("%04X", (int) tbl[i][1]);
						String str2 = String.format("%04X", (int) tbl[i][2]);
						String str3 = String.format("%04X", (int) tbl[i][3]);
						String str4 = String.format("%04X", (int) tbl[i][4]);
						Log.i(TAG, "charset :" + str0 + "," + str1 + "," + str2 + "," + str3 + "," + str4);
					}

					// find the table entry of the next character
					idx_next = 0;
					for (int k = 0; k < tbl.length; k++) {
						if (idx < inbuf.length - 1) {
							if (tbl[k][0] == inbuf[idx + 1]) {
								idx_next = k;
								break;
							}
						}
					}

					// First char: the isolated form is used when the row lacks an initial or a
					// final form, and the initial form otherwise. The exception is 0x0644 followed
					// by 0x0622, 0x0623, 0x0625 or 0x0627, which becomes the single code 0xFEF5,
					// 0xFEF7, 0xFEF9 or 0xFEFB.
					if (idx == 0) {
						if (tbl[i][INDEX_INIT] == 0) {
							newbuf[idx] = tbl[i][INDEX_ISO];
							idx_prev = i;
							break;
						} else if (tbl[i][INDEX_FINAL] == 0) {
							newbuf[idx] = tbl[i][INDEX_ISO];
							idx_prev = i;
							break;
						} else {
							if (tbl[i][0] == 0x0644) {
								if (tbl[idx_next][0] == 0x0622) {
									newbuf[idx] = 0xFEF5;
									idx_prev = i;
									// Advancing idx makes the outer loop skip the second char of
									// the pair. Its slot stays 0, and printText_ARABIC leaves it
									// out.
									idx = idx + 1;
									break;
								}
								else if (tbl[idx_next][0] == 0x0623) {
									newbuf[idx] = 0xFEF7;
									idx_prev = i;
									idx = idx + 1;
									break;
								}
								else if (tbl[idx_next][0] == 0x0625) {
									newbuf[idx] = 0xFEF9;
									idx_prev = i;
									idx = idx + 1;
									break;
								}
								else if (tbl[idx_next][0] == 0x0627) {
									newbuf[idx] = 0xFEFB;
									idx_prev = i;
									idx = idx + 1;
									break;
								}
								else {
									newbuf[idx] = tbl[i][INDEX_INIT];
									idx_prev = i;
									break;
								}								
							}							
							else {
								newbuf[idx] = tbl[i][INDEX_INIT];
								idx_prev = i;
								break;
							}
						}
					}

					else if (idx == inbuf.length - 1) {
						// Last char: the final form is used when the previous row has an initial
						// form, and the isolated form otherwise. After an ASCII char idx_prev is
						// 0, so row 0 decides.
						if (tbl[idx_prev][INDEX_INIT] == 0) {
							newbuf[idx] = tbl[i][INDEX_ISO];
							idx_prev = i;
							break;
						} else {
							newbuf[idx] = tbl[i][INDEX_FINAL];
							idx_prev = i;
							break;
						}
					}

					else {
						// Middle char: the final form is used when this row has no initial form
						// but the previous one does.
						if (tbl[i][INDEX_INIT] == 0 && tbl[idx_prev][INDEX_INIT] != 0) {
							newbuf[idx] = tbl[i][INDEX_FINAL];
							idx_prev = i;
							break;
						} else if (tbl[idx_prev][INDEX_INIT] == 0 && tbl[idx_prev][INDEX_MID] == 0) {

							// The previous row has neither an initial nor a medial form. With no
							// next row the char stands isolated. After an ASCII char (previous
							// slot 0x20 to 0x7F) it takes its initial form only when both it and
							// the next char have initial forms.
							if (idx_next == 0) {
								newbuf[idx] = tbl[i][INDEX_ISO];
								idx_prev = i;
								break;
							} else if ((newbuf[idx - 1]) >= 0x20 && (newbuf[idx - 1] <= 0x7F)) {

								if (tbl[idx_next][INDEX_INIT] != 0 && tbl[i][INDEX_INIT] != 0) {
									newbuf[idx] = tbl[i][INDEX_INIT];
								} else {
									newbuf[idx] = tbl[i][INDEX_ISO];
								}
								idx_prev = i;
								break;
							} else {
								
								// The pair codes here match those used for the first char, and
								// idx_prev moves to the row of the absorbed char, so the following
								// char is shaped against that row.
								if (tbl[i][0] == 0x0644) {
									if (tbl[idx_next][0] == 0x0622) {
										newbuf[idx] = 0xFEF5;
										idx_prev = idx_next;
										idx = idx + 1;
										break;
									}
									else if (tbl[idx_next][0] == 0x0623) {
										newbuf[idx] = 0xFEF7;
										idx_prev = idx_next;
										idx = idx + 1;
										break;
									}
									else if (tbl[idx_next][0] == 0x0625) {
										newbuf[idx] = 0xFEF9;
										idx_prev = idx_next;
										idx = idx + 1;
										break;
									}
									else if (tbl[idx_next][0] == 0x0627) {
										newbuf[idx] = 0xFEFB;
										idx_prev = idx_next;
										idx = idx + 1;
										break;
									}
									else {
										newbuf[idx] = tbl[i][INDEX_INIT];
										idx_prev = i;
										break;
									}
								}
								else { 
									if (tbl[idx_prev][INDEX_INIT] == 0 && tbl[i][INDEX_INIT] != 0) {
										newbuf[idx] = tbl[i][INDEX_INIT];
										idx_prev = i;
										break;
									}
	
									else {
										// Fallback order: the isolated form when there is no
										// initial form, the initial form when there is no medial
										// form, and the medial form otherwise.
										if (tbl[i][INDEX_INIT] == 0) {
											newbuf[idx] = tbl[i][INDEX_ISO];
										}
										else { 
											if (tbl[i][INDEX_MID] == 0) {
												newbuf[idx] = tbl[i][INDEX_INIT];
											}
											else {
												newbuf[idx] = tbl[i][INDEX_MID];
											}	
										}
										idx_prev = i;
										break;
									}
								}
							}
						} else { 
							// The previous row has an initial or medial form. Pairs starting with
							// 0x0644 use the codes one higher, 0xFEF6, 0xFEF8, 0xFEFA and 0xFEFC.
							// Other chars take the medial form when the next row has a final form,
							// and the final form otherwise. When idx_next is 0, row 0's final
							// column decides.
							if (tbl[i][0] == 0x0644) {
								if (tbl[idx_next][0] == 0x0622) {
									newbuf[idx] = 0xFEF6;
									idx_prev = idx_next;
									idx = idx + 1;
									break;
								}
								else if (tbl[idx_next][0] == 0x0623) {
									newbuf[idx] = 0xFEF8;
									idx_prev = idx_next;
									idx = idx + 1;
									break;
								}
								else if (tbl[idx_next][0] == 0x0625) {
									newbuf[idx] = 0xFEFA;
									idx_prev = idx_next;
									idx = idx + 1;
									break;
								}
								else if (tbl[idx_next][0] == 0x0627) {
									newbuf[idx] = 0xFEFC;
									idx_prev = idx_next;
									idx = idx + 1;
									break;
								}
								else {
									newbuf[idx] = tbl[i][INDEX_MID];
									idx_prev = i;
									break;
								}								
							}							
							else {
								if (tbl[idx_next][INDEX_FINAL] != 0) {
									newbuf[idx] = tbl[i][INDEX_MID];
									idx_prev = i;
									break;
								} else {
									newbuf[idx] = tbl[i][INDEX_FINAL];
									idx_prev = i;
									break;
								}
							}
							
						}
					}
				}

			// Chars from 0x20 to 0x7F pass through unchanged and reset idx_prev to 0, so the next
			// Arabic char is shaped against row 0. The single & evaluates both sides, with the
			// same result as && here.
			if ((inbuf[idx]) >= 0x20 & (inbuf[idx] <= 0x7F)) {
				if (D) {
					String str0 = String.format("%04X", (int) inbuf[idx]);
					Log.i(TAG, "charset :" + str0);
				}
				newbuf[idx] = inbuf[idx];
				idx_prev = 0;
			}
		}

		if (D)
			for (int idx1 = 0; idx1 < inbuf.length; idx1++) {
				String str1 = String.format("%04X", (int) newbuf[idx1]);
				Log.i(TAG, "Unicode[" + idx1 + "]= " + str1);
			}
		return newbuf;
	}
	
    
    /**
     * print a text on a dot matrix printer.
     *
     * @param text : Text to print.
     * @param alignment : Text Alignment
     * @param attribute : Text formatting - Emphasized, Underlined, Font B
     * @param size : Character size
     * @param isRecive : response flag.
     */
    public void printDotMatrixText(String text, int alignment, int attribute, int size, boolean isRecive) {
        if (is_connected()) {
            if (D) Log.i(TAG, "++ printDotMatrixText(" + text + ", " + alignment + ", " + attribute + ", " + size + ", " + isRecive + ") ++");
            if (text == null) return;

            // Unlike printText, the code page comes from the ServiceManager rather than the static
            // value set by SelectCodePage, and no feed command follows the text.
            byte[] data = CodePageManager.getBytes(text, mServiceManager.getCodePage());
            int commandLength = Command.ALIGNMENT_LEFT.length + Command.PRINT_MODE.length + 1 + Command.UNDERLINE_OFF.length + Command.EMPHASIZED_OFF.length + data.length ;
            ByteBuffer command = ByteBuffer.allocate(commandLength);
            
            

            // set text alignment
            if (alignment == ALIGNMENT_CENTER) {
            	command.put(Command.ALIGNMENT_CENTER);
            }
            else if (alignment == ALIGNMENT_RIGHT) {
            	command.put(Command.ALIGNMENT_RIGHT); 
            }
            else {
            	command.put(Command.ALIGNMENT_LEFT);
            }
 
            // set device font
            byte functionByte = 0;
            if (((attribute & TEXT_ATTRIBUTE_FONT_B) == TEXT_ATTRIBUTE_FONT_B) ) {
                functionByte |= 01;
            }
            // set emphazied
            if (((attribute & TEXT_ATTRIBUTE_EMPHASIZED) == TEXT_ATTRIBUTE_EMPHASIZED)) {
                functionByte |= 010;
            }
            // set double wide
            if (((size & TEXT_SIZE_HORIZONTAL2) == TEXT_SIZE_HORIZONTAL2)) {
                functionByte |= 040;
            }
            // set double high
            if (((size & TEXT_SIZE_VERTICAL2) == TEXT_SIZE_VERTICAL2)) {
                functionByte |= 020;
            }
            
            command.put(Command.PRINT_MODE);
            command.put(functionByte);
            
            // set underline
            if ((attribute & TEXT_ATTRIBUTE_UNDERLINE1) == TEXT_ATTRIBUTE_UNDERLINE1) {
               command.put(Command.UNDERLINE_1DOT_THICK);
            }
            else if ((attribute & TEXT_ATTRIBUTE_UNDERLINE2) == TEXT_ATTRIBUTE_UNDERLINE2) { 
                command.put(Command.UNDERLINE_2DOT_THICK);
            }
            else {
                command.put(Command.UNDERLINE_OFF);
            }
            
            // reset the right-side character spacing
            command.put(Command.SETRIGHTSPACE_0);

            // print text
            command.put(data);
            mServiceManager.executeCommand(command.array(), isRecive);
        }
    }

    
    /**
     * print a 1D barcode.
     *
     * @param data : Text to print. To print the 1D barcode, enter data using standard 1D barcode values
     * @param barCodeSystem : Type of 1D barcode - see BarCode constants
     * @param alignment : barcode alignment
     * @param width : bar width.
     * @param height : bar height.
     * @param characterPosition : HRI character position - see HRI constants
     * @param isRecive : response flag.
     */
    public void print1dBarcode(String data, int barCodeSystem, int alignment, int width, int height, int characterPosition, boolean isRecive) {
        if (is_connected()) {
            if (D) Log.i(TAG, "++ print1dBarcode(" + data + ", " + barCodeSystem + ", " + alignment + ", " + width + ", " + height + ", " + characterPosition + ", " + isRecive + ") ++");
            // Null or empty data returns without sending anything or posting a message.
            if (data == null || data.length() == 0) return;

            switch(barCodeSystem) {
                case BAR_CODE_UPC_A:
                case BAR_CODE_UPC_E:
                case BAR_CODE_EAN13:
                case BAR_CODE_EAN8:
                case BAR_CODE_CODE39:
                case BAR_CODE_ITF:
                case BAR_CODE_CODABAR:
                case BAR_CODE_CODE93:
                case BAR_CODE_CODE128:    
                    // data.getBytes() uses the platform default charset. A null result from
                    // BarCodeManager posts MESSAGE_ERROR_INVALID_ARGUMENT and nothing is sent.
                    byte[] barCodeData = BarCodeManager.get1DBarCode(data.getBytes(), barCodeSystem, alignment, width, height, characterPosition);
                    if (barCodeData == null) {
                        mApplicationHandler.obtainMessage(MESSAGE_ERROR_INVALID_ARGUMENT, hashCode()).sendToTarget();
                        Log.i(TAG, "++ print1dBarcode_ data null");
                        return;
                    }

                    int commandLength = barCodeData.length; 
                    ByteBuffer command = ByteBuffer.allocate(commandLength);
                    command.put(barCodeData);
                    mServiceManager.executeCommand(command.array(), isRecive);

                    break;
            }
        }
    }

    /**
     * print a QR code with error correction level L.
     *
     * @param data : Text to print.
     * @param alignment : QR code alignment
     * @param model : Select the symbol model 1 or symbol model 2. 
     * @param size : Module size
     * @param isRecive : response flag.
     */
    public void printQrCode(String data, int alignment, int model, int size, boolean isRecive) {
        if (is_connected()) {
            if (D) Log.i(TAG, "++ printQrCode(" + data + ", " + alignment + ", " + model + ", " + size + ", " + isRecive + ") ++");
    		// Delegates with level L. The connection check is repeated inside the overload it
    		// calls.
    		printQrCode(data, alignment, model, size, QR_CODE_ERROR_CORRECTION_LEVEL_L,  isRecive);
        }
    }

    /**
     * print a QR code.
     *
     * @param data : Text to print.
     * @param alignment : QR code alignment
     * @param model : Select the symbol model 1 or symbol model 2. 
     * @param size : Module size
     * @param errorCorrectionLevel : Error correction level - see QR Code constants
     * @param isRecive : response flag.
     */
    public void printQrCode(String data, int alignment, int model, int size, int errorCorrectionLevel, boolean isRecive) {
        if (is_connected()) {
            if (D) Log.i(TAG, "++ printQrCode(" + data + ", " + alignment + ", " + model + ", " + size + ", " + errorCorrectionLevel + ", " + isRecive + ") ++");
            // data must not be null, because getBytes() runs before any check. Version 0 is
            // passed, and unlike the version overload, isOverFlow() is not consulted afterwards.
            byte[] out = BarCodeManager.getQrCode(data.getBytes(), model, size, errorCorrectionLevel, 0x0000);
            if (out == null) {
                mApplicationHandler.obtainMessage(MESSAGE_ERROR_INVALID_ARGUMENT, hashCode()).sendToTarget();
        		return;
            }

            // alignment is only sent outside page mode
            int commandLength = out.length;
            // Page mode is tracked only in mIsPageMode, so a printer switched with SP_SetPageMode
            // still receives the alignment prefix.
            if(!mIsPageMode){
                commandLength += Command.ALIGNMENT_LEFT.length;
            }
            ByteBuffer command = ByteBuffer.allocate(commandLength);

            // set text alignment
            if (!mIsPageMode){
                // default is placed before ALIGNMENT_LEFT, so any unknown alignment falls through
                // to left.
                switch (alignment) {
                    default:
                    case ALIGNMENT_LEFT:
                        command.put(Command.ALIGNMENT_LEFT);
                        break;
                    case ALIGNMENT_RIGHT:
                        command.put(Command.ALIGNMENT_RIGHT);
                        break;
                    case ALIGNMENT_CENTER:
                        command.put(Command.ALIGNMENT_CENTER);
                        break;
                }
            }

            command.put(out);
            mServiceManager.executeCommand(command.array(), isRecive);
        }
    }
    
    /**
     * print a QR code.
     *
     * @param data : Text to print.
     * @param alignment : QR code alignment
     * @param model : Select the symbol model 1 or symbol model 2. 
     * @param size : Module size
     * @param errorCorrectionLevel : Error correction level - see QR Code constants
     * @param version : QR code version
     * @param isRecive : response flag.
     */
    public void printQrCode(String data, int alignment, int model, int size, int errorCorrectionLevel, int version, boolean isRecive) {
        if (is_connected()) {
            if (D) Log.i(TAG, "++ printQrCode(" + data + ", " + alignment + ", " + model + ", " + size + ", " + errorCorrectionLevel + ", " + version + ", " + isRecive + ") ++");
            byte[] out = BarCodeManager.getQrCode(data.getBytes(), model, size, errorCorrectionLevel, version);
            // Nothing is sent when the data is invalid or overflows the version.
            if (out == null || BarCodeManager.isOverFlow()) {
                mApplicationHandler.obtainMessage(MESSAGE_ERROR_INVALID_ARGUMENT, hashCode()).sendToTarget();
        		return;
            }

            // alignment is only sent outside page mode
            int commandLength = out.length;
            if(!mIsPageMode){
                commandLength += Command.ALIGNMENT_LEFT.length;
            }
            ByteBuffer command = ByteBuffer.allocate(commandLength);
            // set text alignment
            if (!mIsPageMode){
                switch (alignment) {
                    default:
                    case ALIGNMENT_LEFT:
                        command.put(Command.ALIGNMENT_LEFT);
                        break;
                    case ALIGNMENT_RIGHT:
                        command.put(Command.ALIGNMENT_RIGHT);
                        break;
                    case ALIGNMENT_CENTER:
                        command.put(Command.ALIGNMENT_CENTER);
                        break;
                }
            }
            
            command.put(out);
            mServiceManager.executeCommand(command.array(), isRecive);
        }
    }
    
    /**
     * print a DataMatrix code.
     *
     * @param data : Text to print.
     * @param alignment : DataMatrix alignment
     * @param size : Module size
     * @param isRecive : response flag.
     */
    public void printDataMatrix(String data, int alignment, int size, boolean isRecive) {
        if (is_connected()) {
            if (D) Log.i(TAG, "++ printDataMatrix(" + data + ", " + alignment + ", " + size + ") ++");
            
        	// DataMatrix always gets an alignment prefix, even in page mode, unlike printQrCode.
        	byte[] out = BarCodeManager.getDataMatrix(data.getBytes(), size);            

            int commandLength = Command.ALIGNMENT_LEFT.length +
            					out.length;

            ByteBuffer command = ByteBuffer.allocate(commandLength);

            // set text alignment
            switch (alignment) {
                default:
                case ALIGNMENT_LEFT:
                    command.put(Command.ALIGNMENT_LEFT);
                    break;
                case ALIGNMENT_RIGHT:
                    command.put(Command.ALIGNMENT_RIGHT);
                    break;
                case ALIGNMENT_CENTER:
                    command.put(Command.ALIGNMENT_CENTER);
                    break;
            }

            command.put(out);
            mServiceManager.executeCommand(command.array(), isRecive);
        }
    }

   
	/**
     * feed n lines.
     *
     * @param lines : Number of lines to feed
     */
    public void lineFeed(int lines, boolean isRecive) {
        if (is_connected()) {
            if (D) Log.i(TAG, "++ lineFeed(" + lines + ", " + isRecive + ") ++");
            ByteBuffer command = ByteBuffer.allocate(lines);
            for (int i = 0; i < lines; i++) {
                command.put(Command.LINE_FEED);
            }
            mServiceManager.executeCommand(command.array(), isRecive);
        }
    }

    /**
     * cut a paper.
     *
     * @param feed : the feed amount before cutting; values outside 0-255 are sent as 0. 
     * @param isRecive : response flag
     */
    public void cutPaper(int feed, boolean isRecive) {
        if (is_connected()) {
            if (D) Log.i(TAG, "++ cutPaper(" + feed + ", " + isRecive + ") ++");
            
            // PARTIAL_CUT followed by one feed byte.
            ByteBuffer command = ByteBuffer.allocate(Command.PARTIAL_CUT.length + 1);
            command.put(Command.PARTIAL_CUT);
            
            if(feed < 0 || feed > 255)
            	feed = 0;
            
            command.put((byte)feed);
            
            mServiceManager.executeCommand(command.array(), isRecive);
        }
    }
    public void cutPaper(boolean isRecive) {
        if (is_connected()) {
            if (D) Log.i(TAG, "++ cutPaper(" + isRecive + ") ++");
        
            mServiceManager.executeCommand(Command.PARTIAL_CUT_NO_FEED, isRecive);
        }
    }


	/**
     * print a bitmap file in blocks of 128 lines

     * @param bmpFilePath : Image File Path    
     * @param align : Image Alignment
     * @param method : A Value of dithering
	 */
    public void printFixedBitmap(String bmpFilePath, int align, int method) {
        // Unlike the other image paths, this one takes no isRecive flag, sends every block without
        // awaiting a response, and posts nothing when the file cannot be decoded.
        if (is_connected()) {
            Bitmap bitmap = BitmapFactory.decodeFile(bmpFilePath);
            if (bitmap == null) {
				return;
            }  
	            int blockNum = 1;
	            int i;
	            int bmp_height = bitmap.getHeight();
	            int bmp_width = bitmap.getWidth();
	            int widthByte = BitmapManager.bytesOfWidth(bmp_width);
	            int buf_height = 128;
            	byte[] data= null; 	            
	            final int MAX_WIDTH = getmaxPrinterWidth();
	            
	            // Only images at least as wide as the printer are narrowed. With a 576-dot
	            // printer, an 800-pixel image is converted at 576 and its height is recomputed for
	            // that width, so rows and bytes per row match the converted data.
	            if (bmp_width >= MAX_WIDTH) {
	            	// the data is scaled down to the printer width, and its rows with it
	            	bmp_width = MAX_WIDTH;
	            	widthByte = BitmapManager.bytesOfWidth(bmp_width);
	            	bmp_height = BitmapManager.getBitmapHeight(bitmap, bmp_width);
	            }
	            
	            try {   
	              // Conversion failures that surface as RuntimeException are posted as
	              // MESSAGE_ERROR_OUT_OF_MEMORY. An OutOfMemoryError is an Error and is not caught
	              // here.
	              data = BitmapManager.bitmap2printerData(bitmap, bmp_width, method, 0, false);
	            } catch(RuntimeException e) {
	            	e.printStackTrace();
	            	Log.e(TAG, e.toString());
	            	mApplicationHandler.obtainMessage(MESSAGE_ERROR_OUT_OF_MEMORY, hashCode()).sendToTarget();
	            	return;
	            }
	            
	            // send command to set image alignment
	            int commandLength = Command.ALIGNMENT_LEFT.length;      
	        	
	            ByteBuffer command = ByteBuffer.allocate(commandLength);

	            // set text alignment
	            if (align == ALIGNMENT_CENTER) {
	            	command.put(Command.ALIGNMENT_CENTER);
	            }
	            else if (align == ALIGNMENT_RIGHT) {
	            	command.put(Command.ALIGNMENT_RIGHT); 
	            }
	            else {
	            	command.put(Command.ALIGNMENT_LEFT);
	            }
	            
	            // Alignment is sent as a separate command before the blocks, so it applies to all
	            // of them.
	            mServiceManager.executeCommand(command.array(), false);
	            
	            if (bmp_height > buf_height) {
	            	// Blocks of 128 rows: 300 rows give 1 + 299 / 128 = 3 blocks of 128, 128 and
	            	// 44 rows.
	            	blockNum += (bmp_height - 1) / buf_height;
	            }
	            
			    // Block i copies heightByte rows starting at row 128 * i. The third block of a
			    // 300-row image starts at row 256 and holds 44 rows.
			    for (i = 0; i < blockNum; i++){
			    	int heightByte;
			    	if (bmp_height > (buf_height * (i + 1)))
	        			heightByte = 128;
	        		else 
	        			heightByte = bmp_height - buf_height * i;
			    	
		            byte dst[] = new byte[widthByte * heightByte];
		            System.arraycopy(data, widthByte * (buf_height * i), dst, 0, dst.length);
	        		commandLength = Command.RASTER_BIT_IMAGE_NORMAL.length + 4 + dst.length;
	        		command = ByteBuffer.allocate(commandLength);
	        		command.put(Command.RASTER_BIT_IMAGE_NORMAL);
	        		// The width in bytes and the block height follow the raster command as 16-bit
	        		// little-endian values: 72 bytes give 0x48, 0x00, and 300 rows would give
	        		// 0x2C, 0x01.
	        		command.put((byte)(widthByte % 256));
	        		command.put((byte)(widthByte / 256));
	        		command.put((byte)(heightByte % 256));
	        		command.put((byte)(heightByte / 256));
	        		command.put(dst);
	        		mServiceManager.executeCommand(command.array(), false);
			    }
        }
    }
	
	/**
     * print a image.
     *
     * @param pathName : Image File Path
     * @param alignment : Image alignment - left-aligned, Centered, Right-Aligned
     * @param maxWidth : Maximum image width.
     * @param method : Dither method - Image quality value, Ordered Dither value, Diffusion Matrix value, Average Diffusion value
     * @param dither : print through the dithering path
     * @param compress : send the image run-length encoded
     * @param isRecive : response flag.
     */
    public void printBitmap(String pathName, int alignment, int maxWidth, int method, boolean dither, boolean compress, boolean isRecive) {
        if (is_connected()) {
            if (D) Log.i(TAG, "++ printBitmap(" + pathName + ", " + alignment + ", " + maxWidth + ", " + isRecive + ") ++");
            // Decodes at full size in RGB_565, which uses two bytes per pixel instead of four. An
            // undecodable file yields null, and the Bitmap overload then returns without sending.
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = false;
            option.inSampleSize = 1;
            option.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeFile(pathName, option);
            printBitmap(bitmap, alignment, maxWidth, method, dither, compress, isRecive);
        }
    }
     
    /**
     * print a image.
     *
     * @param bitmap : bitmap to print.
     * @param alignment : Image alignment - left-aligned, Centered, Right-Aligned
     * @param maxWidth : Maximum image width.
     * @param method : Dither method - Image quality value, Ordered Dither value, Diffusion Matrix value, Average Diffusion value
     * @param dither : print through the dithering path
     * @param compress : send the image run-length encoded
     * @param isRecive : response flag.
     */
    public void printBitmap(Bitmap bitmap, int alignment, int maxWidth, int method, boolean dither, boolean compress, boolean isRecive)
    {
        if (is_connected()) {
            if (bitmap == null) return;
            final int MAX_WIDTH = getmaxPrinterWidth();
            
            // maxWidth resolution: -1 becomes the printer width, 0 or any other negative becomes
            // the bitmap width, and any result above the printer width is capped. With a 576-dot
            // printer and an 800-pixel bitmap, 0 resolves to 800 and is capped to 576.
            if (maxWidth == BITMAP_WIDTH_FULL) {
                maxWidth = MAX_WIDTH;
            } else if (maxWidth <= 0) {
                maxWidth = bitmap.getWidth();
            }
        	
        	if (maxWidth > MAX_WIDTH) 
        		maxWidth = MAX_WIDTH;
        	
        	// With dither true, the image goes through the five-argument Bitmap overload, which
        	// converts with the last bitmap2printerData flag true and prints in 248-row blocks.
        	// With dither false, the image is converted here with that flag false.
        	if(dither == true) 
            {
        		if (D) Log.i(TAG, "++ printBitmap(" + bitmap + ", " + alignment + ", " + maxWidth + ", " + isRecive + ") ++");
                printBitmap(bitmap, alignment, maxWidth, method, isRecive);
            } 
        	else {
	            int height = BitmapManager.getBitmapHeight(bitmap, maxWidth);
	            if (D) Log.i(TAG, "bitmap width: " + maxWidth + ", bitmap height: " + height);
                byte[] tmpBMPbuf;
                tmpBMPbuf = BitmapManager.bitmap2printerData(bitmap, maxWidth, method, 0, false);

                // The run-length stream is sent exactly as RunLengthEncoding.encode returns it,
                // with no alignment command. The uncompressed path prints through
                // printRasterBitImage, which sends alignment first.
                if (compress) {
                    mServiceManager.executeCommand(RunLengthEncoding.encode(tmpBMPbuf, maxWidth, height), isRecive);
                }
                else {
                    printRasterBitImage(tmpBMPbuf, maxWidth, height, alignment, isRecive);
                }
        	}
        }
    }    
    /**
     * Print a image using the printBitmap (Bitmap, alignment, maxWidth, method, isRecive) API
	*/
	public void printBitmap(String path, int align, int width, int method, boolean isRecive) {
		if (is_connected()) {
			if (D) Log.i(TAG, "++ printBitmap(" + path + ", " + align + ", " + width + ", " + method + ") ++");
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = false;
            option.inSampleSize = 1;
            option.inPreferredConfig = Bitmap.Config.RGB_565;
            final int MAX_WIDTH = getmaxPrinterWidth();
            int maxWidth = width;
			
			// Only OutOfMemoryError from decoding or printing is caught here and posted as
			// MESSAGE_ERROR_OUT_OF_MEMORY. The width is resolved here and again in the Bitmap
			// overload, which leaves an already valid width unchanged.
			try {
                Bitmap bitmap = BitmapFactory.decodeFile(path, option);
                if (bitmap == null) return;
		               
            if (width == BITMAP_WIDTH_FULL) {
                maxWidth = MAX_WIDTH;
            } else if (maxWidth <= 0) {
                maxWidth = bitmap.getWidth();
            }
        	if (maxWidth > MAX_WIDTH) 
        		maxWidth = MAX_WIDTH;
        	
                printBitmap(bitmap, align, maxWidth, method, isRecive);
			}
			catch (OutOfMemoryError e) {
				e.printStackTrace();
				mApplicationHandler.obtainMessage(MESSAGE_ERROR_OUT_OF_MEMORY, hashCode()).sendToTarget();
			}
		}
	}

    /**
     * print a image using the printRasterBitImage API
     *
     * @param bitmap : bitmap to print.
     * @param align : Image alignment - left-aligned, Centered, Right-Aligned
     * @param bitmap_width : Maximum image width.
	 * @param method : Dither method - Image quality value, Ordered Dither value, Diffusion Matrix value, Average Diffusion value
     * @param isRecive : response flag.
     */
	public void printBitmap(Bitmap bitmap, int align, int bitmap_width, int method, boolean isRecive) {
        if (is_connected()) {
	        if (D) Log.i(TAG, "++ printBitmap(" + bitmap + ", " + align + ", " + bitmap_width + ", " + method + ") ++");
            if (bitmap == null) return;

            int maxWidth = getmaxPrinterWidth();

        	if (bitmap_width == BITMAP_WIDTH_FULL) {
                bitmap_width = maxWidth;
            } else if (bitmap_width <= 0) {
                bitmap_width = bitmap.getWidth();
            }        	
        	if (bitmap_width > maxWidth) 
        		bitmap_width = maxWidth;        	
        	    	            
            byte[] tmpBMPbuf = null; 
            try {   
              // A conversion failure arrives as RuntimeException and is posted as
              // MESSAGE_ERROR_OUT_OF_MEMORY; nothing is sent in that case.
              tmpBMPbuf = BitmapManager.bitmap2printerData(bitmap, bitmap_width, method, 0, true);
            } catch(RuntimeException e) {
            	e.printStackTrace();
            	Log.e(TAG, e.toString());
            	mApplicationHandler.obtainMessage(MESSAGE_ERROR_OUT_OF_MEMORY, hashCode()).sendToTarget();
            	return;
            }
            
            // The height is computed for the same width as the conversion, so the rows in
            // tmpBMPbuf match the height passed on.
            int bitmap_height = BitmapManager.getBitmapHeight(bitmap, bitmap_width);
            
        	printRasterBitImage(tmpBMPbuf, bitmap_width, bitmap_height, align, isRecive);
        }
    }
	
	/**
     * print raster data in blocks of 248 lines
     *
     * @param src : data to print.
     * @param bitmap_width : data width.
     * @param bitmap_height : data height.
     * @param align : Image alignment - left-aligned, Centered, Right-Aligned
     * @param isRecive : response flag, applied to the last block only.
     */
	private void printRasterBitImage(byte[] src, int bitmap_width, int bitmap_height, int align, boolean isRecive) {
        if (is_connected()) {
			if (D) Log.i(TAG, "printRasterBitmap(" + ", " + bitmap_width + ", " + bitmap_height + ", " + align + "," + isRecive + ") ++");
			
			// Alignment goes first as its own command, sent without a response request.
			int commandLength = Command.ALIGNMENT_LEFT.length;           
			 
				ByteBuffer command = ByteBuffer.allocate(commandLength);

	            // set text alignment
	            switch (align) {
	                default:
	                case ALIGNMENT_LEFT:
	                    command.put(Command.ALIGNMENT_LEFT);
	                    break;
	                case ALIGNMENT_RIGHT:
	                    command.put(Command.ALIGNMENT_RIGHT);
	                    break;
	                case ALIGNMENT_CENTER:
	                    command.put(Command.ALIGNMENT_CENTER);
	                    break;
	            }
	            mServiceManager.executeCommand(command.array(), false);
	            
			// Blocks of 248 rows: 600 rows give 1 + 599 / 248 = 3 blocks of 248, 248 and 104 rows.
			int blockno=1;
			int block_height = 248;
			// bytesOfWidth is the row stride of src, so block i starts at byte bytesOfWidth * 248
			// * i.
			int bytesOfWidth=BitmapManager.bytesOfWidth(bitmap_width);
			
			
            if (bitmap_height > block_height) 
            	blockno=blockno+ (bitmap_height - 1)/block_height;
            
    	    for(int i=0;i<blockno;i++)
	          {
    	    	int heightByte;
    	    	if(bitmap_height > (block_height*(i+1)))
    	    		heightByte = block_height;
    	    	else 
    	    		heightByte = bitmap_height - block_height * i;
    	    		
	                byte dst[] = new byte[bytesOfWidth * heightByte];	                
	                System.arraycopy(src, bytesOfWidth * (block_height * i), dst, 0, dst.length);

			        commandLength = Command.RASTER_BIT_IMAGE_NORMAL.length + 4 + dst.length;
	    
				    command = ByteBuffer.allocate(commandLength);
				    command.put(Command.RASTER_BIT_IMAGE_NORMAL);
				    // Width in bytes and block height follow as little-endian pairs: 72 gives
				    // 0x48, 0x00, and a full block of 248 gives 0xF8, 0x00.
				    command.put((byte)(bytesOfWidth % 256));
				    command.put((byte)(bytesOfWidth / 256));
				    command.put((byte)(heightByte % 256));
				    command.put((byte)(heightByte / 256));
				    command.put(dst);
				    // Only the last block, i == blockno - 1, carries isRecive, so at most one
				    // response is requested for the whole image.
				    mServiceManager.executeCommand(command.array(), i >= blockno - 1 && isRecive);	
				    if (D) Log.i(TAG, "printRasterBitmap(" + heightByte + "*"+block_height+"," + commandLength + ")");
				 
	            }
		        
        }        
    }

    /**
     * get monochrome pixel data for the specified bitmap image
     *
	 * @param pathName : Image File Path
     * @param maxWidth : Maximum image width.
     * @param dither : dither method 
     */
	public void getMonoPixels(String pathName, int maxWidth, int dither) {
        if (D) Log.i(TAG, "++ getMonoPixels(" + pathName + ", " + maxWidth + ", " + dither + ") ++");
		
		// Neither getMonoPixels overload checks is_connected(), since the result goes to the
		// application rather than the printer. An undecodable file gives a null bitmap, and the
		// other overload returns silently.
		if (pathName == null) return;
		
		BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = false;
        option.inSampleSize = 1;
        option.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeFile(pathName, option);		
		getMonoPixels(bitmap, maxWidth, dither);
	}

    /**
     * get monochrome pixel data for the specified bitmap image
     *
	 * @param bitmap : bitmap to convert.
     * @param maxWidth : Maximum image width.
     * @param dither : dither method 
     */
	public void getMonoPixels(Bitmap bitmap, int maxWidth, int dither) {
        if (D) Log.i(TAG, "++ getMonoPixels(" + bitmap + ", " + maxWidth + ", " + dither + ") ++");
        if (bitmap == null) return;

        final int MAX_WIDTH = getmaxPrinterWidth();
            
        if (maxWidth == BITMAP_WIDTH_FULL) {
            maxWidth = MAX_WIDTH;
        } else if (maxWidth == BITMAP_WIDTH_NONE || maxWidth < 0) {
            maxWidth = bitmap.getWidth();
        }
        	
    	if (maxWidth > MAX_WIDTH) 
    		maxWidth = MAX_WIDTH;
    	
        byte[] pixels = null;
		try {
			pixels = BitmapManager.bitmap2printerData(bitmap, maxWidth, dither, 0, true);
		} catch (RuntimeException e) {
        	e.printStackTrace();
        	mApplicationHandler.obtainMessage(MESSAGE_ERROR_OUT_OF_MEMORY, hashCode()).sendToTarget();
        	return;
		}
		int height = BitmapManager.getBitmapHeight(bitmap, maxWidth);
	    // The reply carries the width in arg1, the height in arg2 and hashCode() in obj, with the
	    // pixel bytes in the Bundle. The receiver needs the width and height to lay out those
	    // bytes.
	    Message m = mApplicationHandler.obtainMessage(MESSAGE_COMPLETE_PROCESS_BITMAP, maxWidth, height, hashCode());
	    Bundle b = new Bundle();
		b.putByteArray(KEY_STRING_MONO_PIXELS, pixels);
        m.setData(b);
        mApplicationHandler.sendMessage(m);
	}	
	

	
    /**
     * print raster image data.
     *
     * @param printimage : Image data to print.
     * @param align : Image alignment - left-aligned, Centered, Right-Aligned
     * @param bitmap_width : image width.
	 * @param bitmap_height : image height.
     * @param isRecive : response flag.
     */
	public void printBitmap(byte[] printimage, int align, int bitmap_width, int bitmap_height, boolean isRecive) {
        if (is_connected()) {
		    if (D) Log.i(TAG, "++ printBitmap(" + printimage + ", " + align + ", " + bitmap_width + ", " + bitmap_height + ", " + isRecive + ") ++");
            
		    if (printimage == null) return;            
			// The size check covers only the image data, not the command bytes added around it.
			if (printimage.length > MAX_BITMAP_SIZE) {
		        mApplicationHandler.obtainMessage(MESSAGE_ERROR_NV_MEMORY_CAPACITY, hashCode()).sendToTarget();
        		return;
			}
			// The whole image goes as one command with no block split, so the data must already
			// match bitmap_width and bitmap_height.
			int commandLength = Command.ALIGNMENT_LEFT.length + Command.RASTER_BIT_IMAGE_NORMAL.length + 4 + printimage.length;

			ByteBuffer command = ByteBuffer.allocate(commandLength);

            // set text alignment
            switch (align) {
                default:
                case ALIGNMENT_LEFT:
                    command.put(Command.ALIGNMENT_LEFT);
                    break;
                case ALIGNMENT_RIGHT:
                    command.put(Command.ALIGNMENT_RIGHT);
                    break;
                case ALIGNMENT_CENTER:
                    command.put(Command.ALIGNMENT_CENTER);
                    break;
            }
			
            command.put(Command.RASTER_BIT_IMAGE_NORMAL);
			int printByteWidth;

			// The header carries the width in bytes, derived from the dot width, and the height in
			// rows, both little-endian; 300 rows are sent as 0x2C, 0x01.
			printByteWidth = BitmapManager.bytesOfWidth(bitmap_width);
			
            command.put((byte)(printByteWidth % 256));
            command.put((byte)(printByteWidth / 256));
            command.put((byte)(bitmap_height % 256));
            command.put((byte)(bitmap_height / 256));
			
            command.put(printimage);
		  
		    mServiceManager.executeCommand(command.array(), isRecive);
        }
    }

    /**
     * print a dot matrix image.
     *
     * @param pathName : Image File Path
     * @param alignment : Image alignment - left-aligned, Centered, Right-Aligned
     * @param maxWidth : Maximum image width.
     * @param method : Dither method - Image quality value, Ordered Dither value, Diffusion Matrix value, Average Diffusion value
     * @param isRecive : response flag.
     */
    public void printDotMatrixBitmap(String pathName, int alignment, int maxWidth, int method, boolean isRecive) {
        if (is_connected()) {
            if (D) Log.i(TAG, "++ printDotMatrixBitmap(" + pathName + ", " + alignment + ", " + maxWidth + ", " + method + ") ++");

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            BitmapFactory.decodeFile(pathName, opts);  // decode bounds only to calculate the inSampleSize
            // Example: an 800 x 1000 file counts as 1600 wide. Against 640 x 1662 this gives a
            // sample size of 3, and the second decode uses it.
            int inSampleSize_r = calculateInSampleSize(opts,  MAX_BITMAP_WIDTH, MAX_BITMAP_HEIGHT);  
            opts.inJustDecodeBounds = false;
            // BitmapFactory rounds a sample size that is not a power of two down to one, so a
            // computed 3 decodes at half size.
            opts.inSampleSize = inSampleSize_r;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap2 = BitmapFactory.decodeFile(pathName, opts);
            printDotMatrixBitmap(bitmap2, alignment, maxWidth, method, isRecive);
        }
    }

    /**
     * print a dot matrix image.
     *
     * @param bitmap : bitmap to print.
     * @param alignment : Image alignment - left-aligned, Centered, Right-Aligned
     * @param maxWidth : Maximum image width.
     * @param method : Dither method - Image quality value, Ordered Dither value, Diffusion Matrix value, Average Diffusion value
     * @param isRecive : response flag.
     */
    public void printDotMatrixBitmap(Bitmap bitmap, int alignment, int maxWidth, int method, boolean isRecive) {
        if (is_connected()) {
            if (D) Log.i(TAG, "++ printDotMatrixBitmap(" + bitmap + ", " + alignment + ", " + maxWidth + ", " + method + ") ++");
            if (bitmap == null) return;

            final int MAX_WIDTH = getmaxPrinterWidth();
            
            if (maxWidth == BITMAP_WIDTH_FULL) {
                maxWidth = MAX_WIDTH;
            } else if (maxWidth <= 0) {
                maxWidth = bitmap.getWidth();
            }
        	
        	if (maxWidth > MAX_WIDTH) 
        		maxWidth = MAX_WIDTH;
        	
        	byte[] data = null;
            try {
                // This path passes 24 where the raster paths pass 0. The result is sent straight
                // after the alignment command, with no image header added by this method.
                data = BitmapManager.bitmap2printerData(bitmap, maxWidth, method ,24, true); 
            } catch(RuntimeException e) {
            	// A conversion failure is reported as MESSAGE_ERROR_OUT_OF_MEMORY, as on the other
            	// image paths.
            	e.printStackTrace();
            	Log.e(TAG, e.toString());
            	mApplicationHandler.obtainMessage(MESSAGE_ERROR_OUT_OF_MEMORY, hashCode()).sendToTarget();
            	return;
            }
            
            int commandLength = Command.ALIGNMENT_LEFT.length + data.length;
            ByteBuffer command = ByteBuffer.allocate(commandLength);

            // set text alignment
            switch (alignment) {
                default:
                case ALIGNMENT_LEFT:
                    command.put(Command.ALIGNMENT_LEFT);
                    break;
                case ALIGNMENT_RIGHT:
                    command.put(Command.ALIGNMENT_RIGHT);
                    break;
                case ALIGNMENT_CENTER:
                    command.put(Command.ALIGNMENT_CENTER);
                    break;
            }
            command.put(data);
            mServiceManager.executeCommand(command.array(), isRecive);
        }
	}


    /**
     * calculate the sample size of the bitmap image; the width is counted double.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image

        int width =  2*(options.outWidth);
        int height = options.outHeight;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Use the larger of the two ratios, rounded up
            double heightRatio =  height*1.0 / (float) reqHeight;
            double widthRatio =  width/1.0 / (float) reqWidth;
            double tempRatio =  heightRatio > widthRatio ? heightRatio : widthRatio;
            // Adding 0.5 before rounding lifts any ratio above 1: a ratio of 1.25 gives
            // round(1.75) = 2 rather than 1.
            inSampleSize = Math.round((float) (tempRatio+0.5));
        }

        return inSampleSize;
        }

    
   
    /********************* Printer Special Methods *********************/	
    /**
     * print a line using the printer hardware.
     *
     * @param stx : Start X position
     * @param sty : Start Y position
     * @param endx : End X position
     * @param endy : End Y position
     * @param thickness : Line Thickness
     * @param isRecive : response flag.
     */
	public void printLine(int stx, int sty, int endx, int endy, int thickness, boolean isRecive) {
		if (is_connected()) {
			if (D) Log.i(TAG, "++ printLine(" + stx + ", " + sty + ", " + endx + ", " + endy + ", " + thickness + ", " + isRecive + ") ++");
			
	        // Nine bytes follow PRINT_LINE: four coordinates as 16-bit little-endian pairs and one
	        // thickness byte. An x of 300 is sent as 0x2C, 0x01, and thickness keeps only its low
	        // 8 bits.
	        int commandLength = Command.PRINT_LINE.length + 9;
	        ByteBuffer command = ByteBuffer.allocate(commandLength);
	        
	        command.put(Command.PRINT_LINE);
	        command.put((byte)(stx % 256));
	        command.put((byte)(stx / 256));
	        command.put((byte)(sty % 256));
	        command.put((byte)(sty / 256));
	        command.put((byte)(endx % 256));
	        command.put((byte)(endx / 256));
	        command.put((byte)(endy % 256));
	        command.put((byte)(endy / 256));
	        command.put((byte)thickness);
	        
	        mServiceManager.executeCommand(command.array(), isRecive);
		}
	}
	
	/**
     * print a Box using the printer hardware. The values passed are the box corners.
     *
     * @param stx : Start X position
     * @param sty : Start Y position
     * @param endx : End X position
     * @param endy : End Y position
     * @param thickness : Line Thickness
     * @param isRecive : response flag.
     */
	public void printBox(int stx, int sty, int endx, int endy, int thickness, boolean isRecive) {
		if (is_connected()) {
			if (D) Log.i(TAG, "++ printBox(" + stx + ", " + sty + ", " + endx + ", " + endy + ", " + thickness + ", " + isRecive + ") ++");

	        // Same nine-byte layout as printLine, after PRINT_BOX.
	        int commandLength = Command.PRINT_BOX.length + 9;
	        ByteBuffer command = ByteBuffer.allocate(commandLength);
	        
	        command.put(Command.PRINT_BOX);
	        command.put((byte)(stx % 256));
	        command.put((byte)(stx / 256));
	        command.put((byte)(sty % 256));
	        command.put((byte)(sty / 256));
	        command.put((byte)(endx % 256));
	        command.put((byte)(endx / 256));
	        command.put((byte)(endy % 256));
	        command.put((byte)(endy / 256));
	        command.put((byte)thickness);
	        
	        mServiceManager.executeCommand(command.array(), isRecive);
		}
	}
	
	/**
     * open a cash drawer.
     *
     * @param type : Drawer Connector Pin:
     * 				0 : Drawer connector pin2
     * 			    1: Drawer connector pin5
     */
	public void kickOutDrawer(int type) {
		if (is_connected()) {
	        if (D) Log.i(TAG, "++ kickOutDrawer(" + type + ") ++");
	        mServiceManager.executeCommand(PROCESS_KICK_OUT_CASH_DRAWER, type);
		}
	}
	
	/**
     * define an image.
     *
     * @param pathName : Image File Path
     * @param maxWidth : Maximum image width.
     * @param method : Dither method - Image quality value, Ordered Dither value, Diffusion Matrix value, Average Diffusion value
	 * @param key : Image key code
     */
	public void defineNvImage(String pathName, int maxWidth, int method, int key) {
            if (is_connected()) {
                if (D) Log.i(TAG, "++ defineNvImage(" + pathName + ", " + maxWidth + ", " + method + ", " + key + ") ++");
                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inJustDecodeBounds = false;
                option.inSampleSize = 1;
                option.inPreferredConfig = Bitmap.Config.RGB_565;
                
                
                // An undecodable file gives null, and the Bitmap overload then returns without
                // posting a message.
                Bitmap bitmap = BitmapFactory.decodeFile(pathName, option);

                
                defineNvImage(bitmap, maxWidth, method, key);
            }
	}
	/**
     * define an image.
     *
     * @param bitmap : bitmap for nv image
     * @param maxWidth : Maximum image width.
     * @param nv_method : Dither method
     * @param key : Image key code
     */
	public void defineNvImage(Bitmap bitmap, int maxWidth, int nv_method, int key) {
        if (is_connected()) {	
           if (D) Log.i(TAG, "++ defineNvImage(" + bitmap + ", " + maxWidth + ", " + nv_method + ", " + key + ") ++");
           if (bitmap == null) return;

           final int MAX_WIDTH = getmaxPrinterWidth();
               
           if (maxWidth == BITMAP_WIDTH_FULL) {
               maxWidth = MAX_WIDTH;
           } else if (maxWidth == BITMAP_WIDTH_NONE || maxWidth < 0) {
               maxWidth = bitmap.getWidth();
           }
        	
           if (maxWidth > MAX_WIDTH) 
               maxWidth = MAX_WIDTH;
    	
           byte[] data = null;
           try {
               data = BitmapManager.bitmap2printerData(bitmap, maxWidth, nv_method, 0, true );
                
           } catch(RuntimeException e) {
            	e.printStackTrace();
            	Log.e(TAG, e.toString());
            	mApplicationHandler.obtainMessage(MESSAGE_ERROR_OUT_OF_MEMORY, hashCode()).sendToTarget();
            	return;
           }
            
           // Checked after conversion. Data larger than the limit posts
           // MESSAGE_ERROR_NV_MEMORY_CAPACITY, and no definition is sent.
           if (data.length > MAX_NV_GRAPHIC_SIZE) {
            	mApplicationHandler.obtainMessage(MESSAGE_ERROR_NV_MEMORY_CAPACITY, hashCode()).sendToTarget();
        		return;
           }
            
           int height = BitmapManager.getBitmapHeight(bitmap, maxWidth);
            
           if (D) Log.i(TAG, "data.length: " + data.length + ", width: " + maxWidth + ", height: " + height);
                
           // Counts the header, two length bytes, the function bytes, two key digits, one byte,
           // four size bytes, one more byte and the image data.
           int commandLength = Command.NV_IMAGE_DEFINITION.length +
               					2 +
               					Command.NV_IMAGE_DEFINITION_FUNCTION.length + 2 + 1 + 4 + 1 + data.length;
           if (D) Log.i(TAG, "capacity: " + commandLength);
            
           ByteBuffer command = ByteBuffer.allocate(commandLength);
                
           command.put(Command.NV_IMAGE_DEFINITION);
           // The two length bytes carry commandLength - 5, little-endian. A total of 1205 gives
           // 1200, sent as 0xB0, 0x04.
           command.put((byte)((commandLength - 5) % 256));
           command.put((byte)((commandLength - 5) / 256));
           command.put(Command.NV_IMAGE_DEFINITION_FUNCTION);
           // key code as two ASCII digits
           command.put((byte)((key / 10) + 0x30));
           // Key 7 becomes 0x30, 0x37 and key 42 becomes 0x34, 0x32. printNvImage and
           // removeNvImage encode the key the same way, so the same number must be used for all
           // three calls.
           command.put((byte)((key % 10) + 0x30));
           command.put((byte)(1));
           // The width the data was converted at and its height in rows follow, both
           // little-endian.
           command.put((byte)(maxWidth % 256));
           command.put((byte)(maxWidth / 256));                
           command.put((byte)(height % 256));
           command.put((byte)(height / 256));
           command.put((byte)(0x31));
           command.put(data);
                
           // Sent as a process with the finished command attached rather than as a plain write,
           // and without a response flag.
           mServiceManager.executeCommand(PROCESS_DEFINE_NV_IMAGE, command.array());
        }	
    }
	
	/**
     * print an NV image.
     *
	 * @param key : Image key code
	 * @param isRecive : response flag.
     */
	public void printNvImage(int key, boolean isRecive) {
		if (is_connected()) {
	        if (D) Log.i(TAG, "++ printNvImage(" + key + ", " + isRecive +") ++");
	        
	        int commandLength = Command.NV_IMAGE_PRINT.length + 2 + Command.NV_IMAGE_PRINT_FOOTER.length;
	        ByteBuffer command = ByteBuffer.allocate(commandLength);
	        
	        command.put(Command.NV_IMAGE_PRINT);
	        // Same two-digit key encoding as defineNvImage, followed by NV_IMAGE_PRINT_FOOTER.
	        command.put((byte)((key / 10) + 0x30));
	        command.put((byte)((key % 10) + 0x30));
	        command.put(Command.NV_IMAGE_PRINT_FOOTER);
	        
	        mServiceManager.executeCommand(command.array(), isRecive);
		}
	}

	/**
     * remove NV image.
     *
	 * @param key : Image key code
     */
	public void removeNvImage(int key) {
		if (is_connected()) {
	        if (D) Log.i(TAG, "++ removeNvImage(" + key +") ++");
	        
	        int commandLength = Command.NV_IMAGE_REMOVAL.length + 2;
	        ByteBuffer command = ByteBuffer.allocate(commandLength);
	        
	        command.put(Command.NV_IMAGE_REMOVAL);
	        command.put((byte)((key / 10) + 0x30));
	        command.put((byte)((key % 10) + 0x30));
	        
	        // Removal uses PROCESS_REMOVE_NV_IMAGE with the key command. removeAllNvImage passes
	        // NV_IMAGE_ALL_REMOVAL under the same code.
	        mServiceManager.executeCommand(PROCESS_REMOVE_NV_IMAGE, command.array());
		}
	}
	
	/**
     * remove all NV image.
     */
	public void removeAllNvImage() {
		if (is_connected()) {
	        if (D) Log.i(TAG, "++ removeAllNvImage() ++");
	        mServiceManager.executeCommand(PROCESS_REMOVE_NV_IMAGE, Command.NV_IMAGE_ALL_REMOVAL);
		}
	}
	
	
    /**
     * get an NV image Key Codes.
     */
	public void getDefinedNvImageKeyCodes() {
		if (is_connected()) {
	        if (D) Log.i(TAG, "++ getDefinedNvImageKeyCodes() ++");
	        mServiceManager.executeCommand(PROCESS_GET_NV_IMAGE_KEY_CODES, 0);
		}
	}
	    
    /**
     * get BS code page value.
     */
	public void getBsCodePage() {
		if (is_connected()) {
	        if (D) Log.i(TAG, "++ getBsCodePage() ++");
	        mServiceManager.executeCommand(PROCESS_GET_BS_CODE_PAGE, 0);
		}
	}

   /**    
    * Get default codepage number (specified by vending to indicate printer language)
    */
   
    public void getDefaultCodePage() {
        if (is_connected()) {
            if (D) Log.i(TAG, "~~~ getDefaultCodePage ++");
            mServiceManager.executeCommand(PROCESS_GET_DEFAULT_CODE_PAGE, 0);
        }
    }

    /**    
     * Get default Char Set parameter (specified by vending to indicate printer language)
     */
   
     public void getDefaultCharSet() {
         if (is_connected()) {
             if (D) Log.i(TAG, "~~~get default charset ++");
             mServiceManager.executeCommand(PROCESS_GET_DEFAULT_CHAR_SET, 0);
         }
     }
     
    /**    
      * set selected codepage number
     * @param codepage: code page number sent to the printer and used to encode text
     */
  
      public void SelectCodePage(int codepage) {
          if (is_connected()) {
              if (D) Log.i(TAG, "~~~Select CodePage:" + codepage);
              // The static value is updated before the command goes out, and later printText calls
              // encode with it. codepage is sent as one byte, so only its low 8 bits reach the
              // printer.
              CodePageValue  = codepage;
              ByteBuffer command = ByteBuffer.allocate(Command.SET_CODEPAGE.length + 1);
              command.put(Command.SET_CODEPAGE);
              command.put((byte)codepage);
              mServiceManager.executeCommand(command.array(), false);
          }
      }
      
      public int getPrinterCodePage() {
    	  return CodePageValue;
      }
      
      
    /**
     * set BS code page value.
     *
	 * @param bs_code_page : code page value
     */
	public void setBsCodePage(int bs_code_page) {
		if (is_connected()) {
	        if (D) Log.i(TAG, "++ setBsCodePage(" + bs_code_page + ") ++");
	        // Starts the change with PROCESS_SET_BS_CODE_PAGE_START, passing the value as the int
	        // argument.
	        mServiceManager.executeCommand(PROCESS_SET_BS_CODE_PAGE_START, bs_code_page);
		}
	}
    
    /**
     * Gets current print speed.
     */
	public void getPrintSpeed() {
		if (is_connected()) {
	        if (D) Log.i(TAG, "++ getPrintSpeed() ++");
	        mServiceManager.executeCommand(PROCESS_GET_PRINT_SPEED, 0);
		}
	}
	
	/**
	 * Sets the print speed to the desired value.
	 * 
	 * @param speed : Speed
	 */
	public void setPrintSpeed(int speed) {
		if(is_connected()) {
			if (D) Log.i(TAG, "++ setPrintSpeed(" + speed + ") ++");
	        mServiceManager.executeCommand(PROCESS_SET_PRINT_SPEED, speed);
	    }
	}
	
	/**
     * Gets current print density.
     */
	public void getPrintDensity() {
		if (is_connected()) {
	        if (D) Log.i(TAG, "++ getPrintDensity() ++");
	        mServiceManager.executeCommand(PROCESS_GET_PRINT_DENSITY, 0);
		}
	}
	
	/**
	 * Sets the print density to the desired value.
	 * 
	 * @param density : Density
	 */
	public void setPrintDensity(int density) {
		if (is_connected()) {
			if (D) Log.i(TAG, "++ setPrintDensity(" + density + ") ++");
	        mServiceManager.executeCommand(PROCESS_SET_PRINT_DENSITY, density);
	    }
	}
	

    
    /**
     * Check power saving mode status
     */
	public void getPowerSavingMode() {
		if (is_connected()) {
	        if (D) Log.i(TAG, "++ getPowerSavingModeStatus() ++");
	        mServiceManager.executeCommand(PROCESS_GET_POWER_SAVING_MODE, 0);
		}
	}

    /**
     * Function to set the printer into power saving mode. A timeout of 5 or less is sent as 20; above 255 nothing is sent.
     */
	public void setPowerSavingMode(boolean enabled, int timeout) {
		if (is_connected()) {
	        if (D) Log.i(TAG, "++ setPowerSavingMode(" + enabled + ", " + timeout + ") ++");
	        if (enabled == true) {
	        	if (timeout <= 0xFF) {
	        		if (timeout <= 5) timeout = 20;
	        		int commandLength = Command.ENABLE_POWER_SAVING_TIME.length + 1;
	        		ByteBuffer command = ByteBuffer.allocate(commandLength);
	        		command.put(Command.ENABLE_POWER_SAVING_TIME);
	        		command.put((byte) timeout);
		        	mServiceManager.executeCommand(command.array(), false);
		        }
	        }
	        else {
	        	// The disabled branch ignores timeout entirely.
	        	mServiceManager.executeCommand(Command.DISABLE_POWER_SAVING_TIME, false);
	        }
		}
	}
    
    /**
     * get printer id.
     */
	public void getPrinterId(int id_type) {
		if (D) Log.i(TAG, "++ getPrinterId(" + id_type + ") ++");
	    // No connection check, unlike most requests.
	    mServiceManager.executeCommand(PROCESS_GET_PRINTER_ID, id_type);
	}

	/**
     * Automated Status Back.
     *
	 * @param isEnable : enable the automated status back option
     */
	public void automateStatusBack(boolean isEnable) {
		if (is_connected()) {
            if (D) Log.i(TAG, "++ automateStatusBack(" + isEnable + ") ++");

        	if (isEnable) {
        		mServiceManager.executeCommand(Command.ENABLE_ASB, false);
        	}
        	else {
        		mServiceManager.executeCommand(Command.DISABLE_ASB, false);
        	}
		}
	}
	


	
	/**
     * prints the data in the print buffer and leaves page mode.
     *
	 * @param isRecive : response flag
     */
	public void formFeed(boolean isRecive) {
		if (is_connected()) {
			if (D) Log.i(TAG, "++ formFeed(" + isRecive + ") ++");
			// The flag is cleared before sending, so a following printQrCode adds its alignment
			// prefix again.
			if (mIsPageMode) mIsPageMode = false;

			mServiceManager.executeCommand(Command.FORM_FEED, isRecive);

		}
	}	
	
    /**
     * set print color
     * @param color : Print Color 0-Black, 1-Red*/
	public void setPrintColor(int color) {
		if (is_connected()) {
			if (D) Log.i(TAG, "++ setPrintColor(" + color + ") ++");
			// Values other than 0 and 1 send nothing.
			switch (color) {	
			case 0:
				mServiceManager.executeCommand(Command.PRINT_COLOR_BLACK, false); break;
			case 1:
				mServiceManager.executeCommand(Command.PRINT_COLOR_RED, false); break;
			}
		}
	}
	
	/**
	 * set printer to page mode
	 **/
	public void setPageMode() {
		if(is_connected()) {
			if (D) Log.i(TAG, "++ setPageMode() ++");	
			mIsPageMode = true;
			mServiceManager.executeCommand(Command.PAGE_MODE, false);
			}
	}
	
	/**
	 * set printer to standard mode
	 **/
	public void setStandardMode() {
		if(is_connected()) {
			if (D) Log.i(TAG, "++ setStandardMode() ++");			
			mIsPageMode = false;
			mServiceManager.executeCommand(Command.STANDARD_MODE, false);
		}
	}
	
	/**
	 * Defines the print area in page mode.
	 * 
	 * @param x : X position for print area
	 * @param y : Y position for print area
	 * @param width : width for print area
	 * @param height : height for print area
	 */ 
	
	public void setPrintArea(int x, int y, int width, int height) {
		if(is_connected()) {
			if (D) Log.i(TAG, "++ setPrintArea(" + x + ", " + y + ", " + width + ", " + height + ") ++");	
			if (mIsPageMode) {
				// Eight bytes follow PRINT_AREA: x, y, width and height as little-endian pairs, so
				// 576 is sent as 0x40, 0x02. Outside page mode nothing is sent.
				int commandLength = Command.PRINT_AREA.length + 8;	        
				ByteBuffer command = ByteBuffer.allocate(commandLength);
				command.put(Command.PRINT_AREA);
				command.put((byte) (x % 256));
				command.put((byte) (x / 256));
				command.put((byte) (y % 256));
				command.put((byte) (y / 256));
				command.put((byte) (width % 256));
				command.put((byte) (width / 256));
				command.put((byte) (height % 256));
				command.put((byte) (height / 256));
				mServiceManager.executeCommand(command.array(), false);
			}
			
		}
	}
	
	/**
	 * set the printing direction of the data in the print area in page mode.
	 *
	 * @param direction : The Direction of text printing - Left to Right, Bottom to Top, Right to Left, Top to Bottom
	 */
	public void setPrintDirection(int direction) {
		if(is_connected()) {
			if(D) Log.i(TAG, "++ setPrintDirection(" + direction + ") ++");	
			if(mIsPageMode) {
				switch (direction) {	
				case 1:
					mServiceManager.executeCommand(Command.PRINT_DIRECION_BOTTOM_TO_TOP, false); break;
				case 2:
					mServiceManager.executeCommand(Command.PRINT_DIRECION_RIGHT_TO_LEFT, false); break;
				case 3:
					mServiceManager.executeCommand(Command.PRINT_DIRECION_TOP_TO_BOTTOM, false); break;
				default:
					mServiceManager.executeCommand(Command.PRINT_DIRECION_LEFT_TO_RIGHT, false); break;
				}
			}
		}
	}
	
	/**
	 * set the absolute horizontal print position
	 * 
	 * @param position : The Horizontal Position to set to.
	 */
	public void setAbsolutePrintPosition(int position) {
		if(is_connected()) {
			if (D) Log.i(TAG, "++ setAbsolutePrintPosition(" + position + ") ++");	
			// Sent in both modes, unlike the vertical position, which needs page mode.
			int commandLength = Command.ABSOLUTE_POSITION.length + 2;	        
			ByteBuffer command = ByteBuffer.allocate(commandLength);
			command.put(Command.ABSOLUTE_POSITION);
			command.put((byte) (position % 256));
			command.put((byte) (position / 256));
			mServiceManager.executeCommand(command.array(), false);
			
		}
	}
	
	/**
	 * set the absolute vertical print position in page mode.
	 *
	 * @param position : The Vertical Position to set to.
	 */
	public void setAbsoluteVerticalPrintPosition(int position) {
		if(is_connected()) {
			if (D) Log.i(TAG, "++ setAbsoluteVerticalPrintPosition(" + position + ") ++");	
			if (mIsPageMode) {
				int commandLength = Command.ABSOLUTE_VERTICAL_POSITION.length + 2;	        
				ByteBuffer command = ByteBuffer.allocate(commandLength);
				command.put(Command.ABSOLUTE_VERTICAL_POSITION);
				command.put((byte) (position % 256));
				command.put((byte) (position / 256));
				mServiceManager.executeCommand(command.array(), false);
			}
			
		}
	}
	
	
	public void setMsrReaderMode() {
		if (is_connected()) {
			if (D) Log.i(TAG, "++ setMsrReaderMode() ++");
			mServiceManager.executeCommand(Command.MSR_SET_123TRACK_READER_MODE, false);
		}
	}
	
	public void cancelMsrReaderMode() {
		if (is_connected()) {
			if (D) Log.i(TAG, "++ cancelMsrReaderMode() ++");
			mServiceManager.executeCommand(Command.MSR_CANCEL_READER_MODE, false);
		}
	}
	
    /**
     * get MSR Mode.
     */
	public void getMsrMode() {
		if (is_connected()) {
	        if (D) Log.i(TAG, "++ getMsrMode() ++");
	        mServiceManager.executeCommand(PROCESS_GET_MSR_MODE, 0);
		}
	}	
	
	/**
	 * Switch the printer to Label Mode
	 */
	public void setLabelMode() {
		if (is_connected()) {
			if (D) Log.i(TAG, "++ setLabelMode() ++");
			mServiceManager.executeCommand(Command.LABEL_MODE, false);
		}
	}
	
	/**
	 * Switch the printer back to Receipt Mode.
	 */
	public void setReceiptMode() {
		if (is_connected()) {
			if (D) Log.i(TAG, "++ setReceiptMode() ++");
			mServiceManager.executeCommand(Command.RECEIPT_MODE, false);
		}
	}
	
	
	/**
	 * Executes Automatic Label Calibration.
	 */
	public void executeAutomaticCalibration() {
		if (is_connected()) {
			if (D) Log.i(TAG, "++ executeAutoCalibration() ++");
			mServiceManager.executeCommand(Command.AUTOMATIC_CALIBRATION, false);
		}
	}
	
	
	
	/**
	 * Update the printers firmware
    */
	public void updateFirmware(String pathName) {
		if (is_connected()) {
			if (D) Log.i(TAG, "++ updateFirmware(" + pathName + ") ++");			
			mServiceManager.executeCommand(PROCESS_UPDATE_FIRMWARE, pathName.getBytes());
		}
	}
	

	public void printSelfTest(boolean isRecive) {
		if (is_connected()) {
	        if (D) Log.i(TAG, "++ printSelfTest ++");
	        mServiceManager.executeCommand(Command.SELF_TEST, isRecive);
		}
	}

	
	public void SP_cutPaper(CutType cuttype, boolean isRecive) {
        if (is_connected()) {
        	// Any value other than PART_CUT_MODE, including null, selects the full cut.
        	if(cuttype == CutType.PART_CUT_MODE)
        	{
	   	    if (D) Log.i(TAG, "++ Partial cutPaper (" + isRecive + ") ++");
	   	    mServiceManager.executeCommand(Command.PARTIAL_CUT_NO_FEED, isRecive);
        	}
           else
           {
           	 if (D) Log.i(TAG, "++ Full cutPaper (" + cuttype + ", " +cuttype+ ") ++");
           	 mServiceManager.executeCommand(Command.FULL_CUT_NO_FEED, isRecive);
           }
       		
        }
	}
    
	public void SP_cutPaper(byte feed,CutType cuttype,boolean TOP,boolean isRecive) {
        if (is_connected()) {
        		// The buffer has room for PARTIAL_CUT plus one byte, so PARTIAL_CUT_AND_START,
        		// FULL_CUT and FULL_CUT_AND_START must not be longer than PARTIAL_CUT.
        		ByteBuffer command = ByteBuffer.allocate(Command.PARTIAL_CUT.length + 1);
            	// feed is a signed byte, so values 0x80 to 0xFF arrive negative and are sent as 0.
            	// The usable range is 0 to 127.
            	if(feed < 0 || feed > 255)
                	feed = 0;
                
        		if(cuttype == CutType.PART_CUT_MODE)
            	{
    	   	    if (D) Log.i(TAG, "++ Partial cutPaper (" + TOP + ") ++");
    	   	    
    	   	    // TOP selects the AND_START variant of the chosen cut.
    	   	    if(TOP)
    	   	    	 command.put(Command.PARTIAL_CUT_AND_START);
    	   	    else 
    	   	    	 command.put(Command.PARTIAL_CUT);
    	   	    
    	   	    command.put((byte)feed);
    	   	    
    	   	    mServiceManager.executeCommand(command.array(), isRecive);
            	}
               else
               {
               	 if (D) Log.i(TAG, "++ Full cutPaper(" + cuttype + ", " +TOP+ ") ++");
               	 if(TOP)
 	   	    	 command.put(Command.FULL_CUT_AND_START);
            	 else 
            	 	 command.put(Command.FULL_CUT);
               	  command.put((byte)feed);
            	  mServiceManager.executeCommand(command.array(), isRecive);  
               }
           
        }	
	}

	 public void SP_printBig5(String text, int alignment, int attribute, int size, boolean isRecive) {
	        if (is_connected()) {
	        	 try {
		            if (D) Log.i(TAG, "++ printBig5(" + text + isRecive +") ++");
		         	  // Encodes with Java's Big5 charset regardless of CodePageValue. Unlike
		         	  // printText, no feed command follows the text.
		         	  byte[] data = text.getBytes("big5");
		         
		            // Sized like printText without the feed command, so the same rule holds: each
		            // chosen alternative must match the length of the variant counted here.
		            int commandLength = Command.ALIGNMENT_LEFT.length +
		            					Command.DEVICE_FONT_A.length +
		            					Command.UNDERLINE_OFF.length +
		            					Command.EMPHASIZED_OFF.length +
		            					Command.REVERSE_OFF.length +
		            					Command.CHARACTER_SIZE.length +
		            					1 +
		            					data.length + 1;
		            
		            ByteBuffer command = ByteBuffer.allocate(commandLength);
		           

		            // set text alignment
		            if (alignment == ALIGNMENT_CENTER) {
		            	command.put(Command.ALIGNMENT_CENTER);
		            }
		            else if (alignment == ALIGNMENT_RIGHT) {
		            	command.put(Command.ALIGNMENT_RIGHT); 
		            }
		            else {
		            	command.put(Command.ALIGNMENT_LEFT);
		            }
		 
		            // set device font
		            if ((attribute & TEXT_ATTRIBUTE_FONT_B) == TEXT_ATTRIBUTE_FONT_B) {
		                command.put(Command.DEVICE_FONT_B);
		            }
		            else if ((attribute & TEXT_ATTRIBUTE_FONT_C) == TEXT_ATTRIBUTE_FONT_C) { 
		                command.put(Command.DEVICE_FONT_C);
		            }
		            else {                   
		                command.put(Command.DEVICE_FONT_A);
		            }            

		            // set underline
		            if ((attribute & TEXT_ATTRIBUTE_UNDERLINE1) == TEXT_ATTRIBUTE_UNDERLINE1) {
		               command.put(Command.UNDERLINE_1DOT_THICK);
		            }
		            else if ((attribute & TEXT_ATTRIBUTE_UNDERLINE2) == TEXT_ATTRIBUTE_UNDERLINE2) { 
		                command.put(Command.UNDERLINE_2DOT_THICK);
		            }
		            else {
		                command.put(Command.UNDERLINE_OFF);
		            }
		            
		            // set emphasized
		            if ((attribute & TEXT_ATTRIBUTE_EMPHASIZED) == TEXT_ATTRIBUTE_EMPHASIZED) {
		                command.put(Command.EMPHASIZED_ON);
		            }
		            else {
		                command.put(Command.EMPHASIZED_OFF);
		            }

		            // set reverse
		            if ((attribute & TEXT_ATTRIBUTE_REVERSE) == TEXT_ATTRIBUTE_REVERSE) { 
		                command.put(Command.REVERSE_ON);
		            }
		            else {
		                command.put(Command.REVERSE_OFF);
		            }

		            // set character size
		            command.put(Command.CHARACTER_SIZE);
		            command.put((byte) size);

		            // print text
		            command.put(data);
		            mServiceManager.executeCommand(command.array(), isRecive);
	        	}
 	   		    
	        	 catch(IOException ie) {
				  	// Reached only when the runtime lacks a Big5 charset. The stack trace is
				  	// printed, but no message is posted, unlike SP_printText.
				  	ie.printStackTrace();
				  	} 
	        }
	    }
	 
	 public void SP_printText(String codepage, String text, int alignment, int attribute, int size, boolean isRecive) {
	        if (is_connected()) {
	        	 try {
		            if (D) Log.i(TAG, "codepage= " + codepage + " " + text + isRecive +") ++");
		         	  // codepage is a Java charset name. An unknown name throws
		         	  // UnsupportedEncodingException, an IOException: nothing is sent and the
		         	  // application gets MESSAGE_ERROR_INVALID_ARGUMENT.
		         	  byte[] data = text.getBytes(codepage);
		         
		            int commandLength = Command.ALIGNMENT_LEFT.length +
		            					Command.DEVICE_FONT_A.length +
		            					Command.UNDERLINE_OFF.length +
		            					Command.EMPHASIZED_OFF.length +
		            					Command.REVERSE_OFF.length +
		            					Command.CHARACTER_SIZE.length +
		            					1 +
		            					data.length + 1;
		            
		            ByteBuffer command = ByteBuffer.allocate(commandLength);
		           

		            // set text alignment
		            if (alignment == ALIGNMENT_CENTER) {
		            	command.put(Command.ALIGNMENT_CENTER);
		            }
		            else if (alignment == ALIGNMENT_RIGHT) {
		            	command.put(Command.ALIGNMENT_RIGHT); 
		            }
		            else {
		            	command.put(Command.ALIGNMENT_LEFT);
		            }
		 
		            // set device font
		            if ((attribute & TEXT_ATTRIBUTE_FONT_B) == TEXT_ATTRIBUTE_FONT_B) {
		                command.put(Command.DEVICE_FONT_B);
		            }
		            else if ((attribute & TEXT_ATTRIBUTE_FONT_C) == TEXT_ATTRIBUTE_FONT_C) { 
		                command.put(Command.DEVICE_FONT_C);
		            }
		            else {                   
		                command.put(Command.DEVICE_FONT_A);
		            }            

		            // set underline
		            if ((attribute & TEXT_ATTRIBUTE_UNDERLINE1) == TEXT_ATTRIBUTE_UNDERLINE1) {
		               command.put(Command.UNDERLINE_1DOT_THICK);
		            }
		            else if ((attribute & TEXT_ATTRIBUTE_UNDERLINE2) == TEXT_ATTRIBUTE_UNDERLINE2) { 
		                command.put(Command.UNDERLINE_2DOT_THICK);
		            }
		            else {
		                command.put(Command.UNDERLINE_OFF);
		            }
		            
		            // set emphasized
		            if ((attribute & TEXT_ATTRIBUTE_EMPHASIZED) == TEXT_ATTRIBUTE_EMPHASIZED) {
		                command.put(Command.EMPHASIZED_ON);
		            }
		            else {
		                command.put(Command.EMPHASIZED_OFF);
		            }

		            // set reverse
		            if ((attribute & TEXT_ATTRIBUTE_REVERSE) == TEXT_ATTRIBUTE_REVERSE) { 
		                command.put(Command.REVERSE_ON);
		            }
		            else {
		                command.put(Command.REVERSE_OFF);
		            }

		            // set character size
		            command.put(Command.CHARACTER_SIZE);
		            command.put((byte) size);

		            // print text
		            command.put(data);
		            mServiceManager.executeCommand(command.array(), isRecive);
	        	}
	 		    
	        	 catch(IOException ie) {
	 		  	ie.printStackTrace();
	 		  	mApplicationHandler.obtainMessage(MESSAGE_ERROR_INVALID_ARGUMENT, hashCode()).sendToTarget();
	 		  	} 
 	   		
	        }
	    }
	 
	 
	 	
				
	public void SP_SetPageMode() {
        if (is_connected()) {
        	// Sends WP_PAGE_MODE_ON without setting mIsPageMode, so printQrCode still adds
        	// alignment and setPrintArea still sends nothing.
        	mServiceManager.executeCommand(Command.WP_PAGE_MODE_ON, false);	
       }
	}
	
	public void SP_PrintPageMode() {
        if (is_connected()) {
        	mServiceManager.executeCommand(Command.WP_PAGE_MODE_OFF, false);	
       }
	}
	
	// ESC J n: print and feed paper by n dots
	public void SP_PrintFeedPaperDot(byte dot) {
        if (is_connected()) {
        	  // Three bytes, 27, 74 and the dot count. The count is sent as its bit pattern, so
        	  // (byte) 200 still carries 0xC8.
        	  ByteBuffer command = ByteBuffer.allocate(3);
        	  command.put((byte)27);
        	  command.put((byte)74);
        	  command.put(dot);
        	  mServiceManager.executeCommand(command.array(), false);	
       }
	}
	
	// FS p key mode: print NV image
	public void SP_PrintNVimage(byte key,byte mode,int alignment,boolean isRecive) {
        if (is_connected()) {
        	 if (D) Log.i(TAG, "++ print NV image(" + alignment + " ++");
             
             // Alignment plus four bytes: 0x1C, 0x70, key and mode. Here key and mode are raw
             // bytes, unlike printNvImage, which turns its key into two ASCII digits.
             int commandLength = Command.ALIGNMENT_LEFT.length + 4;        
             ByteBuffer command = ByteBuffer.allocate(commandLength);

             // set text alignment
             if (alignment == ALIGNMENT_CENTER) {
             	command.put(Command.ALIGNMENT_CENTER);
             }
             else if (alignment == ALIGNMENT_RIGHT) {
             	command.put(Command.ALIGNMENT_RIGHT); 
             }
             else {
             	command.put(Command.ALIGNMENT_LEFT);
             }

             command.put((byte)0x1C);
             command.put((byte)0x70);
             command.put(key);
             command.put(mode);
                
             mServiceManager.executeCommand(command.array(), false);	
       }
	}
	
	
	     public void SP_SetPaperBackFed(byte mode) {
	        if (is_connected()) {
	        		 if (D) Log.i(TAG, "++ Paper back feed(" + mode + ", ++)");
	        		 // PAPER_BACK_FEED plus the mode byte must fill the four bytes exactly. A
	        		 // longer prefix makes put throw BufferOverflowException, and a shorter one
	        		 // leaves zero bytes at the end of the array.
	        		 int commandLength = 4;        
	        		 ByteBuffer command = ByteBuffer.allocate(commandLength);
	        		 command.put(Command.PAPER_BACK_FEED);
	        		 command.put(mode);
	        	 	 mServiceManager.executeCommand(command.array(), false);
                }
	        }
	
	
	  public void SP_SetDotposition(int length) {
	      if (is_connected()) {
	        	if (D) Log.i(TAG, "++ Set Dot postiont(" + length + ", ++)");
	        	// SET_DOT_POSITION plus the two length bytes must fill the four bytes exactly.
	        	// length is sent little-endian, so 300 gives 0x2C, 0x01.
	        	int commandLength = 4;        
	         	ByteBuffer command = ByteBuffer.allocate(commandLength);
	         	command.put(Command.SET_DOT_POSITION);
	         	command.put((byte) (length % 256));
			    command.put((byte) (length / 256));
			    mServiceManager.executeCommand(command.array(), false);	
       }
		}

	  public void SP_SetQRcodeVersion(byte Version) {
	      if (is_connected()) {
		        	if (D) Log.i(TAG, "++ Set QR code Version" + Version + ", ++)");
		        	int commandLength = 8;        
		         	ByteBuffer command = ByteBuffer.allocate(commandLength);
		         	// The eight bytes are SelectQrCodeVersion followed by the version byte.
		         	// SelectQrCodeVersion must be seven bytes long for the array to hold exactly
		         	// these.
		         	command.put(Command.SelectQrCodeVersion);
		         	command.put(Version);
		         	mServiceManager.executeCommand(command.array(), false);	
	       }
		}
	  
	  public void SP_SelectCorrectionLevel(byte Level) {  // Level =30h~33h (L:30, M:31, Q:32, H:33), otherwise L
	      if (is_connected()) {
		        	if (D) Log.i(TAG, "++ Set QRcodeCorrectionLevel" + Level + ", ++)");
		        	int commandLength = 8;        
		         	ByteBuffer command = ByteBuffer.allocate(commandLength);
		         	// The seven fixed bytes plus the level byte fill the eight-byte buffer
		         	// exactly.
		         	byte[] SelectQrCodeErrorCorrectionLevelL = {0x1D,0x28,0x6B,0x03,0X00,0x31,0X45};
		         	command.put(SelectQrCodeErrorCorrectionLevelL);
		         	if(Level>=0x30&&Level<=0x33)
		         		command.put(Level);
		         	else
		         		command.put((byte) 0x30);
		         	mServiceManager.executeCommand(command.array(), false);	
	       }
		}

 
		/*************************************************
		 * PRINTER STATUS 
		 *************************************************
		 */
    	public static boolean is_connected(){
    		// Static and shared by every instance. The answer comes from PrinterHandler, not from
    		// this object's ServiceManager.
    		return PrinterHandler.thereneedtokeepsecrete();
    	}

		/*-- Printer Operation Status --*/
		public static boolean is_DrawerOpen(){			
			// Every status accessor reads the static PrinterStatus by enum ordinal. This class
			// only reads those bits, so each answer reflects what was last stored there, not a
			// fresh query.
			return PrinterStatus.get(Status.BIT_DRAWER_OUT_PIN.ordinal());			
		}
		
		public static boolean is_PrinterOffline(){
			return PrinterStatus.get(Status.BIT_OFFLINE.ordinal());
		}
	    public static boolean is_PrinterWaitforRecover(){
			return PrinterStatus.get(Status.BIT_WAITING.ordinal());
		}
			
		public static boolean is_PaperFedByButton(){
			return PrinterStatus.get(Status.BIT_FEDBUTTON.ordinal());
		}		
		public static boolean is_CoverOpen(){			
			return PrinterStatus.get(Status.BIT_COVER_OPPEN.ordinal());			
		}
		
		public static boolean is_PaperFeedByButton_A(){
			return PrinterStatus.get(Status.BIT_PAPERFEED_BY_BUTTON.ordinal());
		}
			
		public static boolean is_StopByPaperEnd(){
			return PrinterStatus.get(Status.BIT_STOP_BY_PAPEREND.ordinal());
		}
	    
	    public static boolean is_ErrorOccurred(){
			return PrinterStatus.get(Status.BIT_HAS_ERROR.ordinal());
		}		
	    public static boolean is_HasRecoverableError(){			
			return PrinterStatus.get(Status.BIT_HAS_RECOVERABLE_ERROR.ordinal());			
		}
		
	    public static boolean is_AutoCutterError(){
			return PrinterStatus.get(Status.BIT_AUTOCUTTER_ERROR.ordinal());
		}
			
	    public static boolean is_UnRecoverableError(){
			return PrinterStatus.get(Status.BIT_UNRECOVERABLE_ERROR.ordinal());
		}		
	    public static boolean is_AutoRecoverableError(){			
			return PrinterStatus.get(Status.BIT_AUTO_RECOVERABLE_ERROR.ordinal());			
		}
		
	    public static boolean is_RollPaperNearEnd(){
	    	if(PrinterStatus.get(Status.BIT_ROLLPAPER_NEAR_END.ordinal()))
	    		return true;
	    	else
	    		return false;
		}
			
	    public static boolean is_PaperNotPresent(){
	    	if(PrinterStatus.get(Status.BIT_PAPERNOTPRESENT.ordinal()))
	    		return true;
			else
				return false;
		}	
	    
	    public static boolean is_KioskParm1(){			
			return PrinterStatus.get(Status.BIT_KIOSK_END1.ordinal());			
		}
		
	    public static boolean is_KioskParm2(){
			return PrinterStatus.get(Status.BIT_KIOSK_END2.ordinal());
		}	    
	    
	    
	    public static boolean is_Paper_out(){
			return PrinterStatus.get(Status.BIT_PAPER_OUT.ordinal());
		}
		
		public static boolean is_AnyErrors(){
			// True when any bit is set, including bits that are not errors, such as
			// BIT_DRAWER_OUT_PIN or BIT_WAITING.
			if(PrinterStatus.isEmpty())
				return false;
			else
				return true;
		}
		
		/**
		 * request the printer's maximum print width.
		 */
		public void getPrinterMaxWidth() {
			if (D) Log.i(TAG, "++ getPrinterMaxWidth() ++");
			// No connection check, unlike most requests; the reply comes back through the service.
			mServiceManager.executeCommand(PROCESS_GET_MAXWIDTH_STATUS, 0);
		}

		//----------------- Timeout test

		public void TestTimeout() {
			// Sends TIMEOUT_TEST without a connection check or a response request.
			mServiceManager.executeCommand(Command.TIMEOUT_TEST, false);
			
		}
		
		
		// render a string into a bitmap and print it
		public void StringToBitMap(String string, int fontSize, int alignment, int graylevel, boolean underline, boolean Emphasized)
		{
		 if (is_connected()) {
         int bmpWidth;

         // A negative printer width falls back to a 408-dot bitmap.
         if (getmaxPrinterWidth() < 0) {
             bmpWidth = 408;
         } else {
             bmpWidth = getmaxPrinterWidth();
         }

         boolean dither = false;
         boolean compress = false;

         try {
            Paint paint = new Paint();
                         
            // Only the last setColor takes effect, so the text is drawn in black. A new ARGB_8888
            // bitmap is zero-filled, so everything outside the glyphs stays transparent.
            paint.setColor(Color.WHITE);  // fill in with white
            paint.setTextSize(fontSize);
            paint.setColor(Color.BLACK);  // fill in with black
            paint.setFakeBoldText(Emphasized);
            
            int x;
            
            // x is where the text is anchored for the matching Paint alignment.
            switch (alignment) {
                        case ALIGNMENT_LEFT:
                        	paint.setTextAlign(Paint.Align.LEFT);            	
                        	x = 0;
	                        break;
	                        
                        case ALIGNMENT_CENTER:
                        	paint.setTextAlign(Paint.Align.CENTER);
                        	x = bmpWidth / 2;
	                        break;
	                        
                        case ALIGNMENT_RIGHT:  
	                    	paint.setTextAlign(Paint.Align.RIGHT);
	                    	x = bmpWidth;
	                    	break;    
	                    	
                        default:	
                			paint.setTextAlign(Paint.Align.LEFT);
	                    	x = 0;
	                	    break;
	                }
           
            // step 1, prepare the data
            float baseline = -paint.ascent(); // position of the baseline (before coordinate translation)
            int width = (int) (paint.measureText(string) + 0.5f);
            // The height covers ascent plus descent, rounded to the nearest whole pixel. The
            // bitmap keeps the full bmpWidth so that the chosen alignment places the text within
            // the printed line.
            int height = (int) (baseline + paint.descent() + 0.5f);					


            // The bitmap is bmpWidth wide and as tall as the text's ascent and descent; a height
            // of 0 makes createBitmap throw IllegalArgumentException, which is logged below, and
            // nothing is printed.
            Bitmap image = Bitmap.createBitmap(bmpWidth, height, Bitmap.Config.ARGB_8888);

            // step 2, draw the text on a canvas
            Canvas canvas = new Canvas(image);	

            // The baseline is drawn at -ascent, so the tops of the tallest glyphs sit at row 0.
            canvas.drawText(string, x,  baseline, paint);

            // Printed through the raster path with dither and compress false. graylevel serves as
            // the conversion method, and no response is requested.
            printBitmap(image, alignment, bmpWidth, graylevel, dither, compress, false);
         }
         catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());
            return;
         }
		 }
		}
		
   	 public static String get_SDK_Version()
   	 {
   		// On a device at API level 30, the result is the constant with 30 appended.
   		return SDK_VERSION + Build.VERSION.SDK_INT;
   	 }
   	 
   	 public int getmaxPrinterWidth() 
   	 {
   		 // Returns the shared static width, 576 unless it has been changed.
   		 return maxPrinterWidth;	 
   	 }

}
