/*
 * Marks a position inside a file version, such as a line, cell, coordinate, annotation or label.
 * Locators are comparable, and visitors dispatch on the concrete locator class.
 */
package com.welvitro.ccollab.datamodel.client;

public interface ILocator extends Comparable<ILocator> {

  /**
   * EQUALS is zero, the value compareTo returns for equal locators under the Comparable
   * convention.
   */
  public static final int EQUALS = 0;

  LocatorType getType();

  /**
   * Each concrete locator class has its own overloaded visit method.
   */
  public interface ILocatorVisitor<T> {
    T visit(CellLocator cellLocator);


    T visit(CoordinateLocator coordinateLocator);


    T visit(LineLocator lineLocator);


    T visit(DeletedLocator deletedLocator);


    T visit(OverallLocator overallLocator);


    T visit(AnnotationLocator annotationLocator);


    T visit(LabelLocator labelLocator);

  }

  <T> T accept(ILocatorVisitor<T> visitor);


  @Override
  String toString();

}
