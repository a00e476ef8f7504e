/*
 * Replaces the process-wide default uncaught-exception handler with one that logs the full stack
 * trace and then kills the current process.
 */
package com.dallenia.p2m.sdk.util;

import com.dallenia.p2m.util.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
	private CrashReporter() {
	}

	public static void install() {
		Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Skips reinstalling when a CrashReporter is already the default. Otherwise the previous
		// handler is replaced and is never called.
		if (oldHandler == null || oldHandler.getClass() != CrashReporter.class) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		final StringWriter writer = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		final String stacktrace = writer.toString();
		printWriter.close();

		Logger.e(stacktrace);

		// Ends the process at once, so the failing thread never resumes.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
