/*
 * A java.util.logging Handler that writes each record to the Android log, tagged with the logger
 * name, at a priority mapped from the record's level, with any exception's stack trace appended.
 */
package com.peltemex.mgt.util;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * 将java.util.logging的日志输出到LogCat，tag为logger名
 */
public class JavaLoggingHandler extends Handler {

	@Override
	public void publish(LogRecord record) {
		int level = record.getLevel().intValue();
		int priority;
		// SEVERE maps to ERROR, WARNING to WARN and INFO to INFO. CONFIG and below, such as FINE,
		// map to DEBUG.
		if (level >= Level.SEVERE.intValue()) {
			priority = Log.ERROR;
		} else if (level >= Level.WARNING.intValue()) {
			priority = Log.WARN;
		} else if (level >= Level.INFO.intValue()) {
			priority = Log.INFO;
		} else {
			priority = Log.DEBUG;
		}
		// The raw message is used, so {0}-style parameters are not filled in. A null message
		// becomes "null".
		String message = String.valueOf(record.getMessage());
		if (record.getThrown() != null) {
			message += "\n" + Log.getStackTraceString(record.getThrown());
		}
		Log.println(priority, String.valueOf(record.getLoggerName()), message);
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
