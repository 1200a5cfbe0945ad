/*
 * Enumerates review phases, each carrying a title, a numeric database code and flags for
 * in-progress, activity-logged and terminal, plus visitor double-dispatch. Static collections
 * group the phases: pre-inspection, mandatory, due-by-phase, and SORTED_PHASES, which gives the
 * order isBefore relies on. A map built in a static block turns database codes back into phases.
 * PHASE_IDS_FOR_VIEW lists every integer from 1 to the highest code.
 */
package com.welvitro.ccollab.datamodel.client;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.welvitro.convert.ConvertDefault;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public enum Phase implements IHasId {
  /**
   * Constructor arguments in order: title, database code, in progress, activity logged, terminal.
   */
  PLANNING("Planning", 1, false, true, false) {
    @Override
    public <T> T accept(IPhaseVisitor<T> visitor) {
      return visitor.visitPlanning();
    }
  },

  @ConvertDefault
  INSPECTING("Inspection", 2, true, true, false) {
    @Override
    public <T> T accept(IPhaseVisitor<T> visitor) {
      return visitor.visitInspecting();
    }
  },

  REWORK("Rework", 3, true, true, false) {
    @Override
    public <T> T accept(IPhaseVisitor<T> visitor) {
      return visitor.visitRework();
    }
  },

  /**
   * Database codes skip 4 and are not ordinal positions: ANNOTATING has code 8 but sits second in
   * SORTED_PHASES.
   */
  COMPLETED("Completed", 5, false, false, true) {
    @Override
    public <T> T accept(IPhaseVisitor<T> visitor) {
      return visitor.visitCompleted();
    }
  },

  CANCELLED("Cancelled", 6, false, false, true) {
    @Override
    public <T> T accept(IPhaseVisitor<T> visitor) {
      return visitor.visitCancelled();
    }
  },

  REJECTED("Rejected", 7, false, false, true) {
    @Override
    public <T> T accept(IPhaseVisitor<T> visitor) {
      return visitor.visitRejected();
    }
  },

  ANNOTATING("Annotating", 8, false, false, false) {
    @Override
    public <T> T accept(IPhaseVisitor<T> visitor) {
      return visitor.visitAnnotating();
    }
  };

  final String title;
  private final int dbCode;
  private final boolean inProgress;
  private final boolean activityLogged;
  private final boolean terminal;

  Phase(String title, int dbCode, boolean inProgress, boolean activityLogged, boolean terminal) {
    this.title = title;
    this.dbCode = dbCode;
    this.inProgress = inProgress;
    this.activityLogged = activityLogged;
    this.terminal = terminal;
  }

  public String getName() {
    return this.title;
  }

  /**
   * The argument is ignored; the result is the same title that getName returns.
   */
  public String getCustomName(String capitalDefectsLabelPlural) {
    return this.title;
  }

  @Override
  public Integer getId() {
    return dbCode;
  }

  public int getDbCode() {
    return dbCode;
  }

  public boolean inProgress() {
    return this.inProgress;
  }

  public boolean isActivityLogged() {
    return this.activityLogged;
  }

  public boolean isTerminal() {
    return terminal;
  }

  /**
   * True only for CANCELLED and REJECTED, the terminal phases other than COMPLETED.
   */
  public boolean isFail() {
    return terminal && this != COMPLETED;
  }

  public boolean isPreInspection() {
    return PRE_INSPECTION_PHASES.contains(this);
  }

  public boolean isValidDueByPhase() {
    return DUE_BY_PHASE_PHASES.contains(this);
  }

  /**
   * Walks SORTED_PHASES and is true only if this phase is met before other, and a terminal phase
   * is never before anything. Examples: ANNOTATING.isBefore(INSPECTING) is true.
   * REWORK.isBefore(PLANNING) meets PLANNING first and gives false. x.isBefore(x) gives false.
   */
  public boolean isBefore(Phase other) {
    if (this.isTerminal()) {
      return false;
    } else {
      boolean before = false;

      for (Phase phase : SORTED_PHASES) {
        if (other.equals(phase)) {
          break;
        }

        if (this.equals(phase)) {
          before = true;
          break;
        }
      }
      return before;
    }
  }

  public abstract <T> T accept(IPhaseVisitor<T> visitor);

  /**
   * Returns null for a code no phase uses, such as 4.
   */
  public static Phase fromDbCode(int dbCode) {
    return PHASE_BY_DB_CODE.get(dbCode);
  }

  public interface IPhaseVisitor<T> {
    T visitPlanning();

    T visitAnnotating();

    T visitInspecting();

    T visitRework();

    T visitCompleted();

    T visitCancelled();

    T visitRejected();
  }

  public static final List<Phase> PRE_INSPECTION_PHASES = new ImmutableList.Builder<Phase>().add(PLANNING).add(ANNOTATING).build();

  /**
   * The open phases that every review passes through (annotating is optional).
   */
  public static final Set<Phase> MANDATORY_PHASES = new ImmutableSet.Builder<Phase>().add(PLANNING).add(INSPECTING).add(REWORK).build();

  public static final Set<Phase> DUE_BY_PHASE_PHASES = new ImmutableSet.Builder<Phase>().add(PLANNING).add(ANNOTATING).add(INSPECTING).add(REWORK).build();

  /**
   * This order is what isBefore follows, with all open phases ahead of the terminal ones.
   */
  public static final List<Phase> SORTED_PHASES = new ImmutableList.Builder<Phase>().add(PLANNING).add(ANNOTATING).add(INSPECTING).add(REWORK).add(COMPLETED).add(CANCELLED).add(REJECTED).build();

  private static final Map<Integer, Phase> PHASE_BY_DB_CODE;

  static {
    // A repeated database code would silently overwrite the earlier phase in this map; the current
    // codes are all distinct.
    Map<Integer, Phase> map = new HashMap<>();
    for (Phase phase : Phase.values()) {
      map.put(phase.getDbCode(), phase);
    }
    PHASE_BY_DB_CODE = Collections.unmodifiableMap(map);
  }

  public static final List<Integer> PHASE_IDS_FOR_VIEW;

  // Create list of all ids from 1 up to the highest phase db code, whether or not a phase uses that id
  static {
    // Example: the highest code is 8 (ANNOTATING), so the list holds 1 through 8, including the
    // unused 4.
    int highest = 1;
    for (Phase phase : Phase.values()) {
      if (phase.getDbCode() > highest) {
        highest = phase.getDbCode();
      }
    }
    Integer[] phaseCodes = new Integer[highest];
    for (int i = 1; i <= highest; ++i) {
      phaseCodes[i - 1] = i;
    }
    PHASE_IDS_FOR_VIEW = Lists.newArrayList(phaseCodes);
  }
}
