/*
 * Persisted fields of a lexeme pattern: an owning schema id, an enabled flag and a type code
 * stored as single characters, a title, a description, regex text and an integer flag value.
 * Nested classes hold the field names and their length bounds, and getValidators uses both to
 * register length checks.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.highlighting.LexemeType;

import java.util.Map;

public class LexemePatternData extends
        DataObjectBase<LexemePattern, LexemePatternData>
{
    /**
     * Has no initializer, unlike the other fields, so it stays null until it is set.
     */
    public Integer schemaId;

    public Character isEnabled              = Engine.CHAR_Y;

    public Character type                   = LexemeType.UNDEFINED.getCode();

    public String title                     = "";

    public String description               = "";

    /**
     * Defaults to empty, which is below the 1-character regex minimum, so a real regex must be
     * stored for this field to be within range.
     */
    public String regEx                     = "";

    public Integer regExFlags               = 0;

    static public class Fields
    {
        public static final String FIELD_ID = "id";

        public static final String FIELD_SCHEMA_ID = "schemaId";

        public static final String FIELD_IS_ENABLED = "isEnabled";

        public static final String FIELD_TYPE = "type";

        public static final String FIELD_TITLE = "title";

        public static final String FIELD_DESCRIPTION = "description";

        public static final String FIELD_REG_EX = "regEx";

        public static final String FIELD_REG_EX_FLAGS = "regExFlags";
    }

    static public class Lengths
    {
        public static final int   FIELD_TITLE_MIN       = 1;

        public static final int   FIELD_TITLE           = 127;

        public static final int   FIELD_DESCRIPTION_MIN = 0;

        public static final int   FIELD_DESCRIPTION     = 255;

        public static final int   FIELD_REG_EX_MIN      = 1;

        public static final int   FIELD_REG_EX          = 1023;
    }

    /**
     * Registers length ranges only for title (1 to 127), description (0 to 255) and regex (1 to
     * 1023). Every other field gets only what the base class registers.
     */
    @Override
    public void getValidators( Map< String, DataValidator > dataValidators )
    {
        super.getValidators( dataValidators );
        dataValidators.put( Fields.FIELD_TITLE, new DataValidator(
                Lengths.FIELD_TITLE_MIN, Lengths.FIELD_TITLE ) );
        dataValidators.put( Fields.FIELD_DESCRIPTION, new DataValidator(
                Lengths.FIELD_DESCRIPTION_MIN, Lengths.FIELD_DESCRIPTION) );
        dataValidators.put( Fields.FIELD_REG_EX, new DataValidator(
                Lengths.FIELD_REG_EX_MIN, Lengths.FIELD_REG_EX) );
    }
}
