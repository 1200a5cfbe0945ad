/*
 * Wraps a list of news items, each a map of string keys to string values, and hands back the very
 * list it was given, so changes made by either side show in both.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.welvitro.ccollab.datamodel.client.unversioned.INewsData;

import java.util.ArrayList;
import java.util.HashMap;

public class DMNewsData implements INewsData{

    private ArrayList<HashMap<String,String>> newsItems;

    private DMNewsData(){}
    DMNewsData(ArrayList<HashMap<String, String>> newsItemList) {
       newsItems = newsItemList;
    }

    @Override
    public ArrayList<HashMap<String, String>> getNewsItems() {
        return newsItems;
    }

    @Override
    public String toString()
    {
      return getClass().getName() + " {\n" +
             "    newsItems: " + newsItems + "\n" +
             "}";
    }
}
