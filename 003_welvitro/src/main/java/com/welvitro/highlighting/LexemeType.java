/*
 * Enumerates lexeme kinds, each with a display name and a one-character code, and maps a code back
 * to its kind through a static lookup table, falling back to UNDEFINED.
 */
package com.welvitro.highlighting;

import java.util.HashMap;
import java.util.Map;

public enum LexemeType {

    UNDEFINED("Undefined", 'U'),
    COMMENT("Comment", 'C'),
    /**
     * Codes need not be initials: CONSTANT is 'N' and STRING is 'R'. A duplicated code would leave
     * findByCode returning only the last kind declared with it.
     */
    CONSTANT("Constant", 'N'),
    FUNCTIONAL("Functional", 'F'),
    INNER("Embedded Code", 'I'),
    KEYWORD("Keyword", 'K'),
    STRING("String", 'R');

    private final String name;
    private final char code;

    /**
     * Filled once in the static block after all constants exist.
     */
    private static final Map<Character, LexemeType> map = new HashMap<Character, LexemeType>();
    static {
        for (LexemeType lexemeType : LexemeType.values()) {
            map.put(lexemeType.getCode(), lexemeType);
        }
    }

    LexemeType(String name, char code) {
        this.name = name;
        this.code = code;
    }

    /**
     * An unknown code such as 'X' yields UNDEFINED rather than null, and so does 'U'.
     */
    public static LexemeType findByCode(char character) {
        LexemeType lexemeType = map.get(character);
        if (lexemeType != null) {
            return lexemeType;
        }
        return UNDEFINED;
    }

    public String getName() {
        return name;
    }

    public char getCode() {
        return code;
    }

}
