/*
 * Common contract for engine objects. Each one exposes an Integer id, its Engine, persistence
 * operations, its raw data object and its named meta-data. BY_ID orders such objects by id.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.IHasId;

import java.util.Comparator;

public interface IEngineObject<T extends DataObjectBase> extends IHasId
{
	/**
	 * Compares the boxed ids with Integer.compareTo, giving ascending numeric order. A null id
	 * throws NullPointerException.
	 */
	public static final Comparator<IEngineObject> BY_ID = new Comparator<IEngineObject>() {
		public int compare(final IEngineObject o1, final IEngineObject o2)
		{
			return o1.getId().compareTo(o2.getId());
		}
	};

	@Override
	public Integer getId();

	public Engine getEngine();

	public void save();
	public void save( boolean makeDirty );

	public void delete();

	public void refresh();

	public DataObjectBase getRawData();

	public MetaDataObject getMetaData( String metaDataName );
	
}
