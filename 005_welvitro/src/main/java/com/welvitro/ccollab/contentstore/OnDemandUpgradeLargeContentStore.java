/*
 * Presents a deep-bucket store and an older simple store as one store, moving each object from the
 * simple store into the deep-bucket store the first time it is looked up. Reads check the target
 * first; on a miss, tryUpgrade moves the file across and the target is read again. Writes go only
 * to the target. Enumeration walks the target and then the source, and if the visitor stops, the
 * source is not walked. Move failures are logged rather than thrown, so such a lookup just misses.
 */
package com.welvitro.ccollab.contentstore;

import com.welvitro.ccollab.SimpleLargeContentStore;
import com.welvitro.ccollab.datamodel.ArchiveResult;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.ccollab.datamodel.ObjectSummary;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

public class OnDemandUpgradeLargeContentStore implements ILargeObjectStore {
    private final DeepBucketsLargeContentStore target;
    private final SimpleLargeContentStore source;

    public OnDemandUpgradeLargeContentStore(DeepBucketsLargeContentStore target, SimpleLargeContentStore source) {
        this.target = target;
        this.source = source;
    }

    /**
     * The wrapper remembers a false return from the visitor, so a stop requested during the target
     * walk also skips the source walk.
     */
    public void accept(ILargeObjectVisitor visitor) throws IOException {
        VisitorWrapper wrapped = new VisitorWrapper(visitor);
        target.accept(wrapped);
        if (wrapped.wasStopped()) return;
        source.accept(wrapped);
    }

    /**
     * Upgrading first lets target.archive find the object. target.archive already deletes the
     * target copy, so the delete here runs only when no failure was added, and clears anything
     * still left in the source.
     */
    public ArchiveResult archive(ArchiveResult result, String md5, IObjectStoreArchive archive) throws IOException {
        tryUpgrade(md5);
        int beforeFails = result.getFailedFileCount();
        result = target.archive(result, md5, archive);
        if (beforeFails == result.getFailedFileCount())
            delete(md5);
        return result;
    }

    public boolean auxiliaryExists(String md5, String name) throws IOException {
        if (target.auxiliaryExists(md5, name)) return true;
        tryUpgrade(md5, name);
        return target.auxiliaryExists(md5, name);
    }

    /**
     * A hash may have files in either store, for example auxiliary files not yet moved, so both
     * are cleared.
     */
    public void delete(String md5) throws IOException {
        source.delete(md5);
        target.delete(md5);
    }

    public boolean exists(String md5) throws IOException {
        if (target.exists(md5)) return true;
        tryUpgrade(md5);
        return target.exists(md5);
    }

    /**
     * exists has the side effect of upgrading the object, so the size is then read from the target
     * alone.
     */
    public long getBytes(String md5) throws IOException {
        if (exists(md5)) return target.getBytes(md5);
        else return 0;
    }

    /**
     * An IOException from the existence check is logged and sizes are still summed. The source is
     * added because moving the content file leaves its auxiliary files behind until each one is
     * requested.
     */
    public long getBytes(String md5, boolean includeAuxiliary) {
        try {
            if (!exists(md5)) return 0;
        } catch (IOException e) {
            log.warn("Exception while checking for content existance", e);
        }
        long size = target.getBytes(md5, includeAuxiliary);
        size += source.getBytes(md5, includeAuxiliary);
        return size;
    }

    /**
     * Counts and bytes are summed, and the result is marked as an estimate if either part was one.
     */
    public IObjectSummary getObjectSummaryEstimate() throws IOException {
        IObjectSummary targetSummary = target.getObjectSummaryEstimate();
        IObjectSummary sourceSummary = source.getObjectSummaryEstimate();
        return new ObjectSummary(targetSummary.getNumObjects()+sourceSummary.getNumObjects(),
                targetSummary.getTotalBytes()+sourceSummary.getTotalBytes(),
                targetSummary.isEstimate() || sourceSummary.isEstimate());
    }

