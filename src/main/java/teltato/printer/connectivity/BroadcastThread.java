/*
 * Checks whether a printer answers at one IP address and port, and reports the result to a
 * Handler. run() starts two DatagramSocketThread workers that each try a TCP connection to the
 * same address and add it to the shared set on success. A watcher thread waits on a latch, counted
 * down as each worker finishes, for at most mTimeout ms, then stops and interrupts both workers
 * and posts what was found. The workers also hold helpers that compute a broadcast address, read
 * datagram replies and pull IPv4 addresses out of two reply formats.
 */
package teltato.printer.connectivity;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import teltato.printer.TeltaTo;
import teltato.printer.utility.Utility;

public final class BroadcastThread extends Thread{

	private static final String TAG = BroadcastThread.class.getSimpleName();
	private static final boolean D = TeltaTo.D;

	/**
	 * Starts at two, one count per search thread. The watcher goes on when it reaches zero or when
	 * mTimeout runs out, whichever comes first; the result of await is not checked, so both cases
	 * lead to the same report.
	 */
	private final CountDownLatch mCountDownLatch = new CountDownLatch(2);

	private Context mContext;

	/**
	 * Used twice: as the TCP connect timeout in each worker and as the latch wait. With 3000, each
	 * connect gives up after 3000 ms, and the report is posted at most about 3000 ms after run()
	 * starts.
	 */
	private final int mTimeout;
	private String mIpAddr;
	private int mPort;

	private final Handler mHandler;

	/**
	 * Because this is a set, an address reported by both threads or by repeated responses appears
	 * only once. It is read and written under its own lock.
	 */
	private final HashSet<String> mIpAdressSet;

	private DatagramSocketThread mLanDatagramSocketThread;
	private DatagramSocketThread mWlanDatagramSocketThread;

	public BroadcastThread(Context context, Handler handler, String ipAddr, int port, int timeout) {
		this.mContext = context;
		this.mHandler = handler;
		this.mTimeout = timeout;
		this.mIpAddr = ipAddr;
		this.mPort = port;
		this.mIpAdressSet = new HashSet<String>();
	}

