/*
 * Defines five custom field kinds, each tied to a fixed string code, and lets callers branch on
 * the kind through a visitor rather than a switch. Each constant overrides accept to call exactly
 * one visitor method. Adding a constant therefore means adding a method to
 * IDMCustomFieldTypeVisitor and to every implementation. A static map, built once at class load,
 * turns a code back into its constant through get.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Preconditions;
import com.welvitro.convert.ConvertDefault;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum DMCustomFieldType {
    @ConvertDefault
    STRING("string") {
        @Override
        public <T> T accept(IDMCustomFieldTypeVisitor<T> visitor) {
            return visitor.visitString();
        }
    },
    STRINGBIG("stringBig") {
        @Override
        public <T> T accept(IDMCustomFieldTypeVisitor<T> visitor) {
            return visitor.visitStringBig();
        }
    },
    SELECTION("selection") {
        @Override
        public <T> T accept(IDMCustomFieldTypeVisitor<T> visitor) {
            return visitor.visitSelection();
        }
    },

    TREE_SELECTION("treeSelection") {
        @Override
        public <T> T accept(IDMCustomFieldTypeVisitor<T> visitor) {
            return visitor.visitTreeSelection();
        }
    },
    MULTI_SELECTION("multiSelection") {
        @Override
        public <T> T accept(IDMCustomFieldTypeVisitor<T> visitor) {
            return visitor.visitMultiSelection();
        }
    };

    public interface IDMCustomFieldTypeVisitor<T> {
        T visitString();

        T visitStringBig();

        T visitSelection();

        T visitTreeSelection();

        T visitMultiSelection();
    }

    private final String code;

    DMCustomFieldType(String code) {
        this.code = code;
    }

    /**
     * Each constant's body is the only implementation, and the visitor's return value is passed
     * straight back to the caller.
     */
    public abstract <T> T accept(IDMCustomFieldTypeVisitor<T> visitor);

    private static final Map<String, DMCustomFieldType> fieldsByCode;

    static {
        // The map is filled in a static block because enum constructors may not touch static
        // fields. By the time this block runs, all constants exist, so values() is complete.
        final Map<String, DMCustomFieldType> fieldsByCodeTemp = new HashMap<String, DMCustomFieldType>();
        for (DMCustomFieldType field : values())
            fieldsByCodeTemp.put(field.code, field);
        fieldsByCode = Collections.unmodifiableMap(fieldsByCodeTemp);
    }

    /**
     * The lookup is exact and case-sensitive. "treeSelection" yields TREE_SELECTION, while
     * "TreeSelection" or null fails the check and throws IllegalArgumentException with a message
     * naming the code.
     */
    public static DMCustomFieldType get(String code) throws java.lang.IllegalArgumentException {
        Preconditions.checkArgument(fieldsByCode.containsKey(code), "Unrecognized type code: " + code);
        return fieldsByCode.get(code);
    }

    public String getCode() {
        return code;
    }
}
