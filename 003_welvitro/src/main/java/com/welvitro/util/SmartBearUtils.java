package com.welvitro.util;

import com.google.common.base.Function;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * General helpers shared by the program's parts.
 */
public final class SmartBearUtils {
	/** Set by the system property "ccollab.internal.dev" for development builds. */
	public static final boolean INTERNAL_DEV_MODE = Boolean.getBoolean("ccollab.internal.dev");

	private SmartBearUtils() {
	}

	public static <T> T getFirstObject(Iterable<T> items) {
		return items == null ? null : getFirstObject(items.iterator());
	}

	public static <T> T getFirstObject(Iterator<T> items) {
		return (items != null && items.hasNext()) ? items.next() : null;
	}

	public static <T> T getFirstObject(T[] items) {
		return (items == null || items.length == 0) ? null : items[0];
	}

	public static <T> T getLastObject(Iterable<T> items) {
		return items == null ? null : getLastObject(items.iterator());
	}

	public static <T> T getLastObject(Iterator<T> items) {
		T last = null;
		while (items != null && items.hasNext()) {
			last = items.next();
		}
		return last;
	}

	public static <T> T getLastObject(T[] items) {
		return (items == null || items.length == 0) ? null : items[items.length - 1];
	}

	/**
	 * True for null, an empty string, collection, map or array, and an iterable with no element.
	 */
	public static boolean isEmpty(Object value) {
		if (value == null) {
			return true;
		} else if (value instanceof CharSequence) {
			return ((CharSequence) value).length() == 0;
		} else if (value instanceof Collection<?>) {
			return ((Collection<?>) value).isEmpty();
		} else if (value instanceof Map<?, ?>) {
			return ((Map<?, ?>) value).isEmpty();
		} else if (value.getClass().isArray()) {
			return java.lang.reflect.Array.getLength(value) == 0;
		} else if (value instanceof Iterable<?>) {
			return !((Iterable<?>) value).iterator().hasNext();
		}
		return false;
	}

	public static <T> ArrayList<T> toArrayList(Iterable<? extends T> items) {
		ArrayList<T> result = new ArrayList<T>();
		for (T item : items) {
			result.add(item);
		}
		return result;
	}

	/**
	 * At most maxResults items of the iterator, all of them when maxResults is negative.
	 */
	public static <T> List<T> toList(Iterator<? extends T> items, int maxResults) {
		List<T> result = new ArrayList<T>();
		while (items.hasNext() && (maxResults < 0 || result.size() < maxResults)) {
			result.add(items.next());
		}
		return result;
	}

	/**
	 * The list cut into consecutive sublists of at most maxSize items.
	 */
	public static <T> List<List<T>> splitList(List<T> list, int maxSize) {
		List<List<T>> result = new ArrayList<List<T>>();
		for (int start = 0; start < list.size(); start += maxSize) {
			result.add(list.subList(start, Math.min(list.size(), start + maxSize)));
		}
		return result;
	}

	/**
	 * Pairs each a with the b that has the same key; an a without a match is left out.
	 */
	public static <A, B, K> Map<A, B> correlate(Iterable<? extends A> as, Function<? super A, K> aKey,
			Iterable<? extends B> bs, Function<? super B, K> bKey) {
		Map<K, B> byKey = new HashMap<K, B>();
		for (B b : bs) {
			byKey.put(bKey.apply(b), b);
		}
		Map<A, B> result = new LinkedHashMap<A, B>();
		for (A a : as) {
			B b = byKey.get(aKey.apply(a));
			if (b != null) {
				result.put(a, b);
			}
		}
		return result;
	}

