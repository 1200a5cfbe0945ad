/*
 * Database-backed web UI theme. Key, title, description and the built-in flag go through a
 * WebUIThemeDataAccess made from the same data object, while part infos and theme parts are loaded
 * from the engine on first use. Parts are queried by this theme's id, filed under the element type
 * of their part info and wrapped per type by the typed getters. Both caches stay until clearCache,
 * and getRpcThis builds a detached copy out of the client classes.
 */
package com.welvitro.ccollab.datamodel.themes.dbo;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineObjectBase;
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
import com.welvitro.ccollab.datamodel.themes.IWebUIThemeDataAccess;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePart;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePartInfo;
import com.welvitro.ccollab.datamodel.themes.IWebUIToolbarParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIWindowParts;
import com.welvitro.ccollab.datamodel.themes.WebUIThemeElementType;
import com.welvitro.ccollab.datamodel.themes.client.ClientWebUITheme;
import com.welvitro.ccollab.datamodel.themes.client.ClientWebUIThemePart;
import com.welvitro.ccollab.datamodel.themes.client.ClientWebUIThemePartInfo;
import com.welvitro.ccollab.datamodel.themes.client.WebUIButtonParts;
import com.welvitro.ccollab.datamodel.themes.client.WebUIChatParts;
import com.welvitro.ccollab.datamodel.themes.client.WebUIControlParts;
import com.welvitro.ccollab.datamodel.themes.client.WebUIGridParts;
import com.welvitro.ccollab.datamodel.themes.client.WebUIHighlightingParts;
import com.welvitro.ccollab.datamodel.themes.client.WebUILinkParts;
import com.welvitro.ccollab.datamodel.themes.client.WebUIPhaseDiagramParts;
import com.welvitro.ccollab.datamodel.themes.client.WebUISectionParts;
import com.welvitro.ccollab.datamodel.themes.client.WebUISystemParts;
import com.welvitro.ccollab.datamodel.themes.client.WebUIToolbarParts;
import com.welvitro.ccollab.datamodel.themes.client.WebUIWindowParts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * {@see IWebUITheme}. Parts are grouped by the element type of their part info and keyed by the
 * part info name; both are loaded on first use and kept until clearCache.
 */
