/*
 * Enumerates the three approval outcomes, each carrying a fixed index from 0 to 2.
 */
package com.welvitro.ccollab.datamodel.remotesystem.rtc.domain;

public enum ApprovalState {
	APPROVED(0),
	REJECTED(1),
	PENDING(2);
	
	private final int stateIndex;
	
	ApprovalState(int stateIndex){
		this.stateIndex = stateIndex;
	}
	

	public int getStateIndex() {
		return stateIndex;
	}

}
