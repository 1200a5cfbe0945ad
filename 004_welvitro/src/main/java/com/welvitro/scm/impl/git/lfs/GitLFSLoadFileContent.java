/*
 * Runs an LFS fetch from origin for one branch and commit. GitLFS runs it when a needed object is
 * missing from the local LFS store and then searches that store again. The command is used only
 * for its effect, so result always returns null and no output is parsed.
 */
package com.welvitro.scm.impl.git.lfs;

import com.google.common.collect.ImmutableList;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.impl.git.GitStreamCmdExtended;

import java.util.List;

/*
 * git lfs fetch origin <branch> <commit>
 */
public class GitLFSLoadFileContent extends GitStreamCmdExtended<Void> implements IScmStreamCmd<Void> {

    private String commitHash;
    private String branchName;

    public GitLFSLoadFileContent(String branchName, String commitHash) {
        this.branchName = branchName;
        this.commitHash = commitHash;
    }

    /**
     * Gets the command-line to execute.
     */
    @Override
    public List<String> getCommand() {
        return ImmutableList.<String>builder().
                add(getGitKeyword(), "lfs", "fetch", "origin", branchName, commitHash).build();
    }

    /**
     * The fetch command produces no result.
     */
    @Override
    public Void result() throws ScmCommunicationException {
        return null;
    }
} //GitLFSLoadFileContent
