package teltato.printer.service;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import teltato.printer.TeltaTo;
import teltato.printer.connectivity.ConnectivityManager;
import teltato.printer.property.CodePageManager;
import teltato.printer.utility.Command;
import teltato.printer.utility.Utility;

/**
 * This class provides the manager to deal with the printing service of the device.
 */
public final class ServiceManager {
	
	// Debugging
	private static final String TAG = ServiceManager.class.getSimpleName(); 
	private static final boolean D = TeltaTo.D;
	
	// *********************************************
	// Define 2 inch printer max width.
	// *********************************************
	private final int MAX_WIDTH_2INCH = 576;
	
	private ConnectivityManager mConnectivityManager;
	private PrinterHandler mPrinterHandler;
	
	private Handler mApplicationHandler;
	private final int mPrinterObjectHashCode;
	
	// Context of the current UI
	private Context mContext;
	
	private int mCodePage = -1;
	private int mPrintSpeed;
	private int mPrintDensity;
	
	public ServiceManager( int printerObjectHashCode, Context context, Handler handler, Looper looper) {
		mContext = context;
		mApplicationHandler = handler;
		mPrinterObjectHashCode = printerObjectHashCode;
		if (looper == null) {
			mPrinterHandler = new PrinterHandler( this, mContext, mApplicationHandler);
		}
		else {
			mPrinterHandler = new PrinterHandler( this, mContext, mApplicationHandler, looper);
		}
		mConnectivityManager = new ConnectivityManager( mContext, mPrinterHandler);
	}
	
	int getPrinterObjectHashCode() {
		return mPrinterObjectHashCode;
	}
	
	//======================================= Printer Connectivity ===========================================
	
	public void connect( String address, boolean secure) {
		mConnectivityManager.connect( address, secure);
	}
	
	public void connect( String host, int port, int timeout) {
		mConnectivityManager.connect( host, port, timeout);
	}
	
	public void connect( UsbDevice usbDevice) {
		mConnectivityManager.connect( usbDevice);
	}
	
	public void connect(){
		mConnectivityManager.connect();
	}
	
	// ======================================= End Printer Connectivity ========================================
	
	// ======================================= USB Printer Connectivity ========================================
	// This section only provide connectivity for USB based printer.
	
	public void findUsbPrinters() {
		mConnectivityManager.findUsbPrinters();
	}
	
	public void findUsbPrintersBySerial() {
		mConnectivityManager.findUsbPrintersBySerial();
	}
	
	/**
	 * Connects to the USB device with the given serial number.
	 * 
	 * @param deviceSysSerial system serial code of the USB device.
	 */
	public void connectUsb( String deviceSysSerial) {
		mConnectivityManager.connectUsb( deviceSysSerial);
	}
	
	/**
	 * 
	 * @return serial code of the USB device.
	 */
	public String getUsbSerial() {
		return mConnectivityManager.getUsbSerial();
	}
	
	// ===================================== End USB Printer Connectivity ======================================
	
	
	// ===================================== Network Connectivity ======================================
	
	/**
	 * This section only provide connectivity for Network based printer.
	 */
	public void findNetworkPrinters( String ipAddr, int port, int timeout) {
		mConnectivityManager.findNetworkPrinters( ipAddr, port, timeout);
	}
	
	// ===================================== End Network Connectivity ======================================
	
	
	// ===================================== Common Connectivity ======================================
	
	/**
	 * @return mac address
	 */
	public String getMacAddress() {
		return mConnectivityManager.getMacAddress();
	}
	
	/**
	 * Disconnect from printer.
	 */
	public void disconnect() {
		mCodePage = -1;
		mPrinterHandler.initialize();
		mConnectivityManager.disconnect();
		PrinterHandler.ClearSecrete();
	}
	
	/**
	 * Connection for Tcp
	 * 
	 */
	public void Tcp_connect(String host, int port, int timeout) {
		mConnectivityManager.Tcp_connect(host, port, timeout);
	}
	
	/**
	 * Disconnection for Tcp
	 */
	public void Tcp_disconnect() {
		mCodePage = -1;
		mPrinterHandler.initialize();
		mConnectivityManager.Tcp_disconnect();
	}
	
