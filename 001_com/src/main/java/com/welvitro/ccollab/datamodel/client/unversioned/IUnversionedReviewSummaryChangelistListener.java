/*
 * Receives change events from an IUnversionedReviewSummaryChangelist. Each callback passes the
 * source changelist and the new value: a conversation count, per-path file modifications, rendered
 * SafeHtml table or row fragments, or the hidden-reverted-files flag.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.FileModifications;

import java.util.LinkedHashMap;
import java.util.Map;

public interface IUnversionedReviewSummaryChangelistListener
{
    public void numConvosChanged(IUnversionedReviewSummaryChangelist changelist, int numConvos);

    void versionsChanged(IUnversionedReviewSummaryChangelist changelist, Map<String, FileModifications> pathToFileModifications);

    void tableChanged(IUnversionedReviewSummaryChangelist changelist, SafeHtml table);

    /**
     * The LinkedHashMap keeps rows in insertion order, unlike the plain Map parameters of the
     * other callbacks.
     */
    void convoRowsAdded(IUnversionedReviewSummaryChangelist changelist, LinkedHashMap<String, SafeHtml> newConvoRows);

    void overallConvosAdded(IUnversionedReviewSummaryChangelist changelist, Map<Integer, SafeHtml> newOverallConvos);

    void convoRowsChanged(IUnversionedReviewSummaryChangelist changelist, Map<String, SafeHtml> pathToConvoRows);

    void annotationsChanged(IUnversionedReviewSummaryChangelist changelist, Map<Integer, SafeHtml> versionIdToAnnotations);

    /**
     * A boxed Boolean, the same type getHiddenRevertedFiles returns.
     */
    void hiddenRevertedFilesChanged(IUnversionedReviewSummaryChangelist changelist, Boolean hiddenRevertedFiles);
}
