/*
 * Returns news items, each one a map from string keys to string values.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.HashMap;

public interface INewsData extends IsSerializable {
    ArrayList<HashMap<String, String>> getNewsItems();
}
