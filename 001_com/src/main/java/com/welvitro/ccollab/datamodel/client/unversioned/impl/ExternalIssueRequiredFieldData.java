package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.welvitro.ccollab.datamodel.client.unversioned.ExternalIssueRequiredFieldType;
import com.welvitro.ccollab.datamodel.client.unversioned.IExternalIssueRequiredFieldData;

import java.util.Date;
import java.util.List;

/**
 * Holds one required field for an external issue: an id, a field type and a single value of one of
 * four kinds. Each typed constructor fills exactly one value field and leaves the other three
 * null. A caller reads the value through the getter that matches the constructor used; for
 * example, an instance built from a Double returns it from getValueDouble while getValueStr
 * returns null.
 */
public class ExternalIssueRequiredFieldData implements IExternalIssueRequiredFieldData {


	private String id;
	private ExternalIssueRequiredFieldType requiredFieldType;
	private String valueStr;
	private Double valueDouble;
	private Date valueDate;
	private List<String> valueList;

    @SuppressWarnings("unused")
	private ExternalIssueRequiredFieldData() {}

	/**
	 * Calling any of these constructors with a bare null literal as the third argument will not
	 * compile, because four overloads match; cast the null to the type you want.
	 */
	public ExternalIssueRequiredFieldData(final String id, final ExternalIssueRequiredFieldType requiredFieldType, final String valueStr) {
		this.id = id;
		this.requiredFieldType = requiredFieldType;
		this.valueStr = valueStr;
	}

	/**
	 * The value is a boxed Double, so null may be stored here.
	 */
	public ExternalIssueRequiredFieldData(final String id, final ExternalIssueRequiredFieldType requiredFieldType, final Double valueDouble) {
		this.id = id;
		this.requiredFieldType = requiredFieldType;
		this.valueDouble = valueDouble;
	}

	public ExternalIssueRequiredFieldData(final String id, final ExternalIssueRequiredFieldType requiredFieldType, final Date valueDate) {
		this.id = id;
		this.requiredFieldType = requiredFieldType;
		this.valueDate = valueDate;
	}

	/**
	 * The list is stored by reference.
	 */
	public ExternalIssueRequiredFieldData(final String id, final ExternalIssueRequiredFieldType requiredFieldType, final List<String> valueList) {
		this.id = id;
		this.requiredFieldType = requiredFieldType;
		this.valueList = valueList;
	}

	@Override
    public String getId() {
		return id;
	}

	@Override
    public ExternalIssueRequiredFieldType getRequiredFieldType() {
		return requiredFieldType;
	}

	@Override
    public String getValueStr() {
		return valueStr;
	}

	@Override
	public Double getValueDouble() {
		return valueDouble;
	}

	@Override
	public Date getValueDate() {
		return valueDate;
	}

	@Override
	public List<String> getValueList() {
		return valueList;
	}

}
