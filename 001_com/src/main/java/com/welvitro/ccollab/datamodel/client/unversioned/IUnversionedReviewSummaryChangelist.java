/*
 * Extends IReviewSummaryChangelist with a conversation count, per-path file modifications, hidden
 * path versions and a hidden-reverted-files flag. Listeners of
 * IUnversionedReviewSummaryChangelistListener register and unregister separately from those added
 * through addChangelistListener.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryChangelistListener;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.FileModifications;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public interface IUnversionedReviewSummaryChangelist extends IReviewSummaryChangelist
{
    /**
     * The return type is narrowed to a wildcard list. UnsupportedOperationException is unchecked,
     * so listing it here obliges no caller to catch it; it only records that the call may throw.
     */
    public @Override ArrayList<? extends IReviewSummaryFile> getFiles() throws UnsupportedOperationException;

    public int getNumConvos();

    /**
     * Map of path to its FileModifications.
     */
    public Map<String, FileModifications> getPathToFileModifications();

    /**
     * Set of path versions hidden from display.
     */
    public Set<String> getHiddenPathVersions();

    /**
     * Returns whether reverted files are hidden.
     */
    public Boolean getHiddenRevertedFiles();

    public @Override void addChangelistListener(IReviewSummaryChangelistListener listener);
    public void addUnversionedChangelistListener(IUnversionedReviewSummaryChangelistListener listener);
    public void removeUnversionedChangelistListener(IUnversionedReviewSummaryChangelistListener listener);
}
