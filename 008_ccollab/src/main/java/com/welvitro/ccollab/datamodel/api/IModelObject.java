/*
 * Root of the model types: every object has an Integer id, and BY_ID sorts objects by it.
 */
package com.welvitro.ccollab.datamodel.api;

import java.util.Comparator;

public interface IModelObject
{
	/**
	 * Compares ids with Integer.compareTo, so a null id throws NullPointerException.
	 */
	static final Comparator<IModelObject> BY_ID = new Comparator<IModelObject>()
	{
		@Override
		public int compare(IModelObject o1, IModelObject o2)
		{
			return o1.getId().compareTo(o2.getId());
		}
	};

	Integer getId();
}
