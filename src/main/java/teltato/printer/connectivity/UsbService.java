/*
 * Connects an Android host to a USB device and moves bytes between it and a Handler. connect()
 * checks the vendor id, cancels any earlier threads and starts ConnectThread, which finds a CDC
 * data interface, opens the device (optionally matching a serial), claims the interface and passes
 * the connection to connected(). connected() replaces any running ConnectedThread, posts the
 * device name and sets the connected state. ConnectedThread then polls the bulk IN endpoint,
 * posting each chunk as MESSAGE_READ, while write() splits outgoing data into bulk OUT transfers.
 * The mConnectThread and mConnectedThread fields are changed while holding the service's lock.
 */
package teltato.printer.connectivity;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;

import teltato.printer.TeltaTo;
import teltato.printer.utility.Utility;

/**
 * mConnectThread, mConnectedThread, mHandler and setState are inherited from ConnectivityService
 * and are shared between the caller's thread and the two worker threads.
 */
public final class UsbService extends ConnectivityService {
	private static final String TAG = UsbService.class.getSimpleName();
    private static final boolean D = TeltaTo.D;

	private static final int Connect_Timeout = 5000;
	private static Handler OSThandler;

	UsbService(Handler handler) {
		super(handler);
	}

	/**
	 * Returns the serial read from the connection when the current ConnectedThread was built, or
	 * null while there is none; synchronized so it sees mConnectedThread as connect() and
	 * connected() leave it.
	 */
	synchronized String getSerial() {
		if (mConnectedThread != null)
			return ((ConnectedThread) mConnectedThread).getSerial();
		return null;
	}
	
	/**
	 * Only a non-null device whose vendor id equals TeltaTo.VID1 or TeltaTo.VID2 is acted on;
	 * anything else returns without touching threads or state. A pending attempt and a live
	 * connection are both cancelled first, so only one pair of threads holds the USB device.
	 */
	synchronized void connect(UsbManager manager, UsbDevice device,
			String serial) {
		if (D)
			Log.i(TAG, "connect");
		if (device != null) {
			int vendorId = device.getVendorId();
			if (vendorId == TeltaTo.VID1 || vendorId == TeltaTo.VID2) {
				if (mConnectThread != null) {
					mConnectThread.cancel();
					mConnectThread = null;
				}
				if (mConnectedThread != null) {
					mConnectedThread.cancel();
					mConnectedThread = null;
				}
				mConnectThread = new ConnectThread(manager, device, serial);
				mConnectThread.start();
				setState(TeltaTo.STATE_CONNECTING);
			}
		}
	}

	/**
	 * Opens and claims the device off the caller's thread; mmDeviceConnection and mmInterface are
	 * non-null only after setUsbInterface succeeds, and run() tests them to choose between
	 * connected() and connectionFailed().
	 */
	private class ConnectThread extends ConnectivityService.ConnectThread {
		UsbManager mmManager;
		UsbDevice mmDevice;
		UsbDeviceConnection mmDeviceConnection;
		UsbInterface mmInterface;
		String mmSerial;

		ConnectThread(UsbManager manager, UsbDevice device, String serial) {
			mmManager = manager;
			mmDevice = device;
			mmSerial = serial;
		}

		public void run() {
			if (D)
				Log.i(TAG, "BEGIN mConnectThread");
			setName("ConnectThread");
			if (mmDevice == null) {
				// If a usb device has not been explicitly specified, try all of
				// them.
				int num = 0;
				// Each candidate goes through setUsbInterface, which first closes whatever the
				// previous candidate left open, so at most one connection is held; the first
				// device that opens, matches the serial and is claimed ends the search.
				for (UsbDevice device : mmManager.getDeviceList().values()) {
					if (D)
						Log.i(TAG, "[" + (num++) + "] UsbDevice: "
								+ device.toString());
					UsbInterface usbInterface = findUsbInterface(device);
					if (setUsbInterface(device, usbInterface)) {
						break; // Stop looking for another device.
					}
				}
			} else {
				// Connect a device that has already been specified.
				UsbInterface usbInterface = findUsbInterface(mmDevice);
				// The boolean result is not needed here because the null checks below decide
				// success or failure.
				setUsbInterface(mmDevice, usbInterface);
			}

			// Make sure that a device was found.
			if ((mmDevice != null && mmDeviceConnection != null && mmInterface != null)) {
				// Reset the ConnectThread because we're done
				synchronized (UsbService.this) {
					// Clearing mConnectThread before calling connected() keeps connected() from
					// calling cancel() on this thread, which would release the interface and close
					// the very connection being handed over.
					mConnectThread = null;
				}
				// Start the connected thread
				connected(mmDevice, mmDeviceConnection, mmInterface);
			} else {
				connectionFailed();
			}
		}

