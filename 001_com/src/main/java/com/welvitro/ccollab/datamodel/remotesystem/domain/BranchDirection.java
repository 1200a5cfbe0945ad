/*
 * Two-valued marker for a branch being incoming or outgoing.
 */
package com.welvitro.ccollab.datamodel.remotesystem.domain;

public enum BranchDirection {
  INCOMING, OUTGOING
}