	public static long limit(long value, long min, long max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * The enum constant whose name is value (in any case), or defaultValue.
	 */
	public static <E extends Enum<E>> E getEnumFromValue(Class<E> enumClass, String value, E defaultValue) {
		if (value != null) {
			for (E constant : enumClass.getEnumConstants()) {
				if (constant.name().equalsIgnoreCase(value.trim())) {
					return constant;
				}
			}
		}
		return defaultValue;
	}

	/**
	 * Adds pattern to a list of patterns split by separator, unless it is there already.
	 */
	public static String addPattern(String patterns, char separator, String pattern) {
		if (StringUtils.isBlank(patterns)) {
			return pattern;
		}
		for (String p : StringUtils.split(patterns, separator)) {
			if (p.trim().equals(pattern)) {
				return patterns;
			}
		}
		return patterns + separator + pattern;
	}

	/**
	 * Removes every occurrence of pattern from a list of patterns split by separator.
	 */
	public static String removePattern(String patterns, char separator, String pattern) {
		if (patterns == null) {
			return null;
		}
		List<String> kept = new ArrayList<String>();
		for (String p : StringUtils.split(patterns, separator)) {
			if (!p.trim().equals(pattern)) {
				kept.add(p);
			}
		}
		return StringUtils.join(kept, separator);
	}

	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			// quietly
		}
	}

	/**
	 * Deletes a file or a whole directory; failures are ignored.
	 */
	public static void deleteFile(File file) {
		if (file != null) {
			FileUtils.deleteQuietly(file);
		}
	}

	public static void rethrowIfUnchecked(Throwable t) {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
	}

	public static void throwOnCanceled(IProgressMonitor monitor) throws OperationCanceledException {
		if (monitor != null && monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
	}

	/**
	 * "com.x.Outer$Inner" gives "Outer$Inner".
	 */
	public static String getLastJavaClassComponent(String className) {
		return className.substring(className.lastIndexOf('.') + 1);
	}

	public static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	public static boolean isCharsetSupported(String charsetName) {
		try {
			return Charset.isSupported(charsetName);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * True on Java 8 or later.
	 */
	public static boolean isJvmSupported() {
		return SystemUtils.isJavaVersionAtLeast(1.8f);
	}

	/**
	 * Adds delta to the integer held in a system property (0 when unset) and stores the result.
	 */
	public static synchronized int incrementSystemPropertyCounter(String property, int delta) {
		int value = NumberUtils.parseInteger(System.getProperty(property), 0) + delta;
		System.setProperty(property, Integer.toString(value));
		return value;
	}

	/**
	 * A duration in its largest whole unit: "45 seconds", "3 minutes", "2 days". With
	 * abbreviate, units are written short ("3 min").
	 */
	public static String getRoundedDurationString(long millis, boolean abbreviate) {
		long seconds = Math.abs(millis) / 1000;
		long[] sizes = { 60L * 60 * 24 * 365, 60L * 60 * 24 * 30, 60L * 60 * 24 * 7, 60L * 60 * 24, 60L * 60, 60L, 1L };
		String[] names = { "year", "month", "week", "day", "hour", "minute", "second" };
		String[] shortNames = { "yr", "mo", "wk", "d", "hr", "min", "sec" };
		for (int k = 0; k < sizes.length; k++) {
			long count = seconds / sizes[k];
			if (count > 0 || k == sizes.length - 1) {
				return count + " " + (abbreviate ? shortNames[k] : names[k] + (count == 1 ? "" : "s"));
			}
		}
		return "";
	}

	/**
	 * Where the program is installed: see {@link PathUtils#getInstallationDirectory()}.
	 */
	public static File getCollabInstallDir() {
		return PathUtils.getInstallationDirectory();
	}

	/**
	 * True when started by the development run script, which sets "ccollab.dev.script".
	 */
	public static boolean isRunningFromDevelopmentScript() {
		return System.getProperty("ccollab.dev.script") != null;
	}

	/**
	 * The shell that runs the development scripts: "ccollab.dev.bash", else /bin/bash.
	 */
	public static String getDevelopmentScriptBashShellPath() {
		return System.getProperty("ccollab.dev.bash", "/bin/bash");
	}

	/**
	 * Makes sure XMLReaderFactory finds a SAX parser: the platform's, when none is configured.
	 */
	public static void setupXmlParser() {
		if (System.getProperty("org.xml.sax.driver") == null) {
			try {
				System.setProperty("org.xml.sax.driver",
						SAXParserFactory.newInstance().newSAXParser().getXMLReader().getClass().getName());
			} catch (Exception e) {
				throw new IllegalStateException("No XML parser available", e);
			}
		}
	}
}
