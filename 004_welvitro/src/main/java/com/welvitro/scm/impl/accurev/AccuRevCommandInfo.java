package com.welvitro.scm.impl.accurev;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmTextCmd;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.TypedInputStreamUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Implementation of AccuRev 'accurev info' command.
 */
public class AccuRevCommandInfo extends AccuRevCommand<Map<String,String>> implements IScmTextCmd<Map<String, String>> {

    public static final String KEY_PRINCIPAL = "principal";
    public static final String KEY_CLIENT_VERSION = "client_ver";
    public static final String KEY_SERVER_VERSION = "server_ver";
    public static final String KEY_SERVER_NAME = "server name";
    public static final String KEY_DEPOT = "depot";
    public static final String KEY_WORKSPACE = "workspace/ref";
    public static final String KEY_TOP = "top";


    /**
     * The working directory is the parent when workspaceFile is a file, the directory itself when
     * it is a directory, and null when workspaceFile is null or does not exist.
     */
    public AccuRevCommandInfo(File accurevExe, File workspaceFile) throws ScmCommunicationException {
        super(accurevExe);

        if (workspaceFile != null && workspaceFile.exists()) {
            // For non-existing files we just don't set the working dir
            if (workspaceFile.isFile()) {
                workingDirectory = workspaceFile.getParentFile();
            } else {
                workingDirectory = workspaceFile;
            }
        } else {
            workingDirectory = null;
        }
    }

    @Override
    public Map<String, String> result() {
        return properties;
    }

    /**
     * Retrieves the current workspace path.
     *
     * @return the current workspace path
     */
    public File getWorkingDirectory() {
        return workingDirectory;
    }

    /**
     * Retrieves the configuration requirement for the command. The command needs neither depot nor workspace set.
     */
    protected ConfigRequirement getConfigRequirement() {
        return ConfigRequirement.None;
    }

    /**
     * Checks if the provided string is an AccuRev "not logged in" response
     *
     * @param principal a string returned by the accurev info command claiming current principal
     * @return {@code true} if the specified string means the user isn't logged into AccuRev,
     * {@code false} otherwise
     */
    public static boolean isUserNotLoggedIn(String principal) {
        if (StringUtils.isEmpty(principal)) {
            return true;
        }

        // find() rather than matches(), so the phrase may appear anywhere in the text, in any
        // case. A null or empty principal also counts as not logged in.
        return PATTERN_NOT_LOGGED_IN.matcher(principal).find();
    }

    /**
     * Retrieves the command to execute, along with the arguments, as a list of strings
     */
    public List<String> getCommand() {
        return Arrays.asList(getExe(), "info", "-v");
    }

    /**
     * Parses the 'accurev info' STDOUT stream
     */
    public void handleStdOut(ITypedInputStream<String> stdoutStream) throws IOException, ScmCommunicationException {
        List<String> stdout = TypedInputStreamUtils.readAll(stdoutStream);

        // One matcher is reused for every line through reset(), so no new matcher is made per
        // line.
        Matcher matcher = PATTERN_INFO_LINE.matcher("");
        for (String line : stdout) {
            matcher.reset(line);
            if (matcher.matches()) {
                // Keys are lowercased so callers can look them up with the lowercase KEY_
                // constants. A repeated key overwrites the earlier value, and lines without a
                // colon are skipped. Example: "Server name:  host1" gives "server name" ->
                // "host1".
                properties.put(matcher.group(1).toLowerCase(), matcher.group(2));
            }
        }
    }

    /**
     * Overrides the default stderr handler to ignore workspace-related errors
     */
    @Override
    protected void handleStderr(List<String> stderr) throws ScmCommunicationException {
        // When no workspace is associated with the directory,
        // accurev info writes out something like:
        // accurev.exe info -v
        // This directory is not in a directory associated with a workspace and stream.
        if (stderr.size() == 1 && PATTERN_NOT_IN_WORKSPACE.matcher(stderr.get(0)).find()) {
            // Only a single stderr line with this phrase is ignored. Any other output, including
            // this phrase plus more lines, still goes to the default handler.
            return;
        }

        super.handleStderr(stderr);
    }


    private final Map<String, String> properties = new HashMap<String, String>();
    private final File workingDirectory;

    /**
     * The key ends at the first colon and whitespace after it is dropped, so values that contain
     * colons, such as paths, are kept whole.
     */
    private static final Pattern PATTERN_INFO_LINE = Pattern.compile("([^:]+):\\s*(.*)");
    private static final Pattern PATTERN_NOT_IN_WORKSPACE = Pattern.compile("not in a directory associated with a workspace", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_NOT_LOGGED_IN = Pattern.compile("not logged in", Pattern.CASE_INSENSITIVE);

}
