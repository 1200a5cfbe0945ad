/*
 * Runs an LFS listing of tracked files across all refs and keeps its raw text output. handleStdOut
 * reads the whole of stdout as UTF-8 into cmdResults, replacing any earlier value. result always
 * reports TRUE, so callers read the listing through getLfsFileList, which stays null until stdout
 * has been handled.
 */
package com.welvitro.scm.impl.git.lfs;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.io.CharStreams;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.impl.git.GitStreamCmdExtended;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/*
* git lfs ls-files --all -n
*/
public class GitLFSVerifyFileCmd extends GitStreamCmdExtended<Boolean> implements IScmStreamCmd<Boolean> {

    private String cmdResults;

    @Override
    public List<String> getCommand() {
        return ImmutableList.<String>builder().
                add(getGitKeyword(), "lfs", "ls-files", "--all", "-n").build();
    }

    @Override
    public void handleStdOut(InputStream stdout) throws IOException, ScmCommunicationException {
        // The entire output is buffered in memory as one string before result or getLfsFileList
        // can see it.
        cmdResults = CharStreams.toString(new InputStreamReader(stdout, Charsets.UTF_8));
    }

    /**
     * Always returns true; the file list is available from getLfsFileList().
     */
    @Override
    public Boolean result() throws ScmCommunicationException {
        return Boolean.TRUE;
    }

    public String getLfsFileList() {
        return cmdResults;
    }
} //GitLFSVerifyFileCmd
