package com.dallenia.p2m.sdk.plugin.framework;

import android.content.Context;
import android.util.Log;

import com.dallenia.p2m.plugin.framework.IP2MApi;
import com.dallenia.p2m.plugin.framework.IPluginLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File plugin log implementation. The log file is
 * "<external cache>/files/logP2M.txt" (or the app's private "logP2M.txt" when
 * no external cache is available). When the log file exceeds 4 MiB it is
 * zipped into the oldest of logP2M0.zip .. logP2M4.zip and started anew.
 */
public class FilePluginLog implements IPluginLog {
	private static final String TAG = "PluginLog";
	private static FilePluginLog instance = null;
	private static boolean logEnabled;
	private static boolean fileLogEnabled;
	private static String logPrefix = "P2M_";

	private static File archiveFile;
	private static File logFile;
	private static Context currentContext;
	private static FileOutputStream logStream = null;
	private static List<String> zipNames = new ArrayList<String>();
	private static List<File> zipArray = new ArrayList<File>();

	private FilePluginLog() {
	}

	/**
	 * Settings are read only on the first call, and the api passed in later calls is ignored.
	 * openLogFile must run before createZipFiles because the archives are placed next to logFile.
	 */
	public static FilePluginLog getInstance(IP2MApi api) {
		if (instance == null) {
			instance = new FilePluginLog();
			logEnabled = api.getUtils().isLogEnabled();
			logPrefix = api.getUtils().getLogPrefix();
			// File logging starts off until setLogEnabled turns it on.
			fileLogEnabled = false;
			currentContext = api.getContext();
			openLogFile(currentContext);
			createZipFiles();
		}
		return instance;
	}

	/**
	 * Indexed by Android log priority (VERBOSE 2 through ASSERT 7), so a priority must be below 8.
	 */
	public final static String[] LEVEL_PREFIXES = { "V/", "V/", "V/", "D/",
			"I/", "W/", "E/", "A/" };

	@Override
	public int d(String tag, String msg) {
		return println(Log.DEBUG, tag, msg);
	}

	@Override
	public int i(String tag, String msg) {
		return println(Log.INFO, tag, msg);
	}

	@Override
	public int w(String tag, String msg) {
		return println(Log.WARN, tag, msg);
	}

	@Override
	public int w(String tag, String msg, Throwable tr) {
		return println(Log.WARN, tag, msg + '\n'
				+ Log.getStackTraceString(tr));
	}

	@Override
	public int e(String tag, String msg) {
		return println(Log.ERROR, tag, msg);
	}

	@Override
	public int e(String tag, String msg, Throwable tr) {
		return println(Log.ERROR, tag, msg + '\n'
				+ Log.getStackTraceString(tr));
	}

	@Override
	public int println(int priority, String tag, String msg) {
		// The file is written only when both flags are set. The return value is Log.println's, or
		// 0 when logging is disabled.
		if (logEnabled) {
			tag = logPrefix + tag;

			if (fileLogEnabled) {
				rotateLogFile();
				assert (priority < LEVEL_PREFIXES.length);
				writeLine(LEVEL_PREFIXES[priority] + tag, msg);
			}
			return Log.println(priority, tag, msg);
		}
		return 0;
	}

	@Override
	public void setLogEnabled(boolean enabled, boolean enabledFile) {
		FilePluginLog.logEnabled = enabled;
		FilePluginLog.fileLogEnabled = enabledFile;
	}

