/*
 * Forwards metadata visits to another visitor only for descriptions the predicate accepts. Each of
 * the eight visit methods tests the description first and, on true, calls the same method on the
 * inner visitor with the same arguments; on false the call is dropped with no other effect.
 */
package com.welvitro.ccollab.datamodel;

import com.google.common.base.Predicate;

/**
 * A wrapper around an {@link IMetaDataVisitor} that allows filtering out metadata that doesn't match a given predicate.
 * 
 *
 */
public class PredicatedMetaDataVisitor implements IMetaDataVisitor {

  private IMetaDataVisitor inner;
  /**
   * Asked again on every visit call; nothing is cached, so a predicate whose answer changes
   * affects later visits.
   */
  private Predicate<MetaDataDescription> shouldVisit;

  /**
   * Neither argument is checked: a null predicate throws NullPointerException on the first visit,
   * and a null inner visitor on the first accepted one.
   */
  public PredicatedMetaDataVisitor(IMetaDataVisitor inner, Predicate<MetaDataDescription> shouldVisit) {
    this.shouldVisit = shouldVisit;
    this.inner = inner;
  }

  @Override
  public void visitBigStringCustomField(MetaDataDescription description, MetaDataObject object) {
    // Only the description decides; the object is passed on but never tested.
    if (shouldVisit.apply(description)) {
      inner.visitBigStringCustomField(description, object);
    }
  }

  @Override
  public void visitCharacterCustomField(MetaDataDescription description, MetaDataObject object) {
    if (shouldVisit.apply(description)) {
      inner.visitCharacterCustomField(description, object);
    }
  }

  @Override
  public void visitDateCustomField(MetaDataDescription description, MetaDataObject object) {
    if (shouldVisit.apply(description)) {
      inner.visitDateCustomField(description, object);
    }
  }

  @Override
  public void visitIntegerCustomField(MetaDataDescription description, MetaDataObject object) {
    if (shouldVisit.apply(description)) {
      inner.visitIntegerCustomField(description, object);
    }
  }

  @Override
  public void visitSelectionCustomField(MetaDataDescription description, MetaDataObject object) {
    if (shouldVisit.apply(description)) {
      inner.visitSelectionCustomField(description, object);
    }
  }
  
  @Override
  public void visitMultiSelectionCustomField(MetaDataDescription description, MetaDataObject object) {
    if (shouldVisit.apply(description)) {
      inner.visitMultiSelectionCustomField(description, object);
    }
  }

  @Override
  public void visitStringCustomField(MetaDataDescription description, MetaDataObject object) {
    if (shouldVisit.apply(description)) {
      inner.visitStringCustomField(description, object);
    }
  }

  @Override
  public void visitTreeSelectionCustomField(MetaDataDescription description, MetaDataObject object) {
    if (shouldVisit.apply(description)) {
      inner.visitTreeSelectionCustomField(description, object);
    }
  }

}
