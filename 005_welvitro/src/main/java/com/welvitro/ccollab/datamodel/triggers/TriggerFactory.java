package com.welvitro.ccollab.datamodel.triggers;

/**
 * A data model trigger factory
 */

public final class TriggerFactory {
	
	public static ITriggers getTriggers() {
		synchronized (syncObject) {
			return globalTriggers;
		}
	}
	
	/**
	 * @param trigger the trigger object for the current environment
	 */

	public static void setTriggers(ITriggers trigger) {
		synchronized (syncObject) {
			if (trigger == null)
				globalTriggers = new TriggerList();
			else
				globalTriggers = trigger;
		}
	}
	
	private static ITriggers globalTriggers = new TriggerList();
	private static final Object syncObject = new Object();
}
