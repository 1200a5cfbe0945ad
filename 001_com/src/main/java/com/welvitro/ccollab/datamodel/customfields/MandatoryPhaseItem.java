/*
 * Lists the choices for when a custom field becomes mandatory. Each choice pairs a form value, a
 * database bit mask and a display label, and stored masks or names map back to a choice. The phase
 * items take their masks from AbstractPhasesManager.getPhaseBits, while NONE, COMPLETED and ANY
 * use literal masks.
 */
package com.welvitro.ccollab.datamodel.customfields;

import com.welvitro.ccollab.datamodel.client.Phase;

import java.util.Arrays;

public enum MandatoryPhaseItem {
  NONE("1", 0, "None"),
  PLANNING("2", AbstractPhasesManager.getPhaseBits(Phase.PLANNING), Phase.PLANNING.getName()),
  ANNOTATING("3", AbstractPhasesManager.getPhaseBits(Phase.ANNOTATING), Phase.ANNOTATING.getName()),
  REWORK("4", AbstractPhasesManager.getPhaseBits(Phase.REWORK), Phase.REWORK.getName()),
  INSPECTION("5", AbstractPhasesManager.getPhaseBits(Phase.INSPECTING), Phase.INSPECTING.getName()),
  COMPLETED("6", 128, "Completed"),
  ANY("7", 127, "Any");

  private int databaseBitsValue;
  private String htmlValue;
  private String htmlName;

  MandatoryPhaseItem(String htmlValue, int databaseBitsValue, String htmlName) {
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
   * Searches in declaration order. A mask that matches no item yields null, and where two items
   * share a mask the one declared first wins.
   */
  public static MandatoryPhaseItem fromBitValue(int bitValue) {
    return Arrays.stream(MandatoryPhaseItem.values())
        .filter(item -> item.databaseBitsValue == bitValue).findFirst().orElse(null);
  }

  /**
   * Matches the constant name, not htmlValue or htmlName, ignoring case. A null or unknown string
   * yields NONE, never null.
   */
  public static MandatoryPhaseItem fromStringValue(String value) {
    return Arrays.stream(MandatoryPhaseItem.values())
        .filter(item -> item.name().equalsIgnoreCase(value)).findFirst().orElse(NONE);
  }
}
