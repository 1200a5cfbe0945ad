package com.welvitro.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang.SystemUtils;

/**
 * File path helpers. Paths may use '/' or '\' as separators.
 */
public final class PathUtils {
	private PathUtils() {
	}

	public static boolean isPathSeparator(char c) {
		return c == '/' || c == '\\';
	}

	/**
	 * The index of the first '/' or '\' at or after start, or -1.
	 */
	public static int indexOfPathSeparator(String path, int start) {
		for (int k = Math.max(0, start); k < path.length(); k++) {
			if (isPathSeparator(path.charAt(k))) {
				return k;
			}
		}
		return -1;
	}

	private static int lastIndexOfPathSeparator(String path) {
		return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
	}

	/**
	 * Joins two path parts with exactly one separator between them.
	 */
	public static String joinPaths(String parent, String child, char separator) {
		if (parent == null || parent.length() == 0) {
			return child;
		}
		if (child == null || child.length() == 0) {
			return parent;
		}
		int end = parent.length();
		while (end > 0 && isPathSeparator(parent.charAt(end - 1))) {
			end--;
		}
		int start = 0;
		while (start < child.length() && isPathSeparator(child.charAt(start))) {
			start++;
		}
		return parent.substring(0, end) + separator + child.substring(start);
	}

	/**
	 * The last part of the path.
	 */
	public static String getFileName(String path) {
		return path == null ? null : path.substring(lastIndexOfPathSeparator(path) + 1);
	}

	/**
	 * The path without its last part, or null when it has a single part.
	 */
	public static String getParentPath(String path) {
		int sep = lastIndexOfPathSeparator(path);
		return sep < 0 ? null : (sep == 0 ? path.substring(0, 1) : path.substring(0, sep));
	}

	public static File getParentFile(File file) {
		File parent = file.getParentFile();
		return parent != null ? parent : file.getAbsoluteFile().getParentFile();
	}

	/**
	 * The path without its first part: "a/b/c" gives "b/c".
	 */
	public static String stripParent(String path) {
		int sep = indexOfPathSeparator(path, 0);
		return sep < 0 ? path : path.substring(sep + 1);
	}

