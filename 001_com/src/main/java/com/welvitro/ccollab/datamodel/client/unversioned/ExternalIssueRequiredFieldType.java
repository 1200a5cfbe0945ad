/*
 * Lists the kinds of required field an external issue can carry, from text and numbers to options,
 * dates, user pickers and priority.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

public enum ExternalIssueRequiredFieldType {
    TEXT_FIELD, TEXT_AREA, NUMBER, SINGLE_OPTION, MULTI_OPTION, STRING_ARRAY, OBJECT_ARRAY, USER_PICKER, CHECKBOX, RADIOBUTTON, DATE, DATE_TIME, URL, PRIORITY;
}
