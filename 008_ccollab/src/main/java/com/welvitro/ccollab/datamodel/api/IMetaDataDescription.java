/*
 * Describes a user-defined field: whether it is active, its title, description, value type and
 * range, validator text and selectable items; the nested Type enum maps each kind to a
 * one-character database code and its widest allowed range.
 */
package com.welvitro.ccollab.datamodel.api;

public interface IMetaDataDescription extends IModelObject
{
	/**
	 * Both bounds, plus and minus 2,000,000,000, sit inside the int range of about 2,147,483,647,
	 * so they box and unbox into the int range fields without overflow.
	 */
	Integer MIN_DATABASE_INTEGER = -2000000000;
	Integer MAX_DATABASE_INTEGER = 2000000000;

	public static final IMetaDataDescription[] EMPTY_ARRAY = new IMetaDataDescription[0];

	/**
	 * Each constant pairs a database letter with the smallest minimum and largest maximum a field
	 * of that type may have; for example, STRING allows 0 to 255.
	 */
	enum Type
	{
		STRING('S', 0, 255),
		INTEGER('I', MIN_DATABASE_INTEGER, MAX_DATABASE_INTEGER),
		CHARACTER('C', 1, 1),
		HASH('H', 0, 0),
		STRINGBIG('T', 0, 4000),
		DATE('D', MIN_DATABASE_INTEGER, MAX_DATABASE_INTEGER),
		SELECTION('B', 0, MAX_DATABASE_INTEGER),
		MULTI_SELECTION('M', 0, MAX_DATABASE_INTEGER),
		INTEGER_SET('L', 0, 0);

		private final Character letter;
		private final int smallestMin;
		private final int largestMax;

		public Character getDatabaseChar()
		{
			return letter;
		}

		public int getSmallestMinimum()
		{
			return smallestMin;
		}

		public int getLargestMaximum()
		{
			return largestMax;
		}

		/**
		 * Scans the constants in order and compares letters with equals, so a boxed 'T' finds
		 * STRINGBIG; an unknown or null letter returns null rather than throwing.
		 */
		public static Type fromDatabaseChar(Character ch)
		{
			for (Type type : Type.values())
				if (type.getDatabaseChar().equals(ch))
					return type;

			return null;
		}

		Type(Character letter, int smallestMin, int largestMax)
		{
			this.letter = letter;
			this.smallestMin = smallestMin;
			this.largestMax = largestMax;
		}
	}

	boolean isActive();

	String getTitle();

	String getDescription();

	Type getType();

	int getMinimum();

	int getMaximum();

	String getValidatorText();

	IMetaDataSelectItem[] getDropDownMetaItems(boolean isActive);
}
