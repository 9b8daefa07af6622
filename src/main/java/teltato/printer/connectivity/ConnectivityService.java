package teltato.printer.connectivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import teltato.printer.TeltaTo;

/**
 * The base of the services that connect a printer. A service posts to its Handler: 1 state change
 * (arg1 0 none, 1 connecting, 2 connected), 2 bytes read, 3 bytes written, 4 device name and 5
 * toast.
 */
abstract class ConnectivityService {

	final Handler mHandler;
	ConnectThread mConnectThread;
	ConnectedThread mConnectedThread;
	private int mState;

	ConnectivityService(Handler handler) {
		mHandler = handler;
	}

	synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(TeltaTo.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	void connectionFailed() {
		toast("Unable to connect device");
		setState(TeltaTo.STATE_NONE);
	}

	/**
	 * Not reported when stop() ended the connection.
	 */
	synchronized void connectionLost() {
		if (mState != TeltaTo.STATE_NONE) {
			toast("Device connection was lost");
			setState(TeltaTo.STATE_NONE);
		}
	}

	private void toast(String text) {
		Message msg = mHandler.obtainMessage(TeltaTo.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(TeltaTo.KEY_STRING_TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	synchronized void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	synchronized void stop() {
		cancelThreads();
		if (mState != TeltaTo.STATE_NONE) {
			setState(TeltaTo.STATE_NONE);
		}
	}

	/**
	 * Writes to the connected device; without a connection nothing is written.
	 */
	void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			r = mConnectedThread;
		}
		if (r != null) {
			r.write(out);
		}
	}

	abstract static class ConnectThread extends Thread {
		abstract void cancel();
	}

	abstract static class ConnectedThread extends Thread {
		abstract void write(byte[] buffer);

		abstract void cancel();
	}
}