		/**
		 * With both arguments null, setUsbInterface only releases the claimed interface and closes
		 * the connection, without opening anything.
		 */
		void cancel() {
			setUsbInterface(null, null);
		}

		/**
		 * Scans interfaces by index and returns the first with class CDC data; null when the
		 * device has none, which makes setUsbInterface open nothing and return false.
		 */
		private UsbInterface findUsbInterface(UsbDevice device) {
			if (D)
				Log.i(TAG, "findUsbInterface " + device);
			int numif = device.getInterfaceCount();
			for (int i = 0; i < numif; i++) {
				UsbInterface usbIf = device.getInterface(i);
				if (usbIf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
					if (D)
						Log.i(TAG, "[" + i + "] UsbInterface: "
								+ usbIf.toString());
					return usbIf;
				}
			}
			return null;
		}

		/**
		 * First drops any connection held (releasing the interface before closing), then opens the
		 * device when both arguments are non-null. Returns true only after the serial check and
		 * the claim both succeed, with mmDevice, mmDeviceConnection and mmInterface all set; on
		 * any failure the new connection is closed and those fields stay cleared. Synchronized on
		 * the thread object so cancel() from another thread cannot interleave with an open.
		 */
		private synchronized boolean setUsbInterface(UsbDevice device,
				UsbInterface intf) {
			if (D)
				Log.i(TAG, "setUsbInterface( " + device + ", " + intf + ")");
			if (mmDeviceConnection != null) {
				if (mmInterface != null) {
					mmDeviceConnection.releaseInterface(mmInterface);
					mmInterface = null;
				}
				mmDeviceConnection.close();
				mmDevice = null;
				mmDeviceConnection = null;
			}

			if (device != null && intf != null) {
				UsbDeviceConnection connection = mmManager.openDevice(device);
				// Accept the device only if no serial was requested or it matches.
				if (connection != null
						&& (mmSerial == null || mmSerial.equals(connection.getSerial()))) {
					if (D)
						Log.i(TAG, "open succeeded");
					// Passing true forces the claim, detaching a kernel driver already bound to
					// the interface.
					if (connection.claimInterface(intf, true)) {
						mmDevice = device;
						if (D) {
							StringBuilder builder = new StringBuilder();
							builder.append("/********** UsbDevice **********/\n");
							builder.append("DeviceClass: "
									+ mmDevice.getDeviceClass() + "\n");
							builder.append("DeviceID: "
									+ mmDevice.getDeviceId() + "\n");
							builder.append("DeviceName: "
									+ mmDevice.getDeviceName() + "\n");
							builder.append("DeviceProtocol: "
									+ mmDevice.getDeviceProtocol() + "\n");
							builder.append("DeviceSubclass: "
									+ mmDevice.getDeviceSubclass() + "\n");
							builder.append("InterfaceCount: "
									+ mmDevice.getInterfaceCount() + "\n");
							builder.append("ProduceId: "
									+ mmDevice.getProductId() + "\n");
							builder.append("VendorId: "
									+ mmDevice.getVendorId() + "\n");
							builder.append("/******************************/\n");
							Log.i(TAG, builder.toString());
						}

						mmDeviceConnection = connection;
						if (D) {
							StringBuilder builder = new StringBuilder();
							builder.append("/********** UsbDeviceConnection **********/\n");
							builder.append("FileDescriptor: "
									+ mmDeviceConnection.getFileDescriptor()
									+ "\n");
							builder.append("Serial: "
									+ mmDeviceConnection.getSerial() + "\n");
							builder.append("/******************************/\n");
							Log.i(TAG, builder.toString());
						}
						mmInterface = intf;
						if (D) {
							StringBuilder builder = new StringBuilder();
							builder.append("/********** UsbInterface **********/\n");
							builder.append("EndpointCount: "
									+ mmInterface.getEndpointCount() + "\n");
							builder.append("Id: " + mmInterface.getId() + "\n");
							builder.append("InterfaceClass: "
									+ mmInterface.getInterfaceClass() + "\n");
							builder.append("InterfaceProtocol: "
									+ mmInterface.getInterfaceProtocol() + "\n");
							builder.append("InterfaceSubClass: "
									+ mmInterface.getInterfaceSubclass() + "\n");
							builder.append("/******************************/\n");
							Log.i(TAG, builder.toString());
						}
						if (D)
							Log.i(TAG, "call start");
						return true;
					} else {
						if (D)
							Log.i(TAG, "claim interface failed");
						connection.close();
					}
				} else {
					if (D)
						Log.i(TAG, "open failed");
					if (connection != null)
						connection.close();
				}
			}
			return false;
		}
	}

