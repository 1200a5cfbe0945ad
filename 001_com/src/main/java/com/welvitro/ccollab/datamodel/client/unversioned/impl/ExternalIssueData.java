/*
 * Carries the values for one external issue as immutable fields set once by the public
 * constructor: remote system id, review id, project, issue type, summary, description and a list
 * of required-field values. The getters return these unchanged. It does not implement
 * IsSerializable.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.welvitro.ccollab.datamodel.client.unversioned.IExternalIssueData;
import com.welvitro.ccollab.datamodel.client.unversioned.IExternalIssueRequiredFieldData;

import java.util.List;

public class ExternalIssueData implements IExternalIssueData {
	
	private int remoteSystemId;
	private int reviewId;
	private String project;
	private String issueType;
	private String summary;
	private String description;
	private List<IExternalIssueRequiredFieldData> requiredFields;

    @SuppressWarnings("unused")
    private ExternalIssueData() {
    }

    /**
     * All values are stored as passed, with no checks. A null argument stays null, and the
     * required-fields list is kept by reference.
     */
    public ExternalIssueData(final int remoteSystemId, final int reviewId, final String project, final String issueType, final String summary, final String description, final List<IExternalIssueRequiredFieldData> requiredFields) {
		this.remoteSystemId = remoteSystemId;
		this.reviewId = reviewId;
		this.project = project;
		this.issueType = issueType;
		this.summary = summary;
		this.description = description;
		this.requiredFields = requiredFields;
	}
	@Override
	public int getRemoteSystemId() {
		return remoteSystemId;
	}
	@Override
	public int getReviewId() {
		return reviewId;
	}
	@Override
	public String getProject() {
		return project;
	}
	@Override
	public String getIssueType() {
		return issueType;
	}
	@Override
	public String getSummary() {
		return summary;
	}
	@Override
	public String getDescription() {
		return description;
	}
	@Override
	public List<IExternalIssueRequiredFieldData> getRequiredFields() {
		return requiredFields;
	}
	
}
