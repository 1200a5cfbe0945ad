/*
 * A reviewed file and its versions: the full version list, lookup by id, default, previous-default
 * and initial versions, the changed versions, and the file's change type, SCM and automatic links.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IReviewFileListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * File in Review Summary
 */
public interface IReviewFile extends IConversationProvider {

    ArrayList<? extends IVersion> getVersions();

    IVersion getVersion(int versionId);

    IVersion getDefaultVersion();

    IVersion getDefaultPrevVersion();

    IVersion getInitialVersion();

    ArrayList<? extends IVersion> getChangedVersions();

    /**
     * Declares the unchecked IllegalArgumentException so callers see that some initial version ids
     * can be refused.
     */
    ArrayList<? extends IVersion> getChangedVersions(int initialVersionId) throws IllegalArgumentException;

    IVersion getDefaultVersion(int versionId);

    ChangeType getChangeType();

    Map<String, Integer> getReviewPathVersionIds();

    List<? extends IAutomaticLink> getAutomaticLinks();

    IScm getScm();
    
    void addReviewFileListener(IReviewFileListener listener);

    void removeReviewFileListener(IReviewFileListener listener);
}
