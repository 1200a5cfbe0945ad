package com.welvitro.ccollab.datamodel.client.impl;

import java.util.List;

public interface IUpdateable<T extends IUpdateable<T>>
{
  /**
   * Copies otherObject's state into this object and returns the updates to fire.
   */
  List<IUpdate> updateFrom( T otherObject );

  /**
   * A copy that starts with no listeners.
   */
  T copy();
}
