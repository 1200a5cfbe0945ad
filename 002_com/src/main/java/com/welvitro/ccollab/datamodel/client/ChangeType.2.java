/*
 * Maps each kind of file change to a one-character code and back, and hands each kind to a typed
 * visitor. Every constant stores a distinct character in charCode. A static index built from all
 * the constants lets fromCharCode turn a stored character back into a constant. Each constant
 * overrides accept to call exactly one IChangeTypeVisitor method, so callers branch on the kind by
 * implementing the visitor instead of switching.
 */
package com.welvitro.ccollab.datamodel.client;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.welvitro.convert.ConvertDefault;

import java.util.Arrays;
import java.util.Map;

public enum ChangeType {
    @ConvertDefault UNKNOWN('?') {
		@Override
		public <T> T accept(IChangeTypeVisitor<T> visitor) {
			return visitor.visitUnknown();
		}
	},

    MODIFIED('M') {
		@Override
		public <T> T accept(IChangeTypeVisitor<T> visitor) {
			return visitor.visitModified();
		}
	},

    ADDED('A') {
		@Override
		public <T> T accept(IChangeTypeVisitor<T> visitor) {
			return visitor.visitAdded();
		}
	},

    DELETED('D') {
		@Override
		public <T> T accept(IChangeTypeVisitor<T> visitor) {
			return visitor.visitDeleted();
		}
	},

    BRANCHED('B') {
		@Override
		public <T> T accept(IChangeTypeVisitor<T> visitor) {
			return visitor.visitBranched();
		}
	},

    INTEGRATED('I') {
		@Override
		public <T> T accept(IChangeTypeVisitor<T> visitor) {
			return visitor.visitIntegrated();
		}
	},

    UPLOADED('U') {
		@Override
		public <T> T accept(IChangeTypeVisitor<T> visitor) {
			return visitor.visitUploaded();
		}
	},

    REVERTED('R') {
		@Override
		public <T> T accept(IChangeTypeVisitor<T> visitor) {
			return visitor.visitReverted();
		}
	},

    ADDEDDIRECTORY('T') {
		@Override
		public <T> T accept(IChangeTypeVisitor<T> visitor) {
			return visitor.visitAddedDirectory();
		}
	},

    INCLUDED('N') {
		@Override
		public <T> T accept(IChangeTypeVisitor<T> visitor) {
			return visitor.visitIncluded();
		}
	},

    INCLUDED_DIR('C') {
		@Override
		public <T> T accept(IChangeTypeVisitor<T> visitor) {
			return visitor.visitIncludedDirectory();
		}
	},

    INCLUDED_DIR_ONLY('O') {
		@Override
		public <T> T accept(IChangeTypeVisitor<T> visitor) {
			return visitor.visitIncludedDirectoryOnly();
		}
	},
    EXCLUDED('E') {
		@Override
		public <T> T accept(IChangeTypeVisitor<T> visitor) {
			return visitor.visitExcluded();
		}
	},
    EXCLUDED_DIR('X') {
		@Override
		public <T> T accept(IChangeTypeVisitor<T> visitor) {
			return visitor.visitExcludedDirectory();
		}
	};
    

	private final Character charCode;
    
    private ChangeType(Character charCode) {
        this.charCode = charCode;
    }
    
    public Character getCharCode() {
        return charCode;
    }

	/**
	 * Built with Guava's Maps.uniqueIndex, which throws on a repeated key, so giving two constants
	 * the same character makes class initialization fail. It is declared after the constants, and
	 * enum constants are created first, so values() is complete when this runs.
	 */
	private static final Map<Character, ChangeType> BY_CHAR_CODE = 
		Maps.uniqueIndex(
			Arrays.asList(ChangeType.values()), new Function<ChangeType, Character>() {
            	@Override
            	public Character apply(ChangeType changeType) {
            		return changeType.getCharCode();
	            }
            }
		);

	/**
	 * Each constant's body calls the one visitor method that matches it, e.g. ADDEDDIRECTORY calls
	 * visitAddedDirectory, so a new constant needs a new visitor method and every implementation
	 * must change.
	 */
	public abstract <T> T accept(IChangeTypeVisitor<T> visitor);

	/**
	 * Looks up the exact character, so 'M' gives MODIFIED, while 'm' or any unmapped character
	 * gives null rather than UNKNOWN; callers must handle the null.
	 */
	public static ChangeType fromCharCode(Character charCode) {
        return BY_CHAR_CODE.get(charCode);
    }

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
}