	/**
	 * Closes any previous stream before opening a new one in append mode. Without external cache,
	 * logFile stays null, so the private file is never rotated.
	 */
	public static void openLogFile(Context context) {
		File cacheDir = context.getExternalCacheDir();

		try {

			if (logStream != null) {
				try {
					logStream.close();

				} catch (Exception e) {

				}
			}
			if (cacheDir == null) {
				logFile = null;
				logStream = context.openFileOutput("logP2M.txt", Context.MODE_APPEND);

			} else {
				String filesDir = cacheDir.getPath() + File.separatorChar
						+ "files";
				File fp = new File(filesDir);
				if (!fp.exists()) {
					fp.mkdirs();
				}
				logFile = new File(filesDir + File.separatorChar + "logP2M.txt");
				if (!logFile.exists()) {
					try {
						logFile.createNewFile();
					} catch (IOException e) {

					}
				}
				logStream = new FileOutputStream(logFile, true);
			}

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Rotates once the file passes 4 MiB (4 * 1024 * 1024 = 4194304 bytes). logStream still points at the
	 * deleted file until writeLine reopens the log.
	 */
	private synchronized void rotateLogFile() {
		if (logFile != null
				&&

				logFile.length() > 1024 * 1024 * 4) {

			selectOldestZip();

			try {
				zipFile(logFile, archiveFile);

				if (!archiveFile.exists()) {
					return;
				}
				logFile.delete();

				logFile = new File(archiveFile.getParent(), "logP2M.txt");

				logFile.createNewFile();

			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * Overwrites the archive with a single entry named after the log file.
	 */
	private void zipFile(File source, File archive) {
		try (FileOutputStream archiveStream = new FileOutputStream(archive);
				ZipOutputStream zipout = new ZipOutputStream(archiveStream);
				FileInputStream sourceStream = new FileInputStream(source)) {
			zipout.putNextEntry(new ZipEntry(source.getName()));
			byte[] buf = new byte[1024];
			int len;
			while ((len = sourceStream.read(buf)) > 0) {
				zipout.write(buf, 0, len);
			}
			zipout.closeEntry();
			zipout.close();
			archiveStream.close();
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			archive.delete();
		}
	}

	/**
	 * If logFile is null, the NullPointerException is caught and zipArray stays empty. Rotation
	 * never runs in that case either.
	 */
	private static void createZipFiles(){
		try{
		zipNames.add("logP2M" + 0 + ".zip");
		zipNames.add("logP2M" + 1 + ".zip");
		zipNames.add("logP2M" + 2 + ".zip");
		zipNames.add("logP2M" + 3 + ".zip");
		zipNames.add("logP2M" + 4 + ".zip");
		
		for (String archiveNameStr : zipNames) {
			archiveFile = new File(logFile.getParent(),
					File.separatorChar + archiveNameStr);
			try {
				archiveFile.createNewFile();
				archiveFile.setReadable(true, false);
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
			zipArray.add(archiveFile);
		}
		}catch(Exception e){
			Log.e(TAG, "createZipFiles failed!", e);
		}
	}
	
	/**
	 * Picks the archive with the smallest lastModified, and ties keep the lowest index. The file
	 * is deleted and recreated empty so zipFile starts fresh.
	 */
	private static void selectOldestZip() {
		if (zipArray.size() != 0) {
			File chooseOldest = zipArray.get(0);
			long lastLong = chooseOldest.lastModified();
			for (int index = 1; index < zipArray.size(); index++) {
				File laterFile = zipArray.get(index);
				if (laterFile.lastModified() < lastLong) {
					lastLong = laterFile.lastModified();
					chooseOldest = laterFile;
				}
			}
			archiveFile = chooseOldest;
			archiveFile.delete();
			archiveFile = new File(chooseOldest.getPath());

			try {
				archiveFile.createNewFile();
				archiveFile.setReadable(true, false);
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * Reopens the log for every line because closing osw also closes logStream. Reopening also picks up
	 * the new file after a rotation.
	 */
	private synchronized void writeLine(String tag, String msg) {
		OutputStreamWriter osw = null;
		try {
			openLogFile(currentContext);
			osw = new OutputStreamWriter(logStream);
			if (osw != null) {
				osw.write(tag + ": "
						+ new Date(System.currentTimeMillis()).toString() 
						+ "/ " + msg + "\n");
				osw.flush();
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (osw != null) {
				try {
					osw.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
