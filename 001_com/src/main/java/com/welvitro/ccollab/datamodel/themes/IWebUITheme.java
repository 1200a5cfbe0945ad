/*
 * A theme exchanged over GWT RPC: a fixed key, an editable title and description, a built-in flag,
 * a flat collection of parts with a per-part info lookup, and typed views that group the parts by
 * UI area.
 */
package com.welvitro.ccollab.datamodel.themes;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Collection;

public interface IWebUITheme extends IsSerializable {
    String getKey();

    String getTitle();
    void setTitle(String title);

    String getDescription();
    void setDescription(String description);

    void clearCache();
    boolean isBuiltIn();

    /**
     * getParts gives every part as one collection, and getPartInfo pairs any one of those parts
     * with its metadata.
     */
    Collection<IWebUIThemePart> getParts();
    IWebUIThemePartInfo getPartInfo(IWebUIThemePart themePart);

    IWebUIWindowParts getWindowParts();
    IWebUIControlParts getControlParts();
    IWebUISectionParts getSectionParts();
    IWebUIChatParts getChatParts();
    IWebUILinkParts getLinkParts();
    IWebUIButtonParts getButtonParts();
    IWebUIGridParts getGridParts();
    IWebUISystemParts getSystemParts();
    IWebUIPhaseDiagramParts getPhaseDiagramParts();
    IWebUIToolbarParts getToolbarParts();
    IWebUIHighlightingParts getHighlightingParts();

    IWebUITheme getRpcThis();
}
