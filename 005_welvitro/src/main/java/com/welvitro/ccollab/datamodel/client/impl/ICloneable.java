/*
 * Exposes a public, typed clone so generic code can call it.
 */
package com.welvitro.ccollab.datamodel.client.impl;

public interface ICloneable<T> extends Cloneable
{
  T clone();
}
