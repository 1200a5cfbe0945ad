/*
 * Holds a comment's stored type code, text and publish state, defaulting to a SENT USER_COMMENT
 * with empty text. getValidators limits text to 16 KB and both codes to exactly four characters.
 * initialize sets text and type only when they are given, then passes the remaining shared fields
 * to initializeBase.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;
import java.util.Set;

final class CommentData extends VersionLocatableDataObjectBase<Comment, CommentData> {

    public String type = CommentType.USER_COMMENT.getCode();

    public String text = "";
    public String publishState = PublishState.SENT.getCode();

    private static final String FIELD_TYPE = "type";
    private static final String FIELD_TEXT = "text";
    private static final String FIELD_PUBLISH_STATE = "publishState";

    @Override
    public void getValidators(Map<String, DataValidator> validators) {
        super.getValidators(validators);

        validators.put(FIELD_TEXT, new DataValidator(0, 16 * 1024));
        // The type code must be exactly 4 characters long. The publish state uses the validator
        // Comment defines, which has the same 4-to-4 length bounds.
        validators.put(FIELD_TYPE, new DataValidator(4, 4, true).setSince(35));
        validators.put(FIELD_PUBLISH_STATE, Comment.PUBLISH_STATE_VALIDATOR);
    }

    @Override
    protected Set<String> getFieldsForHTMLEscaping() {
        return null;
    }

    public void initialize(Engine engine, User user, Review review, Version version,
                           ILocator locator, CommentType type, String text, Conversation conversation) {

        if (text != null) {
            this.text = text;
        }

        if (type != null) {
            this.type = type.getCode();
        }

        // Text and type are set before the base initialisation, and a null text or type keeps its
        // default.
        initializeBase(engine, user, review, version, locator, conversation);
    }

    public CommentData() {}
}
