package teltato.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import teltato.printer.utility.Command;

/** Printer settings, direct I/O and the queries. */
public class SettingsAndQueriesTest extends PrinterTestBase {

	@Test
	public void changesPrinterSettings() throws Exception {
		connect();
		printer.initialize();
		printer.setPrintColor(1);
		printer.setLabelMode();
		printer.setReceiptMode();
		printer.executeAutomaticCalibration();
		printer.setPowerSavingMode(true, 3);
		printer.setPowerSavingMode(false, 0);
		printer.automateStatusBack(true);
		printer.setMsrReaderMode();
		printer.cancelMsrReaderMode();
		printer.printSelfTest(false);
		printer.TestTimeout();
		printer.kickOutDrawer(TeltaTo.DRAWER_CONNECTOR_PIN5);
		for (byte[] command : new byte[][] { Command.INITIALIZATION, Command.PRINT_COLOR_RED, Command.LABEL_MODE, Command.RECEIPT_MODE,
				Command.AUTOMATIC_CALIBRATION, Command.ENABLE_POWER_SAVING_TIME, { 20 }, Command.DISABLE_POWER_SAVING_TIME, Command.ENABLE_ASB,
				Command.MSR_SET_123TRACK_READER_MODE, Command.MSR_CANCEL_READER_MODE, Command.SELF_TEST, Command.TIMEOUT_TEST, Command.KICKOUT_DRAWER2 }) {
			expect(command);
		}
	}

	@Test
	public void reportsTheStatusThatThePrinterSendsByItself() throws Exception {
		connect();
		printer.initialize();
		expect(Command.INITIALIZATION);
		reply(0x1C | 0x20, 0x01, 0x0C);						// outside a query: cover open, waiting, no paper
		waitFor(TeltaTo.MESSAGE_READ, 6);
		assertTrue(TeltaTo.is_CoverOpen());
		assertTrue(TeltaTo.is_PrinterWaitforRecover());
		assertTrue(TeltaTo.is_PaperNotPresent());
		assertFalse(TeltaTo.is_DrawerOpen());					// bit 0x04 means closed here
		printer.automateStatusBack(true);
		reply(0x10 | 0x08 | 0x20, 0x00, 0x40, 0x0F);		// off-line, cover open; then the same again
		assertEquals(0x28, waitFor(TeltaTo.MESSAGE_READ, 6).arg2);
		reply(0x10 | 0x08 | 0x20, 0x00, 0x40, 0x0F);
		assertEquals(0, waitFor(TeltaTo.MESSAGE_READ, 6).arg2);
		reply(0x10, 0x00, 0x0C, 0x0F);					// no paper
		assertEquals(0x0C, waitFor(TeltaTo.MESSAGE_READ, 6).arg2);
	}

	@Test
	public void executesDirectIo() throws Exception {
		connect();
		printer.executeDirectIo(Command.PRINTER_ID_MANUFACTURER, true);
		expect(Command.PRINTER_ID_MANUFACTURER);
		reply('_', 'T', 0);
		assertArrayEquals(bytes('_', 'T', 0), waitFor(TeltaTo.MESSAGE_READ, 9).getData().getByteArray(TeltaTo.KEY_STRING_DIRECT_IO));

		byte[] poll = bytes(0x10, 4, 1, 0x10, 4, 2, 0x10, 4, 3, 0x10, 4, 4, 0x10, 4, 5);
		printer.executeDirectIo(poll, false);
		expect(poll);
		reply(0x12 | 0x08, 0x12 | 0x04);					// off-line, cover open, and the rest later
		reply(0x12, 0x12 | 0x0C, 0x12 | 0x08);				// paper near end, paper out
		for (int i = 0; i < 50 && !TeltaTo.is_Paper_out(); i++) pause();
		assertTrue(TeltaTo.is_PrinterOffline());
		assertTrue(TeltaTo.is_CoverOpen());
		assertTrue(TeltaTo.is_RollPaperNearEnd());
		assertTrue(TeltaTo.is_Paper_out());
		assertFalse(TeltaTo.is_AutoCutterError());
		assertEquals(0, TeltaTo.Prnstatus_step);
	}

