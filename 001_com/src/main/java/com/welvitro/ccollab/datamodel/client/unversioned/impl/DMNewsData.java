/*
 * Wraps a list of news items, each a string-to-string map. The constructor stores the given list
 * and the getter returns that same object, so changes made through either reference show in the
 * other.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.welvitro.ccollab.datamodel.client.unversioned.INewsData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * See {@link INewsData} for docs.
 */
public class DMNewsData implements INewsData {

    private ArrayList<HashMap<String, String>> newsItems;

    /**
     * Leaves the news list null.
     */
    private DMNewsData() {
        super();
    }

    DMNewsData(ArrayList<HashMap<String, String>> newsItems) {
        this.newsItems = newsItems;
    }

    @Override
    public ArrayList<HashMap<String, String>> getNewsItems() {
        return newsItems;
    }

    @Override
    public String toString() {
        return getClass().getName() + " {\n    newsItems: " + newsItems
                + "\n}";
    }
}
