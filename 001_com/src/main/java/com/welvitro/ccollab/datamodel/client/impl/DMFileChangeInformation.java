/*
 * Collects the file changes of one review build together with the shared column headers and the
 * index of the row to preselect. Callers add rows with addItem, which wraps each row in a new
 * DMFileChangeData, and set the columns and optionally a default index. getDefaultChangedData then
 * returns the row at that index, or null when the index is out of range.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode;
import com.welvitro.ccollab.datamodel.client.IFileChangeData;
import com.welvitro.ccollab.datamodel.client.IFileChangeInformation;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;

import java.util.ArrayList;
import java.util.List;

/**
 * This class manages the compact list of file changes per review build.
 * It's constructed for the build changes requests as it incapsulates
 * the columns definition, the list of file changes and the default preselected
 * item index.
 */
@Convertible
public class DMFileChangeInformation implements IFileChangeInformation, IsSerializable {

    /**
     * Default meaning no preselected row; any negative index gives the same null result in
     * getDefaultChangedData.
     */
    private static final Integer INCORRECT_INDEX = -1;

    @Convert
    private List<IFileChangeData> fileChangeDataList = new ArrayList<IFileChangeData>();

    @Convert
    private List<String> columns;

    @Convert
    private Integer defaultItemIndex = INCORRECT_INDEX;


    /**
     * The int version ids are boxed to Integer when they are passed to initialize, and itemData is
     * stored as given.
     */
    public void addItem(List<String> itemData, int currentVersionId, int previousVersionId,
                        ChangeType changeType, boolean isLocal, boolean isAccepted, DiffViewerDisplayMode diffViewerDisplayMode) {

        DMFileChangeData dmFileChangeData = new DMFileChangeData();
        dmFileChangeData.initialize(itemData, currentVersionId, previousVersionId, changeType, isLocal, isAccepted, diffViewerDisplayMode);
        fileChangeDataList.add(dmFileChangeData);
    }

    @Override
    public List<String> getColumns() {
        return this.columns;
    }

    public void setColumns(List<String> values) {
        this.columns = values;
    }

    @Override
    public List<IFileChangeData> getFileChangeDataList() {
        // Returns the live list, so adding or removing through it changes getItemsCount and which
        // row the default index points at.
        return this.fileChangeDataList;
    }

    @Override
    public void setDefaultItemIndex(Integer index) {
        this.defaultItemIndex = index;
    }

    @Override
    public int getItemsCount() {
        return this.fileChangeDataList.size();
    }

    @Override
    public IFileChangeData getDefaultChangedData() {
        // With 3 items, index 2 returns the third row, while 3 or -1 return null; a null index set
        // through setDefaultItemIndex throws here when it is unboxed.
        if (defaultItemIndex >= 0 && fileChangeDataList.size() > defaultItemIndex) {
            return fileChangeDataList.get(defaultItemIndex);
        }

        return null;
    }
}
