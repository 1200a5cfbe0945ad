/*
 * Describes one changed file in a review build: its display column values, the old and new version
 * ids, the kind of change, local and accepted flags and a diff display mode. An instance starts
 * with both version ids at -1 and gets its values in one initialize call, which
 * DMFileChangeInformation.addItem makes right after construction. Equality and hashing compare all
 * seven values through the IFileChangeData getters, so an instance can equal another
 * implementation of the interface that holds the same values.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Objects;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode;
import com.welvitro.ccollab.datamodel.client.IFileChangeData;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;

import java.util.List;

@Convertible
public class DMFileChangeData implements IFileChangeData, IsSerializable {

    /**
     * Marks a version id that has not been set; the constructor gives both ids this value until
     * initialize replaces them.
     */
    public static final Integer INCORRECT_FILE_VERSION = -1;

    /**
     * Values of the columns.
     */
    @Convert
    private List<String> columnValues;

    /**
     * Version ID of the current (new) version of the file.
     */
    @Convert
    private Integer currentVersionId;

    /**
     * Version ID of the previous (old) version of the file.
     */
    @Convert
    private Integer previousVersionId;

    /**
     * Type of change applied to the file.
     */
    @Convert
    private ChangeType changeType = ChangeType.UNKNOWN;

    /**
     * Local or committed files.
     */
    @Convert
    private Boolean local;

    /**
     * Accepted file changed are added
     */
    @Convert
    private Boolean accepted;

    @Convert
    private DiffViewerDisplayMode diffViewerDisplayMode;

    /**
     * Only the two version ids and changeType get defaults; columnValues, local, accepted and
     * diffViewerDisplayMode stay null until initialize runs, so isLocal and isAccepted can return
     * null.
     */
    public DMFileChangeData() {
        this.currentVersionId = INCORRECT_FILE_VERSION;
        this.previousVersionId = INCORRECT_FILE_VERSION;
    }

    /**
     * Overwrites every field, including changeType with whatever is passed, even null; the
     * primitive flags are boxed into the Boolean fields.
     */
    public void initialize(List<String> columnValues, Integer currentVersionId, Integer previousVersionId, ChangeType changeType, boolean isLocal, boolean isAccepted, DiffViewerDisplayMode diffViewerDisplayMode) {
        this.columnValues = columnValues;
        this.currentVersionId = currentVersionId;
        this.previousVersionId = previousVersionId;
        this.changeType = changeType;
        this.local = isLocal;
        this.accepted = isAccepted;
        this.diffViewerDisplayMode = diffViewerDisplayMode;
    }

    @Override
    public List<String> getColumnValues() {
        return this.columnValues;
    }

    @Override
    public Integer getCurrentVersionId() {
        return this.currentVersionId;
    }

    @Override
    public Integer getPreviousVersionId() {
        return this.previousVersionId;
    }

    @Override
    public ChangeType getChangeType() {
        return this.changeType;
    }

    @Override
    public Boolean isLocal() {
        return this.local;
    }

    @Override
    public Boolean isAccepted() {
        return accepted;
    }

    @Override
    public DiffViewerDisplayMode getDiffViewerDisplayMode() {
        return diffViewerDisplayMode;
    }

    @Override
    public boolean equals(Object other) {
        // Accepts any IFileChangeData, not only this class; null fails the instanceof test and
        // gives false.
        if (!(other instanceof IFileChangeData)) {
            return false;
        }
        final IFileChangeData that = (IFileChangeData) other;
        // Guava Objects.equal treats two nulls as equal, so a field left unset on both sides still
        // matches.
        return Objects.equal(this.getColumnValues(), that.getColumnValues()) &&
                Objects.equal(this.getCurrentVersionId(), that.getCurrentVersionId()) &&
                Objects.equal(this.getPreviousVersionId(), that.getPreviousVersionId()) &&
                Objects.equal(this.getChangeType(), that.getChangeType()) &&
                Objects.equal(this.isLocal(), that.isLocal()) &&
                Objects.equal(this.isAccepted(), that.isAccepted()) &&
                Objects.equal(this.getDiffViewerDisplayMode(), that.getDiffViewerDisplayMode());
    }

    @Override
    public int hashCode() {
        // Hashes the same seven values that equals compares, in the same order, so two equal
        // DMFileChangeData objects get equal hashes.
        return java.util.Objects.hash(getColumnValues(), getCurrentVersionId(),
                getPreviousVersionId(), getChangeType(), isLocal(), isAccepted(), getDiffViewerDisplayMode());
    }
}
