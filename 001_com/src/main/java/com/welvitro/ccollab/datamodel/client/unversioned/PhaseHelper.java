/*
 * Reports whether a phase is in a set of mandatory phases, treating a null set as none.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.datamodel.client.Phase;

import java.util.Set;

public class PhaseHelper
{
	public static boolean isPhaseMandatory(Phase phase, Set<Phase> fieldMandatoryPhases)
	{
		if (fieldMandatoryPhases == null)
			return false;
		
		return fieldMandatoryPhases.contains(phase);
	}
}
