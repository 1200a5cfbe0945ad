/*
 * Base for custom field definitions, holding the title, description, visible phases, due-by phase
 * and required flag that every field type shares. Subclasses add their type-specific data and
 * implement getErrorMessage and accept. Values arrive in one InitData bundle so subclass
 * constructors can pass them up with a single argument.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ToStringBuilder;

import java.util.HashSet;

@Convertible
public abstract class DMCustomField implements ICustomField, IsSerializable {
    @Convert
    private DMCustomFieldType type;
    @Convert
    private String title;
    @Convert
    private String description;
    @Convert
    private HashSet<Phase> visiblePhases;
    /**
     * May be null: it is optional, and the no-argument constructor leaves it unset.
     */
    @Convert(since=8200, optional=true)
    private Phase dueByPhase;
    @Convert(since=9200, optional=false)
    private Boolean required;

    protected DMCustomField(InitData initData) {
        this.type = initData.type;
        this.title = initData.title;
        this.description = initData.description;
        this.visiblePhases = initData.visiblePhases;
        this.dueByPhase = initData.dueByPhase;
        this.required = initData.required;
    }

    /**
     * Used for deserialization; dueByPhase is not assigned here but still defaults to null like
     * the rest.
     */
    protected DMCustomField() {
        type = null;
        title = null;
        description = null;
        visiblePhases = null;
        required = null;
    }

    public DMCustomFieldType getType() {
        return type;
    }

    /**
     * Title is the only field that has a setter; every other shared value is fixed at
     * construction.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the live set, so changes made by a caller alter this field definition.
     */
    public HashSet<Phase> getVisiblePhases() {
        return visiblePhases;
    }

    public Phase getDueByPhase() {
        return dueByPhase;
    }

    /**
     * Returns a boxed Boolean that can be null, from the no-argument constructor or a null in
     * InitData, so callers must check before unboxing.
     */
    @Override
    public Boolean isRequired() {
        return required;
    }

    /**
     * The required flag is left out of this output.
     */
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("type", type);
        builder.append("title", title);
        builder.append("description", description);
        builder.append("visiblePhases", visiblePhases);
        builder.append("dueByPhase", dueByPhase);
        return builder.toString();
    }

    /**
     * Immutable bundle of the shared constructor values; references are stored as given, so the
     * visiblePhases set is shared with every field built from it.
     */
    public static class InitData {
        private final DMCustomFieldType type;
        private final String title;
        private final String description;
        private final HashSet<Phase> visiblePhases;
        private final Phase dueByPhase;
        private final Boolean required;

        public InitData(DMCustomFieldType type, String title, String description, HashSet<Phase> visiblePhases, Phase dueByPhase, Boolean required) {
            this.type = type;
            this.title = title;
            this.description = description;
            this.visiblePhases = visiblePhases;
            this.dueByPhase = dueByPhase;
            this.required = required;
        }
   }
}
