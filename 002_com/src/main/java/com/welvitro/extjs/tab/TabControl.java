package com.welvitro.extjs.tab;

import com.welvitro.extjs.AbstractExtJsControl;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Emits an Ext TabPanel plus a container div. Tab ids are prefixed with the container id so
 * several controls can share a page.
 */
public class TabControl extends AbstractExtJsControl {

    public TabControl(String containerId) {
        super(containerId);
    }

    public void addTab(AbstractTab tab) {
        _tabs.add(tab);
    }


    public List<AbstractTab> getTabs() {
        // Callers get a read-only view. Tabs are added only through addTab().
        return Collections.unmodifiableList(_tabs);
    }


    /**
     * When rendered, activate this tab.
     * @param tab  Which tab to activate (must already have been added).
     */
    public void setActiveTab(AbstractTab tab) {
        _activeTab = tab;
    }


    public void setActiveTabIndex(int index) {
        // An out-of-range index falls back to the first tab. With no tabs added, get(0) throws
        // IndexOutOfBoundsException.
        if ( index < 0 || index >= _tabs.size() ) {
            index = 0;
        }
        setActiveTab(_tabs.get(index));
    }
    

    public void emit(HtmlWriter out) throws IOException 
    {
        // The init object is named after the container so each control on a page gets its own
        // global.
        String jsInitObject = "TabsInit" + getContainerId();

        //Emit javascript to register tabs
        out.printJavaScriptStart();
        out.println("var " + jsInitObject + " = { init: function() {");
        out.println("var tabs = new Ext.TabPanel( { renderTo: '" + getContainerId() + "', deferredRender: false, layoutOnTabChange: true, autoHeight: true, width: \'700px\', hideMode: 'visibility' } );" );
        for ( AbstractTab tab : _tabs ) {
            tab.printJavascriptRegistration(out, getScopedTabToken(tab), getScopedTabContentToken(tab));
        }

        if ( _tabs.size() > 0 ) {
            if(_activeTab == null) {
                _activeTab = _tabs.get(0);
            }
            // Every tab is activated once under IE7 before the chosen tab is activated last, so
            // the chosen tab ends up active.
            preactivateTabsHackForIE7(out);
            out.println("tabs.activate('" + getScopedTabToken(_activeTab) + "');");
        }
        out.println("} }");
        out.println("Ext.onReady("+jsInitObject+".init, " + jsInitObject + ", true);");
        out.printJavaScriptEnd();

        //Emit container div for tab panels
        out.println("<div id=\"" + getContainerId() + "\" class=\"FullWidth\">");
        for ( AbstractTab tab : _tabs ) {
            tab.printExtraHtmlRendering(out, getScopedTabContentToken(tab));
        }
        out.println("</div>");
    }


    private void preactivateTabsHackForIE7(HtmlWriter out) throws IOException {
        out.println("if(Ext.isIE7){");
        for ( AbstractTab tab : _tabs ) {
            out.println("    tabs.activate('" + getScopedTabToken(tab) + "');");
        }
        out.println("}");
    }


    /**
     * @param tab  A tab
     * @return In order for dynamically generated controls associated with each
     *         Tab to not collide with associated HTML content "marker" IDs on
     *         the same page, require a unique ID for the HTML content per tab.
     */
    private String getScopedTabToken(AbstractTab tab) {
        // For example, container "tabs1" with token "general" gives "tabs1-general", and its
        // content id is "tabs1-general-content".
        return getContainerId() + "-" + tab.getToken();
    }


    /**
     * @param tab
     * @return Unique container ID used by this tab for HTML content.
     */
    private String getScopedTabContentToken(AbstractTab tab) {
        return getScopedTabToken(tab) + "-content";
    }

    private AbstractTab _activeTab = null;
    private final ArrayList<AbstractTab> _tabs = new ArrayList<AbstractTab>(10);
}
