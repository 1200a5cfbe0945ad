/*
 * Names the sort orders a custom field can use, each with a one-letter code and a label. A static
 * index keyed by the code as a one-character string resolves stored codes through getByCode, while
 * fromStringValue resolves constant names. Both fall back to NO_ORDER instead of returning null,
 * and accept sends each constant to its own visitor method.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public enum CustomFieldOrderingType {
    NO_ORDER('N', "None") {
        @Override
        public <T> T accept(CustomFieldOrderingVisitor<T> visitor) {
            return visitor.visitNoOrder();
        }
    },
    ASCENDING('A', "Ascending") {
        @Override
        public <T> T accept(CustomFieldOrderingVisitor<T> visitor) {
            return visitor.visitAscending();
        }
    },
    DESCENDING('D', "Descending") {
        @Override
        public <T> T accept(CustomFieldOrderingVisitor<T> visitor) {
            return visitor.visitDescending();
        }
    };

    /**
     * Filled by the static block below, which runs after all constants exist; keys are strings
     * such as "A", not Characters.
     */
    private static Map<String, CustomFieldOrderingType> orderingTypesByCode = new HashMap<>();
    static {
        for (CustomFieldOrderingType ordering : CustomFieldOrderingType.values()) {
            orderingTypesByCode.put(ordering.getCode().toString(), ordering);
        }
    }

    private final Character code;
    private final String label;

    private CustomFieldOrderingType(Character code, String label) {
        this.code = code;
        this.label = label;
    }

    public Character getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public abstract <T> T accept(CustomFieldOrderingVisitor<T> visitor);

    public interface CustomFieldOrderingVisitor<T> {
        T visitNoOrder();

        T visitAscending();

        T visitDescending();
    }

    /**
     * The lookup is exact and case-sensitive, so "a" or null gives NO_ORDER rather than ASCENDING.
     */
    public static CustomFieldOrderingType getByCode(String type) {
        CustomFieldOrderingType ordering = orderingTypesByCode.get(type);
        return ordering == null ? NO_ORDER : ordering;
    }

    /**
     * Matches constant names such as "descending" in any case, not labels or codes.
     */
    public static CustomFieldOrderingType fromStringValue(String value) {
        return Arrays.stream(CustomFieldOrderingType.values())
                .filter(item -> item.name().equalsIgnoreCase(value)).findFirst().orElse(NO_ORDER);
    }
}
