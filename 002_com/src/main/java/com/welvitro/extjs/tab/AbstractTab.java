package com.welvitro.extjs.tab;

import com.welvitro.html.HtmlWriter;
import com.welvitro.util.Strings;

import java.io.IOException;

/**
 * One tab of a {@link TabControl}: its content is printed into a hidden div that the tab shows.
 */
public abstract class AbstractTab {

    private final String token;
    private final String title;
    private final String tooltip;

    protected AbstractTab(String token, String title, String tooltip) {
        this.token = token;
        this.title = title;
        this.tooltip = tooltip;
    }

    public String getToken() {
        return token;
    }

    public String getTitle() {
        return title;
    }

    public String getTooltip() {
        return tooltip;
    }

    public abstract void printTabContent(HtmlWriter out) throws IOException;

    /**
     * Adds this tab to the script variable <code>tabs</code>, showing the element contentId.
     */
    public void printJavascriptRegistration(HtmlWriter out, String tabId, String contentId) throws IOException {
        out.println("tabs.add( { id: " + Strings.encodeJsStringInScript(tabId) + ", contentEl: "
                + Strings.encodeJsStringInScript(contentId) + ", title: " + Strings.encodeJsStringInScript(title)
                + ", tabTip: " + Strings.encodeJsStringInScript(tooltip == null ? "" : tooltip) + " } );");
    }

    public void printExtraHtmlRendering(HtmlWriter out, String contentId) throws IOException {
        out.println("<div id=\"" + contentId + "\" class=\"x-hide-display\">");
        printTabContent(out);
        out.println("</div>");
    }
}
