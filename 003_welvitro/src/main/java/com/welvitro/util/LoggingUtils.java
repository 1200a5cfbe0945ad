package com.welvitro.util;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;

/**
 * Writes settings and the state of the VM to a log.
 */
public final class LoggingUtils {
	private LoggingUtils() {
	}

	/**
	 * Logs each entry as "key = value" at info level, sorted by key.
	 */
	public static void logMap(Log log, Map<?, ?> map) {
		if (!log.isInfoEnabled()) {
			return;
		}
		Map<String, Object> sorted = new TreeMap<String, Object>();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			sorted.put(String.valueOf(entry.getKey()), entry.getValue());
		}
		for (Map.Entry<String, Object> entry : sorted.entrySet()) {
			log.info(entry.getKey() + " = " + entry.getValue());
		}
	}

	public static void logProperties(Log log, Properties properties) {
		logMap(log, properties);
	}

	public static void logSystemProperties(Log log) {
		logProperties(log, System.getProperties());
	}

	public static void logVmMemory(Log log) {
		Runtime runtime = Runtime.getRuntime();
		log.info("VM memory: max " + runtime.maxMemory() + ", total " + runtime.totalMemory() + ", free "
				+ runtime.freeMemory());
	}

	/**
	 * Sets the level of a java.util.logging logger and returns its level before.
	 */
	public static Level setLogLevel(String loggerName, Level level) {
		Logger logger = Logger.getLogger(loggerName);
		Level previous = logger.getLevel();
		logger.setLevel(level);
		return previous;
	}
}
