package com.welvitro.ccollab;

import com.welvitro.ccollab.contentstore.ContentStoreInfo;
import com.welvitro.ccollab.datamodel.ArchiveResult;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.ccollab.datamodel.ObjectSummary;
import com.welvitro.io.IgnoreCloseOutputStream;
import com.welvitro.io.ScratchFileOutputStream;
import com.welvitro.progress.IOUtilsWithProgress;
import com.welvitro.util.Hashing;
import com.welvitro.util.PathUtils;
import com.welvitro.util.SmartBearUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An <tt>ILargeObjectStore</tt> implementation which simply stores the
 * content in a folder hierarchy:
 * <ul>
 * <li>If storing full file content, the full MD5 key is used for the name
 * <li>If storing auxiliary content associated with that file, a directory
 *  will be created, and the full file content MD5 key used for the name
 * <li>The first two characters of the name are used for a directory
 *  under the content root
 * <li>Within that, the full name will be used for the file name
 * <li>If the file is auxiliary, the auxiliary name will be used for the
 *  file name
 * </ul>
 */
public class SimpleLargeContentStore implements ILargeObjectStore {
	/** The directory under which files will be stored. */
	private final File contentDirectory;

	/** The file extension to use to indicate the name of a directory is an auxiliary directory. */
	private static final String AUX_DIRECTORY_EXTENSION = "aux";

	/** Constructor; the given directory must not be <tt>null</tt>.
	 */
	public SimpleLargeContentStore(String directory) {
		if (directory == null) {
			throw new IllegalArgumentException("Directory is required.");
		}
		this.contentDirectory = new File(directory);
	}

	/** Initializes the store. */
	public void initialize() throws IOException {
		initialize(contentDirectory);
	}

	/**
	 * Static and synchronized, so every store sharing a root initializes it once per JVM. The root
	 * is recorded even when it could not be created, so a failed root is not retried.
	 */
	private static synchronized void initialize(File directory) throws IOException {
		if (initializedDirectories.contains(directory)) return;
		log.info("Initializing content cache at " + directory.getAbsolutePath());
		// mkdirs() is tried only when the path is not already a directory. A plain file at this
		// path ends up in the error branch.
		if ((directory.exists() && directory.isDirectory()) || directory.mkdirs()) {
			initializeCacheDirectory(directory);
		} else {
			log.error("Could not create content cache at " + directory.getAbsolutePath());
		}
		initializedDirectories.add(directory);
	}

	private static void initializeCacheDirectory(File directory) throws IOException {
		// Always 256 buckets, "00" through "ff". A bucket that cannot be made is only logged.
		File[] dirs = getDirectories(directory);
		for (int i = 0; i < dirs.length; i++) {
			File dir = dirs[i];
			if ((!dir.exists() || !dir.isDirectory())
				&& !dir.mkdir()) {
				log.error("Error creating content cache subdirectory " + dir.getAbsolutePath());
			}
		}

		ContentStoreInfo storeInfo = new ContentStoreInfo(directory);
		// Store info is written only when absent, so existing info for this root is never
		// overwritten.
		if (!storeInfo.exists()) {
			storeInfo.setVersionClass(SimpleLargeContentStore.class);
			storeInfo.save();
		}
	}

	public void save(String md5, InputStream data, IProgressMonitor monitor) throws IOException {
		File fileFromMd5 = locationFor(md5);
		safeWriteToFile(data, fileFromMd5, monitor);
	}

	public void save(String md5, ISaveObjectCallback callback) throws IOException {
		ScratchFileOutputStream output = getScratchFileOutputStream(locationFor(md5));
		saveAnyByCallback(output, callback);
	}

	public void saveAuxiliary(String md5, String name, InputStream data, IProgressMonitor monitor) throws IOException {
		checkValidAuxiliaryName(name);
		File auxiliaryFileFromMd5Name = getAuxiliaryFileFromMd5Name(md5, name, true);
		safeWriteToFile(data, auxiliaryFileFromMd5Name, monitor);
	}

	public void saveAuxiliary(String md5, String name, ISaveObjectCallback callback) throws IOException {
		checkValidAuxiliaryName(name);
		ScratchFileOutputStream output = getScratchFileOutputStream(locationForAuxiliary(md5, name));
		saveAnyByCallback(output, callback);
	}

