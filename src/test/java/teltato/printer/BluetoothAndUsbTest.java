/*
 * Drives the printer's Bluetooth and USB paths against Robolectric's shadows, checking the
 * messages posted to the test's Handler and the bytes that reach the simulated device.
 * SerialConnection stands in for every UsbDeviceConnection so that opened devices report a serial
 * and the claimed connection can be read back. Each connection test finds printers, connects,
 * expects the model query on the wire, then disconnects; the failure test checks that each failed
 * Bluetooth attempt posts state 0 once.
 */
package teltato.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import teltato.printer.utility.Command;

/** Bluetooth and USB printers, on Robolectric's radios. */
@Config(shadows = BluetoothAndUsbTest.SerialConnection.class)
public class BluetoothAndUsbTest extends PrinterTestBase {

	/** A device connection that reports its device's serial number, as a printer does. */
	@Implements(UsbDeviceConnection.class)
	public static class SerialConnection extends ShadowUsbDeviceConnection {
		/**
		 * Reassigned by every claim, so a test reads the output of the connection claimed most
		 * recently; it is static and outlives each test.
		 */
		static SerialConnection claimed;

		@Implementation
		protected String getSerial() {
			// Every opened device reports SN1, matching the serial that usbDevice builds in, so
			// readSerial finds SN1 for each vendor device.
			return "SN1";
		}

		@Override
		@Implementation
		protected boolean claimInterface(UsbInterface intf, boolean force) {
			claimed = this;
			return super.claimInterface(intf, force);
		}
	}

	/** Reads what reached the device until these bytes have come. */
	private static void expectOn(InputStream in, byte[] bytes) throws IOException {
		byte[] got = new byte[bytes.length];
		// Each pass waits until data is available, then the update reads what is still missing; n
		// sums the bytes read, so the loop stops at exactly bytes.length.
		for (int n = 0; n < bytes.length; n += in.read(got, n, bytes.length - n)) {
			while (in.available() == 0) pause();
		}
		// Bytes beyond the expected ones stay in the stream for the next call.
		assertArrayEquals(bytes, got);
	}

	@Test
	public void findsAndConnectsBluetoothPrinters() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice("8C:DE:52:00:00:01");
		// Of the two bonded devices only 8C:DE:52:00:00:01 is expected to pass the address-prefix
		// filter, as the assertion below shows.
		shadowOf(adapter).setBondedDevices(new HashSet<>(Set.of(device, adapter.getRemoteDevice("00:11:22:33:44:55"))));
		printer.findBluetoothPrinters();
		assertEquals(Collections.singleton(device), waitFor(m -> m.what == TeltaTo.MESSAGE_BLUETOOTH_DEVICE_SET).obj);

