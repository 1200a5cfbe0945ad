/*
 * Trigger request that identifies a change by a changelist id and an SCM name, with connection
 * parameters as a list of strings and three description strings.
 */
package com.welvitro.collaborator.json.interfaces.triggers.request;

import java.util.List;

public interface TriggerFindReviewsByIdRequest extends TriggerBaseRequest {

    /**
     * Unlike the SVN request, this changelist id is a String rather than an Integer, so callers
     * must not assume it is numeric.
     */
    String getChangeListId();

    void setChangeListId(String changeListId);

    String getScmName();

    void setScmName(String scmName);

    List<String> getConnectionParams();

    void setConnectionParams(List<String> connectionParams);

    String getChangeDescription();

    void setChangeDescription(String changeDescription);

    String getDescriptionPrefix();

    void setDescriptionPrefix(String descriptionPrefix);

    String getDescriptionTemplate();

    void setDescriptionTemplate(String descriptionTemplate);
}
