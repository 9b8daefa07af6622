package teltato.printer.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import teltato.printer.TeltaTo;
import teltato.printer.utility.Utility;

/**
 * This class does all the work for setting up and managing Bluetooth
 * connections with other devices. It has a thread for connecting with
 * a device, and a thread for performing data transmissions when connected.
 */
public final class BluetoothService extends ConnectivityService {
	// Debugging
	private static final String TAG = BluetoothService.class
			.getSimpleName();
	private static final boolean D = TeltaTo.D;
	static final String[] MAC_ADDRESS_PREFIXES = {
			"8C:DE:52",
			"74:F0:7D"
	};

	// Serial Port Profile UUID
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805f9B34fb");

	// Member fields
	private final BluetoothAdapter mAdapter;

	private static Handler OSThandler;
	private static final int Connect_Timeout = 10 * 1000; // 10s


	/**
	 * Constructor. Prepares a new Bluetooth session.
	 *
	 * @param handler A Handler to send messages back to the UI Activity
	 */
	BluetoothService(Handler handler) {
		super(handler);
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}


	/**
	 * Start the ConnectThread to initiate a connection to a remote device.
	 *
	 * @param device The BluetoothDevice to connect
	 * @param secure Socket Security type - Secure (true) , Insecure (false)
	 */
	synchronized void connect(BluetoothDevice device, boolean secure) {
		if (D) {
			Log.i(TAG, "connect to: " + device);
		}

		// Cancel any thread currently attempting a connection
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		// Cancel any thread currently running a connection
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		// Start the thread to connect with the given device
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		setState(TeltaTo.STATE_CONNECTING);
		// Fail the connection attempt if it has not completed within the timeout; an earlier
		// attempt's timeout is dropped.
		if (OSThandler != null) {
			OSThandler.removeCallbacks(runnable);
		}
		OSThandler = new Handler();
		OSThandler.postDelayed(runnable, Connect_Timeout);
		if (D) {
			Log.i(TAG, "Timer start ");
		}


	}

	/**
	 * Reports connectionFailed() if the timeout elapses before mmSocket.connect() returns.
	 * Removing its own callbacks drops any further pending post of this runnable on the current
	 * handler.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			OSThandler.removeCallbacks(runnable);
			connectionFailed();
			if (D) {
				Log.i(TAG, "Time out ");
			}
		}
	};

	/**
	 * Stops the timeout of a connection attempt that failed early, unless a newer attempt has
	 * replaced it. This runs after connect() has posted the timeout, since both hold the lock.
	 */
	private synchronized void stopTimeout(ConnectThread thread) {
		if (mConnectThread == thread) {
			OSThandler.removeCallbacks(runnable);
		}
	}

