/*
 * Holds mutable diff settings as boxed Booleans: ignore whitespace, capitalization and sequence
 * numbers, plus a changed flag.
 */
package com.welvitro.ccollab.datamodel.client;

public interface IDiffViewerOptions {
  Boolean getIgnoreWhitespaces();

  void setIgnoreWhitespaces(Boolean ignoreWhitespace);

  Boolean getIgnoreCapitalization();

  void setIgnoreCapitalization(Boolean ignoreCapitalization);

  Boolean getIgnoreSequenceNumber();

  void setIgnoreSequenceNumber(Boolean ignoreSequenceNumber);

  Boolean getChanged();

  void setChanged(Boolean changed);
}
