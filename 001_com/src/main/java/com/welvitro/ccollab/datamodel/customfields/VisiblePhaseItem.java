/*
 * Lists the choices for the phases in which a custom field is visible. Each choice pairs a form
 * value, a database bit mask and a display label, and stored masks or names map back to a choice.
 * Every phase item takes its mask from AbstractPhasesManager.getPhaseBits, while ANY and NONE use
 * the literals 127 and 0.
 */
package com.welvitro.ccollab.datamodel.customfields;

import com.welvitro.ccollab.datamodel.client.Phase;

import java.util.Arrays;

public enum VisiblePhaseItem {
  ANY("1", 127, "Any"),
  PLANNING("2", AbstractPhasesManager.getPhaseBits(Phase.PLANNING), Phase.PLANNING.getName()),
  ANNOTATING("3", AbstractPhasesManager.getPhaseBits(Phase.ANNOTATING), Phase.ANNOTATING.getName()),
  INSPECTION("4", AbstractPhasesManager.getPhaseBits(Phase.INSPECTING), Phase.INSPECTING.getName()),
  REWORK("5", AbstractPhasesManager.getPhaseBits(Phase.REWORK), Phase.REWORK.getName()),
  COMPLETED("6", AbstractPhasesManager.getPhaseBits(Phase.COMPLETED), Phase.COMPLETED.getName()),
  CANCELLED("7", AbstractPhasesManager.getPhaseBits(Phase.CANCELLED), Phase.CANCELLED.getName()),
  REJECTED("8", AbstractPhasesManager.getPhaseBits(Phase.REJECTED), Phase.REJECTED.getName()),
  NONE("9", 0, "Never Visible");

  private int databaseBitsValue;
  private String htmlValue;
  private String htmlName;

  VisiblePhaseItem(String htmlValue, int databaseBitsValue, String htmlName) {
    this.databaseBitsValue = databaseBitsValue;
    this.htmlValue = htmlValue;
    this.htmlName = htmlName;
  }

  public int getDatabaseBitsValue() {
    return databaseBitsValue;
  }

  public String getHtmlValue() {
    return htmlValue;
  }

  public String getHtmlName() {
    return htmlName;
  }

  /**
   * Returns the first item in declaration order whose mask equals bitValue, or null if none does.
   * A mask that equals no single item's value, such as a combination not listed here, yields null.
   */
  public static VisiblePhaseItem fromBitValue(int bitValue) {
    return Arrays.stream(VisiblePhaseItem.values())
        .filter(item -> item.databaseBitsValue == bitValue).findFirst().orElse(null);
  }

  /**
   * Compares the constant name, not htmlValue or htmlName, ignoring case. A null or unknown string
   * falls back to NONE, which here means never visible.
   */
  public static VisiblePhaseItem fromStringValue(String value) {
    return Arrays.stream(VisiblePhaseItem.values())
        .filter(item -> item.name().equalsIgnoreCase(value)).findFirst().orElse(NONE);
  }
}
