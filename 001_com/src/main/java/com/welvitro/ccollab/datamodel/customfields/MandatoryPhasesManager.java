/*
 * Holds a field's mandatory-phase bit mask and a rework flag, and works out which phases require
 * the field. getMandatoryPhases walks Phase.MANDATORY_PHASES in order, and from the first included
 * phase onward it adds every later phase too. getIncludedPhases returns the superclass mask,
 * except that an INSPECTION mask is reported as COMPLETED's mask when rework is allowed.
 */
package com.welvitro.ccollab.datamodel.customfields;

import com.welvitro.ccollab.datamodel.client.Phase;

import java.util.EnumSet;
import java.util.Set;

public class MandatoryPhasesManager extends AbstractPhasesManager {

  public final static String MANDATORY_PHASE_CAPTION = "Due By Phase";
  public final static String ALLOW_REWORK_VISIT_PROPERTY_NAME = "AllowReworkVisit";
  public final static int ALLOW_REWORK_VISIT_TRUE_VALUE = 1;
  public final static int ALLOW_REWORK_VISIT_FALSE_VALUE = 0;
  public final static String MANDATORY_PHASE = "Mandatory on Phases";

  private boolean isReworkAllowed;

  public MandatoryPhasesManager(int checkedPhases, boolean isReworkAllowed) {
    super(checkedPhases);
    this.isReworkAllowed = isReworkAllowed;
  }

  public boolean isReworkAllowed() {
    return isReworkAllowed;
  }

  public Set<Phase> getMandatoryPhases() {
    EnumSet<Phase> phasesEnumSet = EnumSet.noneOf(Phase.class);
    // Once set, this flag adds every remaining phase of MANDATORY_PHASES without checking the
    // mask. If the second phase is the first included one, the result is that phase and all phases
    // after it.
    boolean mustBeFilled = false;
    for(Phase phase: Phase.MANDATORY_PHASES) {
      if(mustBeFilled) {
        phasesEnumSet.add(phase);
      } else if(this.isPhaseIncluded(phase)) {
        phasesEnumSet.add(phase);
        mustBeFilled = true;
      }
    }
    return phasesEnumSet;
  }

  @Override
  public int getIncludedPhases() {
    int bitsInformation = super.getIncludedPhases();
    // Only a mask exactly equal to INSPECTION's is swapped. A mask that has extra bits set passes
    // through unchanged, even with rework allowed.
    if(bitsInformation == MandatoryPhaseItem.INSPECTION.getDatabaseBitsValue()
        && this.isReworkAllowed()) {
      bitsInformation = MandatoryPhaseItem.COMPLETED.getDatabaseBitsValue();
    }
    return bitsInformation;
  }
}
