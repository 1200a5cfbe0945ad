/*
 * Review properties shared by CreateReviewRequest and EditReviewRequest: title, group GUID,
 * template name, deadline, AccessPolicy and three CustomField lists, with the template id
 * inherited from HasTemplateId.
 */
package com.welvitro.jsonrpc.review;

import java.util.Date;
import java.util.List;

public interface BaseReview extends HasTemplateId {
    public String getTitle();
    public void setTitle(String title);

    public String getGroupGuid();
    public void setGroupGuid(String groupGuid);

    public String getTemplateName();
    public void setTemplateName(String templateName);

    public Date getDeadline();
    public void setDeadline(Date deadline);

    public AccessPolicy getAccessPolicy();
    public void setAccessPolicy(AccessPolicy accessPolicy);

    public List<CustomField> getCustomFields();
    public void setCustomFields(List<CustomField> customFields);

    /**
     * Internal and participant custom fields are kept in lists of their own, apart from
     * getCustomFields, although all three use the same CustomField type.
     */
    public List<CustomField> getInternalCustomFields();
    public void setInternalCustomFields(List<CustomField> customFields);

    public List<CustomField> getParticipantCustomFields();
    public void setParticipantCustomFields(List<CustomField> customFields);
}
