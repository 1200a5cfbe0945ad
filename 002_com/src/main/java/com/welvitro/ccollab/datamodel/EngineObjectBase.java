package com.welvitro.ccollab.datamodel;

import org.apache.commons.lang3.ObjectUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Base class for engine objects backed by a data store record.
 */
public abstract class EngineObjectBase<E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>> implements IEngineObject<D>, Comparable<E> {

	/**
	 * The data store record for this object.
	 */
	protected final D data;

	/**
	 * The engine that has loaded or created this object.
	 */
	private final Engine engine;

	EngineObjectBase(Engine engine, D data) {
		this.data = data;
		this.engine = engine;
	}
	@Override
	public final D getRawData() {
		return data;
	}

	/**
	 * Deletes the objects associated with this one. Called by {@link #delete()}
	 * before this object itself is deleted.
	 */
	protected void deleteParts() {
	}

	@Override
	public final Engine getEngine() {
		return engine;
	}

	protected final Log getLog() {
		return getEngine().getLog();
	}

	protected final IEngineImplementation getImpl() {
		return engine.getImpl();
	}

	@Override
	public final Integer getId() {
		return data.id;
	}

	@Override
	public final void save() {
		save(false);
	}

	/**
	 * Saves this object through the engine.
	 *
	 * @param immediate Whether to save the changes now
	 */
	@Override
	public final void save(boolean immediate) {
		engine.save(this, immediate);
	}

	@Override
	public final void delete() {
		// Parts are deleted here only when there is no implementation proxy; in every case the
		// engine then deletes this object shallowly.
		if (engine.getImplProxy() == null)
			deleteParts();
		engine.deleteShallow(this);
	}

	@Override
	public void refresh() {
		// Drops cached metadata so it is rebuilt after the engine reloads the data.
		metaDataObjects = null;
		engine.refresh(this);
	}

	@Override
	public MetaDataObject getMetaData(String category) {
		// Created lazily, with one object cached per category until refresh().
		if (metaDataObjects == null)
			metaDataObjects = new HashMap<String, MetaDataObject>();
		MetaDataObject obj = metaDataObjects.get(category);
		if (obj == null) {
			obj = MetaDataObject.createFromCategory(getEngine(), category, this);
			metaDataObjects.put(category, obj);
		}
		return obj;
	}
	
	/**
	 * Copies the raw data of this object into the given map.
	 */
	public final void toMap(Map<String, ? super Comparable> map) {
		getRawData().toMap(map);
	}

	@Override
	public String toString() {
		String name = getClass().getName();
		// For example, "Defect #42".
		name = name.substring(name.lastIndexOf('.') + 1);
		return name + " #" + getId();
	}

	@Override
	public final int hashCode() {
		// Objects that have no id yet all hash to -1.
		if (getId() == null) return -1;
		return getId();
	}

	@Override
	@SuppressWarnings({"unchecked"})
	public final boolean equals(Object x) {
		if (x == null) return false;
		// The classes must match exactly, so objects of different subclasses with the same id are
		// never equal.
		if (x.getClass() != getClass()) return false;
        return ObjectUtils.equals(getId(), ((EngineObjectBase) x).getId());
    }

	public final boolean equals(E x) {
		return x != null && ObjectUtils.equals(getId(), x.getId());
	}

	@Override
	public int compareTo(E x) {
		Integer otherId = x.getId();
		if (otherId == null) {
			getLog().error("Engine object has no id: " + x.getClass().getName() + " " + x.getRawData().toString());
			return 1;
		}
		// Negated, so higher ids sort first. If the other object has no id, an error is logged and
		// this one compares greater.
		return - otherId.compareTo(getId());
	}

	private Map<String, MetaDataObject> metaDataObjects = null;

}
