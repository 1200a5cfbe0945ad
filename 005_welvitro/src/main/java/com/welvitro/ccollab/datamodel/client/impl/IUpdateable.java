package com.welvitro.ccollab.datamodel.client.impl;

import java.util.List;

interface IUpdateable<T extends IUpdateable<T>> extends ICloneable<T>
{
  /**
   * Copies otherObject's state into this object and returns the updates to fire.
   */
  List<IUpdate> updateFrom( T otherObject );
}