	private void saveAnyByCallback(ScratchFileOutputStream output, ISaveObjectCallback callback)
			throws IOException {
		// The callback gets a wrapper, so only this method closes the scratch output. It closes
		// only when saveObject returns true, and aborts when it returns false or throws.
		IgnoreCloseOutputStream ignoreClose = new IgnoreCloseOutputStream(output);
		boolean saved = false;
		try {
			saved = callback.saveObject(ignoreClose);
		} catch (IOException ioe) {
			output.abort();
			throw ioe;
		} catch (RuntimeException re) {
			output.abort();
			throw re;
		}
		if (saved) {
			try {
				output.close();
			} catch (IOException ioe) {
				output.abort();
				throw ioe;
			}
		} else {
			output.abort();
		}
	}

	private ScratchFileOutputStream getScratchFileOutputStream(File target) throws IOException {
		ensureParentExists(target);
		return new ScratchFileOutputStream(target, true);
	}

	/**
	 * Takes ownership of data: the input is closed on success and on failure.
	 */
	private void safeWriteToFile(InputStream data, File target, IProgressMonitor monitor) throws IOException {
		ScratchFileOutputStream output = getScratchFileOutputStream(target);
		try {
			IOUtilsWithProgress.copy(data, output, monitor);
		} catch (IOException ioe) {
			output.abort();
			throw ioe;
		} finally {
			IOUtils.closeQuietly(data);
			output.close();
		}
	}

	/** Returns the data for the given md5.
	 * @param md5 the content MD5 key.  Cannot be empty or <tt>null</tt>.
	 * @return the existing content.  If the content file does not exist,
	 * a message regarding the problem will be returned instead.
	 */
	public InputStream load(String md5) throws IOException {
		File file = locationFor(md5);
		if (file.exists()) {
			return new FileInputStream(file);
		}
		log.warn("Requested LOB file does not exist: " + PathUtils.canonicalize(file));
		// A missing object yields this placeholder text instead of an exception. Callers that need
		// to tell the two apart must check exists() first.
		return new ByteArrayInputStream("Content unavailable.  This content may have been archived by the administrator.".getBytes("UTF-8"));
	}

	/**
	 * Returns the path without checking that the file exists. It is null for an invalid MD5.
	 */
	public File loadFromFile(String md5) throws IOException {
		return locationFor(md5);
	}

	/** Returns the auxiliary data for the given md5 and auxiliary name.
	 * @param md5 the content MD5 key.  Cannot be empty or <tt>null</tt>.
	 * @return the existing auxiliary content.  If the auxiliary file does not exist,
	 * a message regarding the problem will be returned instead.
	 */
	public InputStream loadAuxiliary(String md5, String name) throws IOException {
		File file = locationForAuxiliary(md5, name);
		if (file.exists()) {
			return new FileInputStream(file);
		}
		log.warn("Requested auxiliary file does not exist: " + PathUtils.canonicalize(file));
		return new ByteArrayInputStream("Content unavailable.  This content may have been archived by the administrator.".getBytes("UTF-8"));
	}

	public File locationForAuxiliary(String md5, String name) {
		return getAuxiliaryFileFromMd5Name(md5, name, false);
	}

	public boolean exists(String md5) throws IOException {
		File file = locationFor(md5);
		// locationFor returns null for an invalid MD5, which reports as absent here.
		return file != null && file.exists();
	}

	public boolean auxiliaryExists(String md5, String name) throws IOException {
		File file = locationForAuxiliary(md5, name);
		return file != null && file.exists();
	}

	/** Deletes the item by the given key, along with its auxiliary directory.
	 */
	public void delete(String md5) throws IOException {
		File file = locationFor(md5);
		if (file != null && file.exists()) {
			SmartBearUtils.deleteFile(file);
		}

		File aux = getAuxiliaryDirectory(md5);
		if (aux != null && aux.exists()) {
			FileUtils.deleteDirectory(aux);
		}
	}

	public String getStoreInfo() {
		return "On-disk storage system, root at: " + PathUtils.canonicalize(contentDirectory);
	}

	public ObjectSummary getObjectSummaryEstimate() throws IOException {
		int numObjects = 0;
		long totalBytes = 0;

		// Scanning stops only once both floors are met: at least 4 buckets and at least 1000
		// entries.
		int MINIMUM_NUM_DIRS_TO_SCAN = 4;
		int MINIMUM_NUM_FILES_TO_SCAN = 1000;

		File[] dirs = getDirectories(contentDirectory);

		// sample one directory at a time until we go through them all
		// or have scanned the minimum number of directories and files
		int d;
		for(d = 0; d < dirs.length; d++) {
			if (d >= MINIMUM_NUM_DIRS_TO_SCAN && numObjects >= MINIMUM_NUM_FILES_TO_SCAN) break;
			File[] files = dirs[d].listFiles();
			if (files == null) continue;
			for (int f = 0; f < files.length; f++) {
				if (!files[f].isFile()) continue;
				numObjects++;
				totalBytes += files[f].length();
			}
		}
		boolean estimate = (d < dirs.length);
		if (estimate) {
			// An estimate was required
			double scaleUp = ((double)dirs.length)/d;
			numObjects = (int)(scaleUp * numObjects);
			totalBytes = (long)(scaleUp * totalBytes);
		}
		return new ObjectSummary(numObjects, totalBytes, estimate);
	}

