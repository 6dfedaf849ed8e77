package com.net.logger;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;

public class Logger {
	/**
	 * Field initializers run inside this constructor call, so the static block below sees
	 * isFileLogEnabled false and init() turns file logging off at class load.
	 */
	private static Logger logger = new Logger();
	/**
	 * Levels are instance constants read through the singleton; setCurrentLogLevel accepts only 0
	 * to 4.
	 */
	public final int ALL = 0;
	public final int INFO = 1;
	public final int DEBUG = 2;
	public final int WARNING = 3;
	public final int ERROR = 4;

	// default log level is ALL
	private int currentLogLevel = ALL;
	// set true / false to enable/disable the console logging
	public boolean isConsloeLogEnabled = false;
	public boolean isFileLogEnabled = false;
	// set value to true to delete the old log file on device
	public boolean deleteOldLog = false;

	private String logFileName = "NetworkMonitor.html"; // Log file name

	private File logFileObject = null; // Object Of Log File

	/**
	 * 1048576 bytes is 1024 * 1024, one MiB; reaching it triggers rotation to the backup file.
	 */
	private final long MAXFILE_SIZE = 1048576; // Max Size of the LogFile

	/**
	 * SimpleDateFormat is not thread-safe; it is used only inside the synchronized
	 * saveLogOnSdCard.
	 */
	private SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public Logger() {

	}
	public boolean close() {
		return false;
	}
	public static Logger getInstance() {
		return logger;
	}

	static {
		logger.init();
	}

