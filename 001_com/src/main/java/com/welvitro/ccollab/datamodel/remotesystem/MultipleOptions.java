/*
 * Supplies a map of option items, each flagged true or false.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import java.util.Map;

public interface MultipleOptions {

	public Map<? extends MultipleOptionsContainerItem, Boolean> getProperties();
}
