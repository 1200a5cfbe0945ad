/*
 * Holds the settings for one Bitbucket Cloud repository connection: repository URI, app password,
 * optional username and the action taken on a pull request when its review completes. setRepoURI
 * normalizes the URI on input, and the getters trim on output. The derived getters are
 * JsonIgnore'd, so only the stored fields serialize. validateMinimum returns one message, while
 * validateFields collects every problem. The string-based setters map stored text back to enum
 * constants through their forValue lookups.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.BitbucketAutoClose;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.BitbucketBaseConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class BitbucketSaasConfig extends BitbucketBaseConfig {

	private String repoURI;
	private String apiToken;
	private String username;
	private BitbucketSaasAutoMerge autoMerge;

	public BitbucketSaasConfig() {
		super();
	}

	@Override
	@ValidateBean.Label("Bitbucket repo URI")
	@ValidateBean.Ordering(1)
	@ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
	@ValidateBean.Description("Bitbucket repo clone URI, e.g. https://bitbucket.org/example-user/example-repo")
	public void setRepoURI(String repo) {
		// Only one trailing slash is removed; a null repo throws a NullPointerException here.
		if(repo.endsWith("/")) {
			repo = repo.substring(0, repo.length() - 1);
		}

		if(repo.contains("@")){
			repo = repo.replaceAll("//(.*)@", "//");
		}
		repoURI = repo;
	}

	@Override
	public String getRepoURI() {
		// Trimming happens on read, not on set, so the stored value may still hold surrounding
		// whitespace.
		return this.repoURI == null ? null : this.repoURI.trim();
	}

	@Override
	@ValidateBean.Optional
	@ValidateBean.Label("App password")
	@ValidateBean.Ordering(2)
	@ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
	@ValidateBean.Description("App password for this repository")
	@ValidateBean.AuthToken(firstHiddenCharIndex = 2, lastHiddenCharIndex = 2)
	public void setApiToken(String apiToken) {
		this.apiToken = apiToken;
	}

	@Override
	public String getApiToken() {
		return this.apiToken == null ? null : this.apiToken.trim();
	}

	@Override
	protected void setAutoMergeFromString(String autoMerge) {
		// forValue returns null for text that matches no display name, which leaves autoMerge
		// null.
		setAutoMerge(BitbucketSaasAutoMerge.forValue(autoMerge));
	}

	@Override
	protected void setAutoCloseFromString(String autoClose) {
		setAutoClose(BitbucketAutoClose.forValue(autoClose));
	}

	@Override
	@ValidateBean.Optional
	@ValidateBean.Label("Username for authentication")
	@ValidateBean.Ordering(3)
	@ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
	@ValidateBean.Description("Required for Team repository only.")
	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	@ValidateBean.Optional
	@ValidateBean.Label("When review completed")
	@ValidateBean.Ordering(6)
	@ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
	@ValidateBean.Description("Action on pull request when review is completed.")
	public void setAutoMerge(BitbucketSaasAutoMerge autoMerge) {
		this.autoMerge = autoMerge;
	}

	public BitbucketSaasAutoMerge getAutoMerge() {
		return this.autoMerge;
	}

	@JsonIgnore
	@Override
	public String getRepoUri() {
		return getRepoUriShort();
	}

	@JsonIgnore
	public String getRepoUriShort() {
		return StringUtils.removeEnd(getRepoURI(), ".git");
	}

	@JsonIgnore
	@Override
	public String getRepoName() {
		return StringUtils.removeEnd(getRepoURI().replace("https://bitbucket.org/", ""), ".git");
	}

	@JsonIgnore
	@Override
	public String getUser() {
		// Without an explicit username, take the owner part of the repository URI
		if (StringUtils.isEmpty(getUsername())) {
			String username = "";
			Pattern pattern = Pattern.compile("https://bitbucket.org/(.*)/");
			Matcher matcher = pattern.matcher(getRepoURI());
			while (matcher.find()) {
				username = matcher.group(1);
			}

			return username;
		} else {
			return getUsername();
		}
	}

	@JsonIgnore
	@Override
	public String validateMinimum() {
		// Later checks overwrite error, so when both fields are blank only the app password
		// message is returned; an empty result means both are set.
		String error = "";

		if (StringUtils.isEmpty(getRepoURI())) {
			error = "Repository URI must not be blank.";
		}

		if (StringUtils.isEmpty(getApiToken())) {
			error = "Bitbucket App Password value must not be blank.";
		}

		return error;
	}

	@JsonIgnore
	@Override
	public List<String> validateFields() {
		List<String> errors = new ArrayList<>();

		String repoURI = getRepoURI();
		if (StringUtils.isEmpty(repoURI)) {
			errors.add("Repository URI is empty");
		} else if (!isValidUrl(repoURI)) {
			errors.add("Repository URI has wrong format");
		}

		String apiToken = getApiToken();
		if (StringUtils.isEmpty(apiToken)) {
			errors.add("API token is empty");
		} else if (apiToken.length() != 20) {
			errors.add("App password length must be 20 characters");
		}

		return errors;
	}
}
