package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.datamodel.client.Phase;

/**
 * An enum with no constants, used only as a holder for static helpers.
 */
public enum PhaseHelper {
  ;

  /**
   * Returns true if the criteria for a due by phase have been met, false if not.
   *
   * @param phase The phase we are in or want to change to.
   * @param dueByPhase The due by phase of the checklist item or conversation.
   * @param isAuthor Whether the user is the author.
   * @return True if the phase allows for completion.
   */
  public static boolean dueByPhaseApplies(Phase phase, Phase dueByPhase, boolean isAuthor) {
    // No due-by phase puts no restriction on completion.
    if (dueByPhase == null) {
      return true;
    }

    if (!dueByPhase.isValidDueByPhase()) {
      return false;
    }

    // If the current phase don't match exactly then we can only completed if the current phase is not before the
    // due-by phase.
    if (phase != dueByPhase) {
      // A null phase with a non-null dueByPhase throws NullPointerException here.
      return !phase.isBefore(dueByPhase);
    }

    // Only return true for the cases where the current phase is before completed.
    if (dueByPhase == Phase.PLANNING || dueByPhase == Phase.ANNOTATING) {
      return true;
    } else if (dueByPhase == Phase.REWORK) {
      return isAuthor;
    } else if (dueByPhase == Phase.INSPECTING) {
      return !isAuthor;
    }

    // Any other valid due-by phase matched exactly never allows completion.
    return false;
  }

}
