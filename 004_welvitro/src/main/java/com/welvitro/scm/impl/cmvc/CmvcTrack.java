/*
 * Presents a parsed track as a changelist that is also its own commit info, with author, date and
 * comment taken from the track's userLogin, addDate and abstract. loadChanges turns the track's
 * change records into one multi-version change per server path. The deprecated getParts instead
 * resolves one CmvcScmVersion per path through the file history, and getLocalCheckouts maps those
 * onto a local root. Tracks are identified by name plus release for ordering, equality and
 * hashing.
 */
package com.welvitro.scm.impl.cmvc;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmMultiVersionChange;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.SmartBearUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CmvcTrack extends ScmMultiVersionChange implements IScmChangelist, IScmCommitInfo {
    private final CmvcClientConfiguration clientConfig;
    private final CmvcTrackInternal track;

    public CmvcTrack(CmvcClientConfiguration clientConfig, CmvcTrackInternal track) {
        this.clientConfig = clientConfig;
        this.track = track;
    }

    public CmvcClientConfiguration getClientConfiguration() {
        return clientConfig;
    }

    /**
     * The track name serves as the changelist id.
     */
    public String getId() {
        return track.getName();
    }

    public boolean isPending() {
        return false;
    }

    public void checkAccessPermission(String user, IProgressMonitor monitor) throws ScmAccessControlException {
        ScmUtils.verifyChangelistAuthor(this, user);
    }

    public IScmCommitInfo getCommitInfo() {
        return this;
    }

    public IScmCommitInfo.State getState() {
        return IScmCommitInfo.State.CONTROLLED;
    }

    public String getAuthor() {
        return track.getOwner();
    }

    public Date getDate() {
        return track.getCreatedDate();
    }

    public String getComment() {
        return track.getAbstract();
    }

    public String getAtomicTransactionId() {
        return null;
    }

    /**
     * For id 1234 and abstract "Add logging" this gives "Defect 1234: Add logging".
     */
    public String getReviewTitle() {
        return "Defect " + getId() + ": " + getComment();
    }

    @Override
    protected List<ScmMultiVersionChange.ScmMultiVersionChangeSpec> loadChanges(IProgressMonitor monitor)
            throws ScmCommunicationException
    {
        monitor.beginTask("Querying track parts", 1);

        CmvcOutput.ChangeInfo[] changeInfo = track.getChanges();
        // Groups versions by server path in record order, so the first and last entries are the
        // first and last versions listed for that file.
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        for (CmvcOutput.ChangeInfo ci : changeInfo) {
            List<String> versions = map.get(ci.serverPath);
            if (versions == null) {
                versions = new ArrayList<String>();
                map.put(ci.serverPath, versions);
            }

            versions.add(ci.version);
        }

        List<ScmMultiVersionChange.ScmMultiVersionChangeSpec> changes = new ArrayList<ScmMultiVersionChange.ScmMultiVersionChangeSpec>();

        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            String serverPath = entry.getKey();
            List<String> versions = entry.getValue();

            // Passes the last listed version, then the first; records a.c 1.2, a.c 1.3 and a.c 1.4
            // give a spec of (a.c, 1.4, 1.2). A file listed once gets the same version twice. The
            // order of specs follows HashMap iteration, not record order.
            changes.add(new ScmMultiVersionChange.ScmMultiVersionChangeSpec(serverPath, versions.get(versions.size() - 1), versions
                    .get(0)));
        }

        monitor.worked(1);
        monitor.done();

        return changes;
    }

    @Deprecated
    public List<CmvcScmVersion> getParts(IProgressMonitor monitor) throws ScmCommunicationException {
        CmvcOutput.ChangeInfo[] changeInfo = track.getChanges();
        // put overwrites, so a path that is listed several times keeps only its last listed
        // version.
        Map<String, String> map = new HashMap<String, String>(changeInfo.length);
        for (CmvcOutput.ChangeInfo ci : changeInfo) {
            map.put(ci.serverPath, ci.version);
        }

        monitor.beginTask("Loading versions in track", map.size());

        List<CmvcScmVersion> versions = new ArrayList<CmvcScmVersion>(map.size());

        for (Map.Entry<String, String> entry : map.entrySet()) {
            String relativePath = entry.getKey();
            String versionName = entry.getValue();

            CmvcScmVersion version = new CmvcScmVersion(clientConfig, getRelease(), relativePath, versionName);
            // getHistory(1) returns the length-one history slice starting at versionName, and the
            // result of getFirstObject replaces the bare version; getHistory throws if the version
            // is absent.
            version = (CmvcScmVersion) SmartBearUtils.getFirstObject(version.getHistory(1, new SubProgressMonitor(monitor, 1)));

            if (version == null)
            {
                throw new ScmCommunicationException( "Error loading history for " + relativePath );
            }

            // The track abstract becomes the commit comment of each part.
            version.setComment( track.getAbstract() );

            versions.add(version);
        }

        monitor.done();

        return versions;
    }

    public List<CmvcLocalCheckout> getLocalCheckouts(String rootPath, IProgressMonitor monitor)
            throws ScmCommunicationException {
        List<CmvcScmVersion> versions = getParts(monitor);
        List<CmvcLocalCheckout> checkouts = new ArrayList<CmvcLocalCheckout>(versions.size());

        for (CmvcScmVersion version : versions) {
            checkouts.add(CmvcLocalCheckout.fromRootPath(clientConfig, rootPath, version));
        }

        return checkouts;
    }

    public String getRelease() {
        return track.getReleaseName();
    }

    /**
     * Orders by track name, then by release; the argument is cast to CmvcTrack, so any other type
     * throws ClassCastException.
     */
    public int compareTo(Object o) {
        int cmp = getId().compareTo(((CmvcTrack) o).getId());
        if (cmp == 0) {
            cmp = getRelease().compareTo(((CmvcTrack) o).getRelease());
        }
        return cmp;
    }

    /**
     * Equality agrees with compareTo and hashCode, which use the same two fields.
     */
    public boolean equals(Object obj) {
        return obj instanceof CmvcTrack ? compareTo(obj) == 0 : false;
    }

    public int hashCode() {
        return new HashCodeBuilder(3, 5).append(getId()).append(getRelease()).toHashCode();
    }

    public List<String> getChangelistLog() {
        return Collections.EMPTY_LIST;
    }
}
