/*
 * Describes a custom field: title, description, the phases in which it is visible, the phase it is
 * due by, whether it is required and its type, with getErrorMessage checking a set of values.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.impl.DMCustomFieldType;

import java.util.HashSet;
import java.util.Set;

public interface ICustomField {
    String getTitle();

    void setTitle(String v);

    String getDescription();

    HashSet<Phase> getVisiblePhases();

    Phase getDueByPhase();

    Boolean isRequired();

    DMCustomFieldType getType();

    String getErrorMessage(Set<String> values);

    <T> T accept(final ICustomFieldVisitor<T> visitor);

    /**
     * Five visit overloads, one per field kind, let accept route each field to handling for its
     * kind.
     */
    public interface ICustomFieldVisitor<T> {
        T visit(ICustomFieldString field);
        T visit(ICustomFieldStringBig field);
        T visit(ICustomFieldSelection field);
        T visit(ICustomFieldTreeSelection field);
        T visit(ICustomFieldMultiSelection field);
    }
}
