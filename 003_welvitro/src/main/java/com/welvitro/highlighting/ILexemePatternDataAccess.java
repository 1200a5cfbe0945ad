/*
 * Stored form of a lexeme pattern: owning schema id, a type string, title, description, enabled
 * flag and regex source. Its compile flags are offered both as one int mask and as nine boolean
 * get/set pairs, one per java.util.regex.Pattern flag.
 */
package com.welvitro.highlighting;

public interface ILexemePatternDataAccess {
    /**
     * Boxed Integer, so unlike the int schemaId passed to createLexemePattern it can hold null.
     */
    Integer getSchemaIdRawData();

    void setSchemaIdRawData(Integer value);

    /**
     * The type has only a getter here; createLexemePattern receives the LexemeType when the record
     * is made.
     */
    String getTypeRawData();

    String getTitleRawData();

    void setTitleRawData(String value);

    String getDescriptionRawData();

    void setDescriptionRawData(String value);

    boolean isEnabledRawData();

    void setEnabledRawData(boolean value);

    String getRegExRawData();

    void setRegExRawData(String value);

    /**
     * Whole-mask access, alongside the nine per-flag accessors below.
     */
    int getRegExFlags();

    void setRegExFlags(int value);

    boolean getUnixLinesEnabled();

    void setUnixLinesEnabled(boolean value);

    boolean getCaseInsensitiveEnabled();

    void setCaseInsensitiveEnabled(boolean value);

    boolean getCommentsEnabled();

    void setCommentsEnabled(boolean value);

    boolean getMultiLineEnabled();

    void setMultiLineEnabled(boolean value);

    boolean getLiteralEnabled();

    void setLiteralEnabled(boolean value);

    boolean getDotAllEnabled();

    void setDotAllEnabled(boolean value);

    boolean getUnicodeCaseEnabled();

    void setUnicodeCaseEnabled(boolean value);

    boolean getCanonEqEnabled();

    void setCanonEqEnabled(boolean value);

    boolean getUnicodeCharacterClassEnabled();

    void setUnicodeCharacterClassEnabled(boolean value);
}
