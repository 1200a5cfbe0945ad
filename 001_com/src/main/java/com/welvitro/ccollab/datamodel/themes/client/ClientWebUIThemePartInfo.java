/*
 * Read-only view of the metadata that describes one kind of theme part, such as its element type,
 * group, CSS property type, name and title. Every value is served straight from a serializable
 * Data record.
 */
package com.welvitro.ccollab.datamodel.themes.client;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePartInfo;

public class ClientWebUIThemePartInfo implements IWebUIThemePartInfo {
	private Data data;

	/**
	 * Unlike the other wrappers, this no-argument constructor is public. It leaves data null, and
	 * every getter dereferences it.
	 */
	public ClientWebUIThemePartInfo() {
	}

	public ClientWebUIThemePartInfo(Data data) {
		this.data = data;
	}

	@Override
	public Integer getId() {
		return data.id;
	}

	@Override
	public String getElementType() {
		return data.elementType;
	}

	@Override
	public String getGroup() {
		return data.group ;
	}

	@Override
	public String getCssPropertyType() {
		return data.cssPropertyType;
	}

	@Override
	public String getName() {
		return data.name;
	}

	@Override
	public String getTitle() {
		return data.title;
	}

	@Override
	public String getDescription() {
		return data.description;
	}

	public static class Data implements IsSerializable {
		public Integer id;
		public String elementType;
		public String group;
		public String cssPropertyType;
		public String name;
		public String title;
		public String description;
	}
}
