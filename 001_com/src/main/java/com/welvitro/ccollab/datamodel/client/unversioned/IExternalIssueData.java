/*
 * Carries an external issue for a review: the remote system and review ids, project, issue type,
 * summary, description and required field values.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

public interface IExternalIssueData extends IsSerializable {

    public int getRemoteSystemId();

    public int getReviewId();

    public String getProject();

    public String getIssueType();

    public String getSummary();

    public String getDescription();

    public List<IExternalIssueRequiredFieldData> getRequiredFields();

}
