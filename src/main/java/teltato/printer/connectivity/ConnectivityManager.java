package teltato.printer.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import java.util.HashSet;

import teltato.printer.TeltaTo;

/**
 * Finds printers and connects one over Bluetooth, USB or the network. What is found goes to the
 * Handler as message 7 (Bluetooth devices), 10 (USB devices), 11 (USB serials) or 12 (network
 * addresses), with null when none was found.
 */
public final class ConnectivityManager {

	private final Context mContext;
	private final Handler mHandler;
	private final BluetoothService mBluetoothService;
	private final UsbService mUsbService;
	private final NetworkService mNetworkService;
	/** The service asked to connect last; writes go to it. */
	private ConnectivityService mService;

	private String mHost;
	private int mPort;
	private int mTimeout;
	private String mMacAddress;

	public ConnectivityManager(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		mBluetoothService = new BluetoothService(handler);
		mUsbService = new UsbService(handler);
		mNetworkService = new NetworkService(handler);
	}

	// ============================== Network ==============================

	public void connect(String host, int port, int timeout) {
		mHost = host;
		mPort = port;
		mTimeout = timeout;
		mService = mNetworkService;
		mNetworkService.connect(host, port, timeout);
	}

	public void Tcp_connect(String host, int port, int timeout) {
		connect(host, port, timeout);
	}

	public void Tcp_disconnect() {
		mNetworkService.stop();
	}

	/**
	 * Connects again to the host, port and timeout last given to connect or findNetworkPrinters.
	 */
	public void connect() {
		connect(mHost, mPort, mTimeout);
	}

	public void findNetworkPrinters(String ipAddr, int port, int timeout) {
		mHost = ipAddr;
		mPort = port;
		mTimeout = timeout;
		new BroadcastThread(mContext, mHandler, ipAddr, port, timeout).start();
	}

	// ============================== Bluetooth ==============================

	public void findBluetoothPrinters() {
		HashSet<BluetoothDevice> printers = new HashSet<BluetoothDevice>();
		for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
			for (String prefix : BluetoothService.MAC_ADDRESS_PREFIXES) {
				if (device.getAddress().startsWith(prefix)) {
					printers.add(device);
				}
			}
		}
		mHandler.obtainMessage(TeltaTo.MESSAGE_BLUETOOTH_DEVICE_SET, printers.isEmpty() ? null : printers).sendToTarget();
	}

	public void connect(String address, boolean secure) {
		mMacAddress = address;
		mService = mBluetoothService;
		mBluetoothService.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), secure);
	}

	/**
	 * @return the address of the Bluetooth printer connected last
	 */
	public String getMacAddress() {
		return mMacAddress;
	}

	// ============================== USB ==============================

	private UsbManager getUsbManager() {
		return (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
	}

	/**
	 * @return the attached devices of the printer vendors
	 */
	private HashSet<UsbDevice> getUsbPrinters() {
		HashSet<UsbDevice> printers = new HashSet<UsbDevice>();
		for (UsbDevice device : getUsbManager().getDeviceList().values()) {
			if (device.getVendorId() == TeltaTo.VID1 || device.getVendorId() == TeltaTo.VID2) {
				printers.add(device);
			}
		}
		return printers;
	}

	/**
	 * @return the serial number that the device reports, or null when it can't be opened
	 */
	private String readSerial(UsbDevice device) {
		UsbDeviceConnection connection = getUsbManager().openDevice(device);
		if (connection == null) {
			return null;
		}
		String serial = connection.getSerial();
		connection.close();
		return serial;
	}

	public void findUsbPrinters() {
		HashSet<UsbDevice> printers = getUsbPrinters();
		mHandler.obtainMessage(TeltaTo.MESSAGE_USB_DEVICE_SET, printers.isEmpty() ? null : printers).sendToTarget();
	}

	public void findUsbPrintersBySerial() {
		HashSet<String> serials = new HashSet<String>();
		for (UsbDevice device : getUsbPrinters()) {
			String serial = readSerial(device);
			if (serial != null) {
				serials.add(serial);
			}
		}
		mHandler.obtainMessage(TeltaTo.MESSAGE_USB_SERIAL_SET, serials.isEmpty() ? null : serials).sendToTarget();
	}

	public void connect(UsbDevice usbDevice) {
		mService = mUsbService;
		mUsbService.connect(getUsbManager(), usbDevice, null);
	}

	/**
	 * Connects the attached printer that reports this serial number.
	 */
	public void connectUsb(String serial) {
		for (UsbDevice device : getUsbPrinters()) {
			if (serial.equals(readSerial(device))) {
				mService = mUsbService;
				mUsbService.connect(getUsbManager(), device, serial);
				return;
			}
		}
	}

	public String getUsbSerial() {
		return mUsbService.getSerial();
	}

	// ============================== Common ==============================

	public void write(byte[] out) {
		if (mService != null) {
			mService.write(out);
		}
	}

	public void disconnect() {
		mBluetoothService.stop();
		mUsbService.stop();
		mNetworkService.stop();
	}
}
