/*
 * Supplies five string labels, getLabelA through getLabelE.
 */
package com.welvitro.scm;

public interface IScmConnectionParameterLabels {
  public String getLabelA();

  public String getLabelB();

  public String getLabelC();

  public String getLabelD();

  public String getLabelE();
}
