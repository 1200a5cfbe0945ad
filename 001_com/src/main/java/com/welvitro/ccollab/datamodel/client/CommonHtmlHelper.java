/*
 * Turns a title into an HTML element id by lowercasing it. Null, empty or any title with
 * characters other than ASCII letters and digits gives null, so "Due Date" gives null.
 */
package com.welvitro.ccollab.datamodel.client;

import com.google.common.base.Strings;

public class CommonHtmlHelper {
    public static String getElementId(String elementTitle) {
        if (Strings.isNullOrEmpty(elementTitle)) {
            return null;
        }

        elementTitle = elementTitle.toLowerCase();

        boolean onlyLatinAlphabet = elementTitle.matches("^[a-zA-Z0-9]+$");

        if (!onlyLatinAlphabet) {
            return null;
        }

        return elementTitle;
    }
}
