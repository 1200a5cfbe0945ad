/*
 * Builds review content from the commits a git branch has that its upstream lacks. execute wraps
 * the review in a reference and passes it to doExecute. doExecute first obtains the git
 * configuration, which resolveBranchAndUpstream reads, and then settles the branch and upstream,
 * falling back to the ambient branch and its configured upstream. It then finds their merge base
 * and gives the range from that base to the branch to CommandAddGitDiffs, which does the upload.
 * Progress is split 10/10/80 across these stages.
 */
package com.welvitro.ccollab.client.commands.diffs;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.admin.review.AbstractCreateReviewCommand;
import com.welvitro.ccollab.client.commands.argrefs.IReviewRef;
import com.welvitro.ccollab.client.commands.argrefs.ReviewRefByObject;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.scm.impl.git.GitClientConfiguration;
import com.welvitro.scm.impl.git.GitSystem;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Reviews the commits on a branch that its upstream lacks. It runs CommandAddGitDiffs over the
 * range from the merge base to the branch, through the legacy API, the one form that command has.
 */
public class CommandGitAddBranch extends AbstractCreateReviewCommand {
    
    public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandGitAddBranch.class,
            "gitaddbranch", "adds commits in upstream..branch") {
        
        @Override
        public boolean isUndocumented() {
            return true;
        }
        
    };
    
    /**
     * The ordering values place branch before upstream among the positional arguments. Both are
     * optional, and a null value means the repository decides.
     */
    @ValidateBean.Ordering(2)
    @ValidateBean.Optional
    @Command.Argument
    public void setBranch(String branch) { userBranch = branch; }  
    public String getBranch() { return userBranch; }
    private String userBranch = null;
    
    @ValidateBean.Ordering(3)
    @ValidateBean.Optional
    @Command.Argument
    public void setUpstream(String upstream) { userUpstream = upstream; }  
    public String getUpstream() { return userUpstream; }
    private String userUpstream = null;
        
    /**
     * Set at the start of doExecute. resolveBranchAndUpstream uses it, so it must run only after
     * that assignment.
     */
    private GitClientConfiguration gitClientConf = null;
    
    /**
     * Each repository lookup takes 10 ticks of mon. With no arguments and an ambient branch
     * "feature", the upstream configured for "feature" is looked up. Either element of the pair
     * may come back null.
     */
    private Pair<String /* branch */, String /* upstream */> resolveBranchAndUpstream(SubMonitor mon) throws ScmCommunicationException {        
        String branch = userBranch;
        if (branch == null) {
            branch = gitClientConf.ambientBranch(mon.newChild(10));
        }
        String upstream = userUpstream;
        // If an upstream is given but no branch can be found, the upstream is kept as given, and
        // doExecute then rejects the missing branch.
        if (branch != null && upstream == null) {
            upstream = gitClientConf.getUpstream(branch, mon.newChild(10));
        }
        return Pair.of(branch, upstream);
    }


    @Override
    protected void execute(Review review, IProgressMonitor monitor) throws CollabClientException {
        doExecute(new ReviewRefByObject(review), monitor);
    }

    private void doExecute(IReviewRef reviewRef, IProgressMonitor monitor) throws CollabClientException {
        SubMonitor submon = SubMonitor.convert(monitor, 100);

        gitClientConf = (GitClientConfiguration)requireScm(GitSystem.INSTANCE, submon.newChild(10));

        Pair<String /* branch */, String /* upstream */> extents = resolveBranchAndUpstream(submon.newChild(10));
        String branch = extents.getA();
        String upstream = extents.getB();
        // isBlank rejects null, empty and whitespace-only values. The branch is checked first, so
        // a missing branch is the error reported when both are missing.
        if (StringUtils.isBlank(branch)) {
            throw new CollabClientInvalidInputException("No branch specified and no ambient branch");
        }
        if (StringUtils.isBlank(upstream)) {
            throw new CollabClientInvalidInputException("No upstream specified and no default upstream");
        }

        // For branch "feature", upstream "main" and merge base "abc", the diff argument becomes
        // "abc..feature": the commits reachable from feature but not from abc.
        String root = gitClientConf.getMergeBase(branch, upstream);
        CommandAddGitDiffs cagd = new CommandAddGitDiffs(gitClientConf);
        String[] userDiffArgs = { root + ".." + branch };
        cagd.setUserDiffArgs(userDiffArgs);
        cagd.setUploadComment("changes from " + branch + " not yet merged into " + upstream + " (since " + root + ")");
        cagd.setReviewRef(reviewRef);
        // The nested command receives this command's engine, user, client and options, so it acts
        // on the same session, and it gets the remaining 80 ticks.
        cagd.validateAndExecute(getEngine(), getCurrentUser(), getClient(), getGlobalOptions(), getScmOptions(), submon.newChild(80));
        submon.done();
    }
    
}
