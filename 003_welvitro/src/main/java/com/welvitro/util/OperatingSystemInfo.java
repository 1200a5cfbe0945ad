package com.welvitro.util;

import org.apache.commons.lang.SystemUtils;

/**
 * Which kind of operating system the program runs on.
 */
public final class OperatingSystemInfo {
	private OperatingSystemInfo() {
	}

	public static boolean isWindows() {
		return SystemUtils.IS_OS_WINDOWS;
	}

	public static boolean isMacOs() {
		return SystemUtils.IS_OS_MAC;
	}

	/**
	 * True for Unix-like systems, Linux and Mac OS included.
	 */
	public static boolean isUnix() {
		return SystemUtils.IS_OS_UNIX;
	}
}
