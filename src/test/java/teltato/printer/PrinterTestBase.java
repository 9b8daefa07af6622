/*
 * Shared setup for the socket-based cases: a TeltaTo whose handler records every posted message,
 * and a loopback ServerSocket that plays the printer. accept() takes the SDK's connection and
 * starts a thread that appends everything sent to one buffer. expect() searches that buffer
 * forward from a cursor, so successive expects must follow the sending order. waitFor() polls the
 * recorded messages while pause() idles the main looper, since the handler runs only then. Static
 * state in TeltaTo and PrinterHandler is reset before and after each case because it outlives
 * every instance.
 */
package teltato.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import teltato.printer.service.PrinterHandler;
import teltato.printer.utility.Command;
import teltato.printer.utility.Utility;

/**
 * An app's TeltaTo whose Handler records every message, and a printer played on a local socket.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PrinterTestBase {
	/**
	 * Copy-on-write lets the handler add messages while waitFor iterates the list and removes from
	 * it.
	 */
	protected final List<Message> messages = new CopyOnWriteArrayList<>();
	protected TeltaTo printer;
	protected ServerSocket server;
	protected Socket socket;
	/**
	 * The reader thread writes this buffer under its own lock, and the test thread reads it under
	 * the same lock. closed is volatile so that expectClosed sees the reader's final write.
	 */
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private int cursor;
	private volatile boolean closed;

	@Before
	public void createPrinter() throws IOException {
		resetStatics();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copies the message, because the looper recycles the original once handleMessage
				// returns.
				messages.add(Message.obtain(msg));
			}
		};
		printer = new TeltaTo(RuntimeEnvironment.getApplication(), handler, null);
		// Port 0 picks a free port, and the 5-second timeout makes accept() throw instead of
		// hanging when the SDK never connects.
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		server.setSoTimeout(5000);
	}

	@After
	public void closePrinter() throws IOException {
		if (socket != null) socket.close();
		server.close();
		resetStatics();
	}

	/**
	 * Static fields persist between cases in one JVM, so each is set back to a fixed starting
	 * value: check flags off, empty status, width 576, USB type.
	 */
	private static void resetStatics() {
		ReflectionHelpers.setStaticField(PrinterHandler.class, "forgivemyhide", false);
		ReflectionHelpers.setStaticField(PrinterHandler.class, "Checked_SDK", false);
		ReflectionHelpers.setStaticField(PrinterHandler.class, "re_read", false);
		TeltaTo.PrinterStatus.clear();
		TeltaTo.Prnstatus_step = 0;
		TeltaTo.maxPrinterWidth = 576;
		TeltaTo.CodePageValue = 0;
		TeltaTo.CharSetValue = 0;
		TeltaTo.Device_type = TeltaTo.TYPE_USB;
	}

	/** What a test may do: stand behind the printer check, as if it had passed. */
	protected static void passCheck() {
		ReflectionHelpers.setStaticField(PrinterHandler.class, "Checked_SDK", true);
		ReflectionHelpers.setStaticField(PrinterHandler.class, "forgivemyhide", true);
	}

	/** Accepts the SDK's connection and collects what it sends from then on. */
	protected void accept() throws IOException {
		socket = server.accept();
		// Clearing the buffer and cursor before the reader starts keeps bytes from an earlier
		// socket from satisfying later expects.
		synchronized (received) {
			received.reset();
			cursor = 0;
		}
		closed = false;
		InputStream in = socket.getInputStream();
		new Thread(() -> {
			byte[] buffer = new byte[4096];
			try {
				// The loop ends on end of stream (-1), or on an exception when the socket is
				// closed.
				for (int n; (n = in.read(buffer)) > 0; ) {
					synchronized (received) {
						received.write(buffer, 0, n);
					}
				}
			} catch (IOException e) {
				// the socket was closed
			}
			// Set however the reading ends, which is what expectClosed waits for.
			closed = true;
		}).start();
	}

	/** Connects over TCP, takes the model query and stands behind the check. */
	protected void connect() throws IOException {
		printer.connect("127.0.0.1", server.getLocalPort(), 1000);
		accept();
		expect(Command.PRINTER_ID_PRINTER_MODEL);
		passCheck();
	}

	protected void reply(byte... bytes) throws IOException {
		socket.getOutputStream().write(bytes);
	}

	protected void reply(int... values) throws IOException {
		reply(bytes(values));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until these bytes are sent after the ones expected before. */
	protected void expect(byte[] bytes) {
		byte[] all = null;
		// Polls for up to 5 seconds. Each round copies the buffer and searches from the cursor, so
		// skipped bytes are allowed but nothing is matched twice. For example, with the cursor at
		// 3 and a 2-byte pattern found at 7, the cursor moves to 9.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
			synchronized (received) {
				all = received.toByteArray();
			}
			for (int i = cursor; i + bytes.length <= all.length; i++) {
				if (java.util.Arrays.equals(all, i, i + bytes.length, bytes, 0, bytes.length)) {
					cursor = i + bytes.length;
					return;
				}
			}
			pause();
		}
		// The failure shows the pattern and only the unmatched tail of what was sent.
		fail("not sent: " + Utility.toHexString(bytes) + "\nsent: " + Utility.toHexString(all, cursor, all.length - cursor));
	}

	protected void expect(String text) {
		// ISO-8859-1 turns each char from 0 to 255 into exactly one byte.
		expect(text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
	}

	/** Asserts that nothing was sent after the bytes expected before. */
	protected void expectNothing() {
		// Twenty pauses give late bytes about 200 ms to arrive, after which every received byte
		// must already have been matched.
		for (int i = 0; i < 20; i++) pause();
		synchronized (received) {
			assertEquals("bytes sent", cursor, received.size());
		}
	}

	/** Waits until the SDK has closed the connection. */
	protected void expectClosed() {
		for (long end = System.currentTimeMillis() + 5000; !closed; pause()) {
			if (System.currentTimeMillis() > end) fail("connection not closed");
		}
	}

	/** Waits for the first message to the app that matches, and takes it. */
	protected Message waitFor(Predicate<Message> match) {
		// Returns the earliest match and removes it, so a second wait for the same kind of message
		// gets the next one.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; pause()) {
			for (Message msg : messages) {
				if (match.test(msg)) {
					messages.remove(msg);
					return msg;
				}
			}
		}
		throw new AssertionError("no such message among " + messages);
	}

	protected Message waitFor(int what, int arg1) {
		return waitFor(m -> m.what == what && m.arg1 == arg1);
	}

	protected static void pause() {
		// Idling the main looper delivers pending messages to the recording handler before the
		// sleep.
		idle();
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	protected static byte[] bytes(int... values) {
		byte[] out = new byte[values.length];
		// Keeps each value's low 8 bits: 0xFF becomes -1 and 200 becomes 0xC8.
		for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
		return out;
	}
}