	/**
	 * Just disconnect and set as null to let the JVM can clean the memory
	 */
	public void shutDown() {
		disconnect();
		mConnectivityManager = null;
		mPrinterHandler = null;
	}
	
	// ======================================= End Common Connectivity ========================================

	
	public void findBluetoothPrinters() {
		mConnectivityManager.findBluetoothPrinters();
	}

	/**
	 * Set corresponding printer model
	 * @param modelName printer model
	 * @return boolean
	 */
	boolean setPrinterModel(String modelName) {
		return true;
	}

	public int getCodePage() {
		if(D) Log.i(TAG, "getCodePage(): " + mCodePage);
		return mCodePage;
	}
	
	public void setCodePage(int codePage) {
		if(D) Log.i(TAG, "setCodePage(" + mCodePage);
		mCodePage = codePage;
	}
	
	int getPrintSpeed() {
		return mPrintSpeed;
	}
	void setPrintSpeed(int printSpeed) {
		mPrintSpeed =printSpeed;
	}
	
	int getPrintDensity() {
		return mPrintDensity;
	}
	void setPrintDensity(int printDensity) {
		mPrintDensity = printDensity;
	}
	
	// =========================================== Printer Commands =================================================
	/**
	 * Send send out command. If a response from the printing device is required, 
	 * 	then set fBack to true.
	 * 
	 * @param out byte array 
	 * @param fBack true or false
	 */
	public void executeCommand(byte[] out, boolean fBack) {
		if(TeltaTo.D) Log.i("executeCommand", "out="+Utility.toHexString(out)+",response="+fBack);
		if(out != null) {
			if(Arrays.equals(out, Command.INITIALIZATION)) {
				mPrinterHandler.setCurrentProcess(TeltaTo.PROCESS_NONE);
			}
			mConnectivityManager.write(out);
		
			if(fBack) {
				mPrinterHandler.setCurrentProcess(TeltaTo.PROCESS_RESPONSE);
			}
		}
	}
	
