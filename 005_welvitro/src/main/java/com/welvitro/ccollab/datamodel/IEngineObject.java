/*
 * Engine-backed entity with an id, persistence calls, and access to its raw data and metadata.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.IHasId;

import java.util.Comparator;

public interface IEngineObject<T extends DataObjectBase> extends IHasId
{
	/**
	 * Orders ascending by getId(). A null id on either side throws NullPointerException.
	 */
	public static final Comparator<IEngineObject> BY_ID = new Comparator<IEngineObject>()
	{
		public int compare(IEngineObject o1, IEngineObject o2)
		{
			return o1.getId().compareTo(o2.getId());
		}
	};

	Integer getId();
	Engine getEngine();

	void save();
	void save(boolean updateTimestamp);
	void delete();
	void refresh();

	DataObjectBase getRawData();
	MetaDataObject getMetaData( String _id );
}
