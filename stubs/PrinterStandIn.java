/*
 * A stand-in for a receipt printer, for trying the SDK on this machine: not a printer. It listens
 * on a TCP port of this machine, prints each command that it receives (hex, then the text), and
 * answers the queries whose replies the SDK decodes: GS I printer IDs and the width, code page and
 * character set, DLE EOT real-time status, the memory switches of GS ( E (keeping what is set),
 * battery, power saving and MSR mode, and the NV image key codes of GS ( L (keeping what is
 * defined and removed). It never answers the SDK's printer check, so the SDK refuses it.
 *
 * Run: java stubs/PrinterStandIn.java [port]   (default 9100)
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.TreeSet;

public class PrinterStandIn {

	private final byte[][] memorySwitches = new byte[9][];		// switches 1 to 8: eight '0' or '1', bit 8 first
	private final TreeSet<String> nvKeyCodes = new TreeSet<>();
	private int powerSavingTime;
	private int msrMode = '0';

	private PrinterStandIn() {
		for (int i = 1; i <= 8; i++) memorySwitches[i] = "00000000".getBytes();
		memorySwitches[1] = "00110101".getBytes();				// print speed 3, density 5
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
		PrinterStandIn printer = new PrinterStandIn();
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("printer stand-in listening on " + server.getLocalSocketAddress());
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> printer.serve(socket)).start();
			}
		}
	}

	private void serve(Socket socket) {
		System.out.println("connected: " + socket.getRemoteSocketAddress());
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			while (true) {
				Command command = new Command(in);
				command.read();
				byte[] reply = answer(command.bytes.toByteArray());
				System.out.println(show(command.bytes.toByteArray()) + (reply != null ? "\n  answer " + show(reply) : "") + command.note);
				if (reply != null) out.write(reply);
			}
		} catch (EOFException e) {
			System.out.println("disconnected");
		} catch (IOException e) {
			System.out.println("disconnected: " + e.getMessage());
		}
	}

	/** One command read off the stream, with the bytes that it took. */
	private static final class Command {
		final DataInputStream in;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		String note = "";

		Command(DataInputStream in) {
			this.in = in;
		}

		int next() throws IOException {
			int b = in.readUnsignedByte();
			bytes.write(b);
			return b;
		}

		void skip(int count) throws IOException {
			for (int i = 0; i < count; i++) next();
		}

		void read() throws IOException {
			int b = next();
			if (b == 0x1B) {										// ESC
				int c = next();
				if (c == '*') {
					int m = next(), n = next() | next() << 8;
					skip(n * (m >= 32 ? 3 : 1));
				} else if (c == 'W') skip(8);
				else if (c == '$' || c == '\\') skip(2);
				else if (c == 'p') skip(3);
				else if (c != '@' && c != 'L' && c != 'S') skip(1);
			} else if (b == 0x1D) {								// GS
				int c = next();
				if (c == 'v') {
					next();
					next();
					int x = next() | next() << 8, y = next() | next() << 8;
					skip(x * y);
				} else if (c == '(') {
					next();
					skip(next() | next() << 8);
				} else if (c == 'V') {
					int m = next();
					if (m >= 65) skip(1);
				} else if (c == 'k') {
					next();
					skip(next());
				} else if (c == 'i') {
					skip(5);
					note = "\n  the printer check's token: not answered";
				} else if (c == '$') skip(2);
				else skip(1);
			} else if (b == 0x10) skip(2);						// DLE EOT n
			else if (b == 0x1C) {									// FS
				int c = next();
				skip(c == 'U' ? next() | next() << 8 : 2);
			} else if (b == 0x08) {								// run-length encoded raster block
				skip(7);
				int size = (next() | next() << 8) / 8 * (next() | next() << 8);
				for (int done = 0; done < size; ) {
					int d = next();
					done += d == 0 || d == 0xFF ? next() : 1;
				}
				skip(5);
			} else if (b >= 0x20) {								// text, up to a control byte or the end of what came
				while (in.available() > 0) {
					in.mark(1);
					int d = in.readUnsignedByte();
					if (d < 0x20) {
						in.reset();
						break;
					}
					bytes.write(d);
				}
			}
		}
	}

	private byte[] answer(byte[] c) {
		if (c.length == 3 && c[0] == 0x1D && c[1] == 'I') {
			switch (c[2]) {
			case 1: return frame("_20");
			case 2: return frame("_02");
			case 3: return frame("_00");
			case 'A': return frame("_1.00");
			case 'B': return frame("_Stand-in");
			case 'C': return frame("_SI-80");
			case 'D': return frame("_SI0001");
			case 'E': return frame("_PC437");
			case 'W': return frame("_576");
			case 'T':
			case 'N': return frame("_0");
			default: return null;
			}
		}
		if (c.length == 3 && c[0] == 0x10 && c[1] == 0x04) {
			return new byte[] { 0x12 };							// no error, paper present
		}
		synchronized (this) {
			if (c.length > 5 && c[0] == 0x1D && c[1] == '(' && c[2] == 'E') {
				switch (c[5]) {
				case 4: return frame("7!" + new String(memorySwitches[c[6]]));
				case 3:
					for (int i = 0; i < 8; i++) {
						if (c[7 + i] != '2') memorySwitches[c[6]][i] = c[7 + i];
					}
					return null;
				case 'B': return new byte[] { '7', 'E', 0x30, 0 };	// battery full
				case 'P': return new byte[] { '7', 'E', (byte) powerSavingTime, 0 };
				case 'p': powerSavingTime = c[6] & 0xFF; return null;
				case 'M': return new byte[] { '7', 'E', (byte) msrMode, 0 };
				case 'm': msrMode = c[6]; return null;
				default: return null;
				}
			}
			if (c.length > 6 && c[0] == 0x1D && c[1] == '(' && c[2] == 'L') {
				String key = c.length > 8 ? new String(c, c[6] == 0x43 ? 8 : 7, 2) : "";
				switch (c[6]) {
				case 0x43: nvKeyCodes.add(key); return null;
				case 0x42: nvKeyCodes.remove(key); return null;
				case 0x41: nvKeyCodes.clear(); return null;
				case 0x40: return frame("7r@" + String.join("", nvKeyCodes));
				default: return null;
				}
			}
		}
		return null;
	}

	/** The text, then NUL. */
	private static byte[] frame(String text) {
		return (text + "\0").getBytes();
	}

	/** Hex, then the text with '.' for each byte that isn't printable. */
	private static String show(byte[] bytes) {
		StringBuilder hex = new StringBuilder(), text = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02X ", b));
			text.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
		}
		return hex + " |" + text + "|";
	}
}
