/*
 * Base configuration for pull-request remote systems. It declares abstract accessors for
 * repository, branch, ignored branches and token, and holds the reopen-review and
 * wait-for-signature options. Setters for subclass-specific values are no-op hooks here. The
 * fluent methods call those hooks and return this, so a subclass gets chaining by overriding the
 * hooks it stores. ValidateBean annotations on the setters supply the label, ordering and
 * server-side affinity of each option.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.datamodel.remotesystem.service.caching.CachedRemoteSystemConfig;

import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract public class PrRemoteSystemConfig extends RemoteSystemConfig implements CachedRemoteSystemConfig{

	public final static Log LOG = LogFactory.getLog(PrRemoteSystemConfig.class);

	/**
	 * These strings are user-facing help text containing HTML markup.
	 */
	public static final String TRACKED_BRANCHES_DESCRIPTION = "Comma-separated list of branches.<br><a href=\"https://docs.oracle.com/javase/8/docs/api/java/util/regex/Pattern.html#sum\" target=_blank>Java-style</a> " +
																	"regular expression can be used. Use ' * ' to track all branches.<br>" +
																	"If left empty, only default branch will be tracked.";
	public static final String IGNORED_BRANCHES_DESCRIPTION = "Comma-separated list of branches for which pushes should be ignored.<br><a href=\"https://docs.oracle.com/javase/8/docs/api/java/util/regex/Pattern.html#sum\" target=_blank>Java-style</a> regular expression can be used. Use ' * ' to ignore all branches.";

	abstract public String getRepoURI();
	
	abstract public String getBranch();
	
	abstract public String getBranchToIgnorePushes();

	abstract public String getApiToken();

	/**
	 * Defaults to false; subclasses override this to enable group syncing.
	 */
	public Boolean isSyncGroups() {
		return false;
	}

	/**
	 * JsonIgnore keeps the repository name out of JSON serialization.
	 */
	@JsonIgnore
	public String getRepoName() {
		return "";
	}

	public Boolean isAssignReviewers() {
		return false;
	}
	
	/**
	 * Ordering 100 places this option before the signature option at 101.
	 */
	@ValidateBean.Optional
	@ValidateBean.Label("Reopen a review when")
	@ValidateBean.Ordering(100)
	@ValidateBean.ClientAffinity(includes=ValidateBean.ClientAffinity.Client.SERVER)
	public void setReopenReview(final ReopenReview reopenBy){
		this.reopenReview = reopenBy;
	}

    /**
     * Defaults to TRUE, so merging waits for signing unless this is turned off.
     */
    private Boolean waitForSignBeforeMerge=Boolean.TRUE;

	@ValidateBean.Optional
	@ValidateBean.Label("Wait for signature (if enabled) before merge")
	@ValidateBean.Ordering(101)
	@ValidateBean.ClientAffinity(includes=ValidateBean.ClientAffinity.Client.SERVER)
	@ValidateBean.Description("Merge pull request automatically on SIGNED status, not on status COMPLETE")
	public void setWaitForSignBeforeMerge(final Boolean waitForSignBeforeMerge){
    	this.waitForSignBeforeMerge = waitForSignBeforeMerge;
    }

    public Boolean getWaitForSignBeforeMerge() {
        return waitForSignBeforeMerge;
    }

	/**
	 * Stays null until set; null means that no event reopens a review.
	 */
	private ReopenReview reopenReview;

    /**
     * Get value of reopenBy option
	 *
     * @see ReopenReview
     * @return the configured review reopening option.
     */
    public ReopenReview getReopenReview(){
		return reopenReview;
	}

    /**
     * Returns {@code true} if review reopening triggered if given event occurs.
     * Returns {@code false} otherwise.
     * @param reopenEvent - event that triggers reopen
     * @return boolean.
     */
	public Boolean reopenBy(ReviewReopenTrigger reopenEvent){
		// Returns false when no reopen option is configured, which avoids a null dereference.
		return (reopenReview != null) && reopenReview.reopenBy(reopenEvent);
	}

	/**
	 * Return event set that triggers review reopening.
	 *
     * @return set of open trigger.
     */
    public Set<ReviewReopenTrigger> reopenBy(){
		// The configured triggers are intersected in place with reopenReviewSet, so only triggers
		// the subclass supports are returned. For example, configured {X, Y} with supported {X}
		// gives {X}.
		final Set<ReviewReopenTrigger> reopenTriggerSet = (reopenReview == null) ? EnumSet.noneOf(ReviewReopenTrigger.class) : reopenReview.reopenBy();
		reopenTriggerSet.retainAll(reopenReviewSet());
		return reopenTriggerSet;
	}

	/**
	 * Subclasses can override this set to support a different set of reopen triggers
	 */
	public Set<ReviewReopenTrigger> reopenReviewSet(){
		// By default every trigger is supported.
		return EnumSet.allOf(ReviewReopenTrigger.class);
	}

	/**
	 * These hooks do nothing here, so a builder call on a subclass that does not override the
	 * matching hook has no effect.
	 */
	protected void setRepoURI(String repo){};

	protected void setApiToken(String apiToken){};

	protected void setSecretToken(String secretToken){};

	protected void setBranch(String branch){};

	protected void setBranchToIgnorePushes(String branchToIgnorePushes){};

	protected void setAutoMergeFromString(String from){};

	protected void setAutoCloseFromString(String from){};

	protected void setUsername(String userName){};
	protected void setStatusCheckRequired(Boolean statusCheckRequired){};

	protected void setAutoCompleteWorkItems(Boolean closeWorkItems){};

	protected void setPassword(String password){};

	protected void setAssignReviewers(Boolean assignReviewers){};

	public PrRemoteSystemConfig repoURI(String repoUri){
		setRepoURI(repoUri);
		return this;
	}

	/**
	 * The token is passed to both the API-token hook and the password hook.
	 */
	public PrRemoteSystemConfig apiToken(String apiToken){
		setApiToken(apiToken);
		setPassword(apiToken);
		return this;
	}

	/**
	 * The name is passed to both the username hook and the user hook.
	 */
	public PrRemoteSystemConfig userName(String userName){
		setUsername(userName);
		setUser(userName);
		return this;
	}

	protected void setUser(String userName) {
	}

	public PrRemoteSystemConfig branch(String branch){
		setBranch(branch);
	return this;
	}

	public PrRemoteSystemConfig branchesToIgnore(String branchesToIgnore){
		setBranchToIgnorePushes(branchesToIgnore);
		return this;
	}

	public PrRemoteSystemConfig autoMerge(String autoMerge){
		// A null value skips the hook and leaves the previous setting unchanged; autoClose and
		// reopenReview behave the same way.
		if(autoMerge != null) {
			setAutoMergeFromString(autoMerge);
		}
		return this;
	}

	public PrRemoteSystemConfig autoClose(String autoClose){
		if(autoClose != null) {
			setAutoCloseFromString(autoClose);
		}
		return this;
	}

	public PrRemoteSystemConfig reopenReview(String reopenReview){
		if (reopenReview != null) {
			// The string is converted through ReopenReview.forValue before it is stored.
			setReopenReview(ReopenReview.forValue(reopenReview));
		}
		return this;
	}

	public PrRemoteSystemConfig waitForSignature(Boolean signature){
		// No null check is made, so passing null makes getWaitForSignBeforeMerge return null.
		setWaitForSignBeforeMerge(signature);
		return this;
	}

	public PrRemoteSystemConfig statusCheckRequired(Boolean statusCheck){
		setStatusCheckRequired(statusCheck);
		return this;
	}

	public PrRemoteSystemConfig closeWorkItems(Boolean autocompleteWorkItems){
		setAutoCompleteWorkItems(autocompleteWorkItems);
		return this;
	}

	public PrRemoteSystemConfig secretToken(String secretToken){
		setSecretToken(secretToken);
		return this;
	}

	public PrRemoteSystemConfig assignReviewers(Boolean assignReviewers){
		setAssignReviewers(assignReviewers);
		return this;
	}
}
