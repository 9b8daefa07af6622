/*
 * Receives connection events and printer replies on a Handler thread, forwards events to the
 * application handler tagged with the printer object's hash code, and turns reply bytes into
 * results. Each read first goes through handleAutoStatusBack, which either gathers a status query
 * counted down by TeltaTo.Prnstatus_step or recognises a four-byte auto status block; the
 * remaining bytes go to dispatchMessage. dispatchMessage collects bytes in a 1024-byte receive
 * buffer and reads them according to mCurrentProcess, which must be set before the matching
 * command is sent. Each case waits for a complete reply, reports it, and then resets to
 * PROCESS_NONE or sends the next command in a chain. Status flags land in the static
 * TeltaTo.PrinterStatus, and the token check after a model reply runs under a 500 ms one-shot
 * timer that disconnects unless the check passed.
 */
package teltato.printer.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import teltato.printer.TeltaTo;
import teltato.printer.TeltaTo.Status;
import teltato.printer.property.CodePageManager;
import teltato.printer.utility.AES;
import teltato.printer.utility.Command;
import teltato.printer.utility.Encryptor;
import teltato.printer.utility.Utility;

public final class PrinterHandler extends Handler
{
	/**
	 * Static, so it is shared by every instance: true while the first part of a process-90 reply,
	 * held in oldBuffer, waits for its second part.
	 */
	private static boolean re_read = false;
	/**
	 * Static flag set only when the decoded process-90 reply matches; the timeout runnable
	 * disconnects only while it is false.
	 */
	private static boolean Checked_SDK = false;
	private static Handler OSThandler;
	/**
	 * Compared with the text of the decoded process-90 reply via contentEquals.
	 */
	private static final String SecurityKey = "AES_WINPOS";
	/**
	 * When true, process 90 also requires the decoded text to equal SecurityKey; a matching time
	 * stamp alone is not enough.
	 */
	private final boolean CHECK_AES_ENABLE = true;
	/**
	 * Static command bytes shared by all instances; bytes 3 to 6 are overwritten with a fresh time
	 * stamp before each send, and the reply must echo them at decoded positions 12 to 15.
	 */
	private static byte[] sdkCheckToken = { 0x1D, 0x69, 0x3A, 0, 0, 0, 0 };
	/**
	 * First fragment of a split process-90 reply, kept until the next read arrives.
	 */
	private byte[] oldBuffer;

	/**
	 * Set true only on a passed process-90 check, set false on failure or timeout, read through
	 * thereneedtokeepsecrete and reset by ClearSecrete.
	 */
	static private boolean forgivemyhide = false;

	public static boolean thereneedtokeepsecrete()
	{
		return forgivemyhide;
	}

	public static void ClearSecrete()
	{

		forgivemyhide = false;;

	}

	private static final boolean D = TeltaTo.D;
	private static final String TAG = PrinterHandler.class.getSimpleName();
	/**
	 * Bit mask ORed together across the chained status queries; it is reported and zeroed by the
	 * kiosk step and by PROCESS_NONE.
	 */
	private int mStatus;

	/**
	 * Baseline for mAutoStatusBack, so a first auto status block equal to these bytes yields
	 * status 0.
	 */
	private final byte[] NORMAL_STATUS =
	{ 0x10, 0x00, 0x00, 0x0F };

	/**
	 * Last auto status block seen; status bits are computed only when a new block differs from it.
	 */
	private byte[] mAutoStatusBack = new byte[4];
	/**
	 * Holds the five status bytes of a TeltaTo.Prnstatus_step query, filled at offset 5 minus the
	 * current step.
	 */
	private byte[] mAllPrinterStatus = new byte[5];
	/**
	 * Eight bytes copied from a SET_BS_CODE_PAGE_START reply; null until such a reply is parsed.
	 */
	private byte[] mMemorySwitch2;
	private int mCurrentProcess;
	/**
	 * Bytes of the reply in progress; position() is the count collected so far, and it is cleared
	 * when a reply completes or the process changes.
	 */
	private ByteBuffer mReceiveBuffer;
	private ServiceManager mServiceManager;
	private Context mContext;
	private Handler mApplicationHandler;

	/**
	 * The no-argument super() binds this handler to the Looper of the constructing thread;
	 * otherwise it matches the Looper constructor below.
	 */
	public PrinterHandler(ServiceManager serviceManager, Context context, Handler applicationHandler)
	{
		super();
		mServiceManager = serviceManager;
		mContext = context;
		mApplicationHandler = applicationHandler;
		mCurrentProcess = TeltaTo.PROCESS_NONE;
		for (int i = 0; i < mAutoStatusBack.length; i++)
		{
			mAutoStatusBack[i] = NORMAL_STATUS[i];
		}
		mReceiveBuffer = ByteBuffer.allocate(1024);
	}

	/**
	 * Same setup as the other constructor, but messages run on the given looper.
	 */
	public PrinterHandler(ServiceManager serviceManager, Context context, Handler applicationHandler, Looper looper)
	{
		super(looper);
		mServiceManager = serviceManager;
		mContext = context;
		mApplicationHandler = applicationHandler;
		mCurrentProcess = TeltaTo.PROCESS_NONE;
		for (int i = 0; i < mAutoStatusBack.length; i++)
		{
			mAutoStatusBack[i] = NORMAL_STATUS[i];
		}
		mReceiveBuffer = ByteBuffer.allocate(1024);
	}

	int getCurrentProcess()
	{
		return mCurrentProcess;
	}

	byte[] getMemorySwitch2()
	{
		return mMemorySwitch2;
	}

	/**
	 * Clearing the buffer here keeps leftover bytes from an earlier reply from being read as the
	 * start of the new one.
	 */
	void setCurrentProcess(int processID)
	{
		mCurrentProcess = processID;
		mReceiveBuffer.clear();
	}

	/**
	 * Resets the process and the auto status baseline but leaves the receive buffer, mStatus and
	 * the SDK flags as they are.
	 */
	void initialize()
	{
		mCurrentProcess = TeltaTo.PROCESS_NONE;
		for (int i = 0; i < mAutoStatusBack.length; i++)
		{
			mAutoStatusBack[i] = NORMAL_STATUS[i];
		}
	}

