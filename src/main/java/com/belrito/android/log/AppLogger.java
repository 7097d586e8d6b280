/*
 * Every log call builds one text, adding the stack trace when there is a throwable, and sends it
 * to the console and to the file as the two volatile switches allow. File writing shares writer
 * and fileSize under the class lock. The writer opens on the first write and reopens once the
 * count passes the limit, and reopening moves an oversized file aside, keeping one older file.
 * Calling init before the first file write decides which folder is used.
 */
package com.belrito.android.log;

import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * App-wide log. Console logging goes to android.util.Log; file logging appends to app.log in
 * getLogsDirectory() (moved to app.1.log once it passes MAX_FILE_SIZE), which LogManager zips
 * with getLogsArchiveUri() and mails.
 */
public class AppLogger {

	/**
	 * The limit is 2 MiB, that is 2,097,152. It is checked before each write, so a file can pass
	 * it by the last line written.
	 */
	private static final long MAX_FILE_SIZE = 2 * 1024 * 1024;
	private static final String LOG_FILE = "app.log";
	private static final String OLD_LOG_FILE = "app.1.log";
	/**
	 * SimpleDateFormat is not thread-safe, so it is used only inside the synchronized writeToFile.
	 */
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	/**
	 * These are volatile so that a change to a switch is seen by every thread without taking the
	 * lock.
	 */
	private static volatile boolean consoleLogging = true;
	private static volatile boolean fileLogging = false;
	private static String packageName;
	/**
	 * writer and fileSize are read and changed only by synchronized methods or by helpers that
	 * those methods call.
	 */
	private static Writer writer;
	private static long fileSize;

	/** Names the package (which names the log folder) and logs the version. */
	public static void init(String packageName, String versionName) {
		AppLogger.packageName = packageName;
		logInfo("AppLogger", packageName + " version " + versionName);
	}

	/** Logs the application name and version and the calling engine version. */
	public static void initialize(String appName, String versionName, String engineVersion) {
		logInfo("AppLogger", appName + " version " + versionName + ", engine " + engineVersion);
	}

	public static void enableConsoleLogging() {
		consoleLogging = true;
	}

	public static void disableConsoleLogging() {
		consoleLogging = false;
	}

	public static void enableFileLogging() {
		fileLogging = true;
	}

	/**
	 * Synchronized so the writer is not closed in the middle of a write.
	 */
	public static synchronized void disableFileLogging() {
		fileLogging = false;
		closeWriter();
	}

	public static String buildCcTag(Class<?> cls) {
		return "CC_" + cls.getSimpleName();
	}

	public static String buildUiTag(Class<?> cls) {
		return "UI_" + cls.getSimpleName();
	}

	public static void logVerbose(String tag, String message) {
		log(Log.VERBOSE, tag, message, null);
	}

	public static void logDebug(String tag, String message) {
		log(Log.DEBUG, tag, message, null);
	}

	public static void logMessage(String tag, String message) {
		log(Log.DEBUG, tag, message, null);
	}

	public static void logInfo(String tag, String message) {
		log(Log.INFO, tag, message, null);
	}

	public static void logEvent(String tag, String message) {
		log(Log.INFO, tag, message, null);
	}

	public static void logError(String tag, String message) {
		log(Log.ERROR, tag, message, null);
	}

	public static void logException(String tag, String message, Throwable throwable) {
		log(Log.ERROR, tag, message, throwable);
	}

	private static void log(int level, String tag, String message, Throwable throwable) {
		// A null message is written as "null"; with a throwable, the stack trace follows on the
		// next lines.
		String text = throwable == null ? String.valueOf(message)
				: message + "\n" + Log.getStackTraceString(throwable);
		if (consoleLogging) {
			Log.println(level, String.valueOf(tag), text);
		}
		if (fileLogging) {
			writeToFile(level, tag, text);
		}
	}

	private static synchronized void writeToFile(int level, String tag, String text) {
		// The switch is checked again under the lock because disableFileLogging may run between
		// the unlocked check in log and this point. Without this check, a write could open the
		// file again after logging was switched off.
		if (!fileLogging) {
			return;
		}
		try {
			if (writer == null || fileSize > MAX_FILE_SIZE) {
				openLogFile();
			}
			// The letter is picked by level minus VERBOSE: Log.ERROR (6) minus VERBOSE (2) is 4,
			// which gives E.
			String line = TIME_FORMAT.format(new Date()) + " " + "VDIWEA".charAt(level - Log.VERBOSE) + "/"
					+ tag + "(" + Process.myTid() + "): " + text + "\n";
			writer.write(line);
			// This counts characters, not bytes; openLogFile restarts the count from the file's
			// length.
			fileSize += line.length();
			// Errors are flushed at once so they survive a crash that follows them.
			if (level >= Log.ERROR) {
				writer.flush();
			}
		} catch (IOException e) {
			Log.e("AppLogger", "Cannot write the log file", e);
			// The failed line is lost. With the writer dropped, the next write tries to open the
			// file again.
			closeWriter();
		}
	}

	private static void openLogFile() throws IOException {
		closeWriter();
		File dir = getLogsDirectory();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		File file = new File(dir, LOG_FILE);
		// The older file is deleted before the rename, so only one earlier file is ever kept.
		if (file.length() > MAX_FILE_SIZE) {
			File old = new File(dir, OLD_LOG_FILE);
			old.delete();
			file.renameTo(old);
		}
		fileSize = file.length();
		// Append mode keeps the lines that earlier runs wrote.
		writer = new FileWriter(file, true);
	}

	private static void closeWriter() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				Log.e("AppLogger", "Cannot close the log file", e);
			}
			// The writer is cleared even when close failed, so the next write opens a fresh one.
			writer = null;
		}
	}

	/**
	 * Only errors are flushed as they are written, so other lines can sit in the buffer until this
	 * runs.
	 */
	public static synchronized void flushLogs() {
		if (writer != null) {
			try {
				writer.flush();
			} catch (IOException e) {
				Log.e("AppLogger", "Cannot flush the log file", e);
			}
		}
	}

	/**
	 * Android/data/&lt;package&gt;/files/logs on external storage; until init() names the package, a
	 * "logs" folder at the top of external storage.
	 */
	public static File getLogsDirectory() {
		File root = Environment.getExternalStorageDirectory();
		return packageName == null ? new File(root, "logs")
				: new File(root, "Android/data/" + packageName + "/files/logs");
	}

	/**
	 * Zips the log files into logs.zip in the logs directory and returns its file Uri.
	 *
	 * @throws FileNotFoundException when there is no log file
	 */
	public static Uri getLogsArchiveUri() throws IOException {
		// Flushed first so that buffered lines reach the archive.
		flushLogs();
		File dir = getLogsDirectory();
		File[] logs = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File directory, String name) {
				// Only .log files are taken, so a previous logs.zip is not added to the new one.
				return name.endsWith(".log");
			}
		});
		if (logs == null || logs.length == 0) {
			throw new FileNotFoundException("No log files in " + dir);
		}
		File archive = new File(dir, "logs.zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
		try {
			byte[] buffer = new byte[8192];
			for (File log : logs) {
				zip.putNextEntry(new ZipEntry(log.getName()));
				FileInputStream in = new FileInputStream(log);
				try {
					int count;
					while ((count = in.read(buffer)) > 0) {
						zip.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				zip.closeEntry();
			}
		} finally {
			// Closing writes the end of the zip file, and it runs even when a copy fails.
			zip.close();
		}
		return Uri.fromFile(archive);
	}
}