		// Made with the standard serial port UUID; the written bytes are read from this socket's
		// sink, so the test relies on the service's socket for this device and UUID being this
		// one.
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9B34fb"));
		printer.connect("8C:DE:52:00:00:01", true);
		waitFor(m -> m.what == TeltaTo.MESSAGE_DEVICE_NAME);
		// The first bytes sent after connecting must be the printer model query.
		expectOn(shadowOf(socket).getOutputStreamSink(), Command.PRINTER_ID_PRINTER_MODEL);
		assertEquals("8C:DE:52:00:00:01", printer.getMacAddress());
		passCheck();
		printer.lineFeed(1, false);
		expectOn(shadowOf(socket).getOutputStreamSink(), Command.LINE_FEED);
		printer.disconnect();
		waitFor(TeltaTo.MESSAGE_STATE_CHANGE, TeltaTo.STATE_NONE);
	}

	/** Idles past the 10 s connect timeout and asserts that it reports no failure. */
	private void expectNoLateFailure() {
		messages.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		pause();
		// A state 0 here would be a second report for a failure already counted.
		assertFalse(messages.stream().anyMatch(m -> m.what == TeltaTo.MESSAGE_STATE_CHANGE && m.arg1 == TeltaTo.STATE_NONE));
	}

	@Test
	public void reportsEachFailedBluetoothConnectionOnce() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("8C:DE:52:00:00:01");
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9B34fb"));
		shadowOf(socket).blockConnect();
		printer.connect("8C:DE:52:00:00:01", true);		// still connecting when the next attempt starts
		waitFor(TeltaTo.MESSAGE_STATE_CHANGE, TeltaTo.STATE_CONNECTING);
		printer.connect("8C:DE:52:00:00:01");				// the host makes no insecure socket
		// Each of the two attempts must end in a state 0; expectNoLateFailure then checks that no
		// third one follows.
		waitFor(TeltaTo.MESSAGE_STATE_CHANGE, TeltaTo.STATE_NONE);
		waitFor(TeltaTo.MESSAGE_STATE_CHANGE, TeltaTo.STATE_NONE);
		expectNoLateFailure();

		printer.connect("8C:DE:52:00:00:01", true);		// the socket is closed: connect fails at once
		waitFor(TeltaTo.MESSAGE_STATE_CHANGE, TeltaTo.STATE_NONE);
		// The immediate failure must likewise be reported only once.
		expectNoLateFailure();
	}

	private static UsbDevice usbDevice(String name, int vendor) {
		// A CDC data interface with a bulk OUT endpoint 0x01 and a bulk IN endpoint 0x81, the 0x80
		// bit marking the IN direction.
		UsbInterface cdc = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		cdc.setEndpoints(new Parcelable[] { new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 0, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
		configuration.setInterfaces(new Parcelable[] { cdc });
		return new UsbDevice.Builder(name, vendor, 1, 0, 0, 0, "maker", "printer", "1.0", new UsbConfiguration[] { configuration },
				"SN1", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
	}

	@Test
	public void findsAndConnectsUsbPrinters() throws Exception {
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		// Vendor 0x04D8 is one the filter accepts and 0x1234 one it rejects, as the singleton sets
		// below require.
		UsbDevice device = usbDevice("/dev/bus/usb/001/002", 0x04D8);
		shadowOf(manager).addOrUpdateUsbDevice(device, true);
		shadowOf(manager).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 0x1234), true);
		printer.findUsbPrinters();
		assertEquals(Collections.singleton(device), waitFor(m -> m.what == TeltaTo.MESSAGE_USB_DEVICE_SET).obj);
		printer.findUsbPrintersBySerial();
		assertEquals(Collections.singleton("SN1"), waitFor(m -> m.what == TeltaTo.MESSAGE_USB_SERIAL_SET).obj);

		// Finds the device by opening each vendor device and comparing the serial SerialConnection
		// reports.
		printer.connectUsb("SN1");
		waitFor(m -> m.what == TeltaTo.MESSAGE_DEVICE_NAME);
		expectOn(SerialConnection.claimed.getOutgoingDataStream(), Command.PRINTER_ID_PRINTER_MODEL);
		assertEquals("SN1", printer.getUsbSerial());
		printer.ReleaseUSB();
		expectOn(SerialConnection.claimed.getOutgoingDataStream(), Command.USB_DISCONNECT);
		// A detach Intent for an unrelated device comes first; state 0 is awaited only after the
		// Intent for the connected device.
		printer.disconnect(new Intent().putExtra("device", usbDevice("/dev/bus/usb/001/009", 0x1234)));
		printer.disconnect(new Intent().putExtra("device", device));
		waitFor(TeltaTo.MESSAGE_STATE_CHANGE, TeltaTo.STATE_NONE);

		// Connects again by device rather than serial; the new claim reassigns claimed.
		printer.connect(device);
		waitFor(m -> m.what == TeltaTo.MESSAGE_DEVICE_NAME);
		expectOn(SerialConnection.claimed.getOutgoingDataStream(), Command.PRINTER_ID_PRINTER_MODEL);
		printer.disconnect();
	}
}
