/*
 * Stores large objects on disk under their MD5, spread over three levels of two-hex-digit
 * directories. Auxiliary blobs for an object live in a sibling directory named after the content
 * file plus ".aux". Writes go through ScratchFileOutputStream and are either closed or aborted
 * depending on whether they succeed, and reads return null for missing objects. accept walks the
 * tree in sorted order, which getObjectSummaryEstimate relies on to extrapolate totals, and
 * archive moves objects into a second store of the same kind.
 */
package com.welvitro.ccollab.contentstore;

import com.welvitro.ccollab.datamodel.ArchiveResult;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.ccollab.datamodel.ObjectSummary;
import com.welvitro.collections.ClosureReturn;
import com.welvitro.io.IgnoreCloseOutputStream;
import com.welvitro.io.ScratchFileOutputStream;
import com.welvitro.progress.IOUtilsWithProgress;
import com.welvitro.util.Hashing;
import com.welvitro.util.PathUtils;
import com.welvitro.util.SmartBearUtils;
import org.apache.commons.lang3.ObjectUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public final class DeepBucketsLargeContentStore implements ILargeObjectStore {

    public static final Pattern BUCKET_DIR_PATTERN = Pattern.compile("\\p{XDigit}{2}");

    private final File contentRoot;

    private final File scratchArea;

    public DeepBucketsLargeContentStore(final File root) {
		contentRoot = root;
		scratchArea = new File(root, "scratch");
    }

    private String relativeContentFileName(String md5) {
		if (!Hashing.isValidMd5(md5))
			throw new IllegalArgumentException("Does not look like an MD5: " + md5);

		// Example: "0123456789abcdef0123456789abcdef" maps to
		// "01/23/45/0123456789abcdef0123456789abcdef" under contentRoot.
		return md5.substring(0, 2) + '/' + md5.substring(2, 4) + '/' + md5.substring(4, 6) + '/' + md5;
    }

    private String relativeAuxDataFileName(String md5, String name) {
		// Aux names must be non-empty and contain neither a slash nor a backslash, so they stay
		// inside the object's .aux directory; for example, the name "diff" becomes
		// "01/23/45/<md5>.aux/diff".
		if (StringUtils.isNotEmpty(name) && StringUtils.containsNone(name, "\\/"))
			return relativeAuxDirName(md5) + name;

		throw new IllegalArgumentException("Illegal auxiliary data name: " + name);
    }

    private File[] listAuxiliaryFiles(final String md5) {
		final File auxDir = auxiliaryDir(md5);
		// listFiles returns null when the .aux directory is absent; that becomes an empty array,
		// so callers can loop without a null check.
		return (File[]) ObjectUtils.defaultIfNull(auxDir.listFiles(), FileUtils.EMPTY_FILE_ARRAY);
    }

    private File auxiliaryDir(String md5) {
		return new File(contentRoot, relativeAuxDirName(md5));
    }

    private String relativeAuxDirName(String md5) {
		return relativeContentFileName(md5) + ".aux/";
    }

    private File[] sortedListFiles(File dir) {
		final File[] files = dir.listFiles();
		if (files == null)
			return FileUtils.EMPTY_FILE_ARRAY;
		
		// Sorting by File order makes accept visit buckets and files in ascending name order,
		// which the estimate depends on.
		Arrays.sort(files);
		return files;
    }

    @Override
    public void accept(ILargeObjectVisitor visitor) throws IOException {
		// One Matcher is reset for each name. Only entries at the three bucket levels whose names
		// are two hex digits are descended, so other entries such as "scratch" are skipped.
		final Matcher isBucket = BUCKET_DIR_PATTERN.matcher("");
		
		for (final File dir1 : sortedListFiles(contentRoot))
			if (isBucket.reset(dir1.getName()).matches())
			for (final File dir2 : sortedListFiles(dir1))
				if (isBucket.reset(dir2.getName()).matches())
				for (final File dir3 : sortedListFiles(dir2))
					if (isBucket.reset(dir3.getName()).matches())
					for (final File contentFile : sortedListFiles(dir3)) {
						final String md5 = contentFile.getName();
						// A false return from the visitor ends the whole walk at once, not just
						// the current bucket.
						if (Hashing.isValidMd5(md5) && !visitor.visit(md5))
							return;
					}
    }

    private static class Archive implements IObjectStoreArchive {
		final DeepBucketsLargeContentStore store;
	
		public Archive(final File archiveDir) throws IOException {
			if (!archiveDir.canWrite())
				throw new IOException("Archive location must be a writable path: " + archiveDir);
	
			store = new DeepBucketsLargeContentStore(archiveDir);
			store.initialize();
		}
	}

    @Override
    public ArchiveResult archive(ArchiveResult result, String md5, IObjectStoreArchive archive) throws IOException {
		// The archive must come from initializeArchive on this class; any other
		// IObjectStoreArchive fails this cast.
		final Archive target = (Archive) archive;
		
		final InputStream data = load(md5);
		if (data == null) {
			result.addFailure(md5);
		}
		else {
			// The object is copied first and deleted locally afterwards, so a failing save throws
			// before the source is removed. The size recorded is read back from the archive copy.
			target.store.save(md5, data, new NullProgressMonitor());
			delete(md5);
			result.addSuccess(md5, target.store.getBytes(md5));
		}
		
		return result;
    }

    @Override
    public boolean auxiliaryExists(String md5, String aux) throws IOException {
		return locationForAuxiliary(md5, aux).isFile();
    }

    @Override
    public void delete(String md5) throws IOException {
		// strategy: try fully to delete content file and aux file
		// ignore any deletion failures
		final File location = locationFor(md5);
		SmartBearUtils.deleteFile(location);
	
		for (File aux : listAuxiliaryFiles(md5))
			SmartBearUtils.deleteFile(aux);
		
		SmartBearUtils.deleteFile(auxiliaryDir(md5));
    }

    public File locationFor(String md5) {
		return new File(contentRoot, relativeContentFileName(md5));
    }

    public File locationForAuxiliary(String md5, String aux) {
		return new File(contentRoot, relativeAuxDataFileName(md5, aux));
    }

    @Override
    public boolean exists(String md5) throws IOException {
		return locationFor(md5).isFile();
    }

    @Override
    public long getBytes(String md5) throws IOException {
		return getBytes(md5, false);
    }

    @Override
    public long getBytes(String md5, boolean includeAuxiliary) {
		// File.length gives 0 for a missing file, so an absent object reports 0 bytes rather than
		// failing.
		long size = locationFor(md5).length();
		
		if (includeAuxiliary)
			for (File aux : listAuxiliaryFiles(md5))
			size += aux.length();
		
		return size;
    }

    @Override
    public IObjectSummary getObjectSummaryEstimate() throws IOException {
		final ClosureReturn<Integer> numObjects = new ClosureReturn<Integer>(0);
		final ClosureReturn<Long> totalBytes = new ClosureReturn<Long>(0L);
		final ClosureReturn<Long> spaceCovered = new ClosureReturn<Long>();

		accept(new ILargeObjectVisitor() {
			@Override
			public boolean visit(String md5) throws IOException {
			numObjects.set(numObjects.get() + 1);
			totalBytes.set(totalBytes.get() + getBytes(md5, true));
			
			// The first 999 objects continue the walk. The 1000th records its first 8 hex digits,
			// which mark how far into hash space the walk has reached, and stops.
			if (numObjects.get() < 1000)
				return true;
			
			// isValidMd5 should have already guaranteed that this works,
			// but please excuse defensive coding. 
			spaceCovered.set(Long.parseLong(md5.substring(0, 8), 16));
			
			return false;
			}
		});
		
		// Fewer than 1000 objects leave spaceCovered null, so the counts are exact and are
		// returned unscaled.
		boolean estimate = spaceCovered.get() != null;
		if (estimate) {
			// MD5es and objects form a uniform distribution
			// we can scale up by sample space / sampled space
			final double scale = (double) 0xffffffffL / spaceCovered.get();
			numObjects.set((int) (numObjects.get() * scale));
			totalBytes.set((long) (totalBytes.get() * scale));
		}

		return new ObjectSummary(numObjects.get(), totalBytes.get(), estimate);
    }

    @Override
    public String getStoreInfo() {
		return "Deep buckets on-disk storage system, root at: " + PathUtils.canonicalize(contentRoot);
    }

    @Override
    public void initialize() throws IOException {
		// mkdirs returns false when the directory already exists, so isDirectory separates that
		// case from a real failure.
		if (!scratchArea.mkdirs() && !scratchArea.isDirectory())
			throw new IOException("Could not initialize temporary file area: " + scratchArea);
	
		final ContentStoreInfo storeInfo = new ContentStoreInfo(contentRoot);
		// The info file is written only when absent, so an existing version or lazy-upgrade marker
		// is kept.
		if (!storeInfo.exists()) {
			storeInfo.setVersionClass(DeepBucketsLargeContentStore.class);
			storeInfo.save();
		}
    }

    @Override
    public IObjectStoreArchive initializeArchive(String name) throws IOException {
		return new Archive(new File(name));
    }

    @Override
    public InputStream load(final String md5) throws IOException {
    	final File file = locationFor(md5);
		// A missing object gives null rather than an exception, and the caller must close the
		// returned stream.
		if (!file.isFile())
			return null;
		return new FileInputStream(file);
    }

    @Override
    public File loadFromFile(final String md5) throws IOException {
		// Unlike load, this returns the path without checking that the file exists.
		return locationFor(md5);
    }

    @Override
    public InputStream loadAuxiliary(String md5, String aux) throws IOException {
    	final File file = locationForAuxiliary(md5, aux);
		if (!file.isFile())
			return null;
		
		return new FileInputStream(file);
    }
    
    @Override
    public void save(final String md5, InputStream data, IProgressMonitor monitor) throws IOException {
    	final File target = locationFor(md5);
		safeWriteToFile(data, target, monitor);
    }

    @Override
    public void save(final String md5, final ISaveObjectCallback callback) throws IOException {
		final File file = locationFor(md5);
		final ScratchFileOutputStream output = getScratchFileOutputStream(file);
		saveAnyByCallback(output, callback);
    }

    @Override
    public void saveAuxiliary(String md5, String aux, InputStream data, IProgressMonitor monitor) throws IOException {
		final File target = locationForAuxiliary(md5, aux);
		safeWriteToFile(data, target, monitor);
    }

    @Override
    public void saveAuxiliary(String md5, String aux, final ISaveObjectCallback callback) throws IOException {
		final File file = locationForAuxiliary(md5, aux);
		final ScratchFileOutputStream output = getScratchFileOutputStream(file);
		saveAnyByCallback(output, callback);
    }

    private void saveAnyByCallback(final ScratchFileOutputStream output,
	    final ISaveObjectCallback callback) throws IOException {
		// The callback writes to a wrapper rather than to output itself, so this method alone
		// decides whether output is closed or aborted.
		final IgnoreCloseOutputStream ignoreClose = new IgnoreCloseOutputStream( output );
		boolean saved = false;
		try {
			saved = callback.saveObject( ignoreClose );
		} catch( final IOException ioe ) {
			output.abort();
			throw ioe;
		}
	
		// A false return from the callback means nothing is kept, so the output is aborted. A
		// close that fails is also aborted before the exception is rethrown.
		if (saved) {
			try {
				output.close();
			} catch(IOException ioe) {
				output.abort();
				throw ioe;
			}
		} else {
			output.abort();
		}
    }

    private ScratchFileOutputStream getScratchFileOutputStream(final File target) throws IOException {
		ensureParentExists(target);
		return new ScratchFileOutputStream( target, true );
	}

    private void safeWriteToFile(InputStream data, File target, IProgressMonitor monitor) throws IOException {
		final ScratchFileOutputStream output = getScratchFileOutputStream(target);
		try {
			IOUtilsWithProgress.copy(data, output, monitor);
		} catch (IOException ioe) {
			output.abort();
			throw ioe;
		} finally {
			// The input is closed here whatever happens, so callers hand over ownership of data;
			// archive relies on this for the stream it gets from load.
			IOUtils.closeQuietly(data);
			output.close();
		}
    }

    static void ensureParentExists(File file) throws IOException {
    	final File parent = file.getParentFile();
		
		// This follows the same mkdirs pattern as initialize: false also comes back when the
		// parent already exists, including when another thread has just created it.
		if (!parent.mkdirs() && !parent.isDirectory())
			throw new IOException("Directory could not be created: " + parent);
    }

}