	/**
	 * Start the ConnectedThread to begin managing a Bluetooth connection
	 *
	 * @param socket The BluetoothSocket on which the connection was made
	 * @param device The BluetoothDevice that has been connected
	 * @param socketType String
	 */
	synchronized void connected(BluetoothSocket socket,
			BluetoothDevice device, final String socketType) {
		if (D) {
			Log.i(TAG, "connected, Socket Type: " + socketType);
		}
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
		mConnectedThread = new ConnectedThread(socket, socketType);
		mConnectedThread.start();

		// Send the name of the connected device back to the UI Activity
		Message msg = mHandler.obtainMessage(TeltaTo.MESSAGE_DEVICE_NAME);
		// The device name is sent back as message 4 under key "device_name". State 2 is set only
		// after that message is queued.
		Bundle bundle = new Bundle();
		bundle.putString(TeltaTo.KEY_STRING_DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		setState(TeltaTo.STATE_CONNECTED);
	}


	private class ConnectThread extends ConnectivityService.ConnectThread {
		private final BluetoothDevice mmDevice;
		private final BluetoothSocket mmSocket;
		private String mSocketType;

		/**
		 * Secure requests, and any device whose Build.MODEL contains "ME173X" or "Lenovo", use
		 * createRfcommSocketToServiceRecord; all others use the insecure variant. mSocketType
		 * follows only the secure flag, so it can read "Insecure" for a socket made with the
		 * secure call.
		 */
		ConnectThread(BluetoothDevice device, boolean secure) {
			mmDevice = device;
			BluetoothSocket tmp = null;
			mSocketType = secure ? "Secure" : "Insecure";

			// Get a BluetoothSocket for a connection with the
			// given BluetoothDevice
			try {
				//For other device we use createRfcommSocketToServiceRecord instead.
				if (secure || (Build.MODEL.indexOf("ME173X") >= 0) || (Build.MODEL.indexOf("Lenovo") >= 0)) {
					tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
					if (D) {
						Log.i(TAG, "createRfcommSocketToServiceRecord -> BluetoothSocket: " + tmp);
					}
				} else {
					tmp = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
					if (D) {
						Log.i(TAG, "createInsecureRfcommSocketToServiceRecord -> BluetoothSocket: " + tmp);
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "Socket Type: " + mSocketType
						+ " create() failed", e);
			}
			mmSocket = tmp;
		}

		public void run() {
			if (D) {
				Log.i(TAG, "BEGIN mConnectThread SocketType: "
						+ mSocketType);
			}
			setName("ConnectThread" + mSocketType);

			// No socket could be created, for example with Bluetooth off
			if (mmSocket == null) {
				stopTimeout(this);
				connectionFailed();
				return;
			}

			// Always cancel discovery because it will slow down a connection
			mAdapter.cancelDiscovery();

			// Make a connection to the BluetoothSocket
			try {
				if (D) {
					Log.i(TAG, "Bluetooth socket connect begin..");
				}
				// This is a blocking call and will only return on a
				// successful connection or an exception
				mmSocket.connect();

				if (D) {
					Log.i(TAG, "Bluetooth socket connect finished..");
				}

				// Stops the timeout so that connectionFailed() is not reported after a successful
				// connect.
				OSThandler.removeCallbacks(runnable);

				if (D) {
					Log.i(TAG, "Timer stop");
				}
			} catch (IOException e) {
				try {
					mmSocket.close();
				} catch (IOException e2) {
					Log.e(TAG, "unable to close() " + mSocketType
							+ " socket during connection failure", e2);
				}
				stopTimeout(this);
				connectionFailed();
				return;
			}

			// Reset the ConnectThread because we're done
			synchronized (BluetoothService.this) {
				// This is cleared under the service lock before connected() runs. Otherwise
				// connected() would cancel this thread and close the socket it is about to hand to
				// ConnectedThread.
				mConnectThread = null;
			}

			// Start the connected thread
			connected(mmSocket, mmDevice, mSocketType);
		}

		void cancel() {
			try {
				if (mmSocket != null) {
					mmSocket.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "close() of connect " + mSocketType
						+ "socket failed", e);
			}
		}
	}

	/**
	 * This thread runs during a connection with a remote device.
	 * It handles all incoming and outgoing transmissions.
	 */
	private class ConnectedThread extends ConnectivityService.ConnectedThread {
		/**
		 * Writes longer than this are split into chunks of at most this many bytes.
		 */
		private static final int MAX_PACKET_SIZE = 500;
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		ConnectedThread(BluetoothSocket socket, String socketType) {
			if (D) {
				Log.i(TAG, "create ConnectedThread: " + socketType);
			}
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Get the BluetoothSocket input and output streams
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "temp sockets not created", e);
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			if (D) {
				Log.i(TAG, "BEGIN mConnectedThread");
			}
			byte[] buffer = new byte[1024];
			int bytes;

			// Keep listening to the InputStream while connected
			while (true) {
				try {
					// Read from the InputStream
					bytes = mmInStream.read(buffer);
					// A negative count means the remote side closed the stream. The loop ends
					// after reporting the lost connection.
					if (bytes < 0) {
						connectionLost();
						break;
					}

					// Each message carries a fresh copy of the bytes read, because buffer is
					// overwritten by the next read.
					if (D) {
						Log.i(TAG, "[" + bytes + "] read("
								+ Utility.toHexString(Utility.copyOfRange(buffer, 0, bytes)) + ")");
					}
					// Send the obtained bytes to the UI Activity
					mHandler.obtainMessage(TeltaTo.MESSAGE_READ, bytes, -1,
							Utility.copyOfRange(buffer, 0, bytes)).sendToTarget();
				} catch (IOException e) {
					if (D) {
						Log.w(TAG, "disconnected", e);
					}
					// Any read failure ends the thread after reporting connectionLost(), including
					// the failure caused by cancel() closing the socket.
					connectionLost();
					break;
				}
			}
		}

		/**
		 * Write to the connected OutStream.
		 *
		 * @param buffer The bytes to write
		 */
		void write(byte[] buffer) {
			try {
				// For example, a 1200-byte buffer is written as 500, 500 and 200 bytes, with a 50
				// ms pause after each chunk, including the last. Buffers of 500 bytes or fewer go
				// out in one write with no pause.
				if (buffer.length > MAX_PACKET_SIZE) {
					int maxPacketSize = MAX_PACKET_SIZE;
					int time = 50;
					for (int i = 0; i < buffer.length; i += maxPacketSize) {
						// if over packet size, just write in packet size
						// all data.
						mmOutStream.write(buffer, i,
								((i + maxPacketSize) > buffer.length) ? buffer.length - i : maxPacketSize);

						try {
							Thread.sleep(time);
						} catch (InterruptedException e) {
							// An interrupt only cuts the current pause short; the remaining chunks
							// are still written.
							e.printStackTrace();
						}
					}
				} else {
					mmOutStream.write(buffer);
				}

				// Share the sent message back to the UI Activity
				mHandler.obtainMessage(TeltaTo.MESSAGE_WRITE, -1, -1, buffer)
						.sendToTarget();
			} catch (IOException e) {
				// An IOException, even after some chunks went out, reports the lost connection, and
				// message 3 is then not sent.
				Log.e(TAG, "Exception during write", e);
				connectionLost();
			}
		}

		void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	} // end of ConnectedThread
}
