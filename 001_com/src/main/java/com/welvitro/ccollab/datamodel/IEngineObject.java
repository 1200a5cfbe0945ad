/*
 * Engine data objects expose their engine, their raw data record and per-field metadata, on top of
 * an id and storage. BY_ID orders them by ascending id.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.IHasId;
import com.welvitro.ccollab.datamodel.client.IStorable;

import java.util.Comparator;

/**
 * Interface for data objects returned by engine.
 */
public interface IEngineObject<T extends DataObjectBase> extends IHasId, IStorable {
    Comparator<IEngineObject> BY_ID = new Comparator<IEngineObject>() {
        @Override
        public int compare(IEngineObject o1, IEngineObject o2) {
            // Both ids must be non-null, or compare throws.
            return o1.getId().compareTo(o2.getId());
        }
    };

    Engine getEngine();

    DataObjectBase getRawData();

    MetaDataObject getMetaData(String fieldName);
}
