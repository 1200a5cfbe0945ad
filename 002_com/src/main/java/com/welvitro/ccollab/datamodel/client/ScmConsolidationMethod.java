/*
 * Enumerates how changelists are rolled up, each with a one-letter code and a description, with
 * lookup by code and visitor double-dispatch. Codes that are not found map to CONSOLIDATE_NONE.
 */
package com.welvitro.ccollab.datamodel.client;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.welvitro.convert.ConvertDefault;

import java.util.Arrays;
import java.util.Map;

public enum ScmConsolidationMethod {

  @ConvertDefault
  CONSOLIDATE_NONE("N", "Do Not Roll Up") {
    @Override
    public <T> T accept(IScmConsolidationMethodVisitor<T> visitor) {
      return visitor.visitNone();
    }
  },

  CONSOLIDATE_ALL("A", "Roll Up All Changelists") {
    @Override
    public <T> T accept(IScmConsolidationMethodVisitor<T> visitor) {
      return visitor.visitAll();
    }
  },

  CONSOLIDATE_NONATOMIC("L", "Roll Up Non-Atomic Changelists") {
    @Override
    public <T> T accept(IScmConsolidationMethodVisitor<T> visitor) {
      return visitor.visitNonAtomic();
    }
  };

  private final String code;
  private String description;
  /**
   * Built during class initialization, after the constants exist. uniqueIndex throws on a repeated
   * code, so codes must stay distinct.
   */
  private static final Map<String, ScmConsolidationMethod> BY_CODE = initializeCodesMap();

  ScmConsolidationMethod(String code, String description) {
    this.code = code;
    this.description = description;
  }

  public String getCode() {
    return code;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Each constant overrides this to call its own visitor method, so a new constant needs a new
   * method in IScmConsolidationMethodVisitor.
   */
  public abstract <T> T accept(IScmConsolidationMethodVisitor<T> visitor);

  public static final ScmConsolidationMethod getFromCode(String code) {
    // Lookup is exact and case-sensitive: "A" gives CONSOLIDATE_ALL, while "a", an unknown code or
    // null gives CONSOLIDATE_NONE.
    ScmConsolidationMethod result = BY_CODE.get(code);
    if (result == null) {
      return CONSOLIDATE_NONE;
    }
    return result;
  }

  private static Map<String, ScmConsolidationMethod> initializeCodesMap() {
    return Maps.uniqueIndex(Arrays.asList(ScmConsolidationMethod.values()), new Function<ScmConsolidationMethod, String>() {
      @Override
      public String apply(ScmConsolidationMethod method) {
        return method.getCode();
      }
    });
  }

  public interface IScmConsolidationMethodVisitor<T> {
    T visitNone();

    T visitAll();

    T visitNonAtomic();
  }

}
