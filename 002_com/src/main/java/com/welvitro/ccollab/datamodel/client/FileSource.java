/*
 * Names the kinds of file source, each with a one-character code, and converts codes back to
 * constants. A static index built over every constant serves fromCharCode, and each constant's
 * accept calls the one Visitor method that matches it.
 */
package com.welvitro.ccollab.datamodel.client;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.welvitro.convert.ConvertDefault;

import java.util.Arrays;
import java.util.Map;

public enum FileSource {
    @ConvertDefault UNKNOWN('?') {
        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitUnknown();
        }
    },
    LOCAL('L') {
        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitLocal();
        }
    },
    URL('U') {
        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitUrl();
        }
    },
    CHECKEDIN('C') {
        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitCheckedIn();
        }
    },
    PRINTED('P') {
        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitPrinted();
        }
    };
    
    
    /**
     * Every constant must override this, so a new constant needs its own body and, to be
     * distinguished, a matching Visitor method.
     */
    public abstract <T> T accept(Visitor<T> visitor);

    public interface Visitor<T> {
        T visitLocal();
        T visitUrl();
        T visitCheckedIn();
        T visitPrinted();
        T visitUnknown();
    }

    private final Character charCode;

    private FileSource(Character charCode) {
        this.charCode = charCode;
    }
    
    public Character getCharCode() {
        return charCode;
    }
    

    /**
     * Maps.uniqueIndex throws on a repeated code, so two constants sharing a character would make
     * class initialization fail. It is declared after the constants, so values() already holds
     * them all.
     */
    private static final Map<Character, FileSource> BY_CHAR_CODE =
        Maps.uniqueIndex(
            Arrays.asList(FileSource.values()),
            new Function<FileSource, Character>() {

                @Override
                public Character apply(FileSource fileSource) {
                    return fileSource.getCharCode();
                }
            });

    /**
     * Matches exactly: 'C' gives CHECKEDIN, while 'c' or an unmapped character gives null rather
     * than UNKNOWN.
     */
    public static FileSource fromCharCode(Character charCode)
    {
        return BY_CHAR_CODE.get(charCode);
    }

}
