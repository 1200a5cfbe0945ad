/*
 * Runs the Track executable to view one defect's track in a release with long output, and parses
 * stdout into a CmvcTrackInternal. getTrack must be called after execution, because track is set
 * only in processStdout.
 */
package com.welvitro.scm.impl.cmvc;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class CmvcCommandTrackView extends CmvcCommandBase implements IScmCommandLineText {
    public CmvcCommandTrackView(CmvcClientConfiguration clientConfig, String defectName, String releaseName) {
        super(clientConfig, clientConfig.getTrackExe());
        super.addArgs(Arrays.asList("-view", "-defect", defectName, "-release",
                releaseName, "-long"));
    }

    public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException {
        track = CmvcOutput.parseTrackCommand(stdout);
    }

    /**
     * The name is checked first, then the release; either one being empty throws
     * ScmCommunicationException instead of returning a partial track.
     */
    public CmvcTrackInternal getTrack() throws ScmCommunicationException {
        if (StringUtils.isEmpty(track.getName()))
            throw new ScmCommunicationException("Track not found");
        if (StringUtils.isEmpty(track.getReleaseName()))
            throw new ScmCommunicationException("No release in track");
        return track;
    }

    private CmvcTrackInternal track;
}
