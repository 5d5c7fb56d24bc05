/*
 * Thin wrappers over android.util.Log. error, warn, info and log map to their priorities, and the
 * methods that take no message read their caller from the stack trace instead.
 */
package com.telmeno;

import android.util.Log;

/**
 * The SDK's log. debug, trace and dumpState take no message: they log the place they are called
 * from (class, method and line).
 */
public final class Logger {

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}

	public static void warn(String tag, String message) {
		Log.w(tag, message);
	}

	public static void info(String tag, String message) {
		Log.i(tag, message);
	}

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}

	public static void debug() {
		here(Log.DEBUG);
	}

	public static void trace() {
		here(Log.VERBOSE);
	}

	public static void dumpState() {
		here(Log.WARN);
	}

	/**
	 * Depends on exactly one public Logger method sitting between the caller and here; any other
	 * call depth would report the wrong frame.
	 */
	private static void here(int priority) {
		// [0] is here, [1] the public method, [2] its caller
		StackTraceElement caller = new Throwable().getStackTrace()[2];
		// For example, dumpState called from BleSensor.startSensor logs at WARN, with the caller's
		// class name as tag and "startSensor:" plus the line number as message.
		Log.println(priority, caller.getClassName(), caller.getMethodName() + ":" + caller.getLineNumber());
	}
}
