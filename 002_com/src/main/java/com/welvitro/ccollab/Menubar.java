/*
 * Renders a title-bar menu as HTML. print picks a blue or green style from the header index,
 * writes the right-side items inside a RightToolBar div, and then writes the left-side items.
 * printItem turns each Item into an icon link or plain text. The constructor clones the item
 * array, so later replacing entries in the caller's array does not change the menu.
 */
package com.welvitro.ccollab;

import com.welvitro.ccollab.html.Icon;
import com.welvitro.ccollab.html.IconBG;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public final class Menubar
{
    public Menubar(int _iTitlebarHeaderIndex, Item[] _arrayItems)
    {
        headerIndex = _iTitlebarHeaderIndex;
        items = _arrayItems.clone();
    }

    public void print(HtmlWriter writer, Controller controller) throws IOException
    {
        String cssClassVariant;
        IconBG iconBgColor;

        // Only index 1 selects blue; any other value, such as 0 or 2, selects green.
        if (headerIndex == 1) {
            // Blue
            cssClassVariant = "MenuBarBlue";
            iconBgColor = IconBG.TOOLBAR;
        } else {
            // Green
            cssClassVariant = "MenuBarGreen";
            iconBgColor = IconBG.GREEN;
        }

        writer.println("<div class=\"TitleBox MenuBar "+ cssClassVariant +"\">");
        writer.println("<div class=\"Title\">");

        writer.println("<div class=\"RightToolBar\">");
        // Right-side items are emitted before left-side ones, and each group keeps array order.
        for (Item item : items)
            if (!item.leftSide) printItem(writer, item, iconBgColor, controller);
        writer.println("</div>");

        for (Item item : items)
            if (item.leftSide) printItem(writer, item, iconBgColor, controller);

        writer.println("</div></div>");
    }

    private void printItem(HtmlWriter writer, Item item, IconBG iconBgColor, Controller controller)
            throws IOException
    {
        // An item with both text and href becomes a link, and text without an href is written as
        // is. An item without text prints nothing. escapedText is written unchanged, so it must
        // already be HTML-escaped.
        if (item.escapedText != null && item.href != null) {
            writer.print("<a href=\"" + item.getHref(controller) + "\"");
            if (StringUtils.isNotBlank(item.id)) {
                writer.print(" id=\"" + item.id + "\"");
            }
            if (item.tooltip != null)
                writer.print(" title=\"" + HtmlWriter.quotedEncode(item.tooltip) + '\"');
            if (StringUtils.isNotBlank(item.jsonclick))
                writer.print(" onclick=\"" + item.jsonclick + '\"');
            if (item.inNewWindow)
                writer.print(" target=\"_blank\"");
            writer.print(">");
            writer.print(new Icon(item.icon, CollabReusable.getContextPath()).setBackground(iconBgColor));
            writer.print("<span>");
            writer.print(item.escapedText);
            writer.println("</span></a>");

        } else if (item.escapedText != null) {
            writer.println(item.escapedText);
        }
    }

    public static class Item
    {
        public String escapedText = null;
        public String href = null;
        public String tooltip = null;
        public IconImage icon = null;
        public boolean leftSide = false;
        public String jsonclick = null;
        public String id = null;
        public boolean inNewWindow = false;

        /**
         * An href starting with "http", which includes "https", is returned as given. Any other
         * href is resolved against the controller's context URL and then quote-encoded.
         */
        public String getHref(Controller controller) {
            if (StringUtils.startsWith(href, "http"))
                return href;

            return HtmlWriter.quotedEncode(controller.getContextUrl(href));
        }
    }

    public static class JavascriptItem extends Item {
        /**
         * Skips context resolution, so the href is only quote-encoded.
         */
        public String getHref(Controller controller) {
            return HtmlWriter.quotedEncode(href);
        }
    }

    private Item[] items = new Item[0];
    private int headerIndex;
}
