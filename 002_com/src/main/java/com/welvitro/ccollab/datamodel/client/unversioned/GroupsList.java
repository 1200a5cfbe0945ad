/*
 * Holds a flattened tree of groups that GWT can send between client and server, rendering each
 * group as its title.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.collections.FlatTree;
import com.welvitro.util.ArrayLists;
import com.welvitro.util.HashMaps;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupsList extends FlatTree<IGroup> implements IsSerializable
{
   /**
    * Shared empty list built from empty collections.
    */
   public static final GroupsList EMPTY = new GroupsList(ArrayLists.emptyArrayList(), HashMaps.emptyHashMap());

   public GroupsList(ArrayList<IGroup> list, HashMap<IGroup, Integer> indexes)
   {
      super(list, indexes);
   }

   /**
    * GWT serialization needs a no-argument constructor, even a private one.
    */
   private GroupsList()
   {
   }

   /**
    * Used by FlatTree to turn a group into text.
    */
   @Override protected String toString(IGroup group)
   {
      return group.getTitle();
   }
}