    public String getStoreInfo() {
        return "On-Demand Upgrading Composite, Source=`" + source.getStoreInfo()+"` Target=`"+target.getStoreInfo()+'`';
    }

    public void initialize() throws IOException {
        source.initialize();
        target.initialize();
    }

    public IObjectStoreArchive initializeArchive(String name) throws IOException {
        return target.initializeArchive(name);
    }

    public InputStream load(String md5) throws IOException {
        InputStream result = target.load(md5);
        if (null != result) return result;
        tryUpgrade(md5);
        return target.load(md5);
    }

    /**
     * target.loadFromFile returns a path even when no file is there, hence the exists check; after
     * an upgrade attempt the target path is returned even if the move failed.
     */
    public File loadFromFile(String md5) throws IOException {
        File result = target.loadFromFile(md5);
        if (null != result && result.exists())  return result;
        tryUpgrade(md5);
        return target.loadFromFile(md5);
    }

    public InputStream loadAuxiliary(String md5, String name) throws IOException {
        InputStream result = target.loadAuxiliary(md5, name);
        if (null!=result) return result;
        tryUpgrade(md5, name);
        return target.loadAuxiliary(md5, name);
    }

    /**
     * Moves only the main content file, with auxiliary files left in the source. If the target
     * file already exists, moveFile throws, and that is logged like any other failure.
     */
    private void tryUpgrade(String md5) {
        File sourceFile = source.locationFor(md5);
        if(!sourceFile.exists())
            return;
        
        File targetFile = target.locationFor(md5);
        try {
            DeepBucketsLargeContentStore.ensureParentExists(targetFile);
            FileUtils.moveFile(sourceFile, targetFile);
        } catch (IOException ioe) {
            log.warn("Exception upgrading content "+md5, ioe);
        }
    }

    /**
     * Moves a single auxiliary file; ensureParentExists creates the object's ".aux" directory in
     * the target first.
     */
    private void tryUpgrade(String md5, String name) {
        File sourceFile = source.locationForAuxiliary(md5, name);
        if(!sourceFile.exists())
            return;
        
        File targetFile = target.locationForAuxiliary(md5, name);
        try {
            DeepBucketsLargeContentStore.ensureParentExists(targetFile);
            FileUtils.moveFile(sourceFile, targetFile);
        } catch (IOException ioe) {
            log.warn("Exception upgrading auxiliary content " +md5 +" "+name, ioe);
        }
    }

    /**
     * New data is always written to the target only, so the source only ever shrinks.
     */
    public void save(String md5, InputStream data, IProgressMonitor monitor) throws IOException {
        target.save(md5, data, monitor);
    }

    public void save(String md5, ISaveObjectCallback callback) throws IOException {
        target.save(md5, callback);
    }

    public void saveAuxiliary(String md5, String name, InputStream data, IProgressMonitor monitor) throws IOException {
        target.saveAuxiliary(md5, name, data, monitor);
    }

    public void saveAuxiliary(String md5, String name, ISaveObjectCallback callback) throws IOException {
        target.saveAuxiliary(md5, name, callback);
    }

    /**
     * Passes each hash through unchanged and records whether the wrapped visitor asked to stop.
     */
    private static class VisitorWrapper implements ILargeObjectVisitor {
        private boolean stopped = false;
        private final ILargeObjectVisitor visitor;

        public VisitorWrapper(ILargeObjectVisitor visitor) {
            this.visitor = visitor;
        }

        public boolean visit(String md5) throws IOException {
            if (visitor.visit(md5)) return true;
            stopped = true;
            return false;
        }

        public boolean wasStopped() {
            return stopped;
        }
    }

    /**
     * Used for failed moves and failed existence checks, which are logged rather than propagated.
     */
    private static final Log log = LogFactory.getLog(OnDemandUpgradeLargeContentStore.class);
}