	@Test
	public void asksForTheStatusInTurn() throws Exception {
		connect();
		printer.getStatus();
		expect(Command.REAL_TIME_PAPER_STATUS);
		reply(0x02);										// without the bits 0x12 the chain waits
		expectNothing();
		reply(0x12 | 0x04 | 0x08 | 0x40);
		expect(Command.REAL_TIME_OFF_LINE_STATUS);
		reply(0x12 | 0x04);
		expect(Command.REAL_TIME_ERROR_STATUS);
		reply(0x12 | 0x08);
		expect(Command.REAL_TIME_PAPER_ROLL_SENSOR_STATUS);
		reply(0x12 | 0x0C);
		expect(Command.REAL_TIME_KIOSK_STATUS);
		reply(0x12 | 0x60);
		assertEquals(0x04 | 0x08 | 0x0C | 0x40 | 0x60, waitFor(TeltaTo.MESSAGE_READ, 43).arg2);
		assertTrue(TeltaTo.is_PaperFedByButton());
		assertFalse(TeltaTo.is_PrinterWaitforRecover());
		assertTrue(TeltaTo.is_KioskParm2());
		assertFalse(TeltaTo.is_KioskParm1());
		assertTrue(TeltaTo.is_DrawerOpen());
		assertTrue(TeltaTo.is_PrinterOffline());
		assertTrue(TeltaTo.is_CoverOpen());
		assertTrue(TeltaTo.is_AutoCutterError());
		assertTrue(TeltaTo.is_RollPaperNearEnd());
		assertFalse(TeltaTo.is_PaperNotPresent());
		assertTrue(TeltaTo.is_AnyErrors());
	}

	@Test
	public void answersTheQueries() throws Exception {
		connect();
		printer.getPrinterId(TeltaTo.PRINTER_ID_FIRMWARE_VERSION);
		expect(Command.PRINTER_ID_FIRMWARE_VERSION);
		reply('_', '1', '.', '0', '2', 0);
		assertEquals("1.02", waitFor(TeltaTo.MESSAGE_READ, 5).getData().getString(TeltaTo.KEY_STRING_PRINTER_ID));

		printer.getPrinterMaxWidth();
		expect(Command.GET_PRINTER_MAXWIDTH);
		reply('_', '3', '8', '4', 0);
		waitFor(TeltaTo.MESSAGE_READ, 44);
		waitFor(TeltaTo.MESSAGE_STATE_CHANGE, TeltaTo.STATE_CONNECTED);
		assertEquals(384, printer.getmaxPrinterWidth());

		printer.getDefaultCodePage();
		expect(Command.GET_CODE_PAGE);
		reply('_', '3', 0);
		waitFor(TeltaTo.MESSAGE_READ, 45);
		assertEquals(3, TeltaTo.CodePageValue);
		printer.getDefaultCharSet();
		expect(Command.GET_CHARSET);
		reply('_', '2', 0);
		waitFor(TeltaTo.MESSAGE_READ, 46);
		assertEquals(2, TeltaTo.CharSetValue);

		printer.getTphThermistorStatus();
		expect(Command.REAL_TIME_TPH_POWER_STATUS);
		reply(0x12 | 0x04);
		assertEquals(TeltaTo.STATUS_TPH_OVER_HEATING, waitFor(TeltaTo.MESSAGE_READ, 7).arg2);
		printer.getPowerMode();
		expect(Command.REAL_TIME_TPH_POWER_STATUS);
		reply(0x12 | 0x40);
		assertEquals(TeltaTo.STATUS_SMPS_MODE, waitFor(TeltaTo.MESSAGE_READ, 8).arg2);
		printer.getBatteryVoltageStatus();
		expect(Command.REAL_TIME_TPH_POWER_STATUS);
		reply(0x12);
		assertEquals(0, waitFor(TeltaTo.MESSAGE_READ, 25).arg2);
	}

