/*
 * Engine object that serves both as a pattern view and as a raw field accessor for one
 * LexemePatternData record. Every raw-data accessor forwards to a LexemePatternDataAccess built
 * over that record, and the title, description and enabled getters return those raw values
 * unchanged. getRegExPattern compiles the stored regex text with the stored flag value and keeps
 * the result. It recompiles only when the text or flags read on a later call differ from those it
 * last compiled with.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.highlighting.ILexemePattern;
import com.welvitro.highlighting.ILexemePatternDataAccess;

import java.util.regex.Pattern;

public class LexemePattern extends
        EngineObjectBase<LexemePattern, LexemePatternData> implements
        ILexemePattern, ILexemePatternDataAccess
{
    /**
     * Created once in the constructor from the same data object that is handed to the base class.
     * Every raw-data method below forwards to it.
     */
    private ILexemePatternDataAccess dataAccessDelegate;

    /**
     * Cached after a successful compile. Recompiled when the stored regex or flags differ from
     * those it was built from.
     */
    private Pattern                  compiledPattern = null;

    /**
     * Regex text the cached pattern was compiled from. Each call compares it with the current text
     * using equals.
     */
    private String                   compiledRegEx   = null;

    /**
     * Flag value the cached pattern was compiled with. Its initial 0 is never compared, because a
     * null compiledPattern forces a compile first.
     */
    private int                      compiledFlags   = 0;

    public LexemePattern(Engine engine, LexemePatternData data)
    {
        super(engine, data);

        dataAccessDelegate = new LexemePatternDataAccess(data);
    }

    // ======================================
    // ILexemePattern Methods
    // --------------------------------------

    public String getTitle()
    {
        return getTitleRawData();
    }

    public String getDescription()
    {
        return getDescriptionRawData();
    }

    public boolean isEnabled()
    {
        return isEnabledRawData();
    }

    /**
     * Reads the current text and flags on every call and compiles only when nothing is cached or
     * either value has changed. For example, if a flag setter changes the value returned by
     * getRegExFlags, the next call builds a new Pattern. Pattern.compile throws
     * PatternSyntaxException for invalid text.
     */
    public Pattern getRegExPattern()
    {
        String regEx = getRegExRawData();
        int flags = getRegExFlags();
        // The null test comes first, so compiledRegEx is never dereferenced before the first
        // compile has set it.
        if (compiledPattern == null || !compiledRegEx.equals( regEx )
                || compiledFlags != flags)
        {
            // Compiling happens before the three cache fields are updated. If compile throws, they
            // still describe the old pattern together.
            compiledPattern = Pattern.compile( regEx, flags );
            compiledRegEx = regEx;
            compiledFlags = flags;
        }

        return compiledPattern;
    }

    // ======================================
    // ILexemePatternDataAccess Methods Implementation
    // --------------------------------------
    public Integer getSchemaIdRawData()
    {
        return dataAccessDelegate.getSchemaIdRawData();
    }

    public void setSchemaIdRawData( Integer schemaId )
    {
        dataAccessDelegate.setSchemaIdRawData( schemaId );
    }

    /**
     * Read-only in this class: no matching setter is declared here.
     */
    public String getTypeRawData()
    {
        return dataAccessDelegate.getTypeRawData();
    }

    public String getTitleRawData()
    {
        return dataAccessDelegate.getTitleRawData();
    }

    public void setTitleRawData( String title )
    {
        dataAccessDelegate.setTitleRawData( title );
    }

    public String getDescriptionRawData()
    {
        return dataAccessDelegate.getDescriptionRawData();
    }

    public void setDescriptionRawData( String description )
    {
        dataAccessDelegate.setDescriptionRawData( description );
    }

    public boolean isEnabledRawData()
    {
        return dataAccessDelegate.isEnabledRawData();
    }

    public void setEnabledRawData( boolean isEnabled )
    {
        dataAccessDelegate.setEnabledRawData( isEnabled );
    }

    public String getRegExRawData()
    {
        return dataAccessDelegate.getRegExRawData();
    }

    /**
     * A changed regex is picked up by the next getRegExPattern call, which compares the text with
     * equals.
     */
    public void setRegExRawData( String regEx )
    {
        dataAccessDelegate.setRegExRawData( regEx );
    }

    /**
     * This value is passed as the flags argument of Pattern.compile, which throws
     * IllegalArgumentException for bits it does not define.
     */
    public int getRegExFlags()
    {
        return dataAccessDelegate.getRegExFlags();
    }

    public void setRegExFlags( int flags )
    {
        dataAccessDelegate.setRegExFlags( flags );
    }

    /**
     * Each option getter and setter from here on forwards to the delegate. A setter changes the
     * compiled pattern only if it changes the value that getRegExFlags returns, because the cache
     * is keyed on that value.
     */
    public boolean getUnixLinesEnabled()
    {
        return dataAccessDelegate.getUnixLinesEnabled();
    }

    public void setUnixLinesEnabled( boolean isEnabled )
    {
        dataAccessDelegate.setUnixLinesEnabled( isEnabled );
    }

    public boolean getCaseInsensitiveEnabled()
    {
        return dataAccessDelegate.getCaseInsensitiveEnabled();
    }

    public void setCaseInsensitiveEnabled( boolean isEnabled )
    {
        dataAccessDelegate.setCaseInsensitiveEnabled( isEnabled );
    }

    public boolean getCommentsEnabled()
    {
        return dataAccessDelegate.getCommentsEnabled();
    }

    public void setCommentsEnabled( boolean isEnabled )
    {
        dataAccessDelegate.setCommentsEnabled( isEnabled );
    }

    public boolean getMultiLineEnabled()
    {
        return dataAccessDelegate.getMultiLineEnabled();
    }

    public void setMultiLineEnabled( boolean isEnabled )
    {
        dataAccessDelegate.setMultiLineEnabled( isEnabled );
    }

    public boolean getLiteralEnabled()
    {
        return dataAccessDelegate.getLiteralEnabled();
    }

    public void setLiteralEnabled( boolean isEnabled )
    {
        dataAccessDelegate.setLiteralEnabled( isEnabled );
    }

    public boolean getDotAllEnabled()
    {
        return dataAccessDelegate.getDotAllEnabled();
    }

    public void setDotAllEnabled( boolean isEnabled )
    {
        dataAccessDelegate.setDotAllEnabled( isEnabled );
    }

    public boolean getUnicodeCaseEnabled()
    {
        return dataAccessDelegate.getUnicodeCaseEnabled();
    }

    public void setUnicodeCaseEnabled( boolean isEnabled )
    {
        dataAccessDelegate.setUnicodeCaseEnabled( isEnabled );
    }

    public boolean getCanonEqEnabled()
    {
        return dataAccessDelegate.getCanonEqEnabled();
    }

    public void setCanonEqEnabled( boolean isEnabled )
    {
        dataAccessDelegate.setCanonEqEnabled( isEnabled );
    }

    public boolean getUnicodeCharacterClassEnabled()
    {
        return dataAccessDelegate.getUnicodeCharacterClassEnabled();
    }

    public void setUnicodeCharacterClassEnabled( boolean isEnabled )
    {
        dataAccessDelegate.setUnicodeCharacterClassEnabled( isEnabled );
    }
}
