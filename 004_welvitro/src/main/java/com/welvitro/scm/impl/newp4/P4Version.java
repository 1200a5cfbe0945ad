/*
 * Represents one revision of a depot file, named by a depot path and a version spec such as "#3"
 * or "@123". It keeps the connection, fstat record and client configuration it needs to load more.
 * Changelist and commit info are built in the constructor when a change is supplied. Otherwise
 * they are loaded on the first getCommitInfo or getHistory call and cached in fields. getHistory
 * walks backwards by asking P4Utils for the base version and recursing into it, and getContent
 * streams the file through the connection's print.
 */
package com.welvitro.scm.impl.newp4;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.func.UnsafeLambda;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmCommitInfoSimple;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.newp4.P4ChangeDescription.P4ChangeInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * A P4 version
 */
public final class P4Version implements IScmVersion {
    // so that we can get contents
    private IP4Conn conn;

    // so that we can get the type
    private P4Fstat fstat;

    // this is so that we can respond to getClientConfiguration
    private P4ClientConf conf;

    // this is so we can implement getFullyQualifiedVersion
    private String depotPath;

    // this is so we can implement getVersion
    private String versionSpec;

    /**
     * Cached commit info; it stays null until it is set by the constructor or by getCommitInfo.
     */
    private IScmCommitInfo info;

    /**
     * Changelist info shared by getCommitInfo and getHistory, so whichever runs first fills it for
     * the other.
     */
    private P4ChangeInfo change;

    /**
     * The state is worked out with the head action preferred, and may query the server when the
     * file is being deleted, so construction itself can throw ScmCommunicationException.
     */
    public P4Version(IP4Conn conn, P4Fstat fstat, P4ClientConf conf,
        P4ChangeInfo change,
        String depotPath,
        String versionSpec) throws ScmCommunicationException {
        this.conn = conn;
        this.fstat = fstat;
        this.conf = conf;
        this.depotPath = depotPath;
        this.versionSpec = versionSpec;
        if (change != null) {
            this.change = change;
            this.info = createCommitInfo(change.change, change.user,
                    change.desc, change.time, P4Utils.getState(conf, conn,
                        change.change, change.client, fstat, P4Utils.ActionToCheck.PREFER_HEAD_ACTION));
        }
    }

    private IScmCommitInfo createCommitInfo(String changeId, String author, 
    		String comment, Date date, IScmCommitInfo.State state) {
    	
    	ScmCommitInfoSimple ci = new ScmCommitInfoSimple();
    	ci.setAtomicTransactionId(changeId);
    	ci.setAuthor(author);
    	ci.setComment(comment);
    	ci.setDate(date);
    	ci.setState(state);
    	
    	return ci;
    }

    @Override
    public IScmClientConfiguration getClientConfiguration() {
        return conf;
    }

    @Override
    public String getDepotPath() {
        return depotPath;
    }

    @Override
    public String getVersion() {
        return versionSpec;
    }

    @Override
    public String getFullyQualifiedVersion() {
        // For example, "//depot/a.c" plus "#4" gives "//depot/a.c#4".
        return depotPath + versionSpec;
    }

    @Override
    public File getLocalPath() {
        return null;
    }

    @Override
    public boolean isLocalVersion() {
        return false;
    }

    @Override
    public IScmCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException {
        if(info == null) {
            // A file opened in a numbered changelist uses that changelist. The default changelist,
            // or no open change, falls back to the head change; for example, "default" leads to
            // headChange.
            String change = fstat.change != null && !"default".equals(fstat.change) ? fstat.change : fstat.headChange;
            P4ChangeInfo i = conn.getChangelistInfo(change);
            info = createCommitInfo(i.change, i.user, i.desc, i.time, P4Utils.getState(conf, conn, i.change, i.client, fstat, P4Utils.ActionToCheck.PREFER_HEAD_ACTION));
            this.change = i;
        }
        return info;
    }

    @Override
    public byte[] getContent(final int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The opened file type takes precedence over the head type.
        String typeToCheck = fstat.type == null ? fstat.headType : fstat.type;
        // On non-Windows systems a symlink's content is only its first line, the link target,
        // re-encoded as UTF-8. Every other case copies the raw stream with maxContentSize as the
        // limit.
        if(!SystemUtils.IS_OS_WINDOWS && "symlink".equals(typeToCheck)) {
            conn.print(depotPath, versionSpec, new UnsafeLambda<Void, InputStream, IOException>() {
                @Override
                public Void f(InputStream arg) throws IOException {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(arg, "UTF-8"));
                    String target = reader.readLine();
                    Writer writer = new OutputStreamWriter(bytes, "UTF-8");
                    if(target != null) {
                        writer.write(target);
                    }
                    // OutputStreamWriter buffers internally, so without this flush the target
                    // would never reach the byte array.
                    writer.flush();
                    return null;
                }
            });
        } else {
            conn.print(depotPath, versionSpec, new UnsafeLambda<Void, InputStream, IOException>() {
                @Override
                public Void f(InputStream arg) throws IOException {
                    ScmUtils.copy(arg, bytes, maxContentSize);
                    return null;
                }
            });
        }
        return bytes.toByteArray();
    }

    @Override
    public List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor) throws ScmCommunicationException {
        // Progress is split into 20 units for loading the changelist, 20 for finding the base and
        // 60 for the recursion. setWorkRemaining(80) keeps these totals right when the changelist
        // info was already cached.
        SubMonitor sub = SubMonitor.convert(monitor, "Loading revision history", 100);
        List<IScmVersion> revisions = Lists.newArrayList();
        P4ChangeInfo info = change;
        if(info == null) {
            String changeId = fstat.change != null && !"default".equals(fstat.change) ? fstat.change : fstat.headChange;
            info = conf.getChangelistInfo(changeId, sub.newChild(20));
            change = info;
        }
        sub.setWorkRemaining(80);
        revisions.add(this);
        // numVersions counts this revision: 1 returns only this one, and 3 returns this one plus
        // up to two earlier ones from the recursion. Zero or a negative value never reaches 0
        // here, so the walk continues until no base version is found.
        if (--numVersions == 0) {
            sub.done();
            return revisions;
        }

        // Prefers the open action, unlike the commit state, so a pending change is traced by what
        // is being done to the file.
        P4Version baseVersion = P4Utils.getBaseVersion(conf, conn, info.change, info.client, fstat, info.isPending(), P4Utils.ActionToCheck.PREFER_OPEN_ACTION, versionSpec, sub.newChild(20));
        if(baseVersion != null) {
            revisions.addAll(baseVersion.getHistory(numVersions, sub.newChild(60)));
        }
        sub.done();
        return revisions;
    }
}
