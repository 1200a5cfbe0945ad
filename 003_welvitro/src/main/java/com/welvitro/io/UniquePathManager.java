package com.welvitro.io;

import com.welvitro.annotations.Mutable;
import com.welvitro.annotations.NotThreadSafe;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Tracks paths (case-insensitive, relative to some location such as a repository root). Will generate a unique path
 * when a conflict occurs.
 */
@NotThreadSafe
@Mutable
public final class UniquePathManager {
	/**
	 * Maps each normalized path to the first original spelling added for it.
	 */
	private final HashMap<String, String> normalizedPaths;

	/**
	 * Creates a {@code UniquePathManager} with an initial capacity of 30.
	 */
	public UniquePathManager() {
		this(30);
	}

	/**
	 * Creates a {@code UniquePathManager} with the particular {@code initialCapacity}.
	 * 
	 * @param initialCapacity
	 *            the initial capacity in elements
	 * 
	 * @see java.util.HashMap
	 */
	public UniquePathManager(int initialCapacity) {
		normalizedPaths = new HashMap<String, String>(initialCapacity);
	}

	/**
	 * Adds a path to the {@code UniquePathManager}, and returns true if it was a unique path.
	 * 
	 * @param path
	 *            the path to add
	 * @return {@code true} if the path is unique; {@code false} otherwise
	 */
	public boolean add(String path) {
		String normalized = normalize(path);

		if (normalizedPaths.containsKey(normalized)) {
			// The stored original is kept. A duplicate never replaces it.
			return false;
		}

		normalizedPaths.put(normalized, path);
		return true;
	}

	/**
	 * Generates and adds a unique version of {@code path} if {@code path} already exists.
	 * 
	 * @param path
	 *            the value by which to track this path and generate an updated copy if required
	 * @return the updated path, if {@code path} exists. Otherwise, returns {@code path}
	 */
	public String addUniqueAutoIncrement(String path) {
		String normalized = normalize(path);
		String existingPath;
		// Each retry bumps the stored path, not the argument. With "m.doc" stored, adding "m.doc"
		// twice yields "m.2.doc", then "m.3.doc".
		while (null != (existingPath = normalizedPaths.get(normalized))) {
			path = getNextPathByCounterSuffix(existingPath);
			normalized = normalize(path);
		}
		normalizedPaths.put(normalized, path);
		return path;
	}

	/**
	 * Gets the original path for a normalized path.
	 * 
	 * @param path
	 *            the normalized path to look up
	 * 
	 * @return the original path, or {@code null} if not found
	 */
	public String getOriginalPath(String path) {
		// Any spelling that normalizes to the same key finds the stored original.
		return normalizedPaths.get(normalize(path));
	}

	private String normalize(String path) {
		return PathUtils.normalize(path, true, true);
	}

	/**
	 * If the filename ends with an integer, increments it. Otherwise, inserts the counter 2.
	 * 
	 * @param path
	 *            the filename
	 * @return the incremented filename
	 */
	static String getNextPathByCounterSuffix(String path) {
		// For example, "m" gives "m.2", "m.2" gives "m.3", "m.doc" gives "m.2.doc" and "m.2.doc"
		// gives "m.3.doc". Empty gives ".2" and null gives null.
		if (path == null) {
			return null;
		}
		if (path.length() == 0) {
			return ".2";
		}

		String extension = FilenameUtils.getExtension(path);
		if (StringUtils.isEmpty(extension)) {
			return path + ".2";
		}

		String pathSansExtension = FilenameUtils.removeExtension(path);
		String extension2 = FilenameUtils.getExtension(pathSansExtension);

		// Only the last two extensions are inspected, so "m.2.a.doc" gives "m.2.a.2.doc".
		if (!PATTERN_COUNTER_EXTENSION.matcher(extension2).matches()) {
			if (PATTERN_COUNTER_EXTENSION.matcher(extension).matches()) {
				// counter as last extension: m.2 -> m.3
				int counter = NumberUtils.parseInteger(extension, 1);
				counter++;
				return pathSansExtension + '.' + counter;
			} else {
				// no counter extension: m.doc -> m.2.doc
				return pathSansExtension + ".2." + extension;
			}
		} else {
			// has counter extension: m.2.doc -> m.3.doc
			pathSansExtension = FilenameUtils.removeExtension(pathSansExtension);
			int counter = NumberUtils.parseInteger(extension2, 1);
			counter++;
			return pathSansExtension + '.' + counter + '.' + extension;
		}
	}

	/**
	 * One or more ASCII digits, matched against a whole extension.
	 */
	private static final Pattern PATTERN_COUNTER_EXTENSION = Pattern.compile("\\d+");
}
