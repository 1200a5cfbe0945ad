/*
 * Extends an action item with SCM materials held in a map keyed by string. After deserialization,
 * initAfterDeserialize gives each materials object its back reference to this item, and that call
 * cascades down to files, changelists and defects.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IClientActionItem;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.HashMap;

@Convertible public class DMClientActionItem extends DMActionItem implements IClientActionItem, IsSerializable, InitAfterDeserialize
{
	/**
	 * Assumed non-null by initAfterDeserialize and getClientScmMaterials.
	 */
	@Convert private HashMap<String, DMClientScmMaterials> scmMaterials;

	public DMClientActionItem(DMActionItem.InitData superInitData, HashMap<String, DMClientScmMaterials> scmMaterials)
	{
		super(superInitData);
		this.scmMaterials = scmMaterials;
	}

	@SuppressWarnings("unused")
	private DMClientActionItem() { }

	@Override
	public void initAfterDeserialize()
	{
		// Needed after each deserialization because the materials' link to their action item is
		// GWT-transient and arrives null.
		for (DMClientScmMaterials scmMaterial : scmMaterials.values())
			scmMaterial.initBackReferences(this);
	}

	@Override
	public ArrayList<DMClientScmMaterials> getClientScmMaterials()
	{
		// Returns a new list, so changes to it do not touch the map; the order follows HashMap
		// iteration.
		return new ArrayList<>(scmMaterials.values());
	}

	@Override
	public String toString()
	{
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("super()", super.toString());
		builder.append("scmMaterials", scmMaterials);
		return builder.toString();
	}
}
