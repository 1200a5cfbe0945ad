/*
 * Describes one field of an external issue: its id, display name, required-field type and the
 * values it may take. Besides the getters, it offers a single setter, for the required-field type,
 * and a reverse lookup from a value's text to its id.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IExternalIssueFieldAllowedValueInfo;
import com.welvitro.ccollab.datamodel.client.IExternalIssueFieldInfo;
import com.welvitro.ccollab.datamodel.client.unversioned.ExternalIssueRequiredFieldType;
import com.welvitro.convert.Convert;

import java.util.List;

public class DMExternalIssueFieldInfo implements IExternalIssueFieldInfo, IsSerializable {

    @Convert
    String id;
    @Convert
    String name;
    @Convert
    ExternalIssueRequiredFieldType requiredFieldType;
    @Convert
    List<IExternalIssueFieldAllowedValueInfo> allowedValues;

    /**
     * Leaves all fields null; allowedValues must be set before getAllowedValueIdByValue is used.
     */
    public DMExternalIssueFieldInfo() {
    }

    /**
     * Stores the allowedValues list reference as given.
     */
    public DMExternalIssueFieldInfo(String id, String name, ExternalIssueRequiredFieldType requiredFieldType, List<IExternalIssueFieldAllowedValueInfo> allowedValues) {
        this.id = id;
        this.name = name;
        this.requiredFieldType = requiredFieldType;
        this.allowedValues = allowedValues;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ExternalIssueRequiredFieldType getRequiredFieldType() {
        return requiredFieldType;
    }

    @Override
    public List<IExternalIssueFieldAllowedValueInfo> getAllowedValues() {
        return allowedValues;
    }


    public void setRequiredFieldType(ExternalIssueRequiredFieldType requiredFieldType) {
        this.requiredFieldType = requiredFieldType;
    }

    /**
     * Scans allowedValues in order and returns the id of the first entry whose value equals the
     * argument. With no match, it returns an empty string, not null.
     */
    @Override
    public String getAllowedValueIdByValue(String value) {
        for (IExternalIssueFieldAllowedValueInfo allowedValue:allowedValues ) {
            if (allowedValue.getValue().equals(value))
                return allowedValue.getId();
        }
        return "";
    }

}