	public long getBytes(String md5) throws IOException {
		return getBytes(md5, false);
	}

	public long getBytes(String md5, boolean includeAuxiliary) {
		File file = locationFor(md5);
		// length() is 0 for a missing file, so absent content counts as zero bytes.
		long result = file == null ? 0 : file.length();
		if (includeAuxiliary) {
			for (File f : getAuxiliaryFilesForMd5(md5)) {
				result += f.length();
			}
		}
		return result;
	}

	public ArchiveResult archive(ArchiveResult results, String md5, IObjectStoreArchive archive) throws IOException {
		// Only archives returned by initializeArchive carry a directory. Anything else fails.
		if (!(archive instanceof Archive)) {
			results.addFailure(md5);
			return results;
		}
		File archiveDirectory = ((Archive)archive).archiveDirectoryPath;

		if (archiveDirectory != null) {
			File fileToArchive = locationFor(md5);
			if (fileToArchive == null) {
				log.warn("Invalid contentmd5: " + md5);
				results.addFailure(md5);
				return results;
			}
			// A missing or read-only file records neither success nor failure.
			if (fileToArchive.exists() && fileToArchive.canWrite()) {
				// perform the move
				File archivedFile = moveToArchive(archiveDirectory, fileToArchive);
				// The auxiliary directory moves along with the file, but only the main file's size
				// is counted and its outcome does not affect the result.
				File auxiliaryDir = getAuxiliaryDirectory(md5);
				if (auxiliaryDir != null && auxiliaryDir.exists()) {
					moveToArchive(archiveDirectory, auxiliaryDir);
				}
				if (archivedFile != null) {
					results.addSuccess(md5, archivedFile.length());
				} else {
					results.addFailure(md5);
				}
			}
		} else {
			results.addFailure(md5);
		}
		return results;
	}

	public IObjectStoreArchive initializeArchive(String path) throws IOException {
		File archiveDirectory = new File(path);
		if (archiveDirectory.isFile()) {
			throw new IOException("Archive could not be created.  " + archiveDirectory + " is in the way.");
		} else if (archiveDirectory.isDirectory() && !archiveDirectory.canWrite()) {
			throw new IOException("Cannot write to archive directory " + archiveDirectory);
		} else if (!archiveDirectory.exists() && !archiveDirectory.mkdirs()) {
			throw new IOException("Could not create archive directory " + archiveDirectory);
		}
		// The archive gets the same 256 buckets and store info as a content root.
		initializeCacheDirectory(archiveDirectory);
		Archive result = new Archive();
		result.archiveDirectoryPath = archiveDirectory;
		return result;
	}

	private void checkValidAuxiliaryName(String name) {
		// Rejects null, empty and names containing either separator, so a name cannot add path
		// components under the auxiliary directory.
		if (StringUtils.isEmpty(name) || StringUtils.containsAny(name, "\\/")) {
			throw new IllegalArgumentException("Name may not contain slashes or backslashes.");
		}
	}

	public File locationFor(String md5) {
		if (!Hashing.isValidMd5(md5)) {
			log.error("Invalid file content MD5: " + md5);
			return null;
		}
		// Layout is root/first-two-characters/md5. For example, "ab12..." is stored at
		// root/ab/ab12....
		return new File(contentDirectory, md5.substring(0, 2) + "/" + md5);
	}

	private File[] getAuxiliaryFilesForMd5(String md5) {
		if (!Hashing.isValidMd5(md5)) {
			return new File[0];
		}
		File auxiliaryDirectory = getAuxiliaryDirectory(md5);
		File[] files = auxiliaryDirectory.listFiles();
		return files == null ? new File[0] : files;
	}

