/*
 * Minimal contract for objects that expose a nullable Integer id.
 */
package com.welvitro.ccollab.datamodel.client;

public interface IHasId {
  Integer getId();
}
