/*
 * Lists the review phases, each carrying a display title, a title that may hold custom-label
 * placeholders, a database code and flags for in progress, activity logged and terminal. Each
 * constant overrides accept to call its own visitor method, so callers branch on phase without a
 * switch. fromDbCode turns a stored code back into a phase through a map built once from values().
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.convert.ConvertDefault;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Enumeration of Review Job Phases
 * 
 * 
 */
 
public enum Phase implements IHasId {
  PLANNING("Planning", 1, false, true, false) {
    public <T> T accept(IPhaseVisitor<T> visitor) {
      return visitor.visitPlanning();
    }
  },
  @ConvertDefault INSPECTING("Inspection", 2, true, true, false) {
    public <T> T accept(IPhaseVisitor<T> visitor) {
      return visitor.visitInspecting();
    }
  },
  /**
   * The only phase whose custom-label title differs from its plain title; getCustomName passes
   * "Fix {Defects}" through replaceCustomLabels.
   */
  REWORK("Fix Defects", "Fix {Defects}", 3, true, true, false) {
    public <T> T accept(IPhaseVisitor<T> visitor) {
      return visitor.visitRework();
    }
  },
  /**
   * Codes jump from 3 to 5; no phase has code 4.
   */
  COMPLETED("Completed", 5, false, false, true) {
    public <T> T accept(IPhaseVisitor<T> visitor) {
      return visitor.visitCompleted();
    }
  },
  CANCELLED("Cancelled", 6, false, false, true) {
    public <T> T accept(IPhaseVisitor<T> visitor) {
      return visitor.visitCancelled();
    }
  };
  
  final String title;
  private final String customLabelTitle;
  private final int dbCode;
  private final boolean inProgress;
  private final boolean activityLogged;
  private final boolean terminal;
  
  /**
   * Enum static fields are set after the constants, so values() is complete when this map is
   * built.
   */
  private static final Map<Integer, Phase> PHASE_BY_DB_CODE = initializePhaseByDbCodeMap();

  private Phase(String title, int dbCode, boolean inProgress, boolean activityLogged, boolean terminal) {
    this(title,title,dbCode,inProgress,activityLogged,terminal);
  }
  
  private Phase(String title, String customLabelTitle, int dbCode, boolean inProgress, boolean activityLogged, boolean terminal) {
    this.title = title;
    this.customLabelTitle = customLabelTitle;
    this.dbCode = dbCode;
    this.inProgress = inProgress;
    this.activityLogged = activityLogged;
    this.terminal = terminal;
  }

  public String getName() {
    return title;
  }

  public String getCustomName(SystemGlobals globals) {
    return DataModelUtils.replaceCustomLabels(customLabelTitle, globals);
  }

  public String getCustomName(Engine engine) {
    return getCustomName(engine.getSystemGlobals());
  }

  public Integer getId() {
    return dbCode;
  }

  public int getDbCode() {
    return dbCode;
  }

  public boolean inProgress() {
    return inProgress;
  }
  
  public boolean isActivityLogged() {
    return activityLogged;
  }
  
  public boolean isTerminal() {
    return terminal;
  }

  public interface IPhaseVisitor<T> {
    T visitPlanning();
    T visitInspecting();
    T visitRework();
    T visitCompleted();
    T visitCancelled();
  }

  public abstract <T> T accept(IPhaseVisitor<T> visitor);

  /**
   * Returns null for any code other than 1, 2, 3, 5 and 6.
   */
  public static Phase fromDbCode(int dbCode) {
    return PHASE_BY_DB_CODE.get(dbCode); 
  }
  
  private static Map<Integer, Phase> initializePhaseByDbCodeMap() {
    Map<Integer, Phase> map = new HashMap<Integer, Phase>();
    for (Phase phase : Phase.values()) {
      map.put(phase.getDbCode(), phase);
    }
    return Collections.unmodifiableMap(map);
  }
  
}