	/**
	 * Send command using process to receive corresponding respond
	 * @param process : will be response after the command is executed.
	 * @param commands : byte array
	 */
	public void executeCommand(int process, byte[] commands) {
		if(TeltaTo.D) Log.i("executeCommand", "out=" + Utility.toHexString(commands)+",process="+process);
		switch (process) {
			case TeltaTo.PROCESS_EXECUTE_DIRECT_IO: {
				mPrinterHandler.setCurrentProcess(process);
				mConnectivityManager.write(commands);
				break;
			}
			case TeltaTo.PROCESS_DEFINE_NV_IMAGE: {
				mPrinterHandler.setCurrentProcess(process);
				mConnectivityManager.write(commands);
				break;
			}
			case TeltaTo.PROCESS_REMOVE_NV_IMAGE: {
				mPrinterHandler.setCurrentProcess(process);
				mConnectivityManager.write(commands);
				break;
			}
			case 22: {
				mPrinterHandler.setCurrentProcess(process);
				mConnectivityManager.write(commands);
				break;
			}
			// firmware update: the bytes hold the path of the firmware file
			case TeltaTo.PROCESS_UPDATE_FIRMWARE: {
				try {
					byte[] firmware = Files.readAllBytes(new File(new String(commands)).toPath());
					mPrinterHandler.setCurrentProcess(process);
					mConnectivityManager.write(firmware);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			}
			case TeltaTo.PROCESS_GET_DEFAULT_CODE_PAGE:
			case 90: {
				mPrinterHandler.setCurrentProcess(process);
				mConnectivityManager.write(commands);
				break;
			}
		default:
			break;
		}
	}
	
	/**
	 * Sets a memory switch: GS ( E function 3 with the switch setting, then function 2.
	 *
	 * @param setting the switch number and its eight bits, as Utility.toMemorySwitch gives them
	 */
	void writeMemorySwitch(byte[] setting) {
		ByteBuffer out = ByteBuffer.allocate(Command.MEMORY_SWITCH_SETTING_FUNCTION3.length + setting.length + Command.MEMORY_SWITCH_SETTING_FUNCTION2.length);
		out.put(Command.MEMORY_SWITCH_SETTING_FUNCTION3);
		out.put(setting);
		out.put(Command.MEMORY_SWITCH_SETTING_FUNCTION2);
		mConnectivityManager.write(out.array());
	}

	/**
	 * Send specific command with a parameter.
	 * 
	 * @param parameter int
	 * @param command	process id
	 */
	public void executeCommand(int command, int parameter) {
		if(TeltaTo.D) Log.i("executeCommand", "param=" + parameter+",process="+command);
		ByteBuffer out = null;
		switch (command) {
		// power saving time status
		case TeltaTo.PROCESS_GET_POWER_SAVING_MODE: {
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(Command.GET_POWER_SAVING_TIME_STATUS);
			break;
		}
		// printer ID request
		case TeltaTo.PROCESS_GET_PRINTER_ID: {
			out = ByteBuffer.allocate(Command.PRINTER_ID_MODEL_ID.length);
			switch (parameter) {
			case TeltaTo.PRINTER_ID_FEATURE_ID: {
				out = ByteBuffer.wrap(Command.PRINTER_ID_FEATURE_ID);
				break;
			}
			case TeltaTo.PRINTER_ID_TYPE_ID: {
				out = ByteBuffer.wrap(Command.PRINTER_ID_TYPE_ID);
				break;
			}
			case TeltaTo.PRINTER_ID_MODEL_ID: {
				out = ByteBuffer.wrap(Command.PRINTER_ID_MODEL_ID);
				break;
			}
			case TeltaTo.PRINTER_ID_FIRMWARE_VERSION: {
				out = ByteBuffer.wrap(Command.PRINTER_ID_FIRMWARE_VERSION);
				break;
			}
			case TeltaTo.PRINTER_ID_MANUFACTURER: {
				out = ByteBuffer.wrap(Command.PRINTER_ID_MANUFACTURER);
				break;
			}
			case TeltaTo.PRINTER_ID_PRINTER_MODEL: {
				out = ByteBuffer.wrap(Command.PRINTER_ID_PRINTER_MODEL);
				break;
			}
			case TeltaTo.PRINTER_ID_PRODUCT_SERIAL: {
				out = ByteBuffer.wrap(Command.PRINTER_ID_PRODUCT_SERIAL);
				break;
			}
			case TeltaTo.PRINTER_ID_CODE_PAGE: {
				out = ByteBuffer.wrap(Command.PRINTER_ID_CODE_PAGE);
				break;
			}
			}
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(out.array());
			break;
		}
		// kiosk status
		case TeltaTo.PROCESS_GET_KIOSK_STATUS: {
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(Command.REAL_TIME_KIOSK_STATUS);
			break;
		}
		// printer max width
		case TeltaTo.PROCESS_GET_MAXWIDTH_STATUS:
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(Command.GET_PRINTER_MAXWIDTH);
			break;
		// cash drawer kick-out
		case TeltaTo.PROCESS_KICK_OUT_CASH_DRAWER: {
			out = ByteBuffer.allocate(Command.KICKOUT_DRAWER1.length);
			
			if (parameter == 0) {
				out.put(Command.KICKOUT_DRAWER1);
			} else {
				out.put(Command.KICKOUT_DRAWER2);
			}
			mConnectivityManager.write(out.array());
			break;
		}
		// set code page
		case TeltaTo.PROCESS_SET_SINGLE_BYTE_FONT: {
			mCodePage = parameter;
			out = ByteBuffer.allocate(Command.CHARACTER_CODE_PAGE.length + 1);
			out.put(Command.CHARACTER_CODE_PAGE);
			out.put((byte) mCodePage);
			mConnectivityManager.write(out.array());
			break;
		}
		case TeltaTo.PROCESS_GET_DEFAULT_CODE_PAGE: {
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(Command.GET_CODE_PAGE);
			break;
		}
		case TeltaTo.PROCESS_GET_DEFAULT_CHAR_SET: {
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(Command.GET_CHARSET);
			break;
		}
		// print speed setting
		case TeltaTo.PROCESS_SET_PRINT_SPEED:{
			out = ByteBuffer.allocate(Command.MEMORY_SWITCH_SETTING_FUNCTION4.length + 1);
			out.put(Command.MEMORY_SWITCH_SETTING_FUNCTION4);
			out.put((byte) 1);
			mPrintSpeed = parameter;
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(out.array());
			break;
		}
		case TeltaTo.PROCESS_GET_PRINT_SPEED:{
			out = ByteBuffer.allocate(Command.MEMORY_SWITCH_SETTING_FUNCTION4.length + 1);
			out.put(Command.MEMORY_SWITCH_SETTING_FUNCTION4);
			out.put((byte) 1);
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(out.array());
			break;
		}
		case TeltaTo.PROCESS_GET_PRINT_DENSITY:{
			out = ByteBuffer.allocate(Command.MEMORY_SWITCH_SETTING_FUNCTION4.length + 1);
			out.put(Command.MEMORY_SWITCH_SETTING_FUNCTION4);
			out.put((byte) 1);
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(out.array());
			break;
		}
		// print density setting
		case TeltaTo.PROCESS_SET_PRINT_DENSITY:{
			out = ByteBuffer.allocate(Command.MEMORY_SWITCH_SETTING_FUNCTION4.length + 1);
			out.put(Command.MEMORY_SWITCH_SETTING_FUNCTION4);
			out.put((byte) 1);
			mPrintDensity = parameter;
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(out.array());
			break;
		}
		// single-byte code page: read memory switch 2; 27 first keeps the code page to set
		case TeltaTo.PROCESS_SET_BS_CODE_PAGE_START:
			mCodePage = parameter;
		case TeltaTo.PROCESS_GET_BS_CODE_PAGE: {
			out = ByteBuffer.allocate(Command.MEMORY_SWITCH_SETTING_FUNCTION4.length + 1);
			out.put(Command.MEMORY_SWITCH_SETTING_FUNCTION4);
			out.put((byte) 2);
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(out.array());
			break;
		}
		// write memory switch 2 back with the kept code page and its double-byte flag as read
		case TeltaTo.PROCESS_SET_BS_CODE_PAGE:
			mPrinterHandler.setCurrentProcess(TeltaTo.PROCESS_NONE);
			writeMemorySwitch(CodePageManager.getCodePageCommand(mCodePage, mPrinterHandler.getMemorySwitch2()[0] == '1'));
			break;
		case TeltaTo.PROCESS_GET_BATTERY_STATUS:
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(Command.GET_BATTERY_STATUS);
			break;
		case TeltaTo.PROCESS_GET_ERROR_STATUS:
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(Command.REAL_TIME_ERROR_STATUS);
			break;
		case TeltaTo.PROCESS_GET_OFFLINE_STATUS:
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(Command.REAL_TIME_OFF_LINE_STATUS);
			break;
		case TeltaTo.PROCESS_GET_PRINTER_STATUS:
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(Command.REAL_TIME_PAPER_STATUS);
			break;
		case TeltaTo.PROCESS_GET_PAPER_ROLL_SENSOR_STATUS:
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(Command.REAL_TIME_PAPER_ROLL_SENSOR_STATUS);
			break;
		case TeltaTo.PROCESS_GET_NV_IMAGE_KEY_CODES:
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(Command.NV_IMAGE_KEY_CODE_LIST);
			break;
		// TPH power / voltage status
		case TeltaTo.PROCESS_GET_TPH_THEMISTOR_STATUS:
		case TeltaTo.PROCESS_GET_POWER_MODE:
		case TeltaTo.PROCESS_GET_BATTERY_VOLTAGE_STATUS:
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(Command.REAL_TIME_TPH_POWER_STATUS);
			break;
		case TeltaTo.PROCESS_GET_DOUBLE_BYTE_FONT:
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(Command.PRINTER_ID_CODE_PAGE);
			break;
		case TeltaTo.PROCESS_GET_MSR_MODE:
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(Command.MSR_SETTING_VALUE);
			break;
		case TeltaTo.PROCESS_TIMEOUT_TEST:
			mPrinterHandler.setCurrentProcess(command);
			mConnectivityManager.write(Command.TIMEOUT_TEST);
			break;
		default:
			break;
		}
	}
}
