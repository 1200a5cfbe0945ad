/*
 * Wraps a serializable Data record so a web UI theme can be read and edited through the
 * IWebUITheme interface. Every getter reads straight from the Data instance, and the two setters
 * write into it, so any other wrapper over the same Data sees the changes. getParts flattens the
 * eleven part groups into one list. getPartInfo looks up each part's descriptive metadata by its
 * info id in the part info map. Nothing is cached here, so clearCache has no work to do.
 */
package com.welvitro.ccollab.datamodel.themes.client;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.themes.IWebUIBaseParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIButtonParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIChatParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIControlParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIGridParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIHighlightingParts;
import com.welvitro.ccollab.datamodel.themes.IWebUILinkParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIPhaseDiagramParts;
import com.welvitro.ccollab.datamodel.themes.IWebUISectionParts;
import com.welvitro.ccollab.datamodel.themes.IWebUISystemParts;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePart;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePartInfo;
import com.welvitro.ccollab.datamodel.themes.IWebUIToolbarParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIWindowParts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class ClientWebUITheme implements IWebUITheme {
	/**
	 * Backing record for every accessor. It stays null when the no-argument constructor is used,
	 * and every getter and setter dereferences it.
	 */
	private Data data;

	ClientWebUITheme() {
	}

	public ClientWebUITheme(Data data) {
		this.data = data;
	}

	@Override
	public String getKey() {
		return data.key;
	}

	@Override
	public String getTitle() {
		return data.title;
	}

	@Override
	public void setTitle(String title) {
		data.title = title;
	}

	@Override
	public String getDescription() {
		return data.description;
	}

	@Override
	public void clearCache() {
	}

	@Override
	public void setDescription(String description) {
		data.description = description;
	}

	@Override
	public boolean isBuiltIn() {
		return data.isBuiltIn;
	}

	@Override
	public Collection<IWebUIThemePart> getParts() {
		// Builds a fresh list on each call, so callers may change it without touching the theme.
		// Groups are appended in a fixed order that differs from the field order, with section
		// before control. Parts keep whatever order each group's enumParts yields. A part
		// reachable from two groups would appear twice, and a null group throws
		// NullPointerException.
		Collection<IWebUIThemePart> parts = new ArrayList<IWebUIThemePart>();
		addParts(parts, getWindowParts());
		addParts(parts, getSectionParts());
		addParts(parts, getControlParts());
		addParts(parts, getChatParts());
		addParts(parts, getButtonParts());
		addParts(parts, getLinkParts());
		addParts(parts, getGridParts());
		addParts(parts, getSystemParts());
		addParts(parts, getPhaseDiagramParts());
		addParts(parts, getToolbarParts());
		addParts(parts, getHighlightingParts());

		return parts;
	}

	@Override
	public IWebUIThemePartInfo getPartInfo(IWebUIThemePart part) {
		Integer infoId = part.getInfoId();
		// Returns null for an unknown id: a part whose info id is 42 gets null unless partInfoMap
		// has key 42. A null part or a null partInfoMap throws NullPointerException.
		if (!this.data.partInfoMap.containsKey(infoId))
			return null;
		return this.data.partInfoMap.get(infoId);
	}

	private void addParts(Collection<IWebUIThemePart> collection, IWebUIBaseParts parts) {
		// Parts are added one at a time because enumParts returns only an Iterable, which
		// Collection.addAll cannot take.
		for (IWebUIThemePart part : parts.enumParts()) {
			collection.add(part);
		}
	}


	@Override
	public IWebUIWindowParts getWindowParts() {
		return this.data.windowParts;
	}

	@Override
	public IWebUIControlParts getControlParts() {
		return this.data.controlParts;
	}

	@Override
	public IWebUISectionParts getSectionParts() {
		return this.data.sectionParts;
	}

	@Override
	public IWebUIChatParts getChatParts() {
		return this.data.chatParts;
	}

	@Override
	public IWebUILinkParts getLinkParts() {
		return this.data.linkParts;
	}

	@Override
	public IWebUIButtonParts getButtonParts() {
		return this.data.buttonParts;
	}

	@Override
	public IWebUIGridParts getGridParts() {
		return this.data.gridParts;
	}

	@Override
	public IWebUISystemParts getSystemParts() {
		return this.data.systemParts;
	}

	@Override
	public IWebUIPhaseDiagramParts getPhaseDiagramParts() {
		return this.data.phaseDiagramParts;
	}

	@Override
	public IWebUIToolbarParts getToolbarParts() {
		return this.data.toolbarParts;
	}

	@Override
	public IWebUIHighlightingParts getHighlightingParts() {
		return this.data.highlightingParts;
	}

	@Override
	public IWebUITheme getRpcThis() {
		return this;
	}

	/**
	 * Plain field holder marked IsSerializable so GWT RPC can transfer it. Its fields are assigned
	 * directly, and the getters above hand out its part group objects as they are, not copies.
	 */
	public static class Data implements IsSerializable {
		public String key;
		public String title;
		public String description;
		public boolean isBuiltIn;

		public IWebUIWindowParts windowParts;
		public IWebUIControlParts controlParts;
		public IWebUISectionParts sectionParts;
		public IWebUIChatParts chatParts;
		public IWebUILinkParts linkParts;
		public IWebUIButtonParts buttonParts;
		public IWebUIGridParts gridParts;
		public IWebUISystemParts systemParts;
		public IWebUIPhaseDiagramParts phaseDiagramParts;
		public IWebUIToolbarParts toolbarParts;
		public IWebUIHighlightingParts highlightingParts;

		/**
		 * Keyed by the info id that getPartInfo reads from each IWebUIThemePart.
		 */
		public Map<Integer, IWebUIThemePartInfo> partInfoMap;
	}
}