	/**
	 * Forward slashes, no leading or doubled slash and no "." parts, as paths in a zip file.
	 */
	public static String cleanPathForZip(String path) {
		if (path == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		for (String part : path.replace('\\', '/').split("/")) {
			if (part.length() > 0 && !part.equals(".")) {
				result.append(result.length() > 0 ? "/" : "").append(part);
			}
		}
		return result.toString();
	}

	/**
	 * The path with this system's separator, doubled separators merged.
	 */
	public static String cleanPathForOS(String path) {
		String result = path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
		String doubled = "" + File.separatorChar + File.separatorChar;
		int start = result.startsWith(doubled) ? 1 : 0;
		while (result.indexOf(doubled, start) >= 0) {
			result = result.substring(0, start) + result.substring(start).replace(doubled, "" + File.separatorChar);
		}
		return result;
	}

	/** The path with forward slashes and no trailing slash, its case kept; with removeDots "." and ".." resolved. */
	public static String normalize(String path, boolean removeDots) {
		return normalize(path, true, removeDots);
	}

	/**
	 * A form of the path for comparing: forward slashes, no trailing slash, lower case unless
	 * caseSensitive, and with removeDots the "." and ".." parts resolved.
	 */
	public static String normalize(String path, boolean caseSensitive, boolean removeDots) {
		if (path == null) {
			return null;
		}
		String result = path.replace('\\', '/');
		if (removeDots) {
			List<String> parts = new ArrayList<String>();
			for (String part : result.split("/", -1)) {
				if (part.equals(".")) {
					continue;
				} else if (part.equals("..") && !parts.isEmpty() && !parts.get(parts.size() - 1).equals("..")
						&& parts.get(parts.size() - 1).length() > 0) {
					parts.remove(parts.size() - 1);
				} else {
					parts.add(part);
				}
			}
			StringBuilder joined = new StringBuilder();
			for (int k = 0; k < parts.size(); k++) {
				joined.append(k > 0 ? "/" : "").append(parts.get(k));
			}
			result = joined.toString();
		}
		while (result.length() > 1 && result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return caseSensitive ? result : result.toLowerCase(Locale.ENGLISH);
	}

	/**
	 * The canonical path, or the absolute path when it cannot be found.
	 */
	public static String canonicalize(File file) {
		return getCanonicalFile(file, false).getPath();
	}

	public static String canonicalize(String path) {
		return canonicalize(new File(path));
	}

	public static String canonicalize(File file, boolean mustExist) {
		return getCanonicalFile(file, mustExist).getPath();
	}

	/**
	 * The canonical file; on failure the absolute file, unless mustExist, which then throws.
	 */
	public static File getCanonicalFile(File file, boolean mustExist) {
		try {
			return file.getCanonicalFile();
		} catch (IOException e) {
			if (mustExist) {
				throw new IllegalArgumentException("Cannot resolve path: " + file, e);
			}
			return file.getAbsoluteFile();
		}
	}

	public static boolean isParentPath(File parent, File child, boolean allowEqual) {
		return isParentPath(parent, child, allowEqual, true);
	}

	public static boolean isParentPath(File parent, File child, boolean allowEqual, boolean canonicalize) {
		File p = canonicalize ? getCanonicalFile(parent, false) : parent.getAbsoluteFile();
		File c = canonicalize ? getCanonicalFile(child, false) : child.getAbsoluteFile();
		return isParentPath(p.getPath(), c.getPath(), allowEqual);
	}

	/**
	 * True when child lies inside parent (or is parent, when allowEqual).
	 */
	public static boolean isParentPath(String parent, String child, boolean allowEqual) {
		String p = normalize(parent, !SystemUtils.IS_OS_WINDOWS, true);
		String c = normalize(child, !SystemUtils.IS_OS_WINDOWS, true);
		if (p.equals(c)) {
			return allowEqual;
		}
		return c.startsWith(p.endsWith("/") ? p : p + "/");
	}

	/**
	 * As {@link #isParentPath(String, String, boolean)}, equal paths included, with the drive
	 * letters compared in any case.
	 */
	public static boolean isParentPathIgnoreDriveCase(String parent, String child) {
		return isParentPath(lowerDrive(parent), lowerDrive(child), true);
	}

	private static String lowerDrive(String path) {
		String drive = getWindowsDrive(path);
		return drive == null ? path : drive.toLowerCase(Locale.ENGLISH) + path.substring(drive.length());
	}

	/**
	 * The path of child relative to parent, with '/' separators; "" for the parent itself.
	 */
	public static String getRelativePath(String parent, String child, boolean caseSensitive) {
		String p = normalize(parent, caseSensitive, true);
		String c = normalize(child, caseSensitive, true);
		if (!p.equals(c) && !c.startsWith(p.endsWith("/") ? p : p + "/")) {
			throw new IllegalArgumentException("'" + child + "' is not inside '" + parent + "'");
		}
		String original = normalize(child, true, true);
		return c.length() <= p.length() ? "" : original.substring(p.endsWith("/") ? p.length() : p.length() + 1);
	}

	public static String getRelativePath(String parent, String child) {
		return getRelativePath(parent, child, !SystemUtils.IS_OS_WINDOWS);
	}

	public static String getRelativePath(File parent, File child) {
		return getRelativePath(parent, child, !SystemUtils.IS_OS_WINDOWS);
	}

	public static String getRelativePath(File parent, File child, boolean caseSensitive) {
		return getRelativePath(parent.getAbsolutePath(), child.getAbsolutePath(), caseSensitive);
	}

	/**
	 * The drive of a Windows path such as "C:\dir", as "C:", or null.
	 */
	public static String getWindowsDrive(String path) {
		if (path != null && path.length() >= 2 && path.charAt(1) == ':' && Character.isLetter(path.charAt(0))) {
			return path.substring(0, 2);
		}
		return null;
	}

	public static boolean isRoot(String path) {
		String p = path.replace('\\', '/');
		return p.equals("/") || (getWindowsDrive(p) != null && (p.length() == 2 || p.substring(2).equals("/")));
	}

	/**
	 * A Cygwin path such as "/cygdrive/c/dir" as "c:\dir"; other paths unchanged.
	 */
	public static String convertCygwinToWindowsPath(String path) {
		String prefix = "/cygdrive/";
		if (path.startsWith(prefix) && path.length() > prefix.length()) {
			String rest = path.substring(prefix.length() + 1);
			return path.charAt(prefix.length()) + ":" + (rest.length() == 0 ? "\\" : rest.replace('/', '\\'));
		}
		return path;
	}

	/**
	 * Paths cut to their shortest trailing parts that still tell them apart.
	 */
	public static String[] truncateToSmallestUniquePaths(Collection<String> paths) {
		List<String> all = new ArrayList<String>(paths);
		String[] result = new String[all.size()];
		for (int k = 0; k < result.length; k++) {
			String path = all.get(k).replace('\\', '/');
			int start = path.length();
			String suffix;
			boolean unique;
			do {
				start = path.lastIndexOf('/', start - 1);
				suffix = path.substring(start + 1);
				unique = true;
				for (int j = 0; j < all.size() && unique; j++) {
					String other = all.get(j).replace('\\', '/');
					unique = j == k || other.equals(path) || !(other.equals(suffix) || other.endsWith("/" + suffix));
				}
			} while (!unique && start > 0);
			result[k] = unique ? suffix : path;
		}
		return result;
	}

	/**
	 * The longest leading directory path shared by all paths, ending in '/'; "" when none.
	 */
	public static String getCommonPathPrefix(String[] paths) {
		String prefix = null;
		for (String path : paths) {
			String p = path.replace('\\', '/');
			String dir = p.substring(0, p.lastIndexOf('/') + 1);
			if (prefix == null) {
				prefix = dir;
			} else {
				int k = 0;
				while (k < prefix.length() && k < dir.length() && prefix.charAt(k) == dir.charAt(k)) {
					k++;
				}
				prefix = prefix.substring(0, prefix.lastIndexOf('/', k - 1) + 1);
			}
		}
		return prefix == null ? "" : prefix;
	}

	/**
	 * Orders paths so that files in a directory come before those in its subdirectories.
	 */
	public static int comparePathsShallowFirst(String a, String b) {
		String[] pa = a.replace('\\', '/').split("/");
		String[] pb = b.replace('\\', '/').split("/");
		for (int k = 0; k < Math.min(pa.length, pb.length); k++) {
			boolean lastA = k == pa.length - 1;
			boolean lastB = k == pb.length - 1;
			if (lastA != lastB) {
				return lastA ? -1 : 1;
			}
			int cmp = pa[k].compareTo(pb[k]);
			if (cmp != 0) {
				return cmp;
			}
		}
		return pa.length - pb.length;
	}

	/**
	 * The path cut in the middle, with "...", to at most maxLength characters.
	 */
	public static String limitPathToLength(String path, int maxLength) {
		if (path == null || path.length() <= maxLength) {
			return path;
		}
		if (maxLength <= 3) {
			return path.substring(path.length() - maxLength);
		}
		int tail = (maxLength - 3) / 2 + (maxLength - 3) % 2;
		int head = maxLength - 3 - tail;
		return path.substring(0, head) + "..." + path.substring(path.length() - tail);
	}

	/**
	 * The files the specs name; a spec may hold '*' and '?' in its last part. A directory spec
	 * gives the directory itself. A spec that matches nothing is given as it stands with
	 * keepUnmatched, for the caller to report, else not at all.
	 */
	public static String[] expandPaths(String[] specs, boolean keepUnmatched) {
		List<String> result = new ArrayList<String>();
		for (String spec : specs) {
			File file = new File(spec);
			if (file.exists()) {
				result.add(file.getPath());
			} else {
				File dir = file.getAbsoluteFile().getParentFile();
				File[] matches = dir == null ? null : dir.listFiles((java.io.FileFilter) new WildcardFileFilter(file.getName()));
				if (matches == null || matches.length == 0) {
					if (keepUnmatched) {
						result.add(file.getPath());
					}
				} else {
					for (File match : matches) {
						result.add(match.getPath());
					}
				}
			}
		}
		return result.toArray(new String[result.size()]);
	}

	public static File getDefaultWorkingDirectory() {
		return new File(System.getProperty("user.dir"));
	}

	/**
	 * Where the program is installed: the "ccollab.install.dir" system property, else the working
	 * directory.
	 */
	public static File getInstallationDirectory() {
		String dir = System.getProperty("ccollab.install.dir");
		return dir != null ? new File(dir) : getDefaultWorkingDirectory();
	}

	/**
	 * The source project directory when run from a development tree: the "ccollab.dev.dir" system
	 * property, else the working directory.
	 */
	public static File getDevelopmentProjectDirectory() {
		String dir = System.getProperty("ccollab.dev.dir");
		return dir != null ? new File(dir) : getDefaultWorkingDirectory();
	}

	/**
	 * Where tests keep their data files, ending in a separator: the "junit.data.dir" system
	 * property, else "src/test/resources/" under the working directory.
	 */
	public static String getJUnitDataDirectory() {
		String dir = System.getProperty("junit.data.dir", new File(getDefaultWorkingDirectory(), "src/test/resources").getPath());
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}

	/**
	 * A new empty file in the temporary directory, deleted when the program exits.
	 */
	public static File createTempFile(String prefix, String suffix) throws IOException {
		return createTempFile(prefix, suffix, null, true);
	}

	public static File createTempFile(String prefix, String suffix, File directory) throws IOException {
		return createTempFile(prefix, suffix, directory, true);
	}

	/**
	 * A new empty file in directory (the temporary directory when null).
	 */
	public static File createTempFile(String prefix, String suffix, File directory, boolean deleteOnExit)
			throws IOException {
		File file = File.createTempFile(prefix.length() < 3 ? prefix + "___" : prefix, suffix, directory);
		if (deleteOnExit) {
			file.deleteOnExit();
		}
		return file;
	}

	/**
	 * A new empty directory in parent.
	 */
	public static File createTempDir(String prefix, String suffix, File parent) throws IOException {
		File file = File.createTempFile(prefix.length() < 3 ? prefix + "___" : prefix, suffix, parent);
		if (!file.delete() || !file.mkdirs()) {
			throw new IOException("Cannot create directory " + file);
		}
		return file;
	}
}
