/*
 * Wraps one LexemePatternData record and reads and writes its fields directly, so every change is
 * visible to anything else holding the same record. The title, description, regex and enabled
 * setters assign only when the new value differs; StringUtils.equals treats two nulls as equal, so
 * null to null is not a change. Each regex option toggle is a view onto the single regExFlags bit
 * mask, built from java.util.regex.Pattern constants through setFlag and hasFlag. Because of that,
 * setRegExFlags replaces every toggle at once.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.highlighting.ILexemePatternDataAccess;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Access to shared data
 */
public class LexemePatternDataAccess
        implements ILexemePatternDataAccess
{
    /**
     * The shared record; this class keeps no state of its own, so all reads and writes go straight
     * through to it.
     */
    private final LexemePatternData data;

    public LexemePatternDataAccess(LexemePatternData data) {
        this.data = data;
    }

    /**
     * Sets the given bits with OR or clears them with AND of the complement, leaving the other
     * bits untouched; for example, mask 0x03 with flag 0x02 and set=false becomes 0x01.
     */
    void setFlag(int flag, boolean set) {
        if (set) {
            data.regExFlags |= flag;
        } else {
            data.regExFlags &= ~flag;
        }
    }

    /**
     * True only when every bit of flag is set, so a mask of several bits needs all of them, and
     * flag 0 always gives true.
     */
    boolean hasFlag(int flag) {
        return (data.regExFlags & flag) == flag;
    }

    public Integer getSchemaIdRawData() {
        return data.schemaId;
    }

    public void setSchemaIdRawData(Integer schemaId) {
        data.schemaId = schemaId;
    }

    /**
     * Returns the stored type converted with String.valueOf; there is no matching setter here.
     */
    public String getTypeRawData() {
        return String.valueOf(data.type);
    }

    public String getTitleRawData() {
        return data.title;
    }

    public void setTitleRawData(String title) {
        if (!StringUtils.equals(title, data.title)) {
            data.title = title;
        }
    }

    public String getDescriptionRawData() {
        return data.description;
    }

    public void setDescriptionRawData(String description) {
        if (!StringUtils.equals(description, data.description)) {
            data.description = description;
        }
    }

    /**
     * Only Engine.CHAR_Y counts as enabled, so a null or any other character reads as disabled.
     */
    public boolean isEnabledRawData() {
        return Engine.CHAR_Y.equals(data.isEnabled);
    }

    /**
     * Unlike the getter, this calls equals on the stored value, so data.isEnabled must be non-null
     * before the call.
     */
    public void setEnabledRawData(boolean isEnabled) {
        Character boolVal = isEnabled ? Engine.CHAR_Y : Engine.CHAR_N;
        if (!data.isEnabled.equals(boolVal)) {
            data.isEnabled = boolVal;
        }
    }

    public String getRegExRawData() {
        return data.regEx;
    }

    public void setRegExRawData(String regEx) {
        if (!StringUtils.equals(regEx, data.regEx)) {
            data.regEx = regEx;
        }
    }

    public int getRegExFlags() {
        return data.regExFlags;
    }

    /**
     * Overwrites the whole mask, replacing every individual toggle below in one step.
     */
    public void setRegExFlags(int flags) {
        data.regExFlags = flags;
    }

    /**
     * Each get/set pair below maps one Pattern constant to its own bit of the shared mask; since
     * each touches only its bit, toggles can be applied in any order.
     */
    public boolean getUnixLinesEnabled() {
        return hasFlag(Pattern.UNIX_LINES);
    }

    public void setUnixLinesEnabled(boolean isEnabled) {
        setFlag(Pattern.UNIX_LINES, isEnabled);
    }

    public boolean getCaseInsensitiveEnabled() {
        return hasFlag(Pattern.CASE_INSENSITIVE);
    }

    public void setCaseInsensitiveEnabled(boolean isEnabled) {
        setFlag(Pattern.CASE_INSENSITIVE, isEnabled);
    }

    public boolean getCommentsEnabled() {
        return hasFlag(Pattern.COMMENTS);
    }

    public void setCommentsEnabled(boolean isEnabled) {
        setFlag(Pattern.COMMENTS, isEnabled);
    }

    public boolean getMultiLineEnabled() {
        return hasFlag(Pattern.MULTILINE);
    }

    public void setMultiLineEnabled(boolean isEnabled) {
        setFlag(Pattern.MULTILINE, isEnabled);
    }

    public boolean getLiteralEnabled() {
        return hasFlag(Pattern.LITERAL);
    }


    public void setLiteralEnabled(boolean isEnabled) {
        setFlag(Pattern.LITERAL, isEnabled);
    }

    public boolean getDotAllEnabled() {
        return hasFlag(Pattern.DOTALL);
    }

    public void setDotAllEnabled(boolean isEnabled) {
        setFlag(Pattern.DOTALL, isEnabled);
    }

    public boolean getUnicodeCaseEnabled() {
        return hasFlag(Pattern.UNICODE_CASE);
    }

    public void setUnicodeCaseEnabled(boolean isEnabled) {
        setFlag(Pattern.UNICODE_CASE, isEnabled);
    }

    public boolean getCanonEqEnabled() {
        return hasFlag(Pattern.CANON_EQ);
    }

    public void setCanonEqEnabled(boolean isEnabled) {
        setFlag(Pattern.CANON_EQ, isEnabled);
    }

    public boolean getUnicodeCharacterClassEnabled() {
        return hasFlag(Pattern.UNICODE_CHARACTER_CLASS);
    }

    public void setUnicodeCharacterClassEnabled(boolean isEnabled) {
        setFlag(Pattern.UNICODE_CHARACTER_CLASS, isEnabled);
    }
}
