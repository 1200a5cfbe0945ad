/*
 * Reads and writes the ordering choice of a select-type custom field. The choice is a
 * single-character code stored in a metadata object, in a fixed category attached to the field's
 * MetaDataDescription. Reads fall back to NO_ORDER when that object is absent. The static helpers
 * build the drop-down options from the enum and register the metadata key with a default of 'N'.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.CustomFieldOrderingType;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;

import java.util.ArrayList;
import java.util.List;

public class SelectCustomFieldProperties {

    public static final String METADATA_CATEGORY = "SelectCustomFieldProperties";
    public static final String ORDERING_FIELD = "Ordering";

    private final MetaDataObject fieldMetaData;

    public SelectCustomFieldProperties(MetaDataDescription metaDataDescription) {
        // The metadata may be absent; getOrdering handles a null here, but both setOrdering
        // methods would throw a NullPointerException.
        this.fieldMetaData = metaDataDescription.getMetaData(METADATA_CATEGORY);
    }

    public CustomFieldOrderingType getOrdering() {
        // With no metadata, NO_ORDER's code is used, so the lookup by code still returns a value.
        Character orderingChar = fieldMetaData == null ? CustomFieldOrderingType.NO_ORDER.getCode() :  fieldMetaData.getCharacter(ORDERING_FIELD);
        return CustomFieldOrderingType.getByCode(orderingChar.toString());
    }

    public IDropDownItem getOrderingOption() {
        CustomFieldOrderingType ordering = this.getOrdering();
        // The item value is the code as a string, the same form that setOrdering(String) accepts.
        return new DropDownItem(ordering.getCode().toString(), ordering.getLabel());
    }

    public void setOrdering(String orderingCode) {
        CustomFieldOrderingType ordering = CustomFieldOrderingType.getByCode(orderingCode);
        fieldMetaData.setCharacter(ORDERING_FIELD, ordering.getCode());
    }

    public void setOrdering(CustomFieldOrderingType orderingType) {
        fieldMetaData.setCharacter(ORDERING_FIELD, orderingType.getCode());
    }

    public static List<IDropDownItem> getOrderingOptions() {
        List<IDropDownItem> orderingTypes = new ArrayList<IDropDownItem>();
        for (CustomFieldOrderingType orderingType : CustomFieldOrderingType.values()) {
            // One item per enum constant, in declaration order, each built the same way as
            // getOrderingOption.
            orderingTypes.add(new DropDownItem(orderingType.getCode().toString(), orderingType.getLabel()));
        }
        return orderingTypes;
    }

    static void createSystemMetaData(Engine engine) {
        engine.metaDataDescriptionCreate(SelectCustomFieldProperties.METADATA_CATEGORY, SelectCustomFieldProperties.ORDERING_FIELD, MetaDataDescription.Type.CHARACTER, MetaDataDescription.class);
        MetaDataObject defaultProps = MetaDataObject.createForDefaults(engine, SelectCustomFieldProperties.METADATA_CATEGORY);
        // Sets 'N' as the default ordering code for the category.
        defaultProps.setCharacter(SelectCustomFieldProperties.ORDERING_FIELD, 'N');
    }

}
