/*
 * Builds the JSON body for creating a Jira issue. It carries the project key, the issue type name,
 * the summary, the description, an optional parent, and a map of extra fields that the any-getter
 * writes into the same JSON object as the fixed properties. The main constructor turns each
 * required field's value into the shape its field type needs: wrapper objects, lists, a double, or
 * a formatted date string. The nested holders serialize as single-property objects: {"key":…},
 * {"name":…}, {"id":…} and {"value":…}.
 */
package com.welvitro.ccollab.datamodel.remotesystem.jira.domain;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.client.unversioned.ExternalIssueRequiredFieldType;
import com.welvitro.ccollab.datamodel.client.unversioned.IExternalIssueRequiredFieldData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class JiraIssueCreate {

    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * The Z letter writes a numeric zone offset such as +0000, and the quoted T separates date and
     * time.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private KeyObject project;

    @JsonProperty("issuetype")
    private NameObject issueType;

    private String summary;

    private String description;

    // Optional parent
    private KeyObject parent;

    /**
     * Holds extra fields keyed by field id, and the any-getter places them beside the fixed
     * properties. The no-argument constructor leaves it null.
     */
    private Map<String, Object> requiredFields;

    public JiraIssueCreate() {
    }

    public JiraIssueCreate(KeyObject project, NameObject issueType, String summary, String description,
                           List<IExternalIssueRequiredFieldData> requiredFields) {
        this.project = project;
        this.issueType = issueType;
        this.summary = summary;
        this.description = description;
        // The map is sized from the input list, which must not be null.
        this.requiredFields = new HashMap<>(requiredFields.size());

        for (IExternalIssueRequiredFieldData customField : requiredFields) {
            String id = customField.getId();
            // Both formatters take the JVM default time zone and locale, so the same moment can
            // give different strings on differently configured machines.
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat(DATE_TIME_FORMAT);

            // The id must match "parent" exactly. Its value is upper-cased, so "abc-5" becomes key
            // "ABC-5", and it goes into the parent field instead of the map.
            if (id.equals("parent")) {
                parent = new KeyObject(customField.getValueStr().toUpperCase());
            } else {
                ExternalIssueRequiredFieldType fieldType = customField.getRequiredFieldType();

                // Types are compared with equals on the constant, so a null type fails every
                // branch and its value is sent as a plain string by the final else.
                if (ExternalIssueRequiredFieldType.SINGLE_OPTION.equals(fieldType)
                        || ExternalIssueRequiredFieldType.RADIOBUTTON.equals(fieldType)) {
                    this.requiredFields.put(id, new ValueObject(customField.getValueStr()));

                } else if (ExternalIssueRequiredFieldType.MULTI_OPTION.equals(fieldType)
                        || ExternalIssueRequiredFieldType.CHECKBOX.equals(fieldType)) {
                    List<ValueObject> values = new ArrayList<>();
                    // Each chosen value becomes its own {"value":…} object, in list order.
                    for (String v : customField.getValueList()) {
                        values.add(new ValueObject(v));
                    }
                    this.requiredFields.put(id, values);

                } else if (ExternalIssueRequiredFieldType.OBJECT_ARRAY.equals(fieldType)) {
                    List<IdObject> values = new ArrayList<>();
                    for (String v : customField.getValueList()) {
                        values.add(new IdObject(v));
                    }
                    this.requiredFields.put(id, values);

                } else if (ExternalIssueRequiredFieldType.NUMBER.equals(fieldType)) {
                    // The value goes into the JSON as a number, not a string.
                    this.requiredFields.put(id, customField.getValueDouble());

                } else if (ExternalIssueRequiredFieldType.USER_PICKER.equals(fieldType)) {
                    this.requiredFields.put(id, new NameObject(customField.getValueStr()));

                } else if (ExternalIssueRequiredFieldType.STRING_ARRAY.equals(fieldType)) {
                    // The list goes in as it is, giving a JSON array of plain strings.
                    this.requiredFields.put(id, customField.getValueList());

                } else if (ExternalIssueRequiredFieldType.DATE.equals(fieldType)) {
                    // Only year, month and day are sent, so any time of day in the value is
                    // dropped.
                    this.requiredFields.put(id, dateFormat.format(customField.getValueDate()));

                } else if (ExternalIssueRequiredFieldType.DATE_TIME.equals(fieldType)) {
                    this.requiredFields.put(id, dateTimeFormat.format(customField.getValueDate()));

                } else if (ExternalIssueRequiredFieldType.PRIORITY.equals(fieldType)) {
                    // Priority is sent as an id object, so the string given must be the priority's
                    // id.
                    this.requiredFields.put(id, new IdObject(customField.getValueStr()));

                } else {
                    this.requiredFields.put(id, customField.getValueStr());
                }
            }
        }
    }

    public static class KeyObject {
        private String key;

        public KeyObject(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public static class NameObject {
        private String name;

        public NameObject(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static class IdObject {
        private Object id;

        /**
         * The constructor has package access, unlike the other holders, so only code in this
         * package can create id objects.
         */
        IdObject(Object id) {
            this.id = id;
        }

        public Object getId() {
            return id;
        }
    }


    public static class ValueObject {
        private Object value;

        public ValueObject(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }
    }

    public KeyObject getProject() {
        return project;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public NameObject getIssueType() {
        return issueType;
    }

    public KeyObject getParent() {
        return parent;
    }

    /**
     * The result is null for any name that is not in the extra-field map.
     */
    public Object get(String name) {
        return requiredFields.get(name);
    }

    @JsonAnyGetter
    public Map<String, Object> any() {
        return requiredFields;
    }

    /**
     * Jackson sends each unknown JSON property here, and a repeated name replaces the earlier
     * value.
     */
    @JsonAnySetter
    public void set(String name, Object value) {
        requiredFields.put(name, value);
    }
}
