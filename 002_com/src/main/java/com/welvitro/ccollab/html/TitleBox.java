/*
 * Builds a title box that can be configured before printing: an HTML title, a CSS id, extra
 * styles, expand/contract flags and a list of toolbar menu items. Printing is split into
 * printTitleBoxStart, which writes the box opening, each menu item and then the content start with
 * the title, and printTitleBoxEnd. The caller writes the box body between those two calls.
 * MenuItem holds one toolbar entry, and its print hands its fields to CommonHtml.
 */
package com.welvitro.ccollab.html;

import com.welvitro.html.HtmlWriter;
import com.welvitro.util.Hashing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.owasp.esapi.ESAPI;

public class TitleBox {
    public enum Flag { EXPANDABLE, START_CONTRACTED }

    public TitleBox() {
    }

    public TitleBox( String title ) {
        setTitlePlainText(title);
    }

    /**
     * Stored as given, so the caller must supply markup that is ready to embed.
     */
    public final void setTitleHtml(String title) {
        titleHtml = title;
    }

    /**
     * HTML-encodes the text through ESAPI first, so characters such as '<' appear literally rather
     * than as markup.
     */
    public final void setTitlePlainText(String title) {
        setTitleHtml( ESAPI.encoder().encodeForHTML(title) );
    }

    public final void setCssId(String cssId) {
        this.cssId = cssId;
    }

    /**
     * Returns the live map rather than a copy, so entries put into it change the styles used when
     * the box prints.
     */
    public final Map<String, String> getExtraStyles() {
        return extraStyles;
    }

    public final void setExpandable(boolean expandable) {
        setFlag(expandable, Flag.EXPANDABLE);
    }

    public final void setStartsContracted(boolean contracted) {
        setFlag(contracted, Flag.START_CONTRACTED);
    }

    public final void addMenuItem(MenuItem item) {
        menuItems.add( item );
    }

    /**
     * Menu items are printed in the order they were added, each on its own line, before the
     * content area and title.
     */
    public final void printTitleBoxStart(HtmlWriter writer) throws IOException {
        CommonHtml.printTitleBoxStart(writer, null, cssId, extraStyles, flags);
        for (MenuItem item : menuItems) {
            writer.print( "\n" );
            item.print( writer );
        }
        writer.print( "\n" );
        CommonHtml.printTitleBoxStartContent(writer, flags, titleHtml);
    }

    public final void printTitleBoxEnd(HtmlWriter writer) throws IOException {
        CommonHtml.printTitleBoxEnd(writer);
    }

    /**
     * Adding or removing from an EnumSet is idempotent, so repeated calls with the same value do
     * nothing more.
     */
    private void setFlag(boolean set, Flag flag) {
        if( set )
            flags.add(flag);
        else
            flags.remove(flag);
    }

    private String titleHtml = "(no title)";
    private EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);
    /**
     * Each instance gets a generated id by default, so two boxes on one page don't share a CSS id
     * unless setCssId makes them.
     */
    private String cssId = "titlebox_" + Hashing.getGuid();
    private HashMap<String, String> extraStyles = new HashMap<String, String>();
    private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();


    public static class MenuItem {
        /**
         * A bare "#" href marks an item that acts only through its onClick script; print checks
         * for it.
         */
        private static final String SCRIPT_ONLY_HREF = "#";

        public String titlePlainText;
        public IconImage icon;
        public String tooltip;
        public String href;

		public MenuItem(String title, IconImage icon, String tooltip, String href) {
            this.titlePlainText = title;
            this.icon = icon;
            this.tooltip = tooltip;
            this.href = href;
        }

        public MenuItem(String title, IconImage iconName, String tooltip) {
            this( title, iconName, tooltip, SCRIPT_ONLY_HREF );
        }

        /**
         * The setters return this so that calls can be chained after the constructor.
         */
        public MenuItem setLinkUrl(String href, boolean inNewWindow) {
            this.href = href;
            this.inNewWindow = inNewWindow;
            return this;
        }

        public MenuItem setOnClickJavascript(String javascript) {
            this.jsOnClick = javascript;
            return this;
        }

        public MenuItem setDisabled(String whyDisabled) {
            this.whyDisabled = whyDisabled;
            return this;
        }

        /**
         * With the "#" href the handler is the script followed by "; return false;" so the browser
         * doesn't follow the link. Any real href gets the script unchanged.
         */
        public void print( HtmlWriter writer ) throws IOException {
            String jsClickHandler;
            if (SCRIPT_ONLY_HREF.equals(this.href))
                // if we're using the script-only href, the onClick handler needs to return false
                jsClickHandler = this.jsOnClick + "; return false;";
            else
                // otherwise, proceed normally; don't screw up the link
                jsClickHandler = this.jsOnClick;
            CommonHtml.printTitleBoxToolbarItem(writer, this.whyDisabled, this.icon, this.titlePlainText, this.tooltip, this.href, this.inNewWindow, jsClickHandler );
        }

        public boolean inNewWindow = false;
		public String jsOnClick = null;
        public String whyDisabled = null;
    }

}
