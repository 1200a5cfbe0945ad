/*
 * Enumerates the kinds of change a file revision can record, each identified by a one-character
 * code. The static BY_CHAR_CODE index is built after the constants exist and lets fromCharCode
 * turn a stored code back into a constant. accept sends each constant to its own visitor method.
 */
package com.welvitro.ccollab.datamodel.client;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.welvitro.convert.ConvertDefault;

import java.util.Arrays;
import java.util.Map;

/**
 * Describes how the contents of a File have changed within a particular Filerev.
 */
public enum ChangeType
{
    /**
     * Marked as the convert default and coded '?'. A '?' code maps back to this constant, but an
     * unlisted code does not.
     */
    @ConvertDefault
    UNKNOWN( '?' ) {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitUnknown();
        }
    },

    MODIFIED( 'M' ) {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitModified();
        }
    },
    ADDED( 'A' ) {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitAdded();
        }
    },
    DELETED( 'D' ) {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitDeleted();
        }
    },
    BRANCHED( 'B' ) {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitBranched();
        }
    },
    INTEGRATED( 'I' ) {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitIntegrated();
        }
    },
    UPLOADED( 'U' ) {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitUploaded();
        }
    },
    REVERTED( 'R' ) {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitReverted();
        }
    },
    /**
     * Codes do not always match the first letter of the name (for example 'T' here and 'N', 'C',
     * 'O', 'X' below), so look them up rather than infer them.
     */
    ADDEDDIRECTORY( 'T' ) {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitAddedDirectory();
        }
    },

    INCLUDED( 'N' ) {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitIncluded();
        }
    },
    INCLUDED_DIR( 'C' ) {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitIncludedDirectory();
        }
    },
    INCLUDED_DIR_ONLY( 'O' ) {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitIncludedDirectoryOnly();
        }
    },
    EXCLUDED( 'E' ) {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitExcluded();
        }
    },
    EXCLUDED_DIR( 'X' ) {
        @Override
        public <T> T accept(IChangeTypeVisitor<T> visitor) {
            return visitor.visitExcludedDirectory();
        }
    };

    /**
     * Must be distinct across constants, because the index below throws on a duplicate code and
     * class initialization would fail.
     */
    private final Character charCode;

    ChangeType( Character charCode )
    {
        this.charCode = charCode;
    }

    public Character getCharCode()
    {
        return this.charCode;
    }

    public abstract <T> T accept(IChangeTypeVisitor<T> visitor);

    /**
     * Methods are not declared in constant order. Implementations must be matched to constants by
     * method name.
     */
    public interface IChangeTypeVisitor<T> {
        T visitUnknown();

        T visitModified();

        T visitAdded();

        T visitDeleted();

        T visitBranched();

        T visitIntegrated();

        T visitUploaded();

        T visitReverted();

        T visitAddedDirectory();

        T visitIncluded();

        T visitExcluded();

        T visitIncludedDirectoryOnly();

        T visitIncludedDirectory();

        T visitExcludedDirectory();
    }

    /**
     * Maps.uniqueIndex builds an immutable map and throws IllegalArgumentException if two
     * constants share a code.
     */
    private static final Map<Character, ChangeType> BY_CHAR_CODE = Maps.uniqueIndex(Arrays.asList(ChangeType.values()), new Function<ChangeType, Character>() {
        public Character apply(ChangeType changeType) {
            return changeType.getCharCode();
        }
    });

    /**
     * Returns null, not UNKNOWN, for an unlisted code; for example, 'Z' gives null while '?' gives
     * UNKNOWN.
     */
    public static ChangeType fromCharCode( Character charCode )
    {
        return BY_CHAR_CODE.get( charCode );
    }
}
