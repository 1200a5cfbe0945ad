/*
 * Carries three diff-comparison flags and a changed marker as nullable Booleans, where null means
 * unset. Instances are built with create or the setters. The static readers accept any
 * IDiffViewerOptions, including null, and turn both a null object and a null flag into false, so
 * callers get a plain boolean without null checks.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IDiffViewerOptions;
import com.welvitro.convert.Convertible;

@Convertible
public class DMDiffViewerOptions implements IDiffViewerOptions, IsSerializable {

    /**
     * These fields are package-private, so besides the setters, code in the same package can write
     * them directly.
     */
    Boolean ignoreWhitespaces;
    Boolean ignoreCapitalization;
    Boolean ignoreSequenceNumber;
    Boolean changed;

    @Override
    public Boolean getIgnoreWhitespaces() {
        return ignoreWhitespaces;
    }

    @Override
    public void setIgnoreWhitespaces(Boolean ignoreWhitespaces) {
        this.ignoreWhitespaces = ignoreWhitespaces;
    }

    @Override
    public Boolean getIgnoreCapitalization() {
        return ignoreCapitalization;

    }

    @Override
    public void setIgnoreCapitalization(Boolean ignoreCapitalization) {
        this.ignoreCapitalization = ignoreCapitalization;
    }

    @Override
    public Boolean getIgnoreSequenceNumber() {
        return ignoreSequenceNumber;
    }

    @Override
    public void setIgnoreSequenceNumber(Boolean ignoreSequenceNumber) {
        this.ignoreSequenceNumber = ignoreSequenceNumber;
    }

    @Override
    public Boolean getChanged() {
        return changed;
    }

    @Override
    public void setChanged(Boolean changed) {
        this.changed = changed;
    }


    /**
     * The parameter order is whitespace, sequence number, capitalization, which differs from the
     * setter order in the class. For example, create(true, false, true) sets TRUE, FALSE, TRUE for
     * those three and leaves changed null, so isOptionChanged then returns false.
     */
    public static DMDiffViewerOptions create(boolean ignoreWhitespaces, boolean ignoreSequenceNumber, boolean ignoreCapitalization) {
        final DMDiffViewerOptions diffViewerOptions = new DMDiffViewerOptions();
        diffViewerOptions.setIgnoreWhitespaces(ignoreWhitespaces ? Boolean.TRUE : Boolean.FALSE);
        diffViewerOptions.setIgnoreSequenceNumber(ignoreSequenceNumber ? Boolean.TRUE : Boolean.FALSE);
        diffViewerOptions.setIgnoreCapitalization(ignoreCapitalization ? Boolean.TRUE : Boolean.FALSE);
        return diffViewerOptions;
    }

    /**
     * Returns false for a null options object or a null flag, and otherwise the flag unboxed. The
     * next two readers follow the same pattern.
     */
    public static boolean getIgnoreWhitespaces(IDiffViewerOptions diffViewerOptions) {
        final boolean defaultValue = false;
        if (diffViewerOptions == null)
            return defaultValue;
        final Boolean ignoreWhitespace = diffViewerOptions.getIgnoreWhitespaces();
        if (ignoreWhitespace == null)
            return defaultValue;
        return ignoreWhitespace;
    }

    public static boolean getIgnoreCapitalization(IDiffViewerOptions diffViewerOptions) {
        final boolean defaultValue = false;
        if (diffViewerOptions == null)
            return defaultValue;
        final Boolean ignoreCapitalization = diffViewerOptions.getIgnoreCapitalization();
        if (ignoreCapitalization == null)
            return defaultValue;
        return ignoreCapitalization;
    }

    public static boolean getIgnoreSequenceNumber(IDiffViewerOptions diffViewerOptions) {
        final boolean defaultValue = false;
        if (diffViewerOptions == null)
            return defaultValue;
        final Boolean ignoreSequenceNumber = diffViewerOptions.getIgnoreSequenceNumber();
        if (ignoreSequenceNumber == null)
            return defaultValue;
        return ignoreSequenceNumber;
    }

    /**
     * Applies the same rule to the changed marker, which create never sets.
     */
    public static boolean isOptionChanged(IDiffViewerOptions diffViewerOptions) {
        final boolean defaultValue = false;
        if (diffViewerOptions == null)
            return defaultValue;
        final Boolean changed = diffViewerOptions.getChanged();
        if (changed == null)
            return defaultValue;
        return changed;
    }
}
