/*
 * Holds the settings for one Azure DevOps Git remote system and derives values from them that
 * other code reads. Each setter carries label, ordering, optional and max-length annotations. Most
 * setters store their value as given; the repository URI is normalised on entry. The getters feed
 * `validateMinimum`, the tracked-branch list and the work item URL builder, which all read the
 * same stored URI, token and branch fields.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.git;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.welvitro.beans.ValidateBean.AuthToken;
import com.welvitro.beans.ValidateBean.ClientAffinity;
import com.welvitro.beans.ValidateBean.ClientAffinity.Client;
import com.welvitro.beans.ValidateBean.Description;
import com.welvitro.beans.ValidateBean.Label;
import com.welvitro.beans.ValidateBean.MaxLength;
import com.welvitro.beans.ValidateBean.Optional;
import com.welvitro.beans.ValidateBean.Ordering;
import com.welvitro.ccollab.datamodel.remotesystem.PrRemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.ReviewReopenTrigger;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitAutoClose;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitAutoMerge;
import com.welvitro.ccollab.datamodel.remotesystem.azure.util.AzureGitUrlUtil;
import com.welvitro.ccollab.datamodel.remotesystem.azure.workitem.AzureConfig;
import com.welvitro.ccollab.datamodel.remotesystem.service.UsernameConfig;
import com.welvitro.ccollab.datamodel.remotesystem.service.statuscheck.StatusCheckRequiredConfig;
import com.welvitro.ccollab.datamodel.remotesystem.services.workitems.WorkItemPrConfig;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AzureGitConfig extends PrRemoteSystemConfig implements StatusCheckRequiredConfig, UsernameConfig, WorkItemPrConfig, AzureConfig {

	public static final Log log = LogFactory.getLog(AzureGitConfig.class);

	private String repoURI;
	@JsonProperty("userLogin")
	private String user;
	private String apiToken;
	private String branch;
	private String branchToIgnorePushes;
	private Boolean statusCheckRequired;
	private AzureGitAutoMerge autoMerge;
	private AzureGitAutoClose autoClose;

	@Override
	@Label("Azure DevOps repository URI")
	@Ordering(1)
	@ClientAffinity(includes = Client.SERVER)
	@Description("Azure DevOps repo clone URI, e.g. https://dev.azure.com/myorg/myproject/_git/myrepo or https://myorg.visualstudio.com/myproject/_git/myrepo")
	public void setRepoURI(String repo) {
		// Precondition: `repo` must not be null, since `endsWith` is called on it. Only one
		// trailing slash is removed.
		if (repo.endsWith("/")) {
			repo = repo.substring(0, repo.length() - 1);
		}
		repoURI = repo.trim().toLowerCase();
	}

	@Override
	public String getRepoURI() {
		// Returns null when no URI has been set. Otherwise it returns the stored value trimmed
		// again.
		return repoURI == null ? null : repoURI.trim();
	}

	@Override
	@Label("Username")
	@Ordering(2)
	@ClientAffinity(includes = Client.SERVER)
	@Description("User account to use for authentication.")
	public void setUser(String user) {
		this.user = user;
	}

	@Override
	public String getUser() {
		return user;
	}

	@Override
	@JsonIgnore
	public String getPassword() {
		return apiToken;
	}

	@AuthToken
	@Label("Personal access token")
	@Ordering(3)
	@ClientAffinity(includes = Client.SERVER)
	@Description("Your personal token to access Azure/Visual Studio resources.")
	@Override
	public void setApiToken(String apiToken) {
		this.apiToken = apiToken;
	}

	@Override
	public String getApiToken() {
		return apiToken;
	}

	@Optional
	@Label("Branches to track")
	@MaxLength(1000)
	@Ordering(4)
	@ClientAffinity(includes = Client.SERVER)
	@Override
	public void setBranch(String branch) {
		this.branch = branch;
	}

	@Override
	public String getBranch() {
		return branch;
	}

	@Optional
	@Label("Ignore pushes for branches")
	@MaxLength(1000)
	@Ordering(5)
	@ClientAffinity(includes = Client.SERVER)
	@Override
	public void setBranchToIgnorePushes(String branchToIgnorePushes) {
		this.branchToIgnorePushes = branchToIgnorePushes;
	}

	@Override
	public String getBranchToIgnorePushes() {
		return branchToIgnorePushes;
	}

	@Optional
	@Label("Require status check")
	@Ordering(6)
	@ClientAffinity(includes = Client.SERVER)
	@Description("Enforce status checks for the main branch and all tracked branches.")
	@Override
	public void setStatusCheckRequired(Boolean statusCheckRequired) {
		this.statusCheckRequired = statusCheckRequired;
	}

	@Override
	public Boolean isStatusCheckRequired() {
		return statusCheckRequired;
	}

	@Optional
	@Label("When review completed")
	@Ordering(7)
	@ClientAffinity(includes = Client.SERVER)
	@Description("Action on pull request when review is completed.")
	public void setAutoMerge(final AzureGitAutoMerge autoMerge) {
		this.autoMerge = autoMerge;
	}
	public AzureGitAutoMerge getAutoMerge() {
		return autoMerge;
	}

	@Optional
	@Label("When review canceled/deleted/rejected")
	@Ordering(8)
	@ClientAffinity(includes = Client.SERVER)
	@Description("Action on pull request when review is canceled / deleted / rejected.")
	public void setAutoClose(final AzureGitAutoClose autoClose) {
		this.autoClose = autoClose;
	}
	public AzureGitAutoClose getAutoClose() {
		return autoClose;
	}

	@Optional
	@Label("Auto close related work items")
	@Ordering(102)
	@ClientAffinity(includes = Client.SERVER)
	@Description("Automatically complete related work items when pull request is merged.")
	@Override
	public void setAutoCompleteWorkItems(final Boolean autoMerge) {
		// The parameter is named `autoMerge`, but it sets only the work-item auto-complete flag,
		// not the `autoMerge` field.
		this.autoCompleteWorkItems = autoMerge;
	}

	public Boolean getAutoCompleteWorkItems() {
		return autoCompleteWorkItems;
	}

	/**
	 * Defaults to `FALSE`, so a config that never calls the setter reports `false` rather than
	 * null.
	 */
	private Boolean autoCompleteWorkItems = Boolean.FALSE;

	@Optional
	@Label("Auto assign reviewers")
	@Ordering(103)
	@ClientAffinity(includes = Client.SERVER)
	@Description("Auto assign pull request reviewers when review is created")
	@Override
	public void setAssignReviewers(final Boolean assignReviewers) {
		this.assignReviewers = assignReviewers;
	}

	@Override
	public Boolean isAssignReviewers()
	{
		return this.assignReviewers;
	}

	/**
	 * Defaults to `FALSE`, like `autoCompleteWorkItems`.
	 */
	private Boolean assignReviewers = Boolean.FALSE;

	private String repoUuid;
	private String projectUuid;

	@Override
	public String getRepoUuid() {
		return repoUuid;
	}

	@Override
	@ClientAffinity(includes = Client.NOT_INCLUDED)
	public void setRepoUuid(final String repoUuid) {
		this.repoUuid = repoUuid;
	}

	@Override
	public String getProjectUuid() {
		return projectUuid;
	}

	@Override
	@ClientAffinity(includes = Client.NOT_INCLUDED)
	public void setProjectUuid(final String projectUuid) {
		this.projectUuid = projectUuid;
	}

	@Override
	protected void setAutoMergeFromString(final String autoMerge)
	{
		// Converts the text form through `AzureGitAutoMerge.forValue` and stores it through the
		// annotated setter.
		setAutoMerge(AzureGitAutoMerge.forValue(autoMerge));
	}

	@Override
	protected void setAutoCloseFromString(final String autoClose)
	{
		setAutoClose(AzureGitAutoClose.forValue(autoClose));
	}

	@Override
	@JsonIgnore
	public String getRepoUri() {
		return repoURI;
	}

	@Override
	@JsonIgnore
	public String validateMinimum() {
		// Every check runs, and each failing one overwrites `error`. A blank token therefore
		// replaces any URI message, and the result reflects only the last check that set a value.
		String error = "";
		if (StringUtils.isEmpty(getRepoURI())) {
			error = "Repository URI must not be blank";
		}
		if (StringUtils.isNotEmpty(getRepoURI())) {
			// A non-blank URI is checked by `AzureGitUrlUtil.validate`, and its return value
			// becomes the error text for this step.
			error = validateVstsUri(getRepoURI());
		}
		if (StringUtils.isEmpty(getApiToken())) {
			error = "Private token value must not be blank";
		}
		return error;
	}

	private String validateVstsUri(String repoURI) {
		return AzureGitUrlUtil.validate(repoURI);
	}

	@Override
	@JsonIgnore
	public List<String> getBranches() {
		// A blank branch setting falls back to `master`. The value is split on commas, with each
		// part trimmed and empty parts dropped: `"main, dev,,release"` gives `[main, dev,
		// release]`.
		String b = StringUtils.isEmpty(getBranch()) ? "master" : getBranch();
		return Splitter.on(",").omitEmptyStrings().trimResults().splitToList(b);
	}

	@Override
	public Set<ReviewReopenTrigger> reopenReviewSet() {
		// Builds a new mutable set on each call. A review reopens on pull-request updates and on
		// comments.
		return Sets.newHashSet(ReviewReopenTrigger.PR_UPDATE, ReviewReopenTrigger.COMMENT);
	}

	@Override
	public String computeUrlToWorkItem(final String ref) {
		if (getRepoURI() != null && ref != null) {
			// Precondition: the URI must contain `/_git`, because `indexOf` returns -1 otherwise
			// and `substring` would throw. The project part is everything before that marker.
			final String repoWithProject = getRepoURI().substring(0, getRepoURI().indexOf("/_git"));
			return repoWithProject + "/_workitems?id=" + ref;
		}
		return null;
	}

	@Override
	public String computeUrlToWorkItem()
	{
		// Produces the same URL with the literal text `$1` in place of an id.
		return computeUrlToWorkItem("$1");
	}
}
