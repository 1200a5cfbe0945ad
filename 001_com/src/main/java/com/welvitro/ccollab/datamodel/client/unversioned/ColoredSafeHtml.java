/*
 * Pairs a SafeHtml fragment with a flag telling whether it is colored, as a GWT-serializable
 * holder.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.rpc.IsSerializable;

public class ColoredSafeHtml implements IsSerializable {
    private SafeHtml safeHtml;
    private boolean isColored;

    public ColoredSafeHtml(SafeHtml safeHtml, boolean isColored) {
        this.safeHtml = safeHtml;
        this.isColored = isColored;
    }

    /**
     * GWT RPC deserialization calls this constructor; it leaves safeHtml null and isColored false.
     */
    @SuppressWarnings("unused") // Used by GWT Serialization
    public ColoredSafeHtml() {
    }

    public SafeHtml getSafeHtml() {
        return safeHtml;
    }

    public boolean isColored() {
        return isColored;
    }
}
