/*
 * Drives TeltaTo over a loopback socket that PrinterTestBase plays as the printer, covering
 * creation on a looper, network search, connecting, disconnecting, reconnecting and the model
 * check that follows every connection. Each case calls a connect method, takes the socket with
 * accept(), matches outgoing bytes with expect() and waits for handler messages. The order of
 * these calls matters, because expect() only searches bytes sent after the ones it matched before.
 * The two refusal cases answer the model query, then leave the next exchange unanswered or answer
 * it with zeros, and require a report and a closed socket.
 */
package teltato.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;

import teltato.printer.utility.Command;

/** The service, network printers, disconnecting and the printer check. */
public class ConnectionTest extends PrinterTestBase {

	/**
	 * Bytes the SDK sends after it gets a model reply; the refusal cases only match them.
	 */
	private static final byte[] TOKEN = { 0x1D, 0x69, 0x3A };

	@Test
	public void createsTheServiceOnALooperAndShutsItDown() throws Exception {
		assertEquals("1.0.17-35", TeltaTo.get_SDK_Version());
		// Passes the main looper as the third argument, where the base class passes null, and
		// records messages with the same copying handler as the base.
		printer = new TeltaTo(RuntimeEnvironment.getApplication(), new android.os.Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(Message.obtain(msg));
			}
		}, Looper.getMainLooper());
		connect();
		// is_connected is static, so after shutDown it must read false even though no further call
		// is made on this instance.
		printer.shutDown();
		expectClosed();
		waitFor(TeltaTo.MESSAGE_STATE_CHANGE, TeltaTo.STATE_NONE);
		assertFalse(TeltaTo.is_connected());
	}

	@Test
	public void findsConnectsAndReconnectsNetworkPrinters() throws Exception {
		int closedPort;
		// Binding to port 0 and closing at once leaves a port with nothing listening, so the
		// search there finds no device.
		try (ServerSocket nothing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = nothing.getLocalPort();
		}
		printer.findNetworkPrinters("127.0.0.1", closedPort, 60000);		// reported once the search ends
		// An empty search is reported with a null object, not an empty set.
		assertNull(waitFor(m -> m.what == TeltaTo.MESSAGE_NETWORK_DEVICE_SET).obj);
		// A backlog of 50 lets the search's connection be queued without an accept, so the set
		// holds the one address.
		try (ServerSocket other = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			printer.findNetworkPrinters("127.0.0.1", other.getLocalPort(), 60000);
			assertEquals(Collections.singleton("127.0.0.1"), waitFor(m -> m.what == TeltaTo.MESSAGE_NETWORK_DEVICE_SET).obj);
		}

		// For TCP the device name posted after CONNECTING is the host string, and the model query
		// goes out as soon as the socket opens.
		printer.connect("127.0.0.1", server.getLocalPort(), 1000);
		accept();
		waitFor(TeltaTo.MESSAGE_STATE_CHANGE, TeltaTo.STATE_CONNECTING);
		assertEquals("127.0.0.1", waitFor(m -> m.what == TeltaTo.MESSAGE_DEVICE_NAME).getData().getString(TeltaTo.KEY_STRING_DEVICE_NAME));
		expect(Command.PRINTER_ID_PRINTER_MODEL);
		printer.Net_disconnect();
		expectClosed();
		waitFor(TeltaTo.MESSAGE_STATE_CHANGE, TeltaTo.STATE_NONE);

		// Net_connect opens a fresh socket on the same server, so accept() must be called again
		// before expect().
		assertTrue(printer.Net_connect("127.0.0.1", server.getLocalPort(), 1000));
		accept();
		expect(Command.PRINTER_ID_PRINTER_MODEL);
		printer.disconnect();
		expectClosed();

		// The no-argument connect reaches the same server, so it reuses the last host and port.
		printer.connect();
		accept();
		expect(Command.PRINTER_ID_PRINTER_MODEL);
		printer.disconnect();
	}

	@Test
	public void refusesAPrinterThatDoesNotAnswerTheCheck() throws Exception {
		printer.connect("127.0.0.1", server.getLocalPort(), 1000);
		accept();
		expect(Command.PRINTER_ID_PRINTER_MODEL);
		// Before the check is answered a print request sends nothing, which expectNothing proves.
		printer.lineFeed(1, false);
		expectNothing();
		reply("_TM-T82\0".getBytes());
		expect(TOKEN);
		// Runs what the main looper has scheduled within 600 ms, after which the refusal arrives
		// as MESSAGE_READ with arg1 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("Printer not support!!", waitFor(TeltaTo.MESSAGE_READ, 0).obj);
		waitFor(TeltaTo.MESSAGE_STATE_CHANGE, TeltaTo.STATE_NONE);
		expectClosed();
		assertFalse(TeltaTo.is_connected());
	}

	@Test
	public void refusesAPrinterThatAnswersTheCheckWrongly() throws Exception {
		printer.connect("127.0.0.1", server.getLocalPort(), 1000);
		accept();
		expect(Command.PRINTER_ID_PRINTER_MODEL);
		reply("_WP-T810\0".getBytes());
		expect(TOKEN);
		// Twenty-two zero bytes as the answer to TOKEN give the same refusal and a closed socket.
		reply(new byte[22]);
		assertEquals("Printer not support!!", waitFor(m -> m.what == TeltaTo.MESSAGE_READ).obj);
		expectClosed();
		assertFalse(TeltaTo.is_connected());
	}

	@Test
	public void disconnects() throws Exception {
		// connect() from the base also sets the check flags, so no reply is needed for
		// is_connected to be true.
		connect();
		assertTrue(TeltaTo.is_connected());
		printer.disconnect();
		expectClosed();
		waitFor(TeltaTo.MESSAGE_STATE_CHANGE, TeltaTo.STATE_NONE);
		assertFalse(TeltaTo.is_connected());
	}
}