	@Override
	public void run() {
		mWlanDatagramSocketThread = new DatagramSocketThread(
				(WifiManager) mContext.getSystemService(Context.WIFI_SERVICE), true);
		mWlanDatagramSocketThread.start();

		mLanDatagramSocketThread = new DatagramSocketThread(
				(WifiManager) mContext.getSystemService(Context.WIFI_SERVICE), false);
		mLanDatagramSocketThread.start();
                
		// The wait runs on its own thread, so run() returns as soon as both workers have started.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mCountDownLatch.await(mTimeout, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// mStop ends the listenForResponses loop, and interrupt() wakes a worker from its
				// sleep between packets.
				mWlanDatagramSocketThread.mStop = true;
				mLanDatagramSocketThread.mStop = true;

				mWlanDatagramSocketThread.interrupt();
				mWlanDatagramSocketThread = null;
				mLanDatagramSocketThread.interrupt();
				mLanDatagramSocketThread = null;

				// Report a copy of what was found so far, or null when no printers were found
				HashSet<String> found;
				synchronized (mIpAdressSet) {
					// A copy is sent because a worker that is still running may keep adding to
					// mIpAdressSet after the message is posted.
					found = mIpAdressSet.size() == 0 ? null : new HashSet<String>(mIpAdressSet);
				}
				mHandler.obtainMessage(TeltaTo.MESSAGE_NETWORK_DEVICE_SET, found).sendToTarget();
			}
		}).start();
	}

	private class DatagramSocketThread extends Thread {

		boolean mStop;

		final String mSearchRequest;

		final int mLocalPort;
		final int mRemotePort;

		final WifiManager mWifi;

		DatagramSocketThread(WifiManager wifi, boolean connectWlan) {
			// Picks the local port, the remote port and the request text for each kind of
			// interface; both kinds use remote port 9100.
			if (connectWlan) {
				mLocalPort = 9000;
				mRemotePort = 9100;
				mSearchRequest = "__[I_F]__[PRT_REG]";

				setName("WLAN search thread");
			} else {
				mLocalPort = 48780;
				mRemotePort = 9100;
				mSearchRequest = "FIND";

				setName("LAN search thread");
			}
			if (D) {
				Log.i(TAG, getName() + " begins");
			}
			mWifi = wifi;
		}

		@Override
		public void run() {
			Socket socket = null;

			try {
				if (D) {
					Log.i(TAG, "Try connect to " + mIpAddr);
				}
				
				
				// A TCP connection to mIpAddr:mPort that opens within mTimeout ms counts as a find.
				// Both search threads try the same address, and the socket is closed and the latch
				// counted down in finally on every path.
				socket = new Socket();
				// Blocks for at most mTimeout ms. A refused connection throws a ConnectException,
				// which is a SocketException and takes the first catch; a timeout throws a
				// SocketTimeoutException, which is an IOException and takes the last catch.
				socket.connect(new InetSocketAddress(mIpAddr, mPort), mTimeout);
				if(socket != null){
					if(D) {
						Log.i(TAG, mIpAddr + "is connected!");
					}
					synchronized (mIpAdressSet) {
						mIpAdressSet.add(mIpAddr);
					}
				}
	
				
			} catch (SocketException e) {
				// After return the finally block still runs, so the latch is counted down here
				// too; closing an already closed Socket has no effect.
				e.printStackTrace();
				if (D) {
					Log.i(TAG, "Could not connect to "+ mIpAddr);
				}
				if(socket != null){
					try {
						socket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
						if(D) {
							Log.e(TAG, "Socket cannot be closed! ");
						}
					}
				}
				return;
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally{
				if(socket != null){
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				mCountDownLatch.countDown();
			}

		}

		private void sendDiscoveryRequest(final DatagramSocket socket) {
			new Thread(new Runnable(){
				@Override
				public void run() {
				}
			}).start();
		}

		private InetAddress getBroadcastAddress() throws IOException {
			DhcpInfo dhcp = mWifi.getDhcpInfo();
			if (dhcp == null) {
				if (D) {
					Log.i(TAG, "Could not get dhcp info");
				}
				return null;
			}

			int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
			byte[] quads = new byte[4];
			for (int k = 0; k < 4; k++) {
				quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
			}
			return InetAddress.getByAddress(quads);
		}

		private void listenForResponses(DatagramSocket socket)
				throws IOException {
			long start = System.currentTimeMillis();
			byte[] buf = new byte[1024];
			try {
				// Each receive blocks until a packet arrives or the socket's timeout ends it with
				// a SocketTimeoutException.
				while (!mStop) {
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					socket.receive(packet);

					if (D) {
						String s = new String(packet.getData(), 0, packet
								.getLength());

						Log.i(TAG, "Packet received after "
										+ (System.currentTimeMillis() - start)
										+ " " + s);
						Log.i(TAG, Utility.toHexString(packet.getData(), 0, packet
										.getLength()));
					}

					// Only getLength() bytes are copied, because buf is reused and may still hold
					// bytes from an earlier, longer packet.
					parseResponse(Utility.copyOfRange(packet.getData(), 0, packet
							.getLength()), ((InetSocketAddress) packet
							.getSocketAddress()).getAddress());

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				if (D) {
					Log.i(TAG, "Receive timed out");
				}
				return;
			} finally {
				if (D) {
					Log.i(TAG, "CountDownLatch.countDown()");
				}
				mCountDownLatch.countDown();
			}

			if (D) {
				Log.i(TAG, "CountDownLatch.countDown()");
			}
			mCountDownLatch.countDown();
		}

		private void parseResponse(byte[] data, InetAddress address)
				throws IOException {
			String response = new String(data);

			if (D) {
				Log.i(TAG, "Receive \"" + response + "\" from " + address);
			}

			if (response.startsWith("__[I_F]__[REG_RSP]")) {
				// The printer's IPv4 address is held in bytes 24..27 of the response.
				StringBuffer ipAddr = new StringBuffer();
				for (int i = 24; i < 28; i++) {
					ipAddr.append(data[i] & 0xFF);
					if (i < 27) {
						ipAddr.append('.');
					}
				}
				mIpAdressSet.add(ipAddr.toString());
			} else if (response.startsWith("IMIN")) {
				StringBuffer ipAddr = new StringBuffer();
				for (int i = 10; i < 14; i++) {
					ipAddr.append(data[i] & 0xFF);
					if (i < 13) {
						ipAddr.append('.');
					}
				}
				mIpAdressSet.add(ipAddr.toString());
			}
		}
	}
}
