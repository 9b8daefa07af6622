/*
 * Logs messages both to rotating files through java.util.logging and to an in-memory StringBuffer
 * that getLog returns. The constructor picks the log path: a WP_Log directory on external storage
 * when it is mounted, otherwise a path in the app's files directory. It then attaches a
 * FileHandler with a SimpleFormatter to the shared static logger. Each of info, warning and fine
 * forwards the message to the logger and appends a date-stamped line with its level tag to the
 * buffer, and shutdown detaches and closes the file handler.
 */
package teltato.printer.utility;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import teltato.printer.TeltaTo;

/**
 * This class provided the logging system to save log files in the "WP_Log" location
 */

public class Wplog{
	private static final String TAG = Wplog.class.getSimpleName(); 
	private FileHandler handler;
	private StringBuffer memlog;
	public static Logger logger;
	/**
	 * Byte limit for each log file before the FileHandler moves on to the next of its 10 files.
	 */
	public static final int FILE_SIZE = 1024*10;
	public String log_filename;

	public Wplog( Context context){
		boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(TeltaTo.D) Log.i( TAG, "SD Card is mounted: " + isSDPresent);
			
		if(isSDPresent){
			// The file sits inside WP_Log, which is why that directory is created below before the
			// handler opens the file.
			log_filename=Environment.getExternalStorageDirectory().toString()+File.separator+"WP_Log/file.log";
			
			File logDir = new File( Environment.getExternalStorageDirectory().toString() + File.separator + "WP_Log");
			if(!logDir.exists()) {
				// if log dir is not existed, then to create it folder
				logDir.mkdirs();
			}
			
			if (TeltaTo.D) {
				Log.i(TAG, "logdir=" + logDir);
				Log.i(TAG, "logDir existed=" + logDir.exists());
			}
		}else{
			// Without mounted external storage, the WP_Log path in the files directory is used
			// directly as the file name, and no directory is created for it.
			log_filename=context.getFilesDir().getPath() + "/WP_Log";
		}
		if(TeltaTo.D) Log.i( TAG, "Wplog, filename="+ log_filename);

		// the memory log works even when the log file can't be opened
		memlog = new StringBuffer();
		try {
			logger = Logger.getLogger(getClass().getName());
			// The last argument true appends to existing files, and rotation spans up to 10 files
			// of FILE_SIZE bytes each.
			handler = new FileHandler(log_filename, FILE_SIZE, 10, true);
			if(TeltaTo.D) {
				Log.i(TAG, "Wplog, getClass()=" + getClass().getName());
				Log.i(TAG, "Wplog, handler=" + handler.toString());
			}
			handler.setFormatter(new SimpleFormatter());
			logger.addHandler(handler);
			// Keeps records from also reaching the parent logger's handlers.
			logger.setUseParentHandlers(false);
		} catch (IOException ex) {
			logger.warning("Failed to initialize logger handler.");
			Log.i( TAG, ex.getMessage());
		}
	}
	
	public void shutdown(){
		logger.removeHandler(handler);
		if (handler != null) handler.close();
	}
	
	public void info(String msg){
		Locale locale = new Locale("en", "TW");
		logger.info(msg);
		// The SHORT date instance formats only the day and no time, so each buffered line carries
		// its date but not its time.
		DateFormat sdf = DateFormat.getDateInstance(DateFormat.SHORT, locale);
		Date dt=new Date();
		String dts = sdf.format(dt);
		Log.i( TAG, "dts:"+dts+", msg:"+msg);
		// Each entry ends with CRLF, so the buffer reads as separate text lines.
		memlog.append(dts+"[Info]  "+msg+"\r\n");
	}
	
	public void warning(String msg){
		Locale locale = new Locale("en", "TW");
		logger.warning(msg);
		DateFormat sdf = DateFormat.getDateInstance(DateFormat.SHORT, locale);
		Date dt=new Date();
		String dts = sdf.format(dt);
		memlog.append(dts+"[Warn]  "+msg+"\r\n");
	}
	
	public void fine(String msg){
		Locale locale = new Locale("en", "TW");
		logger.fine(msg);
		DateFormat sdf = DateFormat.getDateInstance(DateFormat.SHORT, locale);
		Date dt=new Date();
		String dts = sdf.format(dt);
		memlog.append(dts+"[Fine]  "+msg+"\r\n");
	}
	public StringBuffer getLog(){
		return memlog;
	}
}
