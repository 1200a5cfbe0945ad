package com.welvitro.ccollab.datamodel;

import org.apache.commons.lang3.ObjectUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Base class for review engine objects. An engine object is a high-level
 * representation of a database object, wrapping the underlying data object and
 * the engine it belongs to.
 */
public abstract class EngineObjectBase<E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>>
	implements IEngineObject<D>, Comparable<E>
{
	/** The encapsulated data object represented by this engine object. */
	final protected D data;
	private final Engine engine;

	/**
	 * This constructor is only visible within this Java package.
	 * 
	 * @param engine
	 *        The engine associated with this object.
	 * @param data
	 *        The data object associated with this engine object.
	 */
	protected EngineObjectBase(Engine engine, D data)
	{
		this.data = data;
		this.engine = engine;
	}

	/**
	 * Returns the raw data object associated with this engine object.
	 * 
	 * @return The raw data object.
	 */
	public final D getRawData()
	{
		return data;
	}

	/**
	 * Delete the varying parts of the given object, that is, any additional child data
	 * that should be removed. Must take care that any loaded references to other objects
	 * are invalidated and not resurrected when the resulting object is saved.
	 */
	protected void deleteParts()
	{
	}

	/**
	 * Gets the engine associated with this engine object.
	 * 
	 * @return The engine.
	 */
	public final Engine getEngine()
	{
		return engine;
	}

	/**
	 * Get the configured logging mechanism of the engine.
	 * 
	 * @return The log.
	 */
	protected final Log getLog()
	{
		return getEngine().getLog();
	}

	/**
	 * Gets the underlying implementation associated with this engine object.
	 * 
	 * @return The implementation.
	 */
	protected final IEngineImplementation getImpl()
	{
		return engine.getImpl();
	}

	/**
	 * Gets the object id of this engine object.
	 * 
	 * @return the object id; may be null if this object has not yet been saved
	 *         to the database.
	 */
	public final Integer getId()
	{
		return data.id;
	}

	/**
	 * Update the underlying data structure in the database, without requesting
	 * immediate processing.
	 */
	public final void save()
	{
		save(false);
	}

	/**
	 * Update the underlying data structure in the database.
	 * 
	 * @param immediate
	 *        Whether the save should be performed immediately.
	 */
	public final void save(boolean immediate)
	{
		engine.save(this, immediate);
	}

	/**
	 * Deletes this engine object, and its child parts when no implementation
	 * proxy is in use.
	 */
	public final void delete()
	{
		// The child parts are deleted here only when the engine has no implementation proxy; with
		// a proxy, only the shallow delete below runs.
		if (engine.getImplProxy() == null)
		{
			deleteParts();
		}
		engine.deleteShallow(this);
	}

	/**
	 * Refreshes this engine object from the original database state. Should save
	 * before calling this, otherwise any changes will be lost (although this call will
	 * not initiate a save/commit).
	 */
	public void refresh()
	{
		metaDataObjects = null; // these will be recreated on demand
		engine.refresh(this);
	}

	/**
	 * Returns the metadata object for a category, creating it on first request and caching it per
	 * category. The map is created lazily and is discarded by refresh, so entries never outlive a
	 * refresh.
	 */
	public MetaDataObject getMetaData(String category)
	{
		if (metaDataObjects == null)
		{
			metaDataObjects = new HashMap<String, MetaDataObject>();
		}
		MetaDataObject obj = metaDataObjects.get(category);
		if (obj == null)
		{
			obj = MetaDataObject.createFromCategory(getEngine(), category, this);
			metaDataObjects.put(category, obj);
		}
		return obj;
	}

	/**
	 * Inserts the hashable attributes of this object into the given map.
	 * 
	 * @param map
	 *        The target map.
	 */
	public final void toMap(Map<String, ? super Comparable> map)
	{
		getRawData().toMap(map);
	}

	@Override
	public String toString()
	{
		// Drops the package, so an unsaved object prints as, for example, "FunFact #null", and a
		// saved one as "FunFact #12".
		String name = getClass().getName();
		name = name.substring(name.lastIndexOf('.') + 1);
		return name + " #" + getId();
	}

	/**
	 * Hash code based on the database id, consistent with equals. Objects
	 * without an id hash to -1.
	 */
	@Override
	public final int hashCode()
	{
		// Every unsaved object hashes to -1, so unsaved objects in a hash collection all share one
		// bucket.
		if (getId() == null)
		{
			return -1;
		}
		return getId();
	}

	/**
	 * Equality check: objects of the same class with the same id equal each other.
	 * This allows different objects pointing to the same database id to be
	 * treated as equal.
	 */
	@Override
	public final boolean equals(Object x)
	{
		if (x == null)
		{
			return false;
		}
		// The classes must match exactly, so instances of different subclasses never compare equal
		// even with the same id.
		if (x.getClass() != getClass())
		{
			return false;
		}
		if (getId() == null)
		{
			return x == this;
		}
		return ObjectUtils.equals(getId(), ((EngineObjectBase<?, ?>) x).getId());
	}

	/*
	 * A type parameterized equals method, helping us avoid casts.
	 */
	public final boolean equals(E x)
	{
		// This overload checks only the id, not the class. Callers whose argument is statically
		// typed as E reach this method rather than equals(Object).
		return x != null && ObjectUtils.equals(getId(), x.getId());
	}

	/**
	 * Orders objects by ascending id. An object without an id is logged as an
	 * error and sorts before this one.
	 * 
	 * @param x
	 *        Item to be compared to.
	 * @return The comparison result by id.
	 */
	public int compareTo(E x)
	{
		// A null argument throws NullPointerException here.
		Integer myId = getId();
		Integer otherId = x.getId();
		if (otherId == null)
		{
			getLog().error("Engine object has no id: " + x.getClass().getName() + " " + x.getRawData().toString());
			return myId == null ? 0 : 1;
		}
		if (myId == null)
		{
			getLog().error("Engine object has no id: " + getClass().getName() + " " + getRawData().toString());
			return -1;
		}
		// Negating the reversed comparison gives ascending id order. For example, this id 5 and
		// other id 3: 3.compareTo(5) is -1, negated to 1, so this sorts after. An object without
		// an id sorts before one with an id.
		return -otherId.compareTo(myId);
	}

	/**
	 * Null until the first getMetaData call and again after each refresh.
	 */
	private Map<String, MetaDataObject> metaDataObjects;
}
