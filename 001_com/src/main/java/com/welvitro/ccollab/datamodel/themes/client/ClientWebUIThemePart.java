/*
 * Exposes one theme part, a single themed string value tied to a theme id and an info id, by
 * reading and writing the fields of a serializable Data record. The two setters change that record
 * in place.
 */
package com.welvitro.ccollab.datamodel.themes.client;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePart;

public class ClientWebUIThemePart implements IWebUIThemePart {
	private Data data;

	ClientWebUIThemePart() {
	}

	public ClientWebUIThemePart(Data data) {
		this.data = data;
	}

	@Override
	public Integer getInfoId() {
		return data.infoId;
	}

	@Override
	public Integer getThemeId() {
		return data.themeId;
	}

	@Override
	public Integer getLinkedInfoId() {
		return data.linkedInfoId;
	}

	@Override
	public void setLinkedInfoId(Integer linkedInfoId) {
		data.linkedInfoId = linkedInfoId;
	}

	@Override
	public String getValue() {
		return data.value;
	}

	@Override
	public void setValue(String value) {
		data.value = value;
	}

	/**
	 * GWT RPC serializable field holder. All three ids are boxed Integer, so any of them may be
	 * null.
	 */
	public static class Data implements IsSerializable {
		public Integer infoId;
		public Integer themeId;
		public Integer linkedInfoId;
		public String value;
	}
}
