/*
 * Provides the shared machinery for built-in highlighting schemas: each object is itself the
 * schema data, wrapping a fresh HighlightingSchemaData, and is also the initializer that hands out
 * that data and its lexeme patterns. The constructor first stores the key, title, description,
 * parent and inner keys and case sensitivity from the overridable getters. A subclass constructor
 * then calls the add methods, which append extensions and keywords to newline-separated raw data
 * and append patterns to a list in call order. The protected constants are ready-made regexes with
 * display titles that subclasses pass to those add methods.
 */
package com.welvitro.ccollab.datamodel.highlighting;

import com.welvitro.ccollab.datamodel.HighlightingSchemaData;
import com.welvitro.ccollab.datamodel.HighlightingSchemaDataAccess;
import com.welvitro.ccollab.datamodel.LexemePatternData;
import com.welvitro.ccollab.datamodel.LexemePatternDataAccess;
import com.welvitro.highlighting.IHighlightingSchemaDataAccess;
import com.welvitro.highlighting.IHighlightingSchemaInitializer;
import com.welvitro.highlighting.ILexemePatternDataAccess;
import com.welvitro.highlighting.LexemeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public abstract class BaseHighlightingSchemaInitializer extends HighlightingSchemaDataAccess
        implements IHighlightingSchemaInitializer
{
    protected static final String HASH_SINGLE_LINE_COMMENT_TITLE = "# Single line comments";
    protected static final String HASH_SINGLE_LINE_COMMENT_REG_EX = "#.*";

    protected static final String SINGLE_LINE_COMMENT_TITLE = "// Single line comments";
    protected static final String SINGLE_LINE_COMMENT_REG_EX = "//.*";

    protected static final String MULTI_LINE_COMMENT_TITLE = "/*...*/ Multi-line comments";
    protected static final String MULTI_LINE_COMMENT_REG_EX = "/\\*.*?\\*/";
    protected static final int MULTI_LINE_COMMENT_REG_EX_FLAGS = Pattern.DOTALL | Pattern.MULTILINE;

    protected static final String DOUBLE_DASH_SINGLE_LINE_COMMENT_TITLE = "-- Single line comments";
    protected static final String DOUBLE_DASH_SINGLE_LINE_COMMENT_REG_EX = "--.*";

    protected static final String QUOTE_SINGLE_LINE_COMMENT_TITLE = "\' Single line comments";
    protected static final String QUOTE_SINGLE_LINE_COMMENT_REG_EX = "\'.*";

    protected static final String REM_SINGLE_LINE_COMMENT_TITLE = "REM Single line comments";
    /**
     * The word boundaries stop words that merely start with REM, such as "REMARK", from matching.
     */
    protected static final String REM_SINGLE_LINE_COMMENT_REG_EX = "\\bREM\\b.*";

    protected static final String ASM_SINGLE_LINE_COMMENT_TITLE = "ASM comments";
    protected static final String ASM_SINGLE_LINE_COMMENT_REG_EX = ";.*";

    protected static final String MULTI_LINE_BRACKET_STAR_COMMENT_TITLE = "(*...*) Multi-line comments";
    /**
     * [\s\S] matches any character, including line breaks, without DOTALL, and the lazy quantifier
     * stops at the first "*)".
     */
    protected static final String MULTI_LINE_BRACKET_STAR_COMMENT_REG_EX = "\\(\\*[\\s\\S]*?\\*\\)";

    protected static final String MULTI_LINE_CURLY_BRACKET_COMMENT_TITLE = "{...} Multi-line comments";
    protected static final String MULTI_LINE_CURLY_BRACKET_COMMENT_REG_EX = "\\{[\\s\\S]*?\\}";

    protected static final String COBOL_COMMENT_LINE_TITLE = "Cobol line comments";
    /**
     * The lookbehind requires exactly six characters between the ^ anchor and the '*', so in
     * "000100* note" the match starts at the seventh-column '*'.
     */
    protected static final String COBOL_COMMENT_LINE_REG_EX = "(?<=^......)\\*.*";

    protected static final String COBOL_COMMENT_ENTRY_TITLE = "Cobol entry comments";
    protected static final String COBOL_COMMENT_ENTRY_REG_EX = "(?<=^......)\\/.*";

    protected static final String COBOL_COMMENT_NEW_STYLE_TITLE = "Cobol new style comments";
    protected static final String COBOL_COMMENT_NEW_STYLE_REG_EX = "\\*>.*";

    // C-like strings
    protected static final String C_STYLE_SINGLE_QUOTES_STRING_REG_EX = getCStylePatternString('\'', false);
    protected static final String C_STYLE_SINGLE_QUOTES_STRING_TITLE = "Single quotes string";

    protected static final String C_STYLE_DOUBLE_QUOTES_STRING_REG_EX = getCStylePatternString('\"', false);
    protected static final String C_STYLE_DOUBLE_QUOTES_STRING_TITLE = "Double quotes string";

    protected static final String C_STYLE_SINGLE_QUOTES_MULTI_LINE_STRING_REG_EX = getCStylePatternString('\'', true);
    protected static final String C_STYLE_SINGLE_QUOTES_MULTI_LINE_STRING_TITLE = "Single quotes multi-line string";

    protected static final String C_STYLE_DOUBLE_QUOTES_MULTI_LINE_STRING_REG_EX = getCStylePatternString('\"', true);
    protected static final String C_STYLE_DOUBLE_QUOTES_MULTI_LINE_STRING_TITLE = "Double quotes multi-line string";

    // Ada-like constants
    protected static final String ADA_STYLE_BOOL_AND_NULL_CONSTANT_TITLE = "Ada-style boolean and null values constant";
    protected static final String ADA_STYLE_BOOL_AND_NULL_CONSTANT_REG_EX = "\\b(?:true|false|null)\\b";

    protected static final String ADA_STYLE_NUMERIC_CONSTANT_TITLE = "Ada numeric constant";
    /**
     * Digits may be grouped by single underscores and followed by a fraction and an exponent, so
     * "1_000", "3.14" and "2.5E-3" match; a leading '-' or '+' can start the match instead of a
     * word boundary.
     */
    protected static final String ADA_STYLE_NUMERIC_CONSTANT_REG_EX = "(?:\\b|\\-|\\+)\\d+(?:(?:_\\d)|\\d)*(?:\\.\\d+(?:(?:_\\d)|\\d)*)*(?:[eE][+-]?\\d+(?:(?:_\\d)|\\d)*)*\\b";;

    protected static final String ADA_STYLE_NUMERIC_CONSTANT_WITH_BASE_TITLE = "Ada numeric constant with base";
    /**
     * This matches based literals written as base#digits#, with an optional exponent, such as
     * "16#FF#" or "2#1010_1010#"; the digit class accepts hex letters whatever the base.
     */
    protected static final String ADA_STYLE_NUMERIC_CONSTANT_WITH_BASE_REG_EX = "\\b\\d+#[0-9a-fA-F]+(?:_[0-9a-fA-F]|[0-9a-fA-F])*(?:\\.[0-9a-fA-F]+(?:_[0-9a-fA-F]|[0-9a-fA-F])*)?#(?:[Ee][+-]?[0-9a-fA-F]+(?:_[0-9a-fA-F]|[0-9a-fA-F])*)*";

    // ASM
    protected static final String ASM_STYLE_NUMERIC_CONSTANT_TITLE = "Assembler numeric constant";
    protected static final String ASM_STYLE_NUMERIC_CONSTANT_REG_EX = "(?:\\b|[-])\\d+(?:[Ee][-+]?\\d+)?(?:\\.\\d+(?:[Ee][+-]?\\d+)?)?\\b";

    // Common numbers for C-family
    protected static final String C_STYLE_NUMERIC_CONSTANT_TITLE = "Numeric constant";
    /**
     * The match starts with a digit at a word start and takes any following word characters or
     * dots, so "0x1F", "10UL", "1.5f" and even "1.2.3" are each one token.
     */
    protected static final String C_STYLE_NUMERIC_CONSTANT_REG_EX = "\\b\\d[\\w\\.]*";

    // Common boolean for several languages
    protected static final String BOOLEAN_CONSTANT_TITLE = "Boolean values constant";
    protected static final String BOOLEAN_CONSTANT_REG_EX = "\\btrue\\b|\\bfalse\\b";

    // Common bool and null for C-family languages
    protected static final String C_STYLE_BOOL_AND_NULL_CONSTANT_TITLE = "C-style boolean and null values constant";
    protected static final String C_STYLE_BOOL_AND_NULL_CONSTANT_REG_EX = "\\b(?:true|false|null|NULL)\\b";

    protected static final String COBOL_STYLE_NUMERIC_CONSTANT_TITLE = "Cobol numeric constant";
    protected static final String COBOL_STYLE_NUMERIC_CONSTANT_REG_EX = "\\b[-+]?\\d+(?:\\.\\d+)*\\b";

    // Common bool and null for CS Style Bool And Null
    protected static final String CS_STYLE_BOOL_AND_NULL_CONSTANT_TITLE = "C#-style boolean and null values constant";
    protected static final String CS_STYLE_BOOL_AND_NULL_CONSTANT_REG_EX = "\\b(?:true|false|null)\\b";


    // Common bool and null for Java Style Bool And Null
    protected static final String JAVA_STYLE_BOOL_AND_NULL_CONSTANT_TITLE = "Java-style boolean and null values constant";
    protected static final String JAVA_STYLE_BOOL_AND_NULL_CONSTANT_REG_EX = "\\b(?:true|false|null)\\b";

    // Common bool and null for Kotlin Style Bool And Null
    protected static final String KOTLIN_STYLE_BOOL_AND_NULL_CONSTANT_TITLE = "Java-style boolean and null values constant";
    protected static final String KOTLIN_STYLE_BOOL_AND_NULL_CONSTANT_REG_EX = "\\b(?:true|false|null)\\b";

    // Common bool and null for TypeScript Style Bool And Null
    protected static final String TYPESCRIPT_STYLE_BOOL_AND_NULL_CONSTANT_TITLE = "Java-style boolean and null values constant";
    protected static final String TYPESCRIPT_STYLE_BOOL_AND_NULL_CONSTANT_REG_EX = "\\b(?:true|false|null)\\b";

    // Common bool and null for Delphi Style
    protected static final String DELPHI_STYLE_BOOL_AND_NULL_CONSTANT_TITLE = "Delphi-style boolean and null values constant";
    protected static final String DELPHI_STYLE_BOOL_AND_NULL_CONSTANT_REG_EX = "\\b(?:true|false|nil)\\b";

    // Common bool and null for Swift Style Bool And Null
    protected static final String SWIFT_STYLE_BOOL_AND_NULL_CONSTANT_TITLE = "Swift-style boolean and null values constant";
    protected static final String SWIFT_STYLE_BOOL_AND_NULL_CONSTANT_REG_EX = "\\b(?:true|false|nil)\\b";

    // PHP
    protected static final String PHP_BALANCED_INNER_TAG_TITLE = "PHP Balanced Tags";
    /**
     * The pattern is lazy and uses DOTALL, so "<?php echo 1; ?>" or "<?= $x ?>" ends at the first
     * closing tag, even across lines.
     */
    protected static final String PHP_BALANCED_INNER_TAG_REG_EX = "<\\?(?:php)?=?(?:.*?)\\?>";
    protected static final int PHP_BALANCED_INNER_TAG_REG_EX_FLAGS = Pattern.DOTALL | Pattern.MULTILINE;

    protected static final String PHP_UNBALANCED_INNER_TAG_TITLE = "PHP Unbalanced Tags";
    /**
     * There is no closing tag and the tail is greedy, so with DOTALL an opening tag without "?>"
     * matches through to the end of the text.
     */
    protected static final String PHP_UNBALANCED_INNER_TAG_REG_EX = "<\\?(?:php)?=?(?:.*)";
    protected static final int PHP_UNBALANCED_INNER_TAG_REG_EX_FLAGS = Pattern.DOTALL | Pattern.MULTILINE;

    /**
     * This holds the patterns in the order the add methods were called. Field initializers run
     * before the constructor body, so the list exists when subclass constructors add to it.
     */
    private List<ILexemePatternDataAccess> lexemePatterns = new ArrayList<ILexemePatternDataAccess>();

    /**
     * Builds a quoted-string regex: the quote, then runs of characters that are not the quote, a
     * backslash or (unless multi-line) CR or LF, where each backslash takes the next character,
     * then the closing quote. For '"' and false the body is (?:[^"\r\n\\]*(?:\\.[^"\r\n\\]*)*), so
     * "a\"b" matches whole because the backslash branch consumes the escaped quote.
     */
    private static String getCStylePatternString(char quote, boolean isMultiLinedAllowed)
    {
        String allowedMultiLineChars = "\\r\\n";
        if (isMultiLinedAllowed)
            allowedMultiLineChars = "";

        String cStyleElement = "[^" + quote + allowedMultiLineChars + "\\\\]*";
        return (String.valueOf(quote) + "(?:" + cStyleElement + "(?:\\\\." + cStyleElement + ")*)" + String.valueOf(quote));
    }

    /**
     * The three abstract getters run inside this class's constructor, before subclass fields are
     * initialized, so overrides must not read instance fields; the subclasses shown return static
     * final constants.
     */
    protected abstract String getSchemaGuid();

    protected abstract String getSchemaTitle();

    protected abstract String getSchemaDescription();

    /**
     * Returns an empty key by default; a subclass that builds on another schema overrides it, as
     * the C++ schema does by returning the base C-family key.
     */
    protected String getParentSchemaGuid()
    {
        return "";
    }

    protected String getInnerSchemaGuid()
    {
        return "";
    }

    /**
     * Returns true unless a subclass overrides it; initializeSchema reads it once.
     */
    protected boolean getIsCaseSensitive()
    {
        return true;
    }

    public BaseHighlightingSchemaInitializer()
    {
        // Each initializer gets its own new HighlightingSchemaData, which the setters below and
        // the add methods write into.
        super(new HighlightingSchemaData());
        initializeSchema();
    }

    private void initializeSchema()
    {
        setSchemaGuidRawData(getSchemaGuid());
        setParentSchemaGuidRawData(getParentSchemaGuid());
        setInnerSchemaGuidRawData(getInnerSchemaGuid());
        setTitleRawData(getSchemaTitle());
        setDescriptionRawData(getSchemaDescription());
        setCaseSensitiveRawData(getIsCaseSensitive());
    }


    /**
     * Wraps a new LexemePatternData whose type field holds the lexeme type's code, then sets the
     * regex, flags and title through the access wrapper and appends it to lexemePatterns. The
     * returned handle is the same object held in the list.
     */
    private ILexemePatternDataAccess createLexemePattern(LexemeType lexemeType, String title, String regEx, int flags)
    {
        LexemePatternData lexemePatternData = new LexemePatternData();
        lexemePatternData.type = lexemeType.getCode();
        ILexemePatternDataAccess result = new LexemePatternDataAccess(lexemePatternData);
        result.setRegExRawData(regEx);
        result.setRegExFlags(flags);
        result.setTitleRawData(title);
        lexemePatterns.add(result);
        return result;
    }

    protected ILexemePatternDataAccess addCommentPattern(String title, String regEx, int flags)
    {
        return createLexemePattern(LexemeType.COMMENT, title, regEx, flags);
    }

    /**
     * The two-argument add overloads pass 0, meaning no java.util.regex.Pattern flags, so '.'
     * stops at line breaks; patterns that must span lines need explicit flags such as DOTALL.
     */
    protected ILexemePatternDataAccess addCommentPattern(String title, String regEx)
    {
        return addCommentPattern(title, regEx, 0);
    }

    protected ILexemePatternDataAccess addConstantPattern(String title, String regEx, int flags)
    {
        return createLexemePattern(LexemeType.CONSTANT, title, regEx, flags);
    }

    protected ILexemePatternDataAccess addConstantPattern(String title, String regEx)
    {
        return addConstantPattern(title, regEx, 0);
    }

    protected ILexemePatternDataAccess addFunctionalPattern(String title, String regEx, int flags)
    {
        return createLexemePattern(LexemeType.FUNCTIONAL, title, regEx, flags);
    }
    protected ILexemePatternDataAccess addFunctionalPattern(String title, String regEx)
    {
        return addFunctionalPattern(title, regEx, 0);
    }

    protected ILexemePatternDataAccess addInnerPattern(String title, String regEx, int flags)
    {
        return createLexemePattern(LexemeType.INNER, title, regEx, flags);
    }

    protected ILexemePatternDataAccess addInnerPattern(String title, String regEx)
    {
        return addInnerPattern(title, regEx, 0);
    }

    protected ILexemePatternDataAccess addKeywordPattern(String title, String regEx, int flags)
    {
        return createLexemePattern(LexemeType.KEYWORD, title, regEx, flags);
    }

    protected ILexemePatternDataAccess addKeywordPattern(String title, String regEx)
    {
        return addKeywordPattern(title, regEx, 0);
    }


    protected ILexemePatternDataAccess addStringPattern(String title, String regEx, int flags)
    {
        return createLexemePattern(LexemeType.STRING, title, regEx, flags);
    }

    protected ILexemePatternDataAccess addStringPattern(String title, String regEx)
    {
        return addStringPattern(title, regEx, 0);
    }


    /**
     * Joins the new entries with newlines and, if the raw data is not blank, appends them after a
     * newline: ".h" followed by {".cpp", ".cc"} gives ".h\n.cpp\n.cc". Blank existing data is
     * replaced rather than prefixed.
     */
    protected void addExtensions(String... extensions)
    {
        String existingExtensions = getExtensionsRawData();
        String newExtensions = StringUtils.join(extensions, '\n');
        if (StringUtils.isBlank(existingExtensions))
        {
            setExtensionsRawData(newExtensions);
        }
        else
        {
            setExtensionsRawData(existingExtensions + '\n' + newExtensions);
        }
    }

    /**
     * Applies the same newline-joined append as addExtensions to the keyword raw data; repeated
     * calls accumulate, and duplicate words are kept.
     */
    protected void addKeywords(String... keywords)
    {
        String existingKeywords = getKeywordsRawData();
        String newKeywords = StringUtils.join(keywords, '\n');
        if (StringUtils.isBlank(existingKeywords))
        {
            setKeywordsRawData(newKeywords);
        }
        else
        {
            setKeywordsRawData(existingKeywords + '\n' + newKeywords);
        }
    }

    @Override
    public IHighlightingSchemaDataAccess getSchemaData()
    {
        // The initializer is its own schema data, so the returned object reflects every later
        // setter or add call.
        return this;
    }

    @Override
    public Collection<ILexemePatternDataAccess> enumLexemePatternData()
    {
        // Returns the list itself rather than a copy, so callers see the patterns in registration
        // order and any change they make alters this schema.
        return lexemePatterns;
    }
}
