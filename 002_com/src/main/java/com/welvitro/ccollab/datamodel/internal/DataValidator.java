/*
 * Collects bound, index and foreign-key settings for one field. Instances come from the
 * constructors or the two id factories, and the setters return the same object so they can be
 * chained.
 */
package com.welvitro.ccollab.datamodel.internal;

import com.welvitro.ccollab.datamodel.DataObjectBase;

/**
 * Validation properties of a data field: value bounds, indexing and foreign key settings.
 */
public class DataValidator
{
	
	public final int min;
	public final int max;
	public final boolean shouldIndex;
	/**
	 * Stays zero unless the int-length constructor is used; a positive length there also turns on
	 * shouldIndex.
	 */
	public final int indexLength;
	public String foreignKeyClass;
	public boolean foreignKeyCanBeZero = false;
	public String alternativeKeyGroup;
	public String[] alternativeForeignKeys;
	public boolean foreignKeyIsWeak = false;

	/**
	 * Stays -1 while setSince has not been called, and getSince then returns -1.
	 */
	private int sinceDatabaseVersion = -1;

	
	public DataValidator(int min, int max)
	{
		this(min, max, false);
	}

	public DataValidator(int min, int max, boolean shouldIndex)
	{
		this(min, max, shouldIndex, 0);
	}

	public DataValidator(int min, int max, int indexLength)
	{
		this(min, max, indexLength > 0, indexLength);
	}

	private DataValidator(int min, int max, boolean shouldIndex, int indexLength)
	{
		// keep both bounds a few values inside the int range
		this.min = Math.max(min, -2147483645);
		// For example, the id factories pass Integer.MAX_VALUE, which is stored as 2147483644;
		// bounds already inside these limits pass through unchanged.
		this.max = Math.min(max, 2147483644);
		this.shouldIndex = shouldIndex;
		this.indexLength = indexLength;
	}

	public DataValidator setForeignKey(Class<? extends DataObjectBase> foreignKeyClass, boolean foreignKeyCanBeZero)
	{
		// Only the class name is stored, not the Class object.
		this.foreignKeyClass = foreignKeyClass.getName();
		this.foreignKeyCanBeZero = foreignKeyCanBeZero;
		return this;
	}

	public DataValidator setAlternativeForeignKey(String keyGroup, String ... alternativeForeignKeys)
	{
		this.alternativeKeyGroup = keyGroup;
		this.alternativeForeignKeys = alternativeForeignKeys;
		return this;
	}

	public DataValidator weakForeignKey()
	{
		this.foreignKeyIsWeak = true;
		return this;
	}

	public DataValidator setSince(int databaseVersion)
	{
		this.sinceDatabaseVersion = databaseVersion;
		return this;
	}

	public int getSince()
	{
		return sinceDatabaseVersion;
	}

	public static DataValidator getIndexedId()
	{
		// The two id factories both allow -1 as the minimum and differ only in whether the field
		// is indexed.
		return new DataValidator(-1, Integer.MAX_VALUE, true);
	}

	public static DataValidator getObjectId()
	{
		return new DataValidator(-1, Integer.MAX_VALUE, false);
	}
}