public class WebUITheme
        extends EngineObjectBase<WebUITheme, WebUIThemeData>
        implements IWebUITheme, IWebUIThemeDataAccess {

    /**
     * Every raw-data getter and setter of this class forwards here.
     */
    private final IWebUIThemeDataAccess dataAccess;

    /**
     * Part infos keyed by id; null until getPartInfoMap first runs, and again after clearCache.
     */
    private Map<Integer, IWebUIThemePartInfo> partInfoCache;
    /**
     * Element type to a map of part info name to part; getPartGroups builds it from partInfoCache,
     * so the two are reset together.
     */
    private Map<WebUIThemeElementType, Map<String, IWebUIThemePart>> partsCache;

    public WebUITheme(Engine engine, WebUIThemeData data) {
        super(engine, data);
        dataAccess = new WebUIThemeDataAccess(data);
    }

    //region IWebUITheme

    @Override
    public String getKey() {
        return getThemeKeyRawData();
    }

    @Override
    public String getTitle() {
        return getTitleRawData();
    }

    @Override
    public void setTitle(String title) {
        setTitleRawData(title);
    }

    @Override
    public String getDescription() {
        return getDescriptionRawData();
    }

    @Override
    public void setDescription(String description) {
        setDescriptionRawData(description);
    }

    @Override
    public void clearCache() {
        partInfoCache = null;
        partsCache = null;
    }

    @Override
    public boolean isBuiltIn() {
        return isBuiltInRawData();
    }

    @Override
    public Collection<IWebUIThemePart> getParts() {
        // A new list on each call, with groups in element type order from the EnumMap and the
        // parts of a group in HashMap order.
        Collection<IWebUIThemePart> parts = new ArrayList<>();
        for (Map<String, IWebUIThemePart> group : getPartGroups().values()) {
            parts.addAll(group.values());
        }
        return parts;
    }

    @Override
    public IWebUIThemePartInfo getPartInfo(IWebUIThemePart themePart) {
        // Parts from getParts always find an info here, since getPartGroups drops parts without
        // one; an info id missing from the map gives null.
        return getPartInfoMap().get(themePart.getInfoId());
    }

    @Override
    public IWebUIWindowParts getWindowParts() {
        // Each call makes a new wrapper over the cached group map itself; a type with no parts
        // gets an empty map that is not cached.
        return new WebUIWindowParts(getGroup(WebUIThemeElementType.WINDOW));
    }

    @Override
    public IWebUIControlParts getControlParts() {
        return new WebUIControlParts(getGroup(WebUIThemeElementType.CONTROL));
    }

    @Override
    public IWebUISectionParts getSectionParts() {
        return new WebUISectionParts(getGroup(WebUIThemeElementType.SECTION));
    }

    @Override
    public IWebUIChatParts getChatParts() {
        return new WebUIChatParts(getGroup(WebUIThemeElementType.CHAT));
    }

    @Override
    public IWebUILinkParts getLinkParts() {
        return new WebUILinkParts(getGroup(WebUIThemeElementType.HYPERLINK));
    }

    @Override
    public IWebUIButtonParts getButtonParts() {
        return new WebUIButtonParts(getGroup(WebUIThemeElementType.BUTTON));
    }

    @Override
    public IWebUIGridParts getGridParts() {
        return new WebUIGridParts(getGroup(WebUIThemeElementType.GRID));
    }

    @Override
    public IWebUISystemParts getSystemParts() {
        return new WebUISystemParts(getGroup(WebUIThemeElementType.SYSTEM));
    }

    @Override
    public IWebUIPhaseDiagramParts getPhaseDiagramParts() {
        return new WebUIPhaseDiagramParts(getGroup(WebUIThemeElementType.PHASE_DIAGRAM));
    }

    @Override
    public IWebUIToolbarParts getToolbarParts() {
        return new WebUIToolbarParts(getGroup(WebUIThemeElementType.TOOLBAR));
    }

    @Override
    public IWebUIHighlightingParts getHighlightingParts() {
        return new WebUIHighlightingParts(getGroup(WebUIThemeElementType.HIGHLIGHTING));
    }

    /**
     * A copy made of the client classes only, so it can travel over GWT RPC.
     */
    @Override
    public IWebUITheme getRpcThis() {
        // Each part is copied field by field into ClientWebUIThemePart.Data under the same name
        // key, so the copy holds no engine objects.
        Map<WebUIThemeElementType, Map<String, IWebUIThemePart>> groups = new EnumMap<>(WebUIThemeElementType.class);
        for (Map.Entry<WebUIThemeElementType, Map<String, IWebUIThemePart>> group : getPartGroups().entrySet()) {
            Map<String, IWebUIThemePart> clientParts = new HashMap<>();
            for (Map.Entry<String, IWebUIThemePart> part : group.getValue().entrySet()) {
                ClientWebUIThemePart.Data partData = new ClientWebUIThemePart.Data();
                partData.infoId = part.getValue().getInfoId();
                partData.themeId = part.getValue().getThemeId();
                partData.linkedInfoId = part.getValue().getLinkedInfoId();
                partData.value = part.getValue().getValue();
                clientParts.put(part.getKey(), new ClientWebUIThemePart(partData));
            }
            groups.put(group.getKey(), clientParts);
        }
        ClientWebUITheme.Data data = new ClientWebUITheme.Data();
        data.key = getKey();
        data.title = getTitle();
        data.description = getDescription();
        data.isBuiltIn = isBuiltIn();
        // group() turns an element type without parts into an empty map, so every parts field of
        // the copy is set.
        data.windowParts = new WebUIWindowParts(group(groups, WebUIThemeElementType.WINDOW));
        data.controlParts = new WebUIControlParts(group(groups, WebUIThemeElementType.CONTROL));
        data.sectionParts = new WebUISectionParts(group(groups, WebUIThemeElementType.SECTION));
        data.chatParts = new WebUIChatParts(group(groups, WebUIThemeElementType.CHAT));
        data.linkParts = new WebUILinkParts(group(groups, WebUIThemeElementType.HYPERLINK));
        data.buttonParts = new WebUIButtonParts(group(groups, WebUIThemeElementType.BUTTON));
        data.gridParts = new WebUIGridParts(group(groups, WebUIThemeElementType.GRID));
        data.systemParts = new WebUISystemParts(group(groups, WebUIThemeElementType.SYSTEM));
        data.phaseDiagramParts = new WebUIPhaseDiagramParts(group(groups, WebUIThemeElementType.PHASE_DIAGRAM));
        data.toolbarParts = new WebUIToolbarParts(group(groups, WebUIThemeElementType.TOOLBAR));
        data.highlightingParts = new WebUIHighlightingParts(group(groups, WebUIThemeElementType.HIGHLIGHTING));
        // All loaded part infos are copied, keyed by id as in partInfoCache.
        data.partInfoMap = new HashMap<>();
        for (IWebUIThemePartInfo partInfo : getPartInfoMap().values()) {
            ClientWebUIThemePartInfo.Data infoData = new ClientWebUIThemePartInfo.Data();
            infoData.id = partInfo.getId();
            infoData.elementType = partInfo.getElementType();
            infoData.group = partInfo.getGroup();
            infoData.cssPropertyType = partInfo.getCssPropertyType();
            infoData.name = partInfo.getName();
            infoData.title = partInfo.getTitle();
            infoData.description = partInfo.getDescription();
            data.partInfoMap.put(infoData.id, new ClientWebUIThemePartInfo(infoData));
        }
        return new ClientWebUITheme(data);
    }

    //endregion

    private static Map<String, IWebUIThemePart> group(Map<WebUIThemeElementType, Map<String, IWebUIThemePart>> groups,
                                                      WebUIThemeElementType elementType) {
        // Returns the stored map itself, not a copy, when one exists; otherwise a new empty map
        // that groups does not keep.
        Map<String, IWebUIThemePart> group = groups.get(elementType);
        return group == null ? new HashMap<>() : group;
    }

    private Map<String, IWebUIThemePart> getGroup(WebUIThemeElementType elementType) {
        return group(getPartGroups(), elementType);
    }

    private Map<Integer, IWebUIThemePartInfo> getPartInfoMap() {
        // Loaded once; if two infos share an id, the later one from the iterable wins.
        if (partInfoCache == null) {
            Map<Integer, IWebUIThemePartInfo> partInfoMap = new HashMap<>();
            // The criteria come from getImpl().createMap(), and every info the engine returns for
            // them is kept.
            Iterable<WebUIThemePartInfo> partInfos = Engine.getObjectIterable(getEngine(), WebUIThemePartInfoData.class, getImpl().createMap());
            for (WebUIThemePartInfo partInfo : partInfos) {
                partInfoMap.put(partInfo.getId(), partInfo);
            }
            partInfoCache = partInfoMap;
        }
        return partInfoCache;
    }

    /**
     * Values whose part info is gone are left out.
     */
    private Map<WebUIThemeElementType, Map<String, IWebUIThemePart>> getPartGroups() {
        if (partsCache == null) {
            // The EnumMap keeps groups in the declaration order of WebUIThemeElementType.
            Map<WebUIThemeElementType, Map<String, IWebUIThemePart>> groups = new EnumMap<>(WebUIThemeElementType.class);
            // Only parts whose themeId equals this theme's id are loaded.
            Map<String, Integer> criteria = Collections.singletonMap("themeId", getId());
            Iterable<WebUIThemePart> parts = Engine.getObjectIterable(getEngine(), WebUIThemePartData.class, criteria);
            for (WebUIThemePart part : parts) {
                // getPartInfoMap caches after the first part, so the infos are loaded once per
                // build.
                IWebUIThemePartInfo partInfo = getPartInfoMap().get(part.getInfoId());
                if (partInfo != null) {
                    // The info stores its element type as a code, which findByCode maps back to
                    // the enum.
                    WebUIThemeElementType elementType = WebUIThemeElementType.findByCode(partInfo.getElementType());
                    // A part whose info has id 3, the BUTTON code and name N lands at
                    // groups[BUTTON][N]; a second part with the same type and name replaces the
                    // first.
                    groups.computeIfAbsent(elementType, type -> new HashMap<>()).put(partInfo.getName(), part);
                }
            }
            partsCache = groups;
        }
        return partsCache;
    }

    //region Implementation of IWebUIThemeDataAccess

    @Override
    public String getThemeKeyRawData() {
        // These delegations write only the data object and leave both caches as they are.
        return dataAccess.getThemeKeyRawData();
    }

    @Override
    public void setThemeKeyRawData(String themeKey) {
        dataAccess.setThemeKeyRawData(themeKey);
    }

    @Override
    public String getTitleRawData() {
        return dataAccess.getTitleRawData();
    }

    @Override
    public void setTitleRawData(String title) {
        dataAccess.setTitleRawData(title);
    }

    @Override
    public String getDescriptionRawData() {
        return dataAccess.getDescriptionRawData();
    }

    @Override
    public void setDescriptionRawData(String description) {
        dataAccess.setDescriptionRawData(description);
    }

    @Override
    public boolean isBuiltInRawData() {
        return dataAccess.isBuiltInRawData();
    }

    @Override
    public void setBuiltInRawData(boolean value) {
        dataAccess.setBuiltInRawData(value);
    }

    //endregion
}
