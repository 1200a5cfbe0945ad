/*
 * Extends IUser with an initials string; this is the type returned for comment and defect
 * creators.
 */
package com.welvitro.ccollab.datamodel.client;

public interface IContributor extends IUser {
  String getInitials();
}
