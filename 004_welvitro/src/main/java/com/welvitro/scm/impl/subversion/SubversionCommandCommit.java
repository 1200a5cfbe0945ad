/*
 * Commits one or more paths with "svn commit" and reads the new revision number from the client's
 * stdout. The message is written to a temporary file and passed with -F instead of being put on
 * the command line.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.IScmCommandLineText;
import com.welvitro.util.NumberUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class SubversionCommandCommit extends SubversionCommandWithTarget implements IScmCommandLineText {
    public SubversionCommandCommit(File svnExe, String username, String password, String clientCertPass, File file,
            boolean recursive, String comment) {
        super(svnExe, username, password, clientCertPass, file);
        // A null comment becomes an empty message.
        this.comment = StringUtils.defaultString(comment);
        this.recursive = recursive;
    }

    public SubversionCommandCommit(File svnExe, String username, String password, String clientCertPass,
            Iterable<File> files, boolean recursive, String comment) {
        super(svnExe, username, password, clientCertPass, files);
        this.comment = StringUtils.defaultString(comment);
        this.recursive = recursive;
    }

    @Override
    public List<String> getArgs() {
        List<String> args = new ArrayList<String>();
        args.addAll(getOptions());
        args.addAll(getArgumentsMaybeInTempFile(Arrays.asList(target), null, "--targets"));
        return args;
    }

    @Override
    public List<String> getOptions() {
        List<String> options = new ArrayList<String>();
        options.add("commit");
        appendLoginCredentials(options);
        options.add("--non-interactive");
        if (!recursive)
            options.add("--non-recursive");
        options.add("-F");
        // The temporary file holds the message text, so multi-line text or quotes need no
        // command-line escaping.
        options.add(putStringInTempFile(comment).getAbsolutePath());
        return options;
    }

    /**
     * Scans every line, so if several lines match, the last one sets the revision.
     */
    public void processStdout(String[] stdout, IProgressMonitor monitor) throws ScmCommunicationException {
        for (String line : stdout) {
            if (line.startsWith(REVISION_PREFIX)) {
                // The last character, the trailing period, is cut off: "Committed revision 1234."
                // gives "1234" and then 1234. If no line matches, revision stays -1.
                String revStr = line.substring(REVISION_PREFIX.length(), line.length() - 1);
                revision = NumberUtils.parseInteger(revStr, 0);
                ScmUtils.getLog().debug("svn committed revision " + revision);
            }
        }
    }

    public int getRevision() {
        return revision;
    }

    private final String comment;
    private final boolean recursive;
    private int revision = -1;

    private static final String REVISION_PREFIX = "Committed revision ";
}
