/*
 * Identifies a remote system by numeric id, title and type string.
 */
package com.welvitro.ccollab.datamodel.client;

public interface IRemoteSystem {
  int getId();

  String getTitle();

  String getType();
}
