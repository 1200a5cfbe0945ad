/*
 * One file as listed in a review summary: latest version id, path and local path, change type and
 * source, annotation, line counts, status text, rework count and its conversation summaries.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.review.conversation.response.ConversationSummary;

import java.util.List;

public interface ReviewSummaryFile {

    public Integer getLatestVersionId();

    public void setLatestVersionId(Integer latestVersionId);

    public String getPath();

    public void setPath(String path);

    public String getLocalFilePath();

    public void setLocalFilePath(String localFilePath);

    public String getChangeType();

    public void setChangeType(String changeType);

    public String getFileSource();

    public void setFileSource(String fileSource);

    public String getAnnotation();

    public void setAnnotation(String annotation);

    /**
     * The added, modified and deleted counts are separate Integer wrappers, and nothing here
     * bounds them or ties them together. A caller summing them must null-check each one first.
     */
    public Integer getLinesAdded();

    public void setLinesAdded(Integer linesAdded);

    public Integer getLinesModified();

    public void setLinesModified(Integer linesModified);

    public Integer getLinesDeleted();

    public void setLinesDeleted(Integer linesDeleted);

    public String getStatusText();

    public void setStatusText(String statusText);

    public Integer getNumReworks();

    public void setNumReworks(Integer numReworks);

    /**
     * Holds ConversationSummary entries rather than the full Conversation objects that ReviewFile
     * carries.
     */
    public List<ConversationSummary> getConversationSummarys();

    public void setConversationSummarys(List<ConversationSummary> conversationSummarys);

}
