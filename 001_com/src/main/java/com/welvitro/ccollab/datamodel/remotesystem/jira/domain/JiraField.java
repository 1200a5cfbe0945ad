/*
 * Holds one field's name, required flag, schema and allowed values, and sorts the field into an
 * input kind by reading its schema. Each predicate either looks for a substring in the schema's
 * custom string or compares the schema's type and item type with fixed names. The predicates
 * overlap: an array of "option" items counts as both multi-option and object array, and a
 * "string"-typed field with a custom "textarea" counts as both text field and text area. Every
 * predicate reads the schema, so it must be set before any of them is called.
 */
package com.welvitro.ccollab.datamodel.remotesystem.jira.domain;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class JiraField {

    private static final String STRING = "string";
    private static final String ARRAY = "array";
    private static final String OPTION = "option";

    private boolean required;

    private JiraFieldSchema schema;

    private String name;

    private List<JiraFieldAllowedValue> allowedValues;

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public JiraFieldSchema getSchema() {
        return schema;
    }

    public void setSchema(JiraFieldSchema schema) {
        this.schema = schema;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<JiraFieldAllowedValue> getAllowedValues() {
        return allowedValues;
    }

    public void setAllowedValues(List<JiraFieldAllowedValue> allowedValues) {
        this.allowedValues = allowedValues;
    }

    /**
     * && binds tighter than ||, so the null check guards only the custom test; the case-sensitive
     * "string" type test runs whenever custom does not contain "textfield".
     */
    public boolean isTextField() {
        return schema.getCustom() != null && schema.getCustom().contains("textfield") ||
                schema.getType().equals(STRING);
    }

    public boolean isTextArea() {
        return schema.getCustom() != null && schema.getCustom().contains("textarea");
    }

    public boolean isUrl() {
        return schema.getCustom() != null && schema.getCustom().contains("url");
    }

    public boolean isNumber() {
        return schema.getType().equalsIgnoreCase("number");
    }

    public boolean isCheckbox() {
        return schema.getCustom() != null && schema.getCustom().contains("multicheckboxes");
    }

    public boolean isRadioButton() {
        return schema.getCustom() != null && schema.getCustom().contains("radiobuttons");
    }

    public boolean isOption() {
        return schema.getType().equalsIgnoreCase(OPTION);
    }

    /**
     * This uses case-insensitive matching, while isStringArray and isObjectArray use exact equals,
     * so an "ARRAY" type passes here but not there.
     */
    public boolean isMultiOption() {
        return schema.getType().equalsIgnoreCase(ARRAY) && schema.getItems().equalsIgnoreCase(OPTION);
    }

    public boolean isDate() {
        return schema.getType().equalsIgnoreCase("date");
    }

    public boolean isDateTime() {
        return schema.getType().equalsIgnoreCase("datetime");
    }

    public boolean isStringArray() {
        return schema.getType().equals(ARRAY) && schema.getItems().equals(STRING);
    }

    /**
     * This holds for any array with non-empty items, so string arrays and option arrays pass too.
     */
    public boolean isObjectArray() {
        return schema.getType().equals(ARRAY) && StringUtils.isNotEmpty(schema.getItems());
    }

    /**
     * It is a substring test, so any custom value containing "userpicker" matches.
     */
    public boolean isUserpicker() {
        return schema.getCustom() != null && schema.getCustom().contains("userpicker");
    }

    public boolean isPriority() {
        return schema.getType().equalsIgnoreCase("priority");
    }
}