	private static byte[] readSwitch(int number) {
		return bytes(0x1D, 0x28, 0x45, 2, 0, 4, number);
	}

	private static byte[] setSwitch(int number, String bits) {
		return ("\u001D(E\n\0\u0003" + (char) number + bits + "\u001D(E\u0004\0\u0002OUT").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	private void replySwitch(String bits) throws java.io.IOException {
		reply(("7!" + bits + "\0").getBytes());
	}

	@Test
	public void getsTheSingleByteCodePage() throws Exception {
		connect();
		printer.getBsCodePage();
		expect(readSwitch(2));
		replySwitch("10010000");
		assertEquals("windows-1252", waitFor(TeltaTo.MESSAGE_READ, 26).getData().getString(TeltaTo.KEY_STRING_CODE_PAGE));
	}

	@Test
	public void setsTheSingleByteCodePage() throws Exception {
		connect();
		printer.setBsCodePage(TeltaTo.CODE_PAGE_866_CYRILLIC2);
		expect(readSwitch(2));
		replySwitch("10000000");								// bit 8, the double-byte flag, stays
		expect(setSwitch(2, "10010001"));
	}

	@Test
	public void getsThePrintSpeedAndDensity() throws Exception {
		connect();
		printer.getPrintSpeed();
		expect(readSwitch(1));
		replySwitch("00110101");
		assertEquals(3, waitFor(TeltaTo.MESSAGE_READ, 14).arg2);
		printer.getPrintDensity();
		expect(readSwitch(1));
		replySwitch("00110101");
		assertEquals(5, waitFor(TeltaTo.MESSAGE_READ, 16).arg2);
	}

	@Test
	public void setsThePrintSpeedAndDensity() throws Exception {
		connect();
		printer.setPrintSpeed(9);
		expect(readSwitch(1));
		replySwitch("00110101");
		expect(setSwitch(1, "10010101"));
		printer.setPrintDensity(2);
		expect(readSwitch(1));
		replySwitch("10010101");
		expect(setSwitch(1, "10010010"));
	}

	@Test
	public void getsTheBatteryStatus() throws Exception {
		connect();
		printer.getBatteryStatus();
		expect(Command.GET_BATTERY_STATUS);
		reply('7', 'E', TeltaTo.STATUS_BATTERY_MIDDLE, 0);
		assertEquals(TeltaTo.STATUS_BATTERY_MIDDLE, waitFor(TeltaTo.MESSAGE_READ, 29).arg2);
	}

	@Test
	public void getsThePowerSavingTime() throws Exception {
		connect();
		printer.getPowerSavingMode();
		expect(Command.GET_POWER_SAVING_TIME_STATUS);
		reply('7', 'E', 200, 0);
		assertEquals(200, waitFor(TeltaTo.MESSAGE_READ, 24).arg2);
	}

	@Test
	public void getsTheMsrMode() throws Exception {
		connect();
		printer.getMsrMode();
		expect(Command.MSR_SETTING_VALUE);
		reply('7', 'E', '1', 0);
		assertEquals('1', waitFor(TeltaTo.MESSAGE_READ, 30).arg2);
	}

	@Test
	public void updatesTheFirmware() throws Exception {
		connect();
		java.io.File firmware = java.io.File.createTempFile("firmware", ".bin");
		java.nio.file.Files.write(firmware.toPath(), bytes(0x46, 0x57, 0x00, 0x01));
		printer.updateFirmware(firmware.getPath());
		expect(bytes(0x46, 0x57, 0x00, 0x01));
		waitFor(TeltaTo.MESSAGE_WRITE, 21);
	}
}
