/*
 * Abstract base whose subclasses supply a message through getMessage.
 */
package com.welvitro.ccollab.datamodel;

public abstract class ParticipantConstraintViolation {
  public abstract String getMessage();
}
