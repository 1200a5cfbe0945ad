/*
 * Gives one required field by id and type, with getters for string, number, date and list values;
 * this interface does not say which getter holds the value.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Date;
import java.util.List;

public interface IExternalIssueRequiredFieldData extends IsSerializable {
    public String getId();

    public ExternalIssueRequiredFieldType getRequiredFieldType();

    public String getValueStr();

    public Double getValueDouble();

    public Date getValueDate();

    public List<String> getValueList();
}
