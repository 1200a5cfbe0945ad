package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MetaDataSelectItemData extends DataObjectBase<MetaDataSelectItem, MetaDataSelectItemData> {
    /** Maximum length for titles of select (drop down) items */
    private static final int MAX_TITLE_LENGTH = 255;

    /** Maximum length for descriptions of select (drop down) items */
    private static final int MAX_DESCRIPTION_LENGTH = 1024;

    /**
     * These names must match the public fields below, because they key the validators map.
     */
    public static class Fields {
        public static final String ID = "id";
        public static final String FIELD_ID = "fieldId";
        public static final String SEQ = "seq";
        public static final String ENABLED = "enabled";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
    }

    /** fieldid:foreign to metaDataDescription. */
    public Integer fieldId = 0;

    /** seq:order of belonging to the same field. */
    public Integer seq = 0;

    /** enabled:Y if this is an enabled item. */
    public Character enabled = Engine.CHAR_Y;

    /** title:title of the item. */
    public String title = "";

    /** description:description of the item. */
    public String description = "";

    @Override
    public void getValidators(Map<String, DataValidator> validators) {
        super.getValidators(validators);

        validators.put(Fields.FIELD_ID,
                DataValidator.getIndexedId().setForeignKey(MetaDataDescriptionData.class, false)
                        .setSince(512));

        // The upper bound 99999 is the sequence that MetaDataSelectItem.disable assigns.
        validators.put(Fields.SEQ, new DataValidator(-99999, 99999).setSince(512));

        // Titles must be 1 to 255 characters long and are flagged for context indexing.
        // Descriptions may be empty.
        DataValidator titleFieldValidator = new DataValidator(1, MAX_TITLE_LENGTH).setSince(512);
        titleFieldValidator.setShouldCtxIndex(true);
        validators.put(Fields.TITLE, titleFieldValidator);

        validators.put(Fields.DESCRIPTION, new DataValidator(0, MAX_DESCRIPTION_LENGTH).setSince(512));
    }

    /** Initializes this object with metaDataDescription, sequence number, enabled flag, title and description */
    public void initialize(MetaDataDescription field, int sequenceNumber, boolean enabled, String title, String description) {
        fieldId = field.getId();
        seq = sequenceNumber;
        this.enabled = enabled ? Engine.CHAR_Y : Engine.CHAR_N;
        // A null title or description becomes an empty string.
        this.title = StringUtils.defaultString(title);
        this.description = StringUtils.defaultString(description);
    }
}
