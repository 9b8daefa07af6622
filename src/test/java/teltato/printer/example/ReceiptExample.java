package teltato.printer.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import teltato.printer.TeltaTo;

/**
 * An app's use of the SDK: connect to a network printer and, once it is connected, print a short
 * receipt. Robolectric is its Android host here, and the default test run leaves it out:
 *
 *   mvn -B test -Dtest=ReceiptExample -Dprinter.host=127.0.0.1 -Dprinter.port=9100
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptExample {

	private TeltaTo printer;
	private boolean disconnected;

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			System.out.println("message what=" + msg.what + " arg1=" + msg.arg1 + " arg2=" + msg.arg2
					+ (msg.obj instanceof String ? " \"" + msg.obj + "\"" : "") + (msg.peekData() != null ? " " + msg.getData() : ""));
			if (msg.what == TeltaTo.MESSAGE_STATE_CHANGE && msg.arg1 == TeltaTo.STATE_CONNECTED) {
				printReceipt();
			} else if (msg.what == TeltaTo.MESSAGE_STATE_CHANGE && msg.arg1 == TeltaTo.STATE_NONE) {
				disconnected = true;
			}
		}
	};

	private void printReceipt() {
		printer.printText("Teltato Coffee", TeltaTo.ALIGNMENT_CENTER, TeltaTo.TEXT_ATTRIBUTE_EMPHASIZED,
				TeltaTo.TEXT_SIZE_HORIZONTAL2 | TeltaTo.TEXT_SIZE_VERTICAL2, false);
		printer.printText("1 espresso           2.50", TeltaTo.ALIGNMENT_LEFT, 0, TeltaTo.TEXT_SIZE_1, false);
		printer.printQrCode("receipt 0001", TeltaTo.ALIGNMENT_CENTER, TeltaTo.QR_CODE_MODEL2, 6, false);
		printer.cutPaper(3, false);
	}

	@Test
	public void printsAReceipt() throws InterruptedException {
		printer = new TeltaTo(RuntimeEnvironment.getApplication(), handler, null);
		printer.connect(System.getProperty("printer.host", "127.0.0.1"), Integer.getInteger("printer.port", 9100), 3000);
		// On Robolectric the main looper runs only when asked: run it, its clock in step, for 10 s
		// at most or until the printer is disconnected.
		for (int i = 0; i < 200 && !disconnected; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		printer.shutDown();
	}
}
