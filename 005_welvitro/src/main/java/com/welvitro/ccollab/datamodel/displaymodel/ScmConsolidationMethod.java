package com.welvitro.ccollab.datamodel.displaymodel;

import com.welvitro.collections.UnmodifiableFastFactory;
import com.welvitro.convert.ConvertDefault;

import java.util.HashMap;
import java.util.Map;

/**
 * The method to use when requesting a consolidated review.
 */
public enum ScmConsolidationMethod
{
    /** no rollup */
    @ConvertDefault CONSOLIDATE_NONE("N", "Do Not Roll Up") {
        // Each constant dispatches to its own visitor method, so adding a constant means adding a
        // method to IScmConsolidationMethodVisitor.
        @Override public <T> T accept(IScmConsolidationMethodVisitor<T> visitor) {
            return visitor.visitNone();
        }
    },
    /** roll up all changelists */
    CONSOLIDATE_ALL("A", "Roll Up All Changelists") {
        @Override public <T> T accept(IScmConsolidationMethodVisitor<T> visitor) {
            return visitor.visitAll();
        }
    },
    /** roll up non-atomic changelists */
    CONSOLIDATE_NONATOMIC("L","Roll Up Non-Atomic Changelists") {
        @Override public <T> T accept(IScmConsolidationMethodVisitor<T> visitor) {
            return visitor.visitNonAtomic();
        }
    };

    private final String code;
    private String description;

    private ScmConsolidationMethod(String code, String description)
    {
        this.code = code;
        this.description = description;
    }
    
    /**
     * @return the code for this object, as defined in the cAPI specification.
     */
    public String getCode()
    {
        return code;
    }

    /**
     * @return the human readable description of this consolidation method.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Visitor pattern.
     * @param <T>      the return type of the visitor
     * @param  visitor a visitor for consolidation methods
     * @return the result of calling the appropriate visitor method.
     */
    public abstract <T> T accept(IScmConsolidationMethodVisitor<T> visitor);

    /**
     * Performs a partial inverse of getCode()
     * @param  code a code defined in the cAPI specification.
     * @return the enum which corresponds to <code>code</code>. If no enum was
     *     found, <code>CONSOLIDATE_NONE</code> is returned
     */
    public final static ScmConsolidationMethod getFromCode(String code)
    {
        // Unknown codes fall back to CONSOLIDATE_NONE instead of failing, so getCode() on the
        // result can differ from the input.
        ScmConsolidationMethod result = ScmConsolidationMethod.BY_CODE.get(code);
        if (result == null)
        {
            result = ScmConsolidationMethod.CONSOLIDATE_NONE;
        }
        return result;
    }

    /**
     * Visitor for ScmConsolidationMethod.
     *
     * @param <T> the return type of the visitor
     */
    public interface IScmConsolidationMethodVisitor<T>
    {
        /**
         * Do not consolidate CLs
         * @return the value of the visitor
         */
        T visitNone();

        /**
         * Consolidate all CLs
         * @return the value of the visitor
         */
        T visitAll();

        /**
         * Consolidate all non-atomic CLs
         * @return the value of the visitor
         */
        T visitNonAtomic();
    }

    /**
     * Enum constants are created before the other static fields, so values() is complete when this
     * map is built.
     */
    private final static Map<String, ScmConsolidationMethod> BY_CODE = initializeCodesMap();

    private static Map<String, ScmConsolidationMethod> initializeCodesMap()
    {
        Map<String, ScmConsolidationMethod> result = new HashMap<>();
        for (ScmConsolidationMethod method : ScmConsolidationMethod.values())
        {
            // Codes must be unique: a repeated code would map to the last constant that uses it.
            result.put(method.getCode(), method);
        }
        return UnmodifiableFastFactory.unmodifiableMap(result);
    }
}