	/**
	 * Takes effect only when isFileLogEnabled is already true and external storage is mounted; any
	 * other case or an IOException leaves file logging off.
	 */
	public void init() {
		boolean writable = false;

		try {
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState()) && isFileLogEnabled) {
				// Get the objects the external storage directory and the log
				// file

				// If the old log file still exists , it will appended
				logFileObject = new File(Environment.getExternalStorageDirectory(), logFileName);

				if (deleteOldLog && logFileObject.exists()) {
					// Delete the old file on every new launch of the
					// application
					writable = logFileObject.delete();
					System.out.println("Deletion status of old log file = "
							+ writable);
				} else {
					// The banner is written before the existence check below; opening the stream
					// in append mode creates the file if absent.
					saveLogOnSdCard( "----------------------------New Launch of Application", "-----------------------------------------------");
				}

				if (logFileObject != null && !logFileObject.exists()) {
					// Create a new file
						logFileObject.createNewFile();
				} else if (logFileObject != null
						&& logFileObject.length() >= MAXFILE_SIZE) {
					// Backup log file
					if (!backupLogFile()) {
						System.out
								.println("Logger.static{} : Problem with backup log file");
						isFileLogEnabled = false;
					}
				}
			} else {
				System.out
						.println("Logger : init() :: File log is disabled or SD Card is not mounted");
				isFileLogEnabled = false;
			}
		} catch (IOException e) {
			System.out
					.println("Logger.init() : Problem in creating new file on sd card");
			e.printStackTrace();
			isFileLogEnabled = false;
		} 
	}

	// ///////////////////////////////////I //

	public static synchronized void i(String tag, String string) {

		// Filtering is by equality, not threshold: with level WARNING, INFO, DEBUG and ERROR are
		// all dropped; only ALL passes everything.
		if (logger.currentLogLevel == logger.INFO
				|| logger.currentLogLevel == logger.ALL) {
			if (logger.isConsloeLogEnabled) {
				// print on console the log
				Log.i(tag, string);
			}
			if (logger.isFileLogEnabled) {
				// save log on sd card
				logger.saveLogOnSdCard( " [INFO] " + tag, string);

			}

		}
	}

	// ///////////////////////////////////D //

	public static synchronized void d(String tag, String string) {
		if (logger.currentLogLevel == logger.DEBUG
				|| logger.currentLogLevel == logger.ALL) {
			if (logger.isConsloeLogEnabled) {

				// print on console the log
				Log.d(tag, string);
			}
			if (logger.isFileLogEnabled) {

				// save log on sd card
				logger.saveLogOnSdCard(" [DEBUG] " + tag, string);
			}
		}
	}

	// ///////////////////////////////////W //

	public static synchronized void w(String tag, String string) {

		if (logger.currentLogLevel == logger.WARNING
				|| logger.currentLogLevel == logger.ALL) {
			if (logger.isConsloeLogEnabled) {

				// print on console the log
				Log.w(tag, string);
			}
			if (logger.isFileLogEnabled) {
				// save log on sd card
				logger.saveLogOnSdCard(" [WARN] " + tag, string);

			}
		}
	}

	// ///////////////////////////////////E //

	public static synchronized void e(String tag, String string) {

		if (logger.currentLogLevel == logger.ERROR
				|| logger.currentLogLevel == logger.ALL) {

			if (logger.isConsloeLogEnabled) {

				// print on console the log
				Log.e(tag, string);
			}

			if (logger.isFileLogEnabled) {

				// save log on sd card
				logger.saveLogOnSdCard(" [ERROR] " + tag, string);

			}
		}

	}

	/*
	 * **************** handle sd card logs *********************
	 */

	/*
	 * To save the log on sd card
	 */
	private synchronized void saveLogOnSdCard(String tag,
			String string) {
		// Each entry opens, flushes and closes its own writer, so no handle stays open between
		// calls.
		BufferedWriter buf = null;
		String logStr = null;
		String timestr = null;
		long threadId = 0;

		try {
			// time stamping
			timestr = fmt.format(System.currentTimeMillis());
			threadId = Thread.currentThread().getId();

			// The file is HTML, so each entry ends with a break tag, e.g. "[time] [12]   [INFO]
			// Main.text</br>".
			logStr = "[" + timestr + "] [" + threadId + "]  " + tag
					+ "." + string + "</br>";

			// Rotation happens before writing; if the backup fails the entry is dropped and file
			// logging stays off.
			if (logFileObject.length() >= MAXFILE_SIZE && !backupLogFile()) {
				isFileLogEnabled = false;
			} else {
				// adding buffer writer which save the log on Sd card
				buf = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(logFileObject, true)));

				if (buf != null) {

					// writing logs to sd card
					buf.append(logStr);
					buf.newLine();
					buf.flush();
					buf.close();
				}

			}

		} catch (Exception e) {
			System.out
					.println("saveLogOnSdCard(): Problem in writing to File on SD Card");
			e.printStackTrace();
			// Any write failure disables file logging until init() runs again with it enabled.
			isFileLogEnabled = false;

		} finally {
			// A failed write closes the file too.
			try {
				if (buf != null)
					buf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// //// ***************Change log levels ****************/

	public static int getCurrentLogLevel() {
		return logger.currentLogLevel;
	}

	public static void setCurrentLogLevel(int level) {
		if (level < logger.ALL || level > logger.ERROR)
			throw new IllegalArgumentException("Log level is not valid");
		else
			logger.currentLogLevel = level;

	}

	public static String getLogFileName() {
		return logger.logFileName;
	}

	public static synchronized void setLogFileName(String logFileName) {
		if (logFileName == null || logFileName.trim().length() == 0)
			throw new IllegalArgumentException("Log file name is not valid");
		else
			logger.logFileName = logFileName;
		// Re-runs init() so the new name is used; it still depends on isFileLogEnabled being true.
		logger.init();
	}

	/**
	 * this method will create a backup file for current file. If Backup file
	 * exists then it will delete it. After deletion of file the current will be
	 * renamed as backup file and a new file will be created.
	 * 
	 */
	private synchronized boolean backupLogFile() {
		// Returns false only when createNewFile throws; the outcomes of delete() and renameTo() do
		// not affect the result. Only one backup is kept.
		boolean result = false;
		try {
			final String backupFileName = logFileName + ".backup";
			File backUpFile = new File(
					Environment.getExternalStorageDirectory(), backupFileName);
			if (backUpFile.exists()) {
				backUpFile.delete();
			}
			/* now rename the current file to back up */
			logFileObject.renameTo(backUpFile);
			/* now create a new file */
			logFileObject = new File(Environment.getExternalStorageDirectory(),
					logFileName);
			logFileObject.createNewFile();
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
			isFileLogEnabled = false;
		}
		return result;
	}

}
