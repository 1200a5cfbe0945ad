package com.welvitro.ccollab.datamodel.client.unversioned;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * One context line, numbered in both the old and the new file, with SafeHtml content.
 */
public interface IContextLine extends IsSerializable {
    /**
     * @return the number of the line after change
     */
    int getCurrent();

    /**
     * @return line number in the file before change
     */
    int getPrevious();

    SafeHtml getContent();
}
