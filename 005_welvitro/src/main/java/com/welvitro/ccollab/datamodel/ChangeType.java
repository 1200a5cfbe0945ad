/*
 * Enumerates the change types used for changes, each tied to a one-character code. Codes map back
 * to constants through an index built once when the enum class initializes. Callers can branch on
 * a value directly, or pass a visitor to accept, which each constant routes to its own visit
 * method.
 */
package com.welvitro.ccollab.datamodel;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.welvitro.convert.ConvertDefault;

import java.util.Arrays;
import java.util.Map;

/**
 * Enums for the change type in Changes
 */
public enum ChangeType
{
	@ConvertDefault UNKNOWN('?')
	{
		@Override
		public <T> T accept(IChangeTypeVisitor<T> visitor)
		{
			return visitor.visitUnknown();
		}
	},
	MODIFIED('M')
	{
		@Override
		public <T> T accept(IChangeTypeVisitor<T> visitor)
		{
			return visitor.visitModified();
		}
	},
	ADDED('A')
	{
		@Override
		public <T> T accept(IChangeTypeVisitor<T> visitor)
		{
			return visitor.visitAdded();
		}
	},
	DELETED('D')
	{
		@Override
		public <T> T accept(IChangeTypeVisitor<T> visitor)
		{
			return visitor.visitDeleted();
		}
	},
	BRANCHED('B')
	{
		@Override
		public <T> T accept(IChangeTypeVisitor<T> visitor)
		{
			return visitor.visitBranched();
		}
	},
	INTEGRATED('I')
	{
		@Override
		public <T> T accept(IChangeTypeVisitor<T> visitor)
		{
			return visitor.visitIntegrated();
		}
	},
	UPLOADED('U')
	{
		@Override
		public <T> T accept(IChangeTypeVisitor<T> visitor)
		{
			return visitor.visitUploaded();
		}
	},
	REVERTED('R')
	{
		@Override
		public <T> T accept(IChangeTypeVisitor<T> visitor)
		{
			return visitor.visitReverted();
		}
	};

	ChangeType(Character charCode)
	{
		this.charCode = charCode;
	}

	public Character getCharCode()
	{
		return charCode;
	}

	/**
	 * Looks the code up in the index. A code with no constant, including null, yields null rather
	 * than UNKNOWN, so callers must handle a null result.
	 */
	public static ChangeType fromCharCode(Character charCode)
	{
		return BY_CHAR_CODE.get(charCode);
	}

	public static interface IChangeTypeVisitor<T>
	{
		T visitUnknown();
		T visitModified();
		T visitAdded();
		T visitDeleted();
		T visitBranched();
		T visitIntegrated();
		T visitUploaded();
		T visitReverted();
	}

	/**
	 * Accept a visitor.
	 */
	public abstract <T> T accept(IChangeTypeVisitor<T> visitor);

	private final Character charCode;
	/**
	 * Guava's uniqueIndex builds an immutable map and rejects duplicate keys, so giving two
	 * constants the same code makes enum initialization fail.
	 */
	private static final Map<Character, ChangeType> BY_CHAR_CODE = Maps.uniqueIndex(
  		Arrays.asList(ChangeType.values()), new Function<ChangeType, Character>()
    {
        public Character apply(ChangeType changeType)
        {
            return changeType.getCharCode();
        }
    }
	);
}