	@Override
	public void handleMessage(Message msg)
	{
		if (D)
			Log.i(TAG, "[msg]= " + msg.what);
		switch (msg.what)
		{
		case TeltaTo.MESSAGE_STATE_CHANGE:
		{
			if (D)
				Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
			// For state 2 the handler thread sleeps 100 ms, holding up its other messages, then
			// starts process 22; state 2 itself is not forwarded, while every other state goes to
			// the application with the printer hash code.
			if (msg.arg1 == 2)
			{
				// connected: ask the printer for its model name
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				mServiceManager.executeCommand(22, Command.PRINTER_ID_PRINTER_MODEL);
			}
			else
			{
				mApplicationHandler.obtainMessage(msg.what, msg.arg1, msg.arg2, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			}
			break;
		}
		case TeltaTo.MESSAGE_READ:
		{
			if (msg.arg1 > 0)
			{
				byte[] readBuf = (byte[]) msg.obj;
				if (D)
				{
					Log.i(TAG, "[" + msg.arg1 + "] MESSAGE_READ: " + Utility.toHexString(Utility.copyOfRange(readBuf, 0, msg.arg1)));
				}
				boolean isAutoStatusBack;

				// True only when the read began with a four-byte auto status block; a status query
				// in progress returns false.
				isAutoStatusBack = handleAutoStatusBack(readBuf, msg.arg1);

				if (!isAutoStatusBack)
				{
					// A finished status query leaves the step at 99, so that read is swallowed
					// here and the step returns to 0; reads that arrive while the step is still
					// counting down are not dispatched.
					if (TeltaTo.Prnstatus_step == 0)
					{
						dispatchMessage(Utility.copyOfRange(readBuf, 0, msg.arg1));
					}
					else if (TeltaTo.Prnstatus_step == 99)
					{
						TeltaTo.Prnstatus_step = 0;
					}

				}
				else
				{
					// strip the first 4 bytes of the auto status back
					if (msg.arg1 > 4)
					{
						// Any bytes after the four-byte block are treated as an ordinary reply, so
						// a six-byte read dispatches bytes 4 and 5.
						dispatchMessage(Utility.copyOfRange(readBuf, 4, msg.arg1));
					}
				}
			}

			break;
		}
		case TeltaTo.MESSAGE_WRITE:
		{
			// Writes are reported only for a firmware update, and the process is reset so that the
			// next write is not reported again.
			if (mCurrentProcess == TeltaTo.PROCESS_UPDATE_FIRMWARE)
			{
				mCurrentProcess = TeltaTo.PROCESS_NONE;
				mApplicationHandler.obtainMessage(TeltaTo.MESSAGE_WRITE, TeltaTo.PROCESS_UPDATE_FIRMWARE, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			}
			break;
		}
		case TeltaTo.MESSAGE_DEVICE_NAME:
		{
			// forward the connected device's name
			String connectedDeviceName = msg.getData().getString(TeltaTo.KEY_STRING_DEVICE_NAME);
			// The new message carries the printer hash code as obj; sendMessage on
			// mApplicationHandler delivers it there, even though it was obtained from this
			// handler.
			msg = obtainMessage(TeltaTo.MESSAGE_DEVICE_NAME, mServiceManager.getPrinterObjectHashCode());
			Bundle bundle = new Bundle();
			bundle.putString(TeltaTo.KEY_STRING_DEVICE_NAME, connectedDeviceName);
			msg.setData(bundle);
			mApplicationHandler.sendMessage(msg);
			break;
		}
		case TeltaTo.MESSAGE_TOAST:
		{
			String temp = msg.getData().getString(TeltaTo.KEY_STRING_TOAST);
			msg = obtainMessage(TeltaTo.MESSAGE_TOAST, mServiceManager.getPrinterObjectHashCode());
			Bundle bundle = new Bundle();
			bundle.putString(TeltaTo.KEY_STRING_TOAST, temp);
			msg.setData(bundle);
			mApplicationHandler.sendMessage(msg);
			break;
		}
		case TeltaTo.MESSAGE_LOG:
			if (D)
				Log.i(TAG, (String) msg.obj);
			break;
		case TeltaTo.MESSAGE_BLUETOOTH_DEVICE_SET:
		case TeltaTo.MESSAGE_USB_DEVICE_SET:
		case TeltaTo.MESSAGE_USB_SERIAL_SET:
		case TeltaTo.MESSAGE_NETWORK_DEVICE_SET:
		{
			// Device-set messages pass on only their obj, with no printer hash code attached.
			mApplicationHandler.obtainMessage(msg.what, msg.obj).sendToTarget();
			break;
		}

		case TeltaTo.MESSAGE_NOTICE_MSG:
		{
			mApplicationHandler.obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj).sendToTarget();
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Returns true only for an auto status block, whose bytes at index 1 and 3 are 0x00 and 0x0f.
	 * While a query is in progress, each read fills mAllPrinterStatus at offset 5 minus the step
	 * and lowers the step by the read length. For example, step 5 and a 2-byte read fill indices 0
	 * and 1 and leave step 3; a later 3-byte read fills 2 to 4 and reaches 0, which decodes all
	 * five bytes.
	 */
	private boolean handleAutoStatusBack(byte[] readBuf, int bufLength)
	{
		if (D)
			Log.i(TAG, "handle AutoStatusBack: " + bufLength + " bytes");
		int status;
		if (TeltaTo.Prnstatus_step != 0)// collecting the bytes of a status query
		{

			if (TeltaTo.Prnstatus_step == 5)
			{
				for (int s = 0; s < bufLength && s < mAllPrinterStatus.length; s++)
				{
					mAllPrinterStatus[s] = readBuf[s];
				}
			}
			else if (TeltaTo.Prnstatus_step == 4)
			{
				for (int s = 0; s < bufLength && s + 1 < mAllPrinterStatus.length; s++)
				{
					mAllPrinterStatus[s + 1] = readBuf[s];
				}
			}
			else if (TeltaTo.Prnstatus_step == 3)
			{
				for (int s = 0; s < bufLength && s + 2 < mAllPrinterStatus.length; s++)
				{
					mAllPrinterStatus[s + 2] = readBuf[s];
				}
			}
			else if (TeltaTo.Prnstatus_step == 2)
			{
				for (int s = 0; s < bufLength && s + 3 < mAllPrinterStatus.length; s++)
				{
					mAllPrinterStatus[s + 3] = readBuf[s];
				}
			}
			else if (TeltaTo.Prnstatus_step == 1)
			{
				for (int s = 0; s < bufLength && s + 4 < mAllPrinterStatus.length; s++)
				{
					mAllPrinterStatus[s + 4] = readBuf[s];
				}
			}
			// Only a step that lands exactly on 0 triggers decoding; a shorter read leaves the
			// collection open.
			TeltaTo.Prnstatus_step -= bufLength;
			if (TeltaTo.Prnstatus_step == 0)
			{
				byte dt = mAllPrinterStatus[0];

				// A byte is decoded only when both bits in 0x12 are set; in byte 0 the drawer flag
				// is inverted, so bit 0x04 clears BIT_DRAWER_OUT_PIN.
				if ((dt & 0x12) == 0x12)
				{
					if ((dt & 0x04) == 0x04)
					{
						TeltaTo.PrinterStatus.clear(Status.BIT_DRAWER_OUT_PIN.ordinal());
					}
					else
					{
						TeltaTo.PrinterStatus.set(Status.BIT_DRAWER_OUT_PIN.ordinal());
					}

					if ((dt & 0x08) == 0x08)
					{
						TeltaTo.PrinterStatus.set(Status.BIT_OFFLINE.ordinal());
					}
					else
					{
						TeltaTo.PrinterStatus.clear(Status.BIT_OFFLINE.ordinal());
					}
					if ((dt & 0x20) == 0x20)
					{
						TeltaTo.PrinterStatus.set(Status.BIT_WAITING.ordinal());
					}
					else
					{
						TeltaTo.PrinterStatus.clear(Status.BIT_WAITING.ordinal());
					}
					if ((dt & 0x40) == 0x40)
					{
						TeltaTo.PrinterStatus.set(Status.BIT_FEDBUTTON.ordinal());
					}
					else
					{
						TeltaTo.PrinterStatus.clear(Status.BIT_FEDBUTTON.ordinal());
					}
				}
				dt = mAllPrinterStatus[1];
				if ((dt & 0x12) == 0x12)
				{
					if ((dt & 0x04) == 0x04)
					{
						TeltaTo.PrinterStatus.set(Status.BIT_COVER_OPPEN.ordinal());
					}
					else
					{
						TeltaTo.PrinterStatus.clear(Status.BIT_COVER_OPPEN.ordinal());
					}

					if ((dt & 0x08) == 0x08)
					{
						TeltaTo.PrinterStatus.set(Status.BIT_PAPERFEED_BY_BUTTON.ordinal());
					}
					else
					{
						TeltaTo.PrinterStatus.clear(Status.BIT_PAPERFEED_BY_BUTTON.ordinal());
					}
					if ((dt & 0x20) == 0x20)
					{
						TeltaTo.PrinterStatus.set(Status.BIT_STOP_BY_PAPEREND.ordinal());
					}
					else
					{
						TeltaTo.PrinterStatus.clear(Status.BIT_STOP_BY_PAPEREND.ordinal());
					}

					if ((dt & 0x40) == 0x40)
					{
						TeltaTo.PrinterStatus.set(Status.BIT_HAS_ERROR.ordinal());
					}
					else
					{
						TeltaTo.PrinterStatus.clear(Status.BIT_HAS_ERROR.ordinal());
					}

				}
				dt = mAllPrinterStatus[2];
				if ((dt & 0x12) == 0x12)
				{

					if ((dt & 0x04) == 0x04)
					{
						TeltaTo.PrinterStatus.set(Status.BIT_HAS_RECOVERABLE_ERROR.ordinal());
					}
					else
					{
						TeltaTo.PrinterStatus.clear(Status.BIT_HAS_RECOVERABLE_ERROR.ordinal());
					}
					if ((dt & 0x08) == 0x08)
					{
						TeltaTo.PrinterStatus.set(Status.BIT_AUTOCUTTER_ERROR.ordinal());
					}
					else
					{
						TeltaTo.PrinterStatus.clear(Status.BIT_AUTOCUTTER_ERROR.ordinal());
					}
					if ((dt & 0x20) == 0x20)
					{
						TeltaTo.PrinterStatus.set(Status.BIT_UNRECOVERABLE_ERROR.ordinal());
					}
					else
					{
						TeltaTo.PrinterStatus.clear(Status.BIT_UNRECOVERABLE_ERROR.ordinal());
					}
				}
				dt = mAllPrinterStatus[3];
				if ((dt & 0x12) == 0x12)
				{

					// Both bits of each pair must be set: 0x0c for near end and 0x60 for paper not
					// present.
					if ((dt & 0x0c) == 0x0c)
					{
						TeltaTo.PrinterStatus.set(Status.BIT_ROLLPAPER_NEAR_END.ordinal());
					}
					else
					{
						TeltaTo.PrinterStatus.clear(Status.BIT_ROLLPAPER_NEAR_END.ordinal());
					}
					if ((dt & 0x60) == 0x60)
					{
						TeltaTo.PrinterStatus.set(Status.BIT_PAPERNOTPRESENT.ordinal());
					}
					else
					{
						TeltaTo.PrinterStatus.clear(Status.BIT_PAPERNOTPRESENT.ordinal());
					}

				}
				dt = mAllPrinterStatus[4];
				if ((dt & 0x12) == 0x12)
				{
					if ((dt & 0x08) == 0x08)
					{
						TeltaTo.PrinterStatus.set(Status.BIT_PAPER_OUT.ordinal());
					}
					else
					{
						TeltaTo.PrinterStatus.clear(Status.BIT_PAPER_OUT.ordinal());
					}
				}

				// 99 tells handleMessage that this read completed a query and must not be
				// dispatched.
				TeltaTo.Prnstatus_step = 99;

			}
			return false;
		}

		if (bufLength >= 4 && readBuf[1] == 0x00 && readBuf[3] == 0x0f)
		{
			byte[] temp = Utility.copyOfRange(readBuf, 0, 4);
			status = 0;
			// An unchanged block still sends a report, with status 0. For a new block 0x28, 0x00,
			// 0x0c, 0x0f, byte 0 adds 0x20 and byte 2 adds 0x0c, giving 0x2c.
			if (!Arrays.equals(temp, mAutoStatusBack))
			{
				mAutoStatusBack = temp;
				if ((mAutoStatusBack[0] & 0x08) == 0x08)
				{
					status |= 0x08;
				}
				if ((mAutoStatusBack[0] & 0x20) == 0x20)
				{
					status |= 0x20;
				}
				if ((mAutoStatusBack[0] & 0x40) == 0x40)
				{
					status |= 0x40;
				}
				if ((mAutoStatusBack[1] & 0x20) == 0x20)
				{
					status |= 0x02;
				}
				if ((mAutoStatusBack[1] & 0x40) == 0x40)
				{
					status |= 0x04;
				}
				if ((mAutoStatusBack[2] & 0x0c) == 0x0c)
				{
					status |= 0x0c;
				}
			}
			mApplicationHandler.obtainMessage(TeltaTo.MESSAGE_READ, TeltaTo.PROCESS_AUTO_STATUS_BACK, status, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			return true;
		}

		return false;
	}

	/**
	 * Appends the bytes to the receive buffer, except for the single-reply processes listed, then
	 * acts on mCurrentProcess. Multi-byte cases wait until the buffer holds a complete frame;
	 * single-byte cases use only the current message.
	 */
	public void dispatchMessage(byte[] message)
	{
		// responses of these processes are not collected in the receive buffer
		if (mCurrentProcess != 3 && mCurrentProcess != 4 && mCurrentProcess != TeltaTo.PROCESS_GET_TPH_THEMISTOR_STATUS
				&& mCurrentProcess != TeltaTo.PROCESS_GET_POWER_MODE && mCurrentProcess != TeltaTo.PROCESS_GET_BATTERY_VOLTAGE_STATUS
				&& mCurrentProcess != TeltaTo.PROCESS_EXECUTE_DIRECT_IO && mCurrentProcess != TeltaTo.PROCESS_DEFINE_NV_IMAGE
				&& mCurrentProcess != TeltaTo.PROCESS_REMOVE_NV_IMAGE)
		{
			// On overflow the earlier buffered bytes are dropped and only this message is kept.
			try
			{
				mReceiveBuffer.put(message);
			}
			catch (BufferOverflowException e)
			{
				e.printStackTrace();
				mReceiveBuffer.clear();
				mReceiveBuffer.put(message);
			}
		}
		if (D)
		{
			Log.i(TAG, "dispatchMessage(" + Utility.toHexString(message) + ")");
			Log.i(TAG, "CurrentProcess: " + mCurrentProcess + ", ReceiveBuffer: " + Utility.toHexString(Utility.copyOfRange(mReceiveBuffer.array(), 0, mReceiveBuffer.position())));
			Log.i(TAG, "re-read:" + re_read);
		}
		// Shared result slot for the cases that report a single value as arg2.
		int status = 0;
		switch (mCurrentProcess)
		{
		case TeltaTo.PROCESS_NONE:
		{
			// Bytes with no process pending are decoded only when the first buffered byte has
			// every bit of 0x1c set. The report carries mStatus, which is then zeroed, and the
			// buffer is cleared whether or not the pattern matched.
			if (message.length >= 1)
			{
				byte dt = mReceiveBuffer.get(0);

				if ((dt & 0x1c) == 0x1c)
				{
					if ((dt & 0x04) == 0x04)
					{
						TeltaTo.PrinterStatus.clear(Status.BIT_DRAWER_OUT_PIN.ordinal());
					}
					else
					{
						TeltaTo.PrinterStatus.set(Status.BIT_DRAWER_OUT_PIN.ordinal());
					}

					if ((dt & 0x08) == 0x08)
					{
						TeltaTo.PrinterStatus.set(Status.BIT_OFFLINE.ordinal());
					}
					else
					{
						TeltaTo.PrinterStatus.clear(Status.BIT_OFFLINE.ordinal());
					}
					if ((dt & 0x20) == 0x20)
					{
						TeltaTo.PrinterStatus.set(Status.BIT_COVER_OPPEN.ordinal());
					}
					else
					{
						TeltaTo.PrinterStatus.clear(Status.BIT_COVER_OPPEN.ordinal());
					}
					if ((dt & 0x40) == 0x40)
					{
						TeltaTo.PrinterStatus.set(Status.BIT_FEDBUTTON.ordinal());
					}
					else
					{
						TeltaTo.PrinterStatus.clear(Status.BIT_FEDBUTTON.ordinal());
					}

					dt = mReceiveBuffer.get(1);
					if ((dt & 0x01) == 0x01)
					{
						TeltaTo.PrinterStatus.set(Status.BIT_WAITING.ordinal());
					}
					else
					{
						TeltaTo.PrinterStatus.clear(Status.BIT_WAITING.ordinal());
					}
					if ((dt & 0x04) == 0x04)
					{
						TeltaTo.PrinterStatus.set(Status.BIT_HAS_RECOVERABLE_ERROR.ordinal());
					}
					else
					{
						TeltaTo.PrinterStatus.clear(Status.BIT_HAS_RECOVERABLE_ERROR.ordinal());
					}
					if ((dt & 0x08) == 0x08)
					{
						TeltaTo.PrinterStatus.set(Status.BIT_AUTOCUTTER_ERROR.ordinal());
					}
					else
					{
						TeltaTo.PrinterStatus.clear(Status.BIT_AUTOCUTTER_ERROR.ordinal());
					}
					if ((dt & 0x20) == 0x20)
					{
						TeltaTo.PrinterStatus.set(Status.BIT_UNRECOVERABLE_ERROR.ordinal());
					}
					else
					{
						TeltaTo.PrinterStatus.clear(Status.BIT_UNRECOVERABLE_ERROR.ordinal());
					}
					if ((dt & 0x40) == 0x40)
					{
						TeltaTo.PrinterStatus.set(Status.BIT_AUTO_RECOVERABLE_ERROR.ordinal());
					}
					else
					{
						TeltaTo.PrinterStatus.clear(Status.BIT_AUTO_RECOVERABLE_ERROR.ordinal());
					}

					dt = mReceiveBuffer.get(2);
					if ((dt & 0x03) == 0x03)
					{
						TeltaTo.PrinterStatus.set(Status.BIT_ROLLPAPER_NEAR_END.ordinal());
					}
					else
					{
						TeltaTo.PrinterStatus.clear(Status.BIT_ROLLPAPER_NEAR_END.ordinal());
					}
					if ((dt & 0x0c) == 0x0c)
					{
						TeltaTo.PrinterStatus.set(Status.BIT_PAPERNOTPRESENT.ordinal());
					}
					else
					{
						TeltaTo.PrinterStatus.clear(Status.BIT_PAPERNOTPRESENT.ordinal());
					}

					mApplicationHandler.obtainMessage(TeltaTo.MESSAGE_READ, TeltaTo.PROCESS_AUTO_STATUS_BACK, mStatus, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
				}
				mStatus = 0;
				mReceiveBuffer.clear();
			}
			break;

		}
		case TeltaTo.PROCESS_RESPONSE:
		{
			// Bytes build up until the text contains "_Wp", which completes the print and resets
			// the process.
			String type = new String(mReceiveBuffer.array(), 0, mReceiveBuffer.position()).trim();
			if (type.indexOf("_Wp") >= 0)
			{
				mCurrentProcess = TeltaTo.PROCESS_NONE;
				mApplicationHandler.obtainMessage(TeltaTo.MESSAGE_PRINT_COMPLETE, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
				mReceiveBuffer.clear();
			}
			break;
		}
		case TeltaTo.PROCESS_GET_PRINTER_ID:
		{
			// The reply is framed by a leading '_' and a trailing NUL. With '_', 'A', 'B', 'C', 0
			// buffered, the four-byte model array holds ABC and a zero, which trim removes, giving
			// "ABC".
			if (mReceiveBuffer.get(0) == '_' && mReceiveBuffer.get(this.mReceiveBuffer.position() - 1) == '\0')
			{
				mCurrentProcess = TeltaTo.PROCESS_NONE;
				byte[] model = new byte[mReceiveBuffer.position() - 1];
				for (int i = 1; mReceiveBuffer.get(i) != 0x00 && i < this.mReceiveBuffer.position(); i++)
				{
					model[i - 1] = mReceiveBuffer.get(i);
				}
				String temp = new String(model);
				temp = temp.trim();
				Message msg1 = mApplicationHandler.obtainMessage(TeltaTo.MESSAGE_READ, TeltaTo.PROCESS_GET_PRINTER_ID, -1, mServiceManager.getPrinterObjectHashCode());
				Bundle bundle = new Bundle();
				bundle.putString(TeltaTo.KEY_STRING_PRINTER_ID, temp);
				msg1.setData(bundle);
				mApplicationHandler.sendMessage(msg1);
				mReceiveBuffer.clear();
			}

			break;
		}
		case TeltaTo.PROCESS_GET_TPH_THEMISTOR_STATUS:
		{
			// A one-byte reply is required; only bit 0x04 is passed on, so status is 0 or 4.
			if (message.length == 1)
			{
				if ((message[0] & 0x04) == 0x04)
				{
					status = 0x04;
				}
				mCurrentProcess = TeltaTo.PROCESS_NONE;
				mApplicationHandler.obtainMessage(TeltaTo.MESSAGE_READ, TeltaTo.PROCESS_GET_TPH_THEMISTOR_STATUS, status, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			}
			break;
		}
		case TeltaTo.PROCESS_GET_POWER_MODE:
		{
			if (message.length == 1)
			{
				if ((message[0] & 0x40) == 0x40)
				{
					status = 0x40;
				}

				mCurrentProcess = TeltaTo.PROCESS_NONE;
				mApplicationHandler.obtainMessage(TeltaTo.MESSAGE_READ, TeltaTo.PROCESS_GET_POWER_MODE, status, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			}
			break;
		}
		case TeltaTo.PROCESS_GET_BATTERY_VOLTAGE_STATUS:
		{
			if (message.length == 1)
			{
				if ((message[0] & 0x20) == 0x20)
				{
					status = 0x20;
				}
				mCurrentProcess = TeltaTo.PROCESS_NONE;
				mApplicationHandler.obtainMessage(TeltaTo.MESSAGE_READ, TeltaTo.PROCESS_GET_BATTERY_VOLTAGE_STATUS, status, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			}
			break;
		}
		case TeltaTo.PROCESS_EXECUTE_DIRECT_IO:
		{
			// The first dispatched message completes the call and is passed on unchanged as a byte
			// array.
			mCurrentProcess = TeltaTo.PROCESS_NONE;
			Message msg = mApplicationHandler.obtainMessage(TeltaTo.MESSAGE_READ, TeltaTo.PROCESS_EXECUTE_DIRECT_IO, -1, mServiceManager.getPrinterObjectHashCode());
			Bundle bundle = new Bundle();
			bundle.putByteArray(TeltaTo.KEY_STRING_DIRECT_IO, message);
			msg.setData(bundle);
			mApplicationHandler.sendMessage(msg);
			break;
		}
		case TeltaTo.PROCESS_SET_DOUBLE_BYTE_FONT:
		{
			// A '7', ' ', NUL reply starts the sequence: the switch and code page commands are
			// sent first, then for code pages 124 to 127 a decrypted font table, and then the
			// GET_DOUBLE_BYTE_FONT query. Any other code page sends no table.
			if (mReceiveBuffer.get(0) == '7' && mReceiveBuffer.get(1) == ' ' && mReceiveBuffer.get(2) == 0)
			{
				// send the code page and font settings, then the double byte font table
				int size = Command.MEMORY_SWITCH_SETTING_FUNCTION3.length + Command.DOUBLE_BYTE_FONT.length + Command.MEMORY_SWITCH_SETTING_FUNCTION3.length + Command.KS5601.length + Command.ENABLE_PRINTER.length
						+ Command.MEMORY_SWITCH_SETTING_FUNCTION2.length;
				ByteBuffer commands = ByteBuffer.allocate(size);
				commands.put(Command.MEMORY_SWITCH_SETTING_FUNCTION3);
				commands.put(Command.DOUBLE_BYTE_FONT);
				commands.put(Command.MEMORY_SWITCH_SETTING_FUNCTION3);
				commands.put(CodePageManager.getCodePageCommand(mServiceManager.getCodePage(), true));
				commands.put(Command.ENABLE_PRINTER);
				commands.put(Command.MEMORY_SWITCH_SETTING_FUNCTION2);
				mServiceManager.executeCommand(commands.array(), false);
				String fileName = null;
				switch (mServiceManager.getCodePage())
				{
				case 124:
					mServiceManager.executeCommand(Encryptor.decrypt(Utility.getBinary(mContext, fileName + "/ks5601.bin")), false);
					break;
				case 125:
					mServiceManager.executeCommand(Encryptor.decrypt(Utility.getBinary(mContext, fileName + "/big5.bin")), false);
					break;
				case 126:
					mServiceManager.executeCommand(Encryptor.decrypt(Utility.getBinary(mContext, fileName + "/gb2312.bin")), false);
					break;
				case 127:
					mServiceManager.executeCommand(Encryptor.decrypt(Utility.getBinary(mContext, fileName + "/shift_jis.bin")), false);
					break;
				default:
					break;
				}
				mCurrentProcess = TeltaTo.PROCESS_GET_DOUBLE_BYTE_FONT;
				mServiceManager.executeCommand(mCurrentProcess, 0);
				mReceiveBuffer.clear();
			}
			break;
		}
		case TeltaTo.PROCESS_GET_DOUBLE_BYTE_FONT:
		{
			// Completion is reported as a write of SET_DOUBLE_BYTE_FONT, not as a read.
			if (mReceiveBuffer.get(0) == '_' && mReceiveBuffer.get(this.mReceiveBuffer.position() - 1) == 0)
			{
				mCurrentProcess = TeltaTo.PROCESS_NONE;
				mApplicationHandler.obtainMessage(TeltaTo.MESSAGE_WRITE, TeltaTo.PROCESS_SET_DOUBLE_BYTE_FONT, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
				mReceiveBuffer.clear();
			}
			break;
		}
		case 22:
		{
			// A reply framed by '_' and NUL, or one whose text contains "WP", is accepted; any
			// other reply only logs and leaves the process at 22.
			String modelName = new String(mReceiveBuffer.array()).trim();
			if (D)
				Log.i(TAG, "Model Name:" + modelName + ",IndexOfWP:" + String.valueOf(modelName.indexOf("WP")));
			if ((mReceiveBuffer.get(0) == '_' && mReceiveBuffer.get(this.mReceiveBuffer.position() - 1) == 0) || modelName.indexOf("WP") >= 0)
			{
				// put a time stamp into the token and start the SDK authentication
				long timeTick = System.nanoTime();
				// The low 32 bits of nanoTime go in least significant first, so 0x1234ABCD gives
				// 0xCD, 0xAB, 0x34, 0x12.
				sdkCheckToken[3] = (byte) (timeTick >> 0);
				sdkCheckToken[4] = (byte) (timeTick >> 8);
				sdkCheckToken[5] = (byte) (timeTick >> 16);
				sdkCheckToken[6] = (byte) (timeTick >> 24);
				// The process is set to 90 before the send so the reply reaches case 90, and the
				// timer starts right after.
				mCurrentProcess = 90;
				mServiceManager.executeCommand(mCurrentProcess, sdkCheckToken);
				StartOneShotTimer();
				String sdkVersion = TeltaTo.get_SDK_Version();
				if (D)
					Log.i(TAG, "SDK_VERSION:" + sdkVersion);
				break;
			}
			if (D)
				Log.i(TAG, "~~~Model Name wrong");
			break;
		}
		case TeltaTo.PROCESS_GET_BS_CODE_PAGE:
		{
			// The reply is '7', '!', eight bytes and then a NUL at index 10; bytes 2 to 9 name the
			// single-byte code page.
			if (mReceiveBuffer.get(0) == '7' && mReceiveBuffer.get(1) == '!' && mReceiveBuffer.get(10) == 0)
			{
				mCurrentProcess = TeltaTo.PROCESS_NONE;
				byte[] temp = Utility.copyOfRange(mReceiveBuffer.array(), 2, 10);
				String codePage = CodePageManager.getSingleByteCodePageName(temp);
				Message msg = mApplicationHandler.obtainMessage(TeltaTo.MESSAGE_READ, TeltaTo.PROCESS_GET_BS_CODE_PAGE, -1, mServiceManager.getPrinterObjectHashCode());
				Bundle bundle = new Bundle();
				bundle.putString(TeltaTo.KEY_STRING_CODE_PAGE, codePage);
				msg.setData(bundle);
				mApplicationHandler.sendMessage(msg);
				mReceiveBuffer.clear();
			}
			break;
		}
		case TeltaTo.PROCESS_SET_BS_CODE_PAGE_START:
		{
			if (mReceiveBuffer.get(0) == '7' && mReceiveBuffer.get(1) == '!' && mReceiveBuffer.get(10) == 0)
			{
				// The switch is kept for getMemorySwitch2, and the SET_BS_CODE_PAGE command
				// follows at once.
				mMemorySwitch2 = Utility.copyOfRange(mReceiveBuffer.array(), 2, 10);
				mCurrentProcess = TeltaTo.PROCESS_SET_BS_CODE_PAGE;
				mServiceManager.executeCommand(mCurrentProcess, 0);
				mReceiveBuffer.clear();
			}
			break;
		}
		case TeltaTo.PROCESS_GET_POWER_SAVING_MODE:
		case TeltaTo.PROCESS_GET_BATTERY_STATUS:
		case TeltaTo.PROCESS_GET_MSR_MODE:
		{
			// Exactly 4 bytes: '7', 'E', a value, then NUL: the power saving time (24), the battery
			// status (29) or the MSR mode (30). The value, 0 to 255, is passed as arg2.
			if (mReceiveBuffer.position() == 4 && mReceiveBuffer.get(0) == '7' && mReceiveBuffer.get(1) == 'E' && mReceiveBuffer.get(3) == 0)
			{
				int command = mReceiveBuffer.get(2) & 0xFF;
				// The message is built before the process is reset, so arg1 still names the query.
				Message msg = mApplicationHandler.obtainMessage(TeltaTo.MESSAGE_READ, mCurrentProcess, command, mServiceManager.getPrinterObjectHashCode());
				mCurrentProcess = TeltaTo.PROCESS_NONE;
				mApplicationHandler.sendMessage(msg);
				mReceiveBuffer.clear();
			}
			break;
		}
		case TeltaTo.PROCESS_GET_PRINT_SPEED:
		case TeltaTo.PROCESS_SET_PRINT_SPEED:
		case TeltaTo.PROCESS_GET_PRINT_DENSITY:
		case TeltaTo.PROCESS_SET_PRINT_DENSITY:
		{
			// Memory switch 1 holds the print speed in bits 8 to 5 and the print density in bits 4
			// to 1. 14 and 16 report one of them; 15 and 17 write the switch back with the kept one.
			if (mReceiveBuffer.get(0) == '7' && mReceiveBuffer.get(1) == '!' && mReceiveBuffer.get(10) == 0)
			{
				// The process is saved before the reset because the branches below depend on it.
				int process = mCurrentProcess;
				// The eight ASCII digits are parsed in base 2: "10100011" is 163, which gives
				// speed 10 and density 3. Setting the speed to 5 writes back (5 << 4) | 3 = 0x53.
				int bits = Integer.parseInt(new String(mReceiveBuffer.array(), 2, 8), 2);
				mCurrentProcess = TeltaTo.PROCESS_NONE;
				if (process == TeltaTo.PROCESS_SET_PRINT_SPEED)
				{
					mServiceManager.writeMemorySwitch(Utility.toMemorySwitch(1, (mServiceManager.getPrintSpeed() & 0x0F) << 4 | (bits & 0x0F)));
				}
				else if (process == TeltaTo.PROCESS_SET_PRINT_DENSITY)
				{
					mServiceManager.writeMemorySwitch(Utility.toMemorySwitch(1, (bits & 0xF0) | (mServiceManager.getPrintDensity() & 0x0F)));
				}
				else
				{
					mApplicationHandler.obtainMessage(TeltaTo.MESSAGE_READ, process, process == TeltaTo.PROCESS_GET_PRINT_SPEED ? bits >> 4 : bits & 0x0F, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
				}
				mReceiveBuffer.clear();
			}
			break;
		}
		case TeltaTo.PROCESS_GET_NV_IMAGE_KEY_CODES:
		{
			// '7', 'r', a status byte, the two digits of each key code, then NUL.
			int end = mReceiveBuffer.position() - 1;
			// end is the index of the NUL and each key code takes two digits, so '7', 'r', s, '0',
			// '1', '2', '3', NUL gives end 7, two codes, 1 and 23.
			if (end >= 3 && mReceiveBuffer.get(0) == '7' && mReceiveBuffer.get(1) == 'r' && mReceiveBuffer.get(end) == 0)
			{
				mCurrentProcess = TeltaTo.PROCESS_NONE;
				int[] keyCodes = new int[(end - 3) / 2];
				for (int i = 0; i < keyCodes.length; i++)
				{
					keyCodes[i] = (mReceiveBuffer.get(3 + 2 * i) - '0') * 10 + (mReceiveBuffer.get(4 + 2 * i) - '0');
				}
				Message msg = mApplicationHandler.obtainMessage(TeltaTo.MESSAGE_READ, TeltaTo.PROCESS_GET_NV_IMAGE_KEY_CODES, -1, mServiceManager.getPrinterObjectHashCode());
				Bundle bundle = new Bundle();
				bundle.putIntArray(TeltaTo.NV_IMAGE_KEY_CODES, keyCodes);
				msg.setData(bundle);
				mApplicationHandler.sendMessage(msg);
				mReceiveBuffer.clear();
			}
			break;
		}
		case TeltaTo.PROCESS_GET_RECEIVE_BUFFER_DATA_SIZE:
		{
			// Two bytes, low byte first: 0x10, 0x02 gives 0x0210 = 528.
			if (mReceiveBuffer.position() == 2)
			{
				status = mReceiveBuffer.get(0) & 0xFF;
				status = status | ((mReceiveBuffer.get(1) & 0xFF) << 8);
				mCurrentProcess = TeltaTo.PROCESS_NONE;
				mApplicationHandler.obtainMessage(TeltaTo.MESSAGE_READ, TeltaTo.PROCESS_GET_RECEIVE_BUFFER_DATA_SIZE, status, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
				mReceiveBuffer.clear();
			}
			break;
		}
		case TeltaTo.PROCESS_GET_PRINTER_STATUS:
		{
			// The first of five chained queries (printer, offline, error, paper roll, kiosk), each
			// of which sends the next on a valid one-byte reply. PrinterStatus is cleared only
			// here, and mStatus is not zeroed, so it starts from whatever the last report left.
			TeltaTo.PrinterStatus.clear();
			if (message.length == 1)
			{
				if ((message[0] & 0x12) == 0x12)
				{
					if ((message[0] & 0x08) == 0x08)
					{
						mStatus = mStatus | 0x08;
						TeltaTo.PrinterStatus.set(Status.BIT_OFFLINE.ordinal());

					}
					if ((message[0] & 0x20) == 0x20)
					{
						mStatus = mStatus | 0x20;
						TeltaTo.PrinterStatus.set(Status.BIT_WAITING.ordinal());
					}
					if ((message[0] & 0x40) == 0x40)
					{
						mStatus = mStatus | 0x40;
						TeltaTo.PrinterStatus.set(Status.BIT_FEDBUTTON.ordinal());
					}
					if ((message[0] & 0x04) == 0x04)
					{
						mStatus = mStatus | 0x04;
						TeltaTo.PrinterStatus.set(Status.BIT_DRAWER_OUT_PIN.ordinal());
					}
					// A reply without both 0x12 bits stops the chain at this step, with nothing
					// reported.
					mCurrentProcess = TeltaTo.PROCESS_GET_OFFLINE_STATUS;
					mServiceManager.executeCommand(mCurrentProcess, 0);
				}
			}
			break;
		}
		case TeltaTo.PROCESS_GET_OFFLINE_STATUS:
		{
			if (message.length == 1)
			{
				if ((message[0] & 0x12) == 0x12)
				{
					if ((message[0] & 0x04) == 0x04)
					{
						// Every step ORs into the same mask, so a bit such as 0x04 in the final
						// report can come from any step.
						mStatus = mStatus | 0x04;
						TeltaTo.PrinterStatus.set(Status.BIT_COVER_OPPEN.ordinal());
					}

					if ((message[0] & 0x08) == 0x08)
					{
						mStatus = mStatus | 0x08;
						TeltaTo.PrinterStatus.set(Status.BIT_PAPERFEED_BY_BUTTON.ordinal());
					}

					if ((message[0] & 0x20) == 0x20)
					{
						mStatus = mStatus | 0x20;
						TeltaTo.PrinterStatus.set(Status.BIT_STOP_BY_PAPEREND.ordinal());
					}

					if ((message[0] & 0x40) == 0x40)
					{
						mStatus = mStatus | 0x40;
						TeltaTo.PrinterStatus.set(Status.BIT_HAS_ERROR.ordinal());
					}
					mCurrentProcess = TeltaTo.PROCESS_GET_ERROR_STATUS;
					mServiceManager.executeCommand(mCurrentProcess, 0);
				}
			}
			break;
		}
		case TeltaTo.PROCESS_GET_ERROR_STATUS:
		{
			if (message.length == 1)
			{
				if ((message[0] & 0x12) == 0x12)
				{
					if ((message[0] & 0x04) == 0x04)
					{
						mStatus = mStatus | 0x04;
						TeltaTo.PrinterStatus.set(Status.BIT_HAS_RECOVERABLE_ERROR.ordinal());
					}

					if ((message[0] & 0x08) == 0x08)
					{
						mStatus = mStatus | 0x08;
						TeltaTo.PrinterStatus.set(Status.BIT_AUTOCUTTER_ERROR.ordinal());
					}

					if ((message[0] & 0x20) == 0x20)
					{
						mStatus = mStatus | 0x20;
						TeltaTo.PrinterStatus.set(Status.BIT_UNRECOVERABLE_ERROR.ordinal());
					}
					if ((message[0] & 0x40) == 0x40)
					{
						mStatus = mStatus | 0x40;
						TeltaTo.PrinterStatus.set(Status.BIT_AUTO_RECOVERABLE_ERROR.ordinal());
					}

					mCurrentProcess = TeltaTo.PROCESS_GET_PAPER_ROLL_SENSOR_STATUS;
					mServiceManager.executeCommand(mCurrentProcess, 0);
				}
			}
			break;
		}
		case TeltaTo.PROCESS_GET_PAPER_ROLL_SENSOR_STATUS:
		{
			if (message.length == 1)
			{
				if ((message[0] & 0x12) == 0x12)
				{
					if ((message[0] & 0x0c) == 0x0c)
					{
						mStatus = mStatus | 0x0c;
						TeltaTo.PrinterStatus.set(Status.BIT_ROLLPAPER_NEAR_END.ordinal());
					}

					if ((message[0] & 0x60) == 0x60)
					{
						mStatus = mStatus | 0x60;
						TeltaTo.PrinterStatus.set(Status.BIT_PAPERNOTPRESENT.ordinal());
					}
					mCurrentProcess = TeltaTo.PROCESS_GET_KIOSK_STATUS;
					mServiceManager.executeCommand(mCurrentProcess, 0);
				}
			}
			break;
		}
		case TeltaTo.PROCESS_GET_KIOSK_STATUS:
		{
			if (message.length == 1)
			{
				if ((message[0] & 0x12) == 0x12)
				{
					if ((message[0] & 0x0c) == 0x0c)
					{
						mStatus = mStatus | 0x0c;
						TeltaTo.PrinterStatus.set(Status.BIT_KIOSK_END1.ordinal());
					}

					if ((message[0] & 0x60) == 0x60)
					{
						mStatus = mStatus | 0x60;
						TeltaTo.PrinterStatus.set(Status.BIT_KIOSK_END2.ordinal());
					}
					// Last step: the accumulated mask is reported as arg2 and then zeroed for the
					// next chain.
					mCurrentProcess = TeltaTo.PROCESS_NONE;
					mApplicationHandler.obtainMessage(TeltaTo.MESSAGE_READ, TeltaTo.PROCESS_GET_KIOSK_STATUS, mStatus, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
					mStatus = 0;
				}
			}
			break;
		}
		case TeltaTo.PROCESS_GET_MAXWIDTH_STATUS:
		{
			// Three ASCII digits follow '_', so "_576" plus NUL gives 576; a negative result falls
			// back to 408. The report is followed by STATE_CONNECTED.
			if (mReceiveBuffer.get(0) == '_' && mReceiveBuffer.get(this.mReceiveBuffer.position() - 1) == 0)
			{
				if (mReceiveBuffer.get(0) == '_')
				{
					TeltaTo.maxPrinterWidth = (mReceiveBuffer.get(1) - '0') * 100 + (mReceiveBuffer.get(2) - '0') * 10 + (mReceiveBuffer.get(3) - '0');
					if (TeltaTo.maxPrinterWidth < 0)
					{
						TeltaTo.maxPrinterWidth = 408;
					}
				}

				if (D)
					Log.i(TAG, "~~~MAXWIDTH: " + TeltaTo.maxPrinterWidth);

				mCurrentProcess = TeltaTo.PROCESS_NONE;
				mApplicationHandler.obtainMessage(TeltaTo.MESSAGE_READ, TeltaTo.PROCESS_GET_MAXWIDTH_STATUS, mStatus, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
				mStatus = 0;

				mApplicationHandler.obtainMessage(TeltaTo.MESSAGE_STATE_CHANGE, TeltaTo.STATE_CONNECTED, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
				mReceiveBuffer.clear();
			}

			break;
		}
		case TeltaTo.PROCESS_GET_DEFAULT_CODE_PAGE:
		{
			// No framing is awaited: the first dispatched bytes complete the query, and the value
			// is set only when byte 0 is '_'.
			if (mReceiveBuffer.get(0) == '_')
			{
				TeltaTo.CodePageValue = mReceiveBuffer.get(1) - '0';
			}
			mCurrentProcess = TeltaTo.PROCESS_NONE;
			mApplicationHandler.obtainMessage(TeltaTo.MESSAGE_READ, TeltaTo.PROCESS_GET_DEFAULT_CODE_PAGE, mStatus, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			mReceiveBuffer.clear();
			break;
		}

		case TeltaTo.PROCESS_GET_DEFAULT_CHAR_SET:
		{
			if (mReceiveBuffer.get(0) == '_')
			{
				TeltaTo.CharSetValue = mReceiveBuffer.get(1) - '0';
			}
			mCurrentProcess = TeltaTo.PROCESS_NONE;
			mApplicationHandler.obtainMessage(TeltaTo.MESSAGE_READ, TeltaTo.PROCESS_GET_DEFAULT_CHAR_SET, mStatus, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			mReceiveBuffer.clear();
			break;
		}

		// SDK authentication response, which may arrive in two parts
		case 90:
		{
			// A reply under 22 bytes is taken as the first part, and the next read is appended to
			// it, so two 16-byte reads make 32 bytes to decode. A reply of 22 or more bytes is
			// used alone.
			byte[] c = new byte[1024];

			if (D)
			{
				Log.i(TAG, "Begin Get SDK Process...");
				Log.i(TAG, "Check SDK Maker, message: " + Utility.toHexString(message));
				Log.i(TAG, "Check SDK Maker, re_read: " + re_read);
			}
			if (message.length < 22)
			{

				if (!re_read)
				{
					re_read = true;

					oldBuffer = Utility.copyOfRange(message, 0, message.length);
					break;
				}
				else if (re_read)
				{
					re_read = false;
					c = new byte[oldBuffer.length + message.length];
					System.arraycopy(oldBuffer, 0, c, 0, oldBuffer.length);
					System.arraycopy(message, 0, c, oldBuffer.length, message.length);
				}

			}

			else
			{
				c = new byte[message.length];

				c = Utility.copyOfRange(message, 0, message.length);
			}

			if (D)// show the combined or original bytes
				Log.i(TAG, "c: " + Utility.toHexString(c));

			// A null result reports "Check Printer Error" as what 2 and restarts from the model
			// query, process 22.
			byte[] c_decodeToArray = AES.DecodeTgiiiCommand(c);
			if (c_decodeToArray == null)
			{
				if (D)
					Log.i(TAG, "~~~ASE ERROR");
				String temp = "Check Printer Error";
				mApplicationHandler.obtainMessage(2, mCurrentProcess, temp.length(), temp).sendToTarget();
				mCurrentProcess = 22;
				mServiceManager.executeCommand(mCurrentProcess, 0);
				mReceiveBuffer.clear();
				break;
			}

			if (D)
				Log.i(TAG, "Check SDK Maker, decode result is: " + Utility.toHexString(c_decodeToArray));

			try
			{
				String temp;
				// Decoded bytes 12 to 15 must echo the time stamp, and the text of every byte
				// except the last four must equal SecurityKey. A decoded array shorter than 16
				// bytes throws and is caught below, which leaves the process at 90 with nothing
				// reported.
				if (sdkCheckToken[3] == c_decodeToArray[12] && sdkCheckToken[4] == c_decodeToArray[13] && sdkCheckToken[5] == c_decodeToArray[14] && sdkCheckToken[6] == c_decodeToArray[15])
				{
					temp = new String(Utility.copyOfRange(c_decodeToArray, 0, c_decodeToArray.length - 4)).trim();
					if (CHECK_AES_ENABLE)
					{
						if (temp.contentEquals(SecurityKey))
						{
							Checked_SDK = true;
							forgivemyhide = true;
							StopOneShotTimer();
							temp = "Check Printer Pass";
						}
						else
						{
							temp = "Printer not support!!";
							Checked_SDK = false;
							forgivemyhide = false;
							mServiceManager.disconnect();
						}
					}
					else
					{
						Checked_SDK = true;
						forgivemyhide = true;
						StopOneShotTimer();
						temp = "Check Printer Pass";
					}
				}
				else
				{
					temp = "Printer not support!!";
					mServiceManager.disconnect();
					forgivemyhide = false;
				}

				if (D)
					Log.i(TAG, "Check SDK Maker, response is: " + temp);

				// The result text goes out as what 2, with arg1 90 and its length as arg2; process
				// 44 then follows whether the check passed or failed.
				mApplicationHandler.obtainMessage(2, mCurrentProcess, temp.length(), temp).sendToTarget();

				mCurrentProcess = 44;
				mServiceManager.executeCommand(mCurrentProcess, 0);
				mReceiveBuffer.clear();
			}
			catch (RuntimeException err)
			{
				err.printStackTrace();
			}

			break;
		}

		default:
			break;
		}
	}

	/**
	 * Creates a new Handler on the calling thread's Looper each time and runs the check after 500
	 * ms.
	 */
	private void StartOneShotTimer()
	{

		OSThandler = new Handler();
		OSThandler.postDelayed(verifySDKThread, 500);
		if (D)
			Log.i(TAG, "Timer start");

	}

	/**
	 * Removes the runnable only from the handler of the most recent StartOneShotTimer call.
	 */
	private void StopOneShotTimer()
	{

		OSThandler.removeCallbacks(verifySDKThread);
		if (D)
			Log.i(TAG, "Timer stop");
	}

	/**
	 * Disconnects and reports "Printer not support!!" when Checked_SDK is false; because the flag
	 * is static, it stays true after an earlier pass until a failed match sets it false.
	 */
	private Runnable verifySDKThread = new Runnable()
	{
		@Override
		public void run()
		{

			if (!Checked_SDK)
			{
				if (D)
					Log.i(TAG, "Time out ");
				forgivemyhide = false;
				mServiceManager.disconnect();
				String temp = "Printer not support!!";
				mApplicationHandler.obtainMessage(2, mCurrentProcess, temp.length(), temp).sendToTarget();

			}
		}
	};
}
