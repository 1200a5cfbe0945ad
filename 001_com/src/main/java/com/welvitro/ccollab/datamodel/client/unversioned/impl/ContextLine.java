/*
 * Holds one context line: two integers, current and previous, and the line's SafeHtml content, all
 * set by the public constructor and read through the IContextLine getters.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.welvitro.ccollab.datamodel.client.unversioned.IContextLine;
import com.welvitro.util.ToStringBuilder;

/**
 * See {@link IContextLine} for docs. 
 */
public class ContextLine implements IContextLine {

    private int current;
    private int previous;
    SafeHtml content;

    /**
     * Leaves both numbers zero and content null; code outside the class must use the
     * three-argument constructor.
     */
    private ContextLine() {}

    public ContextLine(int current, int previous, SafeHtml content) {
        this.current = current;
        this.previous = previous;
        this.content = content;
    }

    @Override
    public int getCurrent() {
        return current;
    }

    @Override
    public int getPrevious() {
        return previous;
    }

    @Override
    public SafeHtml getContent() {
        return content;
    }
    
    /**
     * Prints all three fields, content included.
     */
    @Override
    public String toString() {
        ToStringBuilder b = new ToStringBuilder(this);
        b.append("current", this.current);
        b.append("previous", this.previous);
        b.append("content", this.content);
        return b.toString();
    }

}
