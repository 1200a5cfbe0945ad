/*
 * Lists the sort orders a custom field can use, each with a one-character code and a display
 * label, and resolves a stored code string back to an order. A static HashMap keyed by each code's
 * string form serves getByCode, and accept sends each constant to its visitor method.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.HashMap;
import java.util.Map;

public enum CustomFieldOrderingType {

    NO_ORDER('N',"None") {
        @Override
        public <T> T accept(CustomFieldOrderingVisitor<T> visitor) {
            return visitor.visitNoOrder();
        }
    },
    ASCENDING('A',"Ascending") {
        @Override
        public <T> T accept(CustomFieldOrderingVisitor<T> visitor) {
            return visitor.visitAscending();
        }
    },
    DESCENDING('D',"Descending") {
        @Override
        public <T> T accept(CustomFieldOrderingVisitor<T> visitor) {
            return visitor.visitDescending();
        }
    };

    private static Map<String, CustomFieldOrderingType> orderingTypesByCode;

    static {
        orderingTypesByCode = new HashMap<String, CustomFieldOrderingType>();
        for(CustomFieldOrderingType ordering : values()) {
            orderingTypesByCode.put(ordering.getCode().toString(), ordering);
        }
    }

    private final Character code;
    private final String label;

    public Character getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    private CustomFieldOrderingType(Character code, String label) {
        this.code = code;
        this.label = label;
    }

    public interface CustomFieldOrderingVisitor<T> {
        T visitNoOrder();
        T visitAscending();
        T visitDescending();
    }

    public abstract <T> T accept(CustomFieldOrderingVisitor<T> visitor);

    /**
     * The lookup is case-sensitive and never returns null: "D" gives DESCENDING, while "d", null
     * or any unmatched string falls back to NO_ORDER.
     */
    public static CustomFieldOrderingType getByCode(String type) {
        CustomFieldOrderingType ordering = orderingTypesByCode.get(type);
        return (ordering == null) ? NO_ORDER : ordering;
    }

}
