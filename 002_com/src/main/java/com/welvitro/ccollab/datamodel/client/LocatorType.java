/*
 * Enumerates the kinds of comment locator, each with a one-character code and a display name, and
 * supports lookup by code and visitor double-dispatch. Each constant overrides accept to call its
 * own method on ILocatorTypeVisitor, so a new constant needs a new visitor method. Codes are
 * indexed into a map when the class initializes. Lookup tries an exact match first and then a
 * case-insensitive scan.
 */
package com.welvitro.ccollab.datamodel.client;

import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

/**
 * The type of a comment locator.
 */
public enum LocatorType {

  ANNOTATION('A', "Annotation") {
    @Override
    public <T> T accept(ILocatorTypeVisitor<T> visitor) {
      return visitor.visitAnnotation();
    }
  },

  OVERALL('O', "Overall") {
    @Override
    public <T> T accept(ILocatorTypeVisitor<T> visitor) {
      return visitor.visitOverall();
    }
  },

  DELETED('D', "Deleted") {
    @Override
    public <T> T accept(ILocatorTypeVisitor<T> visitor) {
      return visitor.visitDeleted();
    }
  },

  /**
   * The code for LABEL is 'U', not its initial, so callers must use the codes exactly as written
   * here.
   */
  LABEL('U', "Label") {
    @Override
    public <T> T accept(ILocatorTypeVisitor<T> visitor) {
      return visitor.visitLabel();
    }
  },

  LINE('L', "Line") {
    @Override
    public <T> T accept(ILocatorTypeVisitor<T> visitor) {
      return visitor.visitLine();
    }
  },

  COORDINATE('C', "Coordinate") {
    @Override
    public <T> T accept(ILocatorTypeVisitor<T> visitor) {
      return visitor.visitCoordinate();
    }
  },

  CELL('S', "Cell") {
    @Override
    public <T> T accept(ILocatorTypeVisitor<T> visitor) {
      return visitor.visitCell();
    }

  };

  private final Character code;
  private final String displayName;
  /**
   * Guava's uniqueIndex throws on a repeated key, so every constant needs a distinct code. This
   * static field is initialized after the constants, so values() is already complete.
   */
  private static final Map<Character, LocatorType> TYPES_BY_CODE = initializeTypesByCodeMap();

  LocatorType(Character code, String displayName) {
    this.code = code;
    this.displayName = displayName;
  }

  /**
   * Returns the code for this LocatorType.
   */
  public Character getCode() {
    return code;
  }

  /**
   * Returns the display name for this LocatorType.
   */
  public String getDisplayName() {
    return displayName;
  }

  /**
   * Permit double-dispatch on this locator type.
   */
  public abstract <T> T accept(ILocatorTypeVisitor<T> visitor);

  public interface ILocatorTypeVisitor<T> {
    T visitCoordinate();

    T visitCell();

    T visitLine();

    T visitDeleted();

    T visitOverall();

    T visitAnnotation();

    T visitLabel();
  }

  /**
   * Returns the LocatorType for this code, or null if there is none.
   */
  public static LocatorType getFromCode(Character code) {
    LocatorType result = TYPES_BY_CODE.get(code);
    // Fall back to a case-insensitive match on the code.
    if (result == null) {
      for (LocatorType type : values()) {
        // Example: getFromCode('l') misses the map, then matches LINE because "L" equalsIgnoreCase
        // "l". A code matching nothing returns null. A null code also misses the map and then
        // throws NullPointerException at code.toString().
        if (type.getCode().toString().equalsIgnoreCase(code.toString())) {
          result = type;
          break;
        }
      }
      return result;
    }

    return result;

  }

  private static Map<Character, LocatorType> initializeTypesByCodeMap() {
    return Maps.uniqueIndex(Arrays.asList(LocatorType.values()),
        new Function<LocatorType, Character>() {
          public Character apply(LocatorType locatorType) {
            return locatorType.getCode();
          }
        });
  }

}
