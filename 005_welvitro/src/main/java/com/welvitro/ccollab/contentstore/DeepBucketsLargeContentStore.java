/*
 * Stores content objects on disk keyed by MD5 strings, placing each one three two-character
 * directory levels deep, using the leading characters of its hash, with its auxiliary files in a
 * sibling ".aux" directory. All writes go through a scratch output stream, which is closed to
 * commit or aborted on failure. accept walks the bucket tree in sorted order and feeds each hash
 * to a visitor, and getObjectSummaryEstimate uses that walk to count objects and extrapolate
 * totals. archive copies an object into a second store of the same layout rooted elsewhere, then
 * removes it here.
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
    /**
     * Matcher to identify valid bucket directories.
     */
    public static final Pattern BUCKET_DIR_PATTERN = Pattern.compile("\\p{XDigit}{2}");
    private final File contentRoot;
    private final File scratchArea;

    public DeepBucketsLargeContentStore(File root) {
        contentRoot = root;
        scratchArea = new File(contentRoot, "scratch");
    }

    /**
     * Rejects anything Hashing.isValidMd5 refuses; for example "0123456789abcdef0123456789abcdef"
     * maps to "01/23/45/0123456789abcdef0123456789abcdef".
     */
    private String relativeContentFileName(String md5) {
        if (!Hashing.isValidMd5(md5)) throw new IllegalArgumentException("Does not look like an MD5: " + md5);
        return md5.substring(0,2) +'/'+ md5.substring(2,4) + '/'+md5.substring(4,6) +'/'+ md5;
    }

    /**
     * Empty names and names containing a slash or backslash are refused, so an auxiliary file
     * always sits directly inside its object's ".aux" directory, e.g.
     * "01/23/45/<md5>.aux/preview".
     */
    private String relativeAuxDataFileName(String md5, String name) {
        if (StringUtils.isEmpty(name) || !StringUtils.containsNone(name,"\\/"))
            throw new IllegalArgumentException("Illegal auxiliary data name: " + name);
        return relativeAuxDirName(md5) + name;
    }

    /**
     * listFiles gives null when the ".aux" directory does not exist, which is turned into an empty
     * array so callers can loop without a check.
     */
    private File[] listAuxiliaryFiles(String md5) {
        File auxDir = auxiliaryDir(md5);
        return ObjectUtils.defaultIfNull(auxDir.listFiles(), FileUtils.EMPTY_FILE_ARRAY);
    }

    private File auxiliaryDir(String md5) {
        return new File(contentRoot, relativeAuxDirName(md5));
    }

    private String relativeAuxDirName(String md5) {
        return relativeContentFileName(md5)+".aux/";
    }

    /**
     * Sorting gives accept an ascending, repeatable order, which the summary estimate relies on
     * when it treats the last visited hash as the share of hash space covered.
     */
    private File[] sortedListFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return FileUtils.EMPTY_FILE_ARRAY;
        Arrays.sort(files);
        return files;
    }

    public void accept(ILargeObjectVisitor visitor) throws IOException {
        Matcher isBucket = BUCKET_DIR_PATTERN.matcher("");// matcher always gets .reset() before use
        // Only entries named by exactly two hex digits are descended at each of the three levels,
        // so the "scratch" directory is skipped; innermost, only valid MD5 names are reported, and
        // a visitor returning false ends the whole walk.
        for (File d1 : sortedListFiles(contentRoot))
            if (isBucket.reset(d1.getName()).matches())
                for (File d2 : sortedListFiles(d1))
                    if (isBucket.reset(d2.getName()).matches())
                        for (File d3 : sortedListFiles(d2))
                            if (isBucket.reset(d3.getName()).matches())
                                for (File contentFile : sortedListFiles(d3)) {
                                    String md5 = contentFile.getName();
                                    if (Hashing.isValidMd5(md5) && !visitor.visit(md5)) return;
                                }
    }

    /**
     * The archive must come from initializeArchive, otherwise the cast fails. The object is saved
     * into the archive before it is deleted here, so a failed save throws with the original still
     * in place; the size recorded is read back from the archive copy.
     */
    public ArchiveResult archive(ArchiveResult result, String md5, IObjectStoreArchive archive) throws IOException {
        Archive target = (Archive)archive;
        InputStream data = load(md5);
        if (null == data) result.addFailure(md5);
        else {
            target.store.save(md5, data, new NullProgressMonitor());
            delete(md5);
            result.addSuccess(md5, target.store.getBytes(md5));
        }
        return result;
    }

    public boolean auxiliaryExists(String md5, String name) throws IOException {
        return locationForAuxiliary(md5, name).isFile();
    }

    /**
     * The content file and each auxiliary file are removed before the ".aux" directory, since a
     * directory must be empty before it can be removed.
     */
    public void delete(String md5) throws IOException {
        File location = locationFor(md5);
        SmartBearUtils.deleteFile(location);
        for (File aux : listAuxiliaryFiles(md5)) SmartBearUtils.deleteFile(aux);
        SmartBearUtils.deleteFile(auxiliaryDir(md5));
    }

    public File locationFor(String md5) {
        return new File(contentRoot, relativeContentFileName(md5));
    }

    public File locationForAuxiliary(String md5, String name) {
        return new File(contentRoot, relativeAuxDataFileName(md5, name));
    }

    public boolean exists(String md5) throws IOException {
        return locationFor(md5).isFile();
    }

    public long getBytes(String md5) throws IOException {
        return getBytes(md5, false);
    }

    /**
     * File.length gives 0 for a missing file, so a missing object reports 0 plus the sizes of any
     * auxiliary files still present.
     */
    public long getBytes(String md5, boolean includeAuxiliary) {
        long size = locationFor(md5).length();
        if (includeAuxiliary)
            for (File aux : listAuxiliaryFiles(md5)) size += aux.length();
        return size;
    }

    /**
     * Visits at most 1000 objects; fewer than that leaves spaceCovered null and the counts exact.
     */
    public IObjectSummary getObjectSummaryEstimate() throws IOException {
        final ClosureReturn<Integer> numObjects = new ClosureReturn<Integer>(0);
        final ClosureReturn<Long> totalBytes = new ClosureReturn<Long>(0L);
        final ClosureReturn<Long> spaceCovered = new ClosureReturn<Long>();
        accept(new ILargeObjectVisitor() {
            public boolean visit(String md5) throws IOException {
                numObjects.set(numObjects.get() + 1);
                totalBytes.set(totalBytes.get() + getBytes(md5, true));
                if (numObjects.get() < 1000) return true;
                // The first 8 hex digits of the 1000th hash, read as a number from 0 to 2^32-1,
                // mark how far the sorted walk got through the hash space.
                spaceCovered.set(Long.parseLong(md5.substring(0,8),16));
                return false;
            }
        });
        boolean estimate = spaceCovered.get() != null;
        if (estimate) {
            // The numerator is 4294967295; if the 1000th hash starts "40000000" (1073741824) the
            // scale is about 4, so 1000 objects become roughly 4000 and bytes grow likewise.
            double scale = ((double)Integer.MAX_VALUE - Integer.MIN_VALUE) / spaceCovered.get();
            numObjects.set((int)(numObjects.get()*scale));
            totalBytes.set((long)(totalBytes.get()*scale));
        }
        return new ObjectSummary(numObjects.get(), totalBytes.get(), estimate);
    }

    public String getStoreInfo() {
        return "Deep buckets on-disk storage system, root at: "+ PathUtils.canonicalize(contentRoot);
    }

    /**
     * mkdirs returns false when the directory already exists, so isDirectory separates that case
     * from a real failure. Store info is written only when absent, so an existing version class is
     * kept.
     */
    public void initialize() throws IOException {
        if (!scratchArea.mkdirs() && !scratchArea.isDirectory())
            throw new IOException("Could not initialze temporary file area");

        ContentStoreInfo storeInfo = new ContentStoreInfo(contentRoot);
        if (!storeInfo.exists()) {
            storeInfo.setVersionClass(DeepBucketsLargeContentStore.class);
            storeInfo.save();
        }
    }

    /**
     * Wraps a second store rooted at the archive directory; it is initialized on construction, so
     * archive can save into it straight away.
     */
    private static class Archive implements IObjectStoreArchive {
        final DeepBucketsLargeContentStore store;

        public Archive(File archiveDir) throws IOException {
            if (!archiveDir.canWrite()) throw new IOException("Archive location must be a writable path: " + archiveDir);
            store = new DeepBucketsLargeContentStore(archiveDir);
            store.initialize();
        }
    }

    public IObjectStoreArchive initializeArchive(String name) throws IOException {
        return new Archive(new File(name));
    }

    public InputStream load(String md5) throws IOException {
        File file = locationFor(md5);
        if (!file.isFile()) return null;
        return new FileInputStream(file);
    }

    /**
     * Returns the path whether or not a file exists there, so callers must check existence
     * themselves.
     */
    public File loadFromFile(String md5) throws IOException {
        return  locationFor(md5);
    }

    public InputStream loadAuxiliary(String md5, String name) throws IOException {
        File file = locationForAuxiliary(md5, name);
        if (!file.isFile()) return null;
        return new FileInputStream(file);
    }

    public void save(String md5, InputStream data, IProgressMonitor monitor) throws IOException {
        safeWriteToFile(data, locationFor(md5), monitor);
    }

    public void save(String md5, ISaveObjectCallback callback) throws IOException {
        ScratchFileOutputStream output = getScratchFileOutputStream(locationFor(md5));
        saveAnyByCallback(output, callback);
    }

    public void saveAuxiliary(String md5, String name, InputStream data, IProgressMonitor monitor) throws IOException {
        safeWriteToFile(data, locationForAuxiliary(md5, name), monitor);
    }

    public void saveAuxiliary(String md5, String name, ISaveObjectCallback callback) throws IOException {
        ScratchFileOutputStream output = getScratchFileOutputStream(locationForAuxiliary(md5, name));
        saveAnyByCallback(output, callback);
    }

    /**
     * The callback writes through a stream whose close is ignored, so it cannot commit early; the
     * data is committed only when the callback returns true and close succeeds, and an IOException
     * or a false return aborts the scratch output.
     */
    private void saveAnyByCallback(ScratchFileOutputStream output, ISaveObjectCallback callback) throws IOException {
        IgnoreCloseOutputStream ignoreClose = new IgnoreCloseOutputStream(output);
        boolean saved = false;
        try {
            saved = callback.saveObject(ignoreClose);
        } catch (IOException ioe) {
            output.abort();
            throw ioe;
        }
        if (saved)
            try {
                output.close();
            } catch (IOException ioe) {
                output.abort();
                throw ioe;

            }
        else output.abort();
    }

    /**
     * Creates the parent bucket directories first, so a new hash can be written without any
     * earlier setup.
     */
    private ScratchFileOutputStream getScratchFileOutputStream(File target) throws IOException {
        ensureParentExists(target);
        return new ScratchFileOutputStream(target,true);
    }

    /**
     * On a copy failure the scratch output is aborted before the exception is rethrown, and the
     * input stream is closed in every case.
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

    /**
     * Package-visible so the upgrading store can create bucket directories before moving files
     * into them; mkdirs returns false when the directory already exists, hence the isDirectory
     * check.
     */
    static void ensureParentExists(File file) throws IOException {
        File parent = file.getParentFile();
        if (!parent.mkdirs() && !parent.isDirectory())
            throw new IOException("Directory could not be created: " + parent);
    }
}
