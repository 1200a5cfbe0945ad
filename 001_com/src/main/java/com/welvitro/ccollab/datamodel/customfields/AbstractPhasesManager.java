/*
 * Holds a bit mask of review phases, one bit per phase from PLANNING (0x01) to REJECTED (0x40),
 * and converts between single phases and their bits. ANY_PHASE (0x7F) has all seven bits set, and
 * NO_PHASE is the empty mask.
 */
package com.welvitro.ccollab.datamodel.customfields;

import com.welvitro.ccollab.datamodel.client.Phase;

public class AbstractPhasesManager
{
	public final static int ANY_PHASE = 0x7F;
	public final static int NO_PHASE = 0;
	
	private int phases;

	AbstractPhasesManager(int phases)
	{
		this.phases = phases;
	}
	
	public static int getPhaseBits(Phase phase)
	{
		switch (phase)
		{
			case PLANNING: return 0x01;
			case ANNOTATING: return 0x02;
			case REWORK: return 0x04;
			case INSPECTING: return 0x08;
			case COMPLETED: return 0x10;
			case CANCELLED: return 0x20;
			case REJECTED: return 0x40;
		}
		// Reached only for a phase not listed in the switch; a null phase throws
		// NullPointerException at the switch.
		return NO_PHASE;
	}
	
	/**
	 * Accepts only single-bit values: a combined mask such as 0x0C, or ANY_PHASE, returns null.
	 */
	public static Phase getExistingPhase(int phaseBits)
	{
		switch (phaseBits)
		{
			case 0x01: return Phase.PLANNING;
			case 0x02: return Phase.ANNOTATING;
			case 0x04: return Phase.REWORK;
			case 0x08: return Phase.INSPECTING;
			case 0x10: return Phase.COMPLETED;
			case 0x20: return Phase.CANCELLED;
			case 0x40: return Phase.REJECTED;
		}
		return null;
	}
	
	boolean isPhaseIncluded(Phase phase)
	{
		switch (phase)
		{
		case PLANNING :
			return (phases & 0x01) != 0;
		case ANNOTATING :
			return (phases & 0x02) != 0;
		case REWORK :
			return (phases & 0x04) != 0;
		case INSPECTING :
			return (phases & 0x08) != 0;
		case COMPLETED :
			return (phases & 0x10) != 0;
		case CANCELLED :
			return (phases & 0x20) != 0;
		case REJECTED :
			return (phases & 0x40) != 0;
		}
		return false;
	}
	
	public boolean isAnyPhaseIncluded()
	{
		// Uses exact equality, so a mask missing even one of the seven bits does not count as any
		// phase.
		return phases == ANY_PHASE;
	}
	
	public int getIncludedPhases()
	{
		return phases;
	}

}
