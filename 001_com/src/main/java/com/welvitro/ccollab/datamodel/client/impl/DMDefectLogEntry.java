/*
 * Records where a defect sits in a review: the defect itself, a locator and file version, plus the
 * origin locator and file version it came from. updateFrom first merges the nested defect and then
 * the locator and file version. It returns all listener notifications as queued IUpdate objects
 * for the caller to run. The review summary is a GwtTransient back reference set by
 * initBackReference, which also hands it to the defect, so it stays null until that call.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.collect.Lists;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.listener.IDefectLogEntryListener;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;

@Convertible
public class DMDefectLogEntry implements IDefectLogEntry, IUpdateable<DMDefectLogEntry>, IsSerializable {
    @GwtTransient
    private final ListenerList<IDefectLogEntryListener> listeners = new ListenerList<>();
    @GwtTransient
    private DMReviewSummary reviewSummary;

    /**
     * Merged in place by updateFrom, and replaced by a fresh copy in copy.
     */
    @Convert
    private DMDefect defect;
    @Convert
    private ILocator locator;
    @Convert
    private Integer fileVersionId;
    @Convert
    private String filePath;
    /**
     * origin and originFileVersionId are set only through the constructor, and toString leaves
     * them out.
     */
    @Convert(since = 8404)
    private ILocator origin;
    @Convert(since = 8404)
    private Integer originFileVersionId;

    @SuppressWarnings({"NullableProblems"})
    public DMDefectLogEntry(DMDefect defect, ILocator locator, Integer fileVersionId, ILocator origin, Integer originFileVersionId, String filePath) {
        this.defect = defect;
        this.locator = locator;
        this.fileVersionId = fileVersionId;
        this.origin = origin;
        this.originFileVersionId = originFileVersionId;
        this.filePath = filePath;
    }


    private DMDefectLogEntry() {
    }

    /**
     * A null defect is skipped, so the summary is still stored for an entry built without one.
     */
    void initBackReference(DMReviewSummary reviewSummary) {
        this.reviewSummary = reviewSummary;
        if (defect != null)
            defect.initBackReferences(this.reviewSummary);
    }

    /**
     * Null fields in other mean "unchanged", so this merge never clears locator or fileVersionId.
     * The defect is merged in place, which requires this entry to already hold a defect whenever
     * other has one. origin and originFileVersionId are not merged; filePath follows fileVersionId.
     */
    @Override
    public ArrayList<IUpdate> updateFrom(final DMDefectLogEntry other) {
        if (other == null)
            throw new IllegalArgumentException("updateFrom(null) not valid.");
        ArrayList<IUpdate> updates = Lists.newArrayList();
        // Defect updates come first in the returned list, ahead of the locator and file version
        // updates.
        if (other.defect != null)
            updates.addAll(defect.updateFrom(other.defect));
        // The comparison uses other's locator and its equals; when the two are equal, nothing is
        // assigned and no notification is queued.
        if (other.locator != null && !other.locator.equals(locator)) {
            locator = other.locator;
            updates.add(new IUpdate() {
                @SuppressWarnings({"unchecked"})
                @Override
                public void run() {
                    for (IDefectLogEntryListener listener : listeners.getListeners())
                        listener.locatorChanged(DMDefectLogEntry.this, locator);
                }
            });
        }
        if (other.fileVersionId != null && !other.fileVersionId.equals(fileVersionId)) {
            fileVersionId = other.fileVersionId;
            filePath = other.filePath;
            // The closure reads fileVersionId when it is run, so it reports whatever value the
            // entry holds at that time.
            updates.add(new IUpdate() {
                @SuppressWarnings({"unchecked"})
                @Override
                public void run() {
                    for (IDefectLogEntryListener listener : listeners.getListeners())
                        listener.fileVersionIdChanged(DMDefectLogEntry.this, fileVersionId);
                }
            });
        }
        return updates;
    }

    @Override
    public DMDefectLogEntry copy() {
        // Copies the nested defect, which rebuilds its own back references. The new entry shares
        // the locator and origin references and the same review summary. This entry must hold a
        // defect.
        DMDefect defect = this.defect.copy();
        DMDefectLogEntry newDefectLogEntry = new DMDefectLogEntry(defect, locator, fileVersionId, origin, originFileVersionId, filePath);
        newDefectLogEntry.initBackReference(reviewSummary);
        return newDefectLogEntry;
    }

    @Override
    public DMReviewSummary getReviewSummary() {
        return reviewSummary;
    }

    /**
     * Identity follows the defect's id, so entries for the same defect share a token.
     */
    public Integer getIdentityToken() {
        return defect.getIdentityToken();
    }

    @Override
    public DMDefect getDefect() {
        return defect;
    }

    @Override
    public ILocator getLocator() {
        return locator;
    }

    @Override
    public ILocator getOrigin() {
        return origin;
    }

    @Override
    public Integer getOriginFileVersionId() {
        return originFileVersionId;
    }

    @Override
    public Integer getFileVersionId() {
        return fileVersionId;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public void addDefectLogEntryListener(IDefectLogEntryListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeDefectLogEntryListener(IDefectLogEntryListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String toString() {
        final ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("defect", defect);
        builder.append("locator", locator);
        builder.append("fileVersionId", fileVersionId);
        builder.append("filePath", filePath);
        return builder.toString();
    }
}
