/*
 * Minimal contract for a named source of client events tied to one review id.
 */
package com.welvitro.ccollab.datamodel.client;

public interface IClientEventProvider {
  String getName();

  int getReviewId();
}
