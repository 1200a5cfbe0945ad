/*
 * Holds up to five mutable label strings in fixed slots A to E, and any slot may be null. The
 * shorter constructors fill the leading slots and leave the rest null. Equality compares all five
 * slots through the interface getters, and the hash is built from the same five fields.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.scm.IScmConnectionParameterLabels;
import org.apache.commons.lang3.ObjectUtils;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class ScmConnectionParameterLabels implements IScmConnectionParameterLabels
{
  private String labelA;
  private String labelB;
  private String labelC;
  private String labelD;
  private String labelE;

  public ScmConnectionParameterLabels (String labelA, String labelB, String labelC, String labelD, String labelE)
  {
    this.labelA = labelA;
    this.labelB = labelB;
    this.labelC = labelC;
    this.labelD = labelD;
    this.labelE = labelE;
  }

  /**
   * Each shorter constructor passes null for its first missing slot and chains down to the
   * five-argument one. So new ScmConnectionParameterLabels("x", "y") stores x, y, null, null,
   * null.
   */
  public ScmConnectionParameterLabels (String labelA, String labelB, String labelC, String labelD)
  {
    this(labelA, labelB, labelC, labelD, null);
  }

  public ScmConnectionParameterLabels(String labelA, String labelB, String labelC)
  {
    this (labelA, labelB, labelC, null);
  }

  public ScmConnectionParameterLabels(String labelA, String labelB)
  {
    this (labelA, labelB, null);
  }

  public ScmConnectionParameterLabels(String labelA)
  {
    this (labelA, null);
  }

  public ScmConnectionParameterLabels()
  {
    this (null);
  }

  @Override
  public String getLabelA()
  {
    return labelA;
  }

  /**
   * The setters change fields that equals and hashCode read. An instance held in a HashSet or used
   * as a HashMap key must not be relabelled while it is stored there.
   */
  public void setLabelA(String labelA)
  {
    this.labelA = labelA;
  }

  @Override
  public String getLabelB()
  {
    return labelB;
  }

  public void setLabelB(String labelB)
  {
    this.labelB = labelB;
  }

  @Override
  public String getLabelC()
  {
    return labelC;
  }

  public void setLabelC(String labelC)
  {
    this.labelC = labelC;
  }

  @Override
  public String getLabelD()
  {
    return labelD;
  }

  public void setLabelD(String labelD)
  {
    this.labelD = labelD;
  }

  @Override
  public String getLabelE()
  {
    return labelE;
  }

  public void setLabelE(String labelE)
  {
    this.labelE = labelE;
  }

  @Override
  public boolean equals(Object obj)
  {
    // Any implementation of the interface is accepted. Labels are compared one by one with
    // ObjectUtils.equals, which counts two nulls as equal and a null against a value as different.
    return obj instanceof IScmConnectionParameterLabels
            && ObjectUtils.equals(((IScmConnectionParameterLabels) obj).getLabelA(), labelA)
            && ObjectUtils.equals(((IScmConnectionParameterLabels) obj).getLabelB(), labelB)
            && ObjectUtils.equals(((IScmConnectionParameterLabels) obj).getLabelC(), labelC)
            && ObjectUtils.equals(((IScmConnectionParameterLabels) obj).getLabelD(), labelD)
            && ObjectUtils.equals(((IScmConnectionParameterLabels) obj).getLabelE(), labelE);
  }

  @Override
  public int hashCode()
  {
    // HashCodeBuilder combines the five fields in the same order that equals checks them, and a
    // null field is accepted without failing.
    return new HashCodeBuilder
            ().append(labelA).append(labelB).append(labelC).append(labelD).append(labelE).toHashCode();
  }
}
