/*
 * Client configuration for CMVC. The constructor fails early unless both the Track and File
 * executables can be found. The getters read family, release and executable paths from the
 * CmvcSystem singleton when first needed and cache them in fields. getServerConfiguration chooses
 * a release and stores it, so later getReleaseName and getVersion calls use it. getTrack runs a
 * Track view command through CommandLine and wraps the parsed record. The local checkout, modified
 * files and changelist lookups return null.
 */
package com.welvitro.scm.impl.cmvc;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.common.ScmConnectionParameters;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class CmvcClientConfiguration implements IScmClientConfiguration {
    /**
     * Both lookups cache the paths they find, so these checks also fill trackExe and fileExe for
     * later commands.
     */
    CmvcClientConfiguration() throws ScmConfigurationException {
        if (StringUtils.isEmpty(getTrackExe()))
            throw new ScmConfigurationException("cannot find CMVC Track executable");
        if (StringUtils.isEmpty(getFileExe()))
            throw new ScmConfigurationException("cannot find CMVC File executable");
    }

    public CmvcSystem getScmSystem() {
        return CmvcSystem.INSTANCE;
    }

    /**
     * Example: family "fam" and release "1.0" give "Family=fam Release=1.0"; with a release only,
     * the result is "Release=1.0" with no leading space; with neither, it is "".
     */
    public String getDisplayableConfiguration() {
        StringBuffer s = new StringBuffer();
        if (StringUtils.isNotEmpty(getFamilyName()))
            s.append("Family=").append(getFamilyName());
        if (StringUtils.isNotEmpty(getReleaseName())) {
            if (s.length() > 0)
                s.append(' ');
            s.append("Release=").append(getReleaseName());
        }
        return s.toString();
    }

    public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout,
                                                           IScmVersion revision, IScmChangelist atomicChange) throws ScmConfigurationException {
        // The release is taken from the revision first, then from the checkout's base version, and
        // last from the configured release name.
        String release;
        if (revision instanceof CmvcScmVersion)
            release = ((CmvcScmVersion)revision).getRelease();
        else if (checkout instanceof CmvcLocalCheckout) {
            try {
                // A NullProgressMonitor is used because no monitor is passed in; a base version
                // that is not a CmvcScmVersion throws ClassCastException.
                CmvcScmVersion version = (CmvcScmVersion)((CmvcLocalCheckout)checkout).getBaseVersion(new NullProgressMonitor());
                release = version.getRelease();
            }
            catch (ScmCommunicationException e) {
                throw new ScmConfigurationException(e.getMessage());
            }
        }
        else
            release = getReleaseName();
        if (StringUtils.isEmpty(release))
            throw new ScmConfigurationException("no CMVC release name available");
        // The chosen release overwrites the cached one, so every later call that reads the release
        // name uses it.
        setReleaseName(release);
        return new ScmConnectionParameters(StringUtils.defaultString(getFamilyName()), release);
    }

    public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException {
        // The monitor is unused; only the system configuration is logged, at debug level.
        LOG.debug(getScmSystem().getConfiguration());
    }

    /**
     * Returns null, so callers must check for null before using the result.
     */
    public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor)
            throws ScmCommunicationException {
        return null;
    }

    public CmvcScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException {
        // Elements 0 and 1 of versionSpec are passed in that order, together with the current
        // release name.
        return new CmvcScmVersion(this, getReleaseName(), versionSpec.get(0), versionSpec.get(1));
    }

    public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor)
            throws ScmCommunicationException {
        return null;
    }

    public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException {
        // We don't have changelists
        return null;
    }

    public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException {
        // We don't have changelists
        return null;
    }

    public CmvcTrack getTrack(String defectName, String releaseName,
                              IProgressMonitor monitor) throws ScmCommunicationException {
        // executeCommandLine runs the command and feeds its stdout to processStdout;
        // command.getTrack then throws if the parsed track lacks a name or a release.
        CmvcCommandTrackView command = new CmvcCommandTrackView(this, defectName, releaseName);
        CommandLine.executeCommandLine(command, monitor);
        return new CmvcTrack(this, command.getTrack());
    }

    public String getUserName() {
        // The "become" user takes precedence; when it is null or empty, the operating system user
        // name is used.
        return StringUtils.defaultIfEmpty(getScmSystem().getBecome(), SystemUtils.USER_NAME);
    }

    public String getFamilyName() {
        // null means the value has not been read yet; if CmvcSystem returns null, it is read again
        // on every call.
        if (familyName == null)
            familyName = getScmSystem().getFamily();
        return familyName;
    }

    public String getReleaseName() {
        if (releaseName == null)
            releaseName = getScmSystem().getRelease();
        return releaseName;
    }

    private void setReleaseName(String releaseName) {
        this.releaseName = releaseName;
    }

    final String getTrackExe() {
        // If findCmvcExe returns null, the field stays null and the search is repeated on the next
        // call.
        if (trackExe == null) {
            File file = getScmSystem().findCmvcExe("Track");
            if (file != null)
                trackExe = file.getPath();
        }
        return trackExe;
    }

    final String getFileExe() {
        if (fileExe == null) {
            File file = getScmSystem().findCmvcExe("File");
            if (file != null)
                fileExe = file.getPath();
        }
        return fileExe;
    }

    private static final Log LOG = LogFactory.getLog(CmvcClientConfiguration.class);
    private String familyName = null;
    private String releaseName = null;
    private String trackExe = null;
    private String fileExe = null;
}
