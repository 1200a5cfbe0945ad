/*
 * Declares what engine-backed model objects share: their owning engine, saving, deleting,
 * refreshing, raw data and named metadata.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.api.IModelObject;

public interface IEngineObject<T extends DataObjectBase> extends IModelObject {
    Engine getEngine();

    void save();

    void save(boolean shouldUpdateLastModificationDate);

    void delete();

    void refresh();

    DataObjectBase getRawData();

    MetaDataObject getMetaData(String name);
}