	/** Returns the full path of the file with the given name under the special
	 * auxiliary directory for the given MD5, or <tt>null</tt> if the MD5 is invalid.
	 * @param md5 the MD5 associated with this auxiliary file.
	 * @param name the name to use for the file.
	 * @param create whether to create the auxiliary directory.
	 */
	private File getAuxiliaryFileFromMd5Name(String md5, String name, boolean create) {
		File auxiliaryDirectory = getAuxiliaryDirectory(md5);
		if (auxiliaryDirectory == null) {
			return null;
		}
		// mkdirs() returns false when the directory already exists, hence the isDirectory check. A
		// real failure is only logged, and the path is still returned.
		if (create && !auxiliaryDirectory.mkdirs() && !auxiliaryDirectory.isDirectory()) {
			log.warn("Directory could not be created at path '" + auxiliaryDirectory + "'");
		}
		return new File(auxiliaryDirectory, name);
	}

	/** Returns the auxiliary directory for the given MD5 relative to our content
	 * directory, or <tt>null</tt> if the MD5 is invalid.
	 */
	private File getAuxiliaryDirectory(String md5) {
		if (!Hashing.isValidMd5(md5)) {
			return null;
		}
		// Sits in the same bucket as its content file. The ".aux" suffix makes the name an invalid
		// MD5, so accept() skips it.
		return new File(contentDirectory, md5.substring(0, 2) + "/" + md5 + '.' + AUX_DIRECTORY_EXTENSION);
	}

	/** Moves the given file into the given archive directory, returning the file in the
	 * archive directory if the copy was successful, or <tt>null</tt> if it was not.
	 * @param archiveDirectory the archive directory.
	 * @param fileToArchive the file to archive.
	 */
	private File moveToArchive(File archiveDirectory, File fileToArchive) {
		String filename = fileToArchive.getName();
		// The bucket comes from the first two characters of the name. An auxiliary directory
		// starts with its MD5, so it lands in the same bucket as its content file.
		String directoryName = filename.substring(0, 2);
		File destinationDirectory = new File(archiveDirectory, directoryName);
		try {
			if (fileToArchive.isFile()) {
				FileUtils.copyFileToDirectory(fileToArchive, destinationDirectory);
				File archivedFile = new File(destinationDirectory, filename);
				// If the source cannot be deleted, the copy is removed, so the content stays only
				// in the live store.
				if (fileToArchive.delete()) {
					return archivedFile;
				} else {
					log.warn("Could not delete archived file " + fileToArchive);
					SmartBearUtils.deleteFile(archivedFile);
					return null;
				}
			} else if (fileToArchive.isDirectory()) {
				FileUtils.copyDirectoryToDirectory(fileToArchive, destinationDirectory);
				File archivedFile = new File(destinationDirectory, filename);
				FileUtils.deleteDirectory(fileToArchive);
				return archivedFile;
			} else {
				return null;
			}
		} catch (IOException ioe) {
			log.warn("Could not archive file " + fileToArchive + " to " + destinationDirectory);
			return null;
		}
	}

	/** Returns the 256 two-digit hexadecimal subdirectories under rootDirectory
	 * used by this content store.
	 */
	private static File[] getDirectories(File rootDirectory) {
		File[] result = new File[256];
		for (int k = 0; k <= 255; k++) {
			String hexString = Integer.toHexString(k);
			if (hexString.length() == 1) {
				// Pads to two digits. For example, 10 becomes "a" and then "0a".
				hexString = '0' + hexString;
			}
			result[k] = new File(rootDirectory, hexString);
		}
		return result;
	}

	static void ensureParentExists(File file) throws IOException {
		File parent = file.getParentFile();
		// mkdirs() is false for an existing directory as well, so only a non-directory parent is
		// an error.
		if (!parent.mkdirs() && !parent.isDirectory()) {
			throw new IOException("Directory could not be created: " + parent);
		}
	}

	private static final HashSet<File> initializedDirectories = new HashSet<File>();

	private static final Log log = LogFactory.getLog(SimpleLargeContentStore.class);

	/** A simple class containing a File indicating the root archive directory. */
	private static class Archive implements IObjectStoreArchive {
		private File archiveDirectoryPath;
	}

	public void accept(ILargeObjectVisitor visitor) throws IOException {
		for (File bucket : getDirectories(contentDirectory)) {
			// Buckets that were never created are skipped.
			if (!bucket.isDirectory()) continue;
			for (File file : bucket.listFiles()) {
				String name = file.getName();
				// Only regular files named by a valid MD5 are visited. Auxiliary directories and
				// other entries are skipped.
				if (!file.isFile() || !Hashing.isValidMd5(name)) continue;
				// Stops the whole walk as soon as the visitor returns false.
				if (!visitor.visit(name)) {
					return;
				}
			}
		}
	}
}