	/**
	 * Start the ConnectedThread to begin managing a USB connection
	 *
	 * @param device
	 *            The UsbDevice that has been connected
	 *
	 * @param deviceConnection
	 *            The UsbDeviceConnection opened for the device
	 *
	 * @param intf
	 *            The claimed UsbInterface
	 */
	synchronized void connected(UsbDevice device,
			UsbDeviceConnection deviceConnection, UsbInterface intf) {
		if (D)
			Log.i(TAG, "connected");
		// Cancel the thread that completed the connection
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		// Cancel any thread currently running a connection
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		// Start the thread to manage the connection and perform transmissions
		mConnectedThread = new ConnectedThread(device, deviceConnection, intf);
		mConnectedThread.start();

		// The device node name from getDeviceName() travels in a Bundle under
		// KEY_STRING_DEVICE_NAME and is posted before STATE_CONNECTED is set.
		Message msg = mHandler.obtainMessage(TeltaTo.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(TeltaTo.KEY_STRING_DEVICE_NAME, device.getDeviceName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		setState(TeltaTo.STATE_CONNECTED);
	}

	/**
	 * Owns the open connection; mmDeviceConnection is volatile because cancel() nulls it from
	 * another thread and run() uses that null as its exit condition.
	 */
	private class ConnectedThread extends ConnectivityService.ConnectedThread {
		String mmSerial;
		volatile UsbDeviceConnection mmDeviceConnection;
		UsbInterface mmInterface;
		final UsbEndpoint mmEndpointOut;
		final UsbEndpoint mmEndpointIn;
		UsbRequest Wr_request = new UsbRequest();

		ConnectedThread(UsbDevice device,
				UsbDeviceConnection deviceConnection, UsbInterface intf) {
			if (D)
				Log.i(TAG, "create ConnectedThread");
			mmDeviceConnection = deviceConnection;
			mmInterface = intf;
			mmSerial = deviceConnection.getSerial();
			UsbEndpoint epOut = null;
			UsbEndpoint epIn = null;
			// Only bulk endpoints are kept; if one direction has several, the one with the highest
			// index wins because each match overwrites the last.
			for (int i = 0; i < mmInterface.getEndpointCount(); i++) {
				UsbEndpoint ep = mmInterface.getEndpoint(i);
				if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
						epOut = ep;
					} else {
						epIn = ep;
					}
				}
			}
			if (epOut == null || epIn == null) {
				throw new IllegalArgumentException("not all endpoints found");
			}
			mmEndpointOut = epOut;
			mmEndpointIn = epIn;
			if (D) {
				StringBuilder builder = new StringBuilder();
				builder.append("device online: " + getSerial() + "\n");
				builder.append("/********** UsbEndpoint (USB_DIR_OUT) **********/\n");
				builder.append("Address: " + mmEndpointOut.getAddress() + "\n");
				builder.append("Attributes: "
						+ mmEndpointOut.getAttributes() + "\n");
				builder.append("Direction: " + mmEndpointOut.getDirection()
						+ "\n");
				builder.append("EndpointNumber: "
						+ mmEndpointOut.getEndpointNumber() + "\n");
				builder.append("Interval: " + mmEndpointOut.getInterval() + "\n");
				builder.append("MaxPacketSize: "
						+ mmEndpointOut.getMaxPacketSize() + "\n");
				builder.append("Type: " + mmEndpointOut.getType() + "\n");
				builder.append("/******************************/\n\n");
				builder.append("/********** UsbEndpoint (USB_DIR_IN) **********/\n");
				builder.append("Address: " + mmEndpointIn.getAddress() + "\n");
				builder.append("Attributes: "
						+ mmEndpointIn.getAttributes() + "\n");
				builder.append("Direction: " + mmEndpointIn.getDirection()
						+ "\n");
				builder.append("EndpointNumber: "
						+ mmEndpointIn.getEndpointNumber() + "\n");
				builder.append("Interval: " + mmEndpointIn.getInterval() + "\n");
				builder.append("MaxPacketSize: "
						+ mmEndpointIn.getMaxPacketSize() + "\n");
				builder.append("Type: " + mmEndpointIn.getType() + "\n");
				builder.append("/******************************/\n");
				Log.i(TAG, builder.toString());
			}
		}

		String getSerial() {
			return mmSerial;
		}

		public void run() {
			boolean Qmethod = false;
			// The read buffer matches the IN endpoint's max packet size, so each read returns at
			// most one packet; for example, a 64-byte endpoint gives at most 64 bytes per
			// MESSAGE_READ.
			int packetSize = mmEndpointIn.getMaxPacketSize();

			byte[] In_buf = new byte[packetSize];
			ByteBuffer qbuf = ByteBuffer.wrap(In_buf);
			if (D)
				Log.i(TAG, "BEGIN mConnectedThread");
			// When SDK_INT equals JELLY_BEAN_MR1, each read waits up to 500 ms, and a
			// NullPointerException (cancel() nulling the connection between the loop test and the
			// call) ends reading with connectionLost(). Other versions use a 100 ms timeout and
			// only print exceptions, leaving the loop once the field reads null.
			if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
					if(D)
						Log.i(TAG, "Start USB datain thread!");
					if(!Qmethod){ // =======DIS method
						try{
							while(mmDeviceConnection != null) {
								int n = mmDeviceConnection.bulkTransfer(mmEndpointIn, In_buf, In_buf.length, 500);
								if(n > 0){
									// Only the n bytes received are copied, so the handler gets
									// its own array while In_buf is reused; arg1 carries n and
									// arg2 is -1. A zero or negative result, as on a timeout,
									// posts nothing and the loop polls again.
									mHandler.obtainMessage(
											TeltaTo.MESSAGE_READ, n, -1,
											Utility.copyOfRange(In_buf, 0, n))
											.sendToTarget();
									
								}
							}
						}catch(NullPointerException e){
							e.printStackTrace();
							Log.e(TAG,"disconnected");
							connectionLost();
						}
					}
					else { // =======Queue method
						UsbRequest Rd_request = new UsbRequest(); 
						Rd_request.initialize(mmDeviceConnection, mmEndpointIn);
						while(mmDeviceConnection != null) {
							try{
								if (!Rd_request.queue(qbuf, packetSize)) {
									connectionLost();
									Log.i(TAG, "Error queueing request.");
								}
								UsbRequest response = mmDeviceConnection.requestWait();
								if (response == null) {
									connectionLost();
									Log.i(TAG, "Null response");
								}
								int n = qbuf.position();
								if(n > 0){
									mHandler.obtainMessage(
											TeltaTo.MESSAGE_READ, n, -1,
											Utility.copyOfRange(In_buf, 0, n))
											.sendToTarget();
								}
							}
							catch(NullPointerException e){
								Rd_request.close();
								cancel();
								if(D)
									Log.e(TAG, "!~~~USB exception");
							}
						}
					}
			} else {
				if (D)
					Log.i(TAG, "Start USB datain thread!");
				if (!Qmethod) { // === DIS method
					while (mmDeviceConnection != null){ 
						try {
							int n = mmDeviceConnection.bulkTransfer(mmEndpointIn, In_buf, packetSize, 100);
							if (n > 0) {
								mHandler.obtainMessage(TeltaTo.MESSAGE_READ, n, -1, Utility.copyOfRange(In_buf, 0, n))	.sendToTarget();
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					if (D)
						Log.i(TAG, "~~~ Listen time out");
				}else{ // === Queue method
				
				UsbRequest Rd_request = new UsbRequest(); 
				Rd_request.initialize(mmDeviceConnection, mmEndpointIn);
				while (mmDeviceConnection != null){ 
					try {
						if (Rd_request.queue(qbuf, packetSize)) {
							int n = qbuf.position();
							if (n > 0) {
								if (D)
									Log.i(TAG, "[" + n + "] Queue_IN("
											+ mmEndpointIn + ", "
											+ Utility.toHexString(Utility.copyOfRange(In_buf, 0, n))
											+ ", " + n + ")");

								mHandler.obtainMessage(
										TeltaTo.MESSAGE_READ, n, -1,
										Utility.copyOfRange(In_buf, 0, n))
										.sendToTarget();

							}
						}
					}
					catch(NullPointerException e){
						Rd_request.close();
						cancel();
						if(D)
							Log.e(TAG, "!~~~USB exception");
					}
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			
				}
			}
		}

		/**
		 * Sends data in order as consecutive bulk OUT transfers and, only when all succeed, posts
		 * the same array as MESSAGE_WRITE. In the JELLY_BEAN_MR1 branch a null connection throws
		 * out of write(); elsewhere the exception is caught and reported through connectionLost().
		 */
		void write(byte[] data) {
			final boolean Qmethod = false;
			if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (!Qmethod) { // === DIS method
					int transferdBytes = -1;
					// The offset advances by the count actually transferred, so a short transfer
					// sends the remainder next; for example, 40000 bytes sent in full go as 16384,
					// 16384 and 7232.
					for (int i = 0; i < data.length; i += transferdBytes) {
						int writeBytes = Math.min(
								16384, data.length
										- i);
						// This bulkTransfer overload takes no offset, so each chunk is copied into
						// its own array starting at index 0.
						byte[] buf = Utility.copyOfRange(data, i, i + writeBytes);
						// Each chunk may wait up to 200 ms; a negative result reports
						// connectionLost(), drops the rest of the data and skips MESSAGE_WRITE.
						transferdBytes = mmDeviceConnection.bulkTransfer(
								mmEndpointOut, buf, writeBytes, 200);
						if (transferdBytes < 0) {
							if (D)
								Log.i(TAG, "Exception during write");
							connectionLost();
							return;
						}
					}
				} else { // === Queue method
					Wr_request.initialize(mmDeviceConnection, mmEndpointOut);
					Wr_request.queue(ByteBuffer.wrap(data), data.length);
					if (D)
						Log.i(TAG, "[" + data.length + "] USB queue OUT("
								+ mmEndpointOut + ", " + Utility.toHexString(data) + ", "
								+ data.length + ", " + 0 + ")");
				}
				mHandler.obtainMessage(TeltaTo.MESSAGE_WRITE, -1, -1, data)
						.sendToTarget();
			}
			
			else {
				if(!Qmethod){
					int transferdBytes = -1;
					for (int i = 0; i < data.length;i += transferdBytes) {
						try {
								// Other versions send at most 64 bytes per transfer with timeout
								// 0, which waits without limit; for example, 150 bytes go as 64,
								// 64 and 22.
								int writeBytes = Math.min(64,
										data.length - i);
								byte[] buf = Utility.copyOfRange(data, i, i + writeBytes);
								transferdBytes = mmDeviceConnection.bulkTransfer(mmEndpointOut, buf, writeBytes, 0);
								// A negative count or an exception reports the loss once and abandons
								// the rest of the data, and message 3 is not sent.
								if (transferdBytes < 0) {
									if (D)
										Log.i(TAG,"Exception during write");
									connectionLost();
									return;
								}
							
						} catch (Exception e) {
							e.printStackTrace();
							connectionLost();
							return;
						}
					}
				} else { // === Queue method
					Wr_request.initialize(mmDeviceConnection, mmEndpointOut);
					Wr_request.queue(ByteBuffer.wrap(data), data.length);
					if (D)
						Log.i(TAG, "[" + data.length + "] USB queue OUT("
								+ mmEndpointOut + ", " + Utility.toHexString(data) + ", "
								+ data.length + ", " + 0 + ")");
				}
				mHandler.obtainMessage(TeltaTo.MESSAGE_WRITE, -1, -1, data).sendToTarget();
			}
		}
		
		/**
		 * Releases and closes only when the held interface is of class CDC data, which holds for
		 * any interface chosen by findUsbInterface. A second call does nothing because mmInterface
		 * is already null.
		 */
		void cancel() {
			if (D)
				Log.i(TAG, "UsbService.ConnectThread.cancel()");
			if (mmInterface != null
					&& mmInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
				if (mmDeviceConnection != null) {
					if (mmInterface != null) {
						mmDeviceConnection.releaseInterface(mmInterface);
						mmInterface = null;
					}
					mmDeviceConnection.close();
					// Setting the field to null last is what stops the read loop in run() at its
					// next check.
					mmDeviceConnection = null;
				}
			}
		}
	}
}
