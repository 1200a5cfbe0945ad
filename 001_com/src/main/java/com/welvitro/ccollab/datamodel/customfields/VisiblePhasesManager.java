/*
 * Holds a field's visibility bit mask and a flag for whether visibility carries on into later
 * phases, and turns them into a set of phases. getLogicalWorkingPhases walks Phase.SORTED_PHASES
 * in order and adds each included phase. When the flag is set, the first included phase also adds
 * every phase after it.
 */
package com.welvitro.ccollab.datamodel.customfields;

import com.welvitro.ccollab.datamodel.client.Phase;

import java.util.EnumSet;
import java.util.Set;

public class VisiblePhasesManager extends AbstractPhasesManager {

  public final static String VISIBLE_PHASE_CAPTION = "Visible Phase";
  public final static String VISIBLE_PHASE = "Visible on Phases";
  public final static String APPLY_TO_SUBITEMS = "Apply to Subitems";
  public final static int APPLY_TO_SUBITEMS_TRUE_VALUE = 1;
  public final static int APPLY_TO_SUBITEMS_FALSE_VALUE = 0;
  private boolean applyForSubPhases = false;

  public VisiblePhasesManager(int checkedPhases, boolean applyForSubPhases) {
    super(checkedPhases);
    this.applyForSubPhases = applyForSubPhases;
  }

  /**
   * The default uses mask 127, the same value that VisiblePhaseItem.ANY stores, with the subitems
   * flag on.
   */
  public VisiblePhasesManager() {
    this(127, true);
  }

  public Set<Phase> getLogicalWorkingPhases() {
    EnumSet<Phase> phasesEnumSet = EnumSet.noneOf(Phase.class);
    boolean mustBeFilled = false;
    for(Phase phase: Phase.SORTED_PHASES) {
      if(mustBeFilled) {
        phasesEnumSet.add(phase);
      } else if(this.isPhaseIncluded(phase)) {
        phasesEnumSet.add(phase);
        // Without the flag, only phases found in the mask are added. If PLANNING is the only
        // included phase, the result is just PLANNING; with the flag, it is PLANNING plus every
        // later phase of SORTED_PHASES.
        if(this.isApplyForSubPhases()) {
          mustBeFilled = true;
        }
      }
    }
    return phasesEnumSet;
  }

  public boolean isApplyForSubPhases() {
    return applyForSubPhases;
  }
}
