/*
 * Records where a file came from, using a single character code per constant. fromCharCode maps a
 * stored code back to a constant through a map built once at class load. accept sends each
 * constant to its own Visitor method, so a new constant forces every visitor to handle it.
 */
package com.welvitro.ccollab.datamodel;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.welvitro.convert.ConvertDefault;

import java.util.Arrays;
import java.util.Map;

/**
 * Indicator for where a file came from.
 */
public enum FileSource
{
	@ConvertDefault
	UNKNOWN('?')
	{
		<T> T accept(Visitor<T> visitor)
		{
			return visitor.visitUnknown();
		}
	},
	LOCAL('L')
	{
		<T> T accept(Visitor<T> visitor)
		{
			return visitor.visitLocal();
		}
	},
	URL('U')
	{
		<T> T accept(Visitor<T> visitor)
		{
			return visitor.visitUrl();
		}
	},
	CHECKEDIN('C')
	{
		<T> T accept(Visitor<T> visitor)
		{
			return visitor.visitCheckedIn();
		}
	},
	PRINTED('P')
	{
		<T> T accept(Visitor<T> visitor)
		{
			return visitor.visitPrinted();
		}
	};

	private FileSource(final Character charCode)
	{
		this.charCode = charCode;
	}

	public interface Visitor<T>
	{
		T visitLocal();

		T visitUrl();

		T visitCheckedIn();

		T visitPrinted();

		T visitUnknown();
	}

	public Character getCharCode()
	{
		return charCode;
	}

	/**
	 * Returns null for a code that matches no constant, for example 'X'.
	 */
	public static FileSource fromCharCode(Character charCode)
	{
		return BY_CHAR_CODE.get(charCode);
	}

	/**
	 * This is package-private, so visitors can be dispatched only from within this package.
	 */
	abstract <T> T accept(Visitor<T> visitor);

	private final Character charCode;

	/**
	 * Maps.uniqueIndex throws IllegalArgumentException on duplicate codes, so character codes must
	 * stay distinct.
	 */
	private final static Map<Character, FileSource> BY_CHAR_CODE = Maps.uniqueIndex(
		Arrays.asList(values()),
		new Function<FileSource, Character>()

		{
			public Character apply(FileSource fileSource)
			{
				return fileSource.getCharCode();
			}
		});
}
