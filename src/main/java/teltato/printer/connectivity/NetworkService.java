/*
 * Keeps one TCP connection to a network printer for ConnectivityManager, which calls connect,
 * write and stop. connect opens the socket on a ConnectThread and posts state 1; when the socket
 * connects, that thread hands it to connected(), which starts a ConnectedThread and posts the host
 * as device name, then state 2. The ConnectedThread posts each read as message 2, and each write
 * posts message 3; end of stream or a read error reports a lost connection. mConnectThread and
 * mConnectedThread are shared with the base class and changed only under the service's lock.
 */
package teltato.printer.connectivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import teltato.printer.TeltaTo;
import teltato.printer.utility.Utility;

/**
 * This class sets up and manages the TCP connection with a network printer. It has a thread for
 * connecting and a thread for the transmissions while connected.
 */
public final class NetworkService extends ConnectivityService {
	private static final String TAG = NetworkService.class.getSimpleName();
	private static final boolean D = TeltaTo.D;

	NetworkService(Handler handler) {
		super(handler);
	}

	/**
	 * Start the ConnectThread to open a connection to host:port within timeout ms.
	 */
	synchronized void connect(String host, int port, int timeout) {
		if (D) {
			Log.i(TAG, "connect to: " + host + ":" + port);
		}
		// Closes the socket of any earlier attempt or connection before the thread fields are
		// taken over by the new attempt.
		cancelThreads();
		mConnectThread = new ConnectThread(host, port, timeout);
		mConnectThread.start();
		// Posted under the lock, so state 1 reaches the Handler before the thread's state 2 or its
		// failure's state 0, which both need the same lock.
		setState(TeltaTo.STATE_CONNECTING);
	}

	/**
	 * Start the ConnectedThread on the socket, then post the host as the device name and state 2.
	 */
	synchronized void connected(Socket socket, String host) {
		// Ends an earlier ConnectedThread, if any, so only one socket is read at a time.
		cancelThreads();
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		Message msg = mHandler.obtainMessage(TeltaTo.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(TeltaTo.KEY_STRING_DEVICE_NAME, host);
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		setState(TeltaTo.STATE_CONNECTED);
	}

	private class ConnectThread extends ConnectivityService.ConnectThread {
		/**
		 * Made with the thread, so cancel() can close it even before run starts; connecting a
		 * closed socket then throws and the attempt is reported as failed.
		 */
		private final Socket mmSocket = new Socket();
		private final String mmHost;
		private final int mmPort;
		private final int mmTimeout;

		ConnectThread(String host, int port, int timeout) {
			mmHost = host;
			mmPort = port;
			mmTimeout = timeout;
		}

		public void run() {
			setName("ConnectThread" + mmHost);
			try {
				// Blocks for at most mmTimeout ms; a timeout of 0 waits with no limit.
				mmSocket.connect(new InetSocketAddress(mmHost, mmPort), mmTimeout);
			} catch (IOException e) {
				if (D) {
					Log.w(TAG, "connect failed", e);
				}
				cancel();
				connectionFailed();
				return;
			}
			synchronized (NetworkService.this) {
				// Cleared first, so that connected() does not close the socket it takes over.
				mConnectThread = null;
			}
			connected(mmSocket, mmHost);
		}

		void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}

	private class ConnectedThread extends ConnectivityService.ConnectedThread {
		private final Socket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;

		ConnectedThread(Socket socket) {
			mmSocket = socket;
			try {
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "socket streams not created", e);
			}
		}

		public void run() {
			// Reused by every read, so the posted message gets a copy that later reads can't
			// overwrite.
			byte[] buffer = new byte[1024];
			while (true) {
				try {
					int bytes = mmInStream.read(buffer);
					// -1 means the printer closed its end of the connection.
					if (bytes < 0) {
						connectionLost();
						break;
					}
					if (D) {
						Log.i(TAG, "[" + bytes + "] read(" + Utility.toHexString(buffer, 0, bytes) + ")");
					}
					mHandler.obtainMessage(TeltaTo.MESSAGE_READ, bytes, -1, Utility.copyOfRange(buffer, 0, bytes)).sendToTarget();
				} catch (IOException e) {
					// Also reached when cancel() closes the socket; since stop() holds the lock
					// until it has set state 0, connectionLost then finds state 0 and reports
					// nothing.
					connectionLost();
					break;
				}
			}
		}

		void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				// Posted only after the stream took the bytes; a failed write is logged, posts
				// nothing and leaves the reading thread running.
				mHandler.obtainMessage(TeltaTo.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
			}
		}

		void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}
}
