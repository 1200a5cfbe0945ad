package com.welvitro.ccollab.datamodel.internal;

import com.welvitro.ccollab.datamodel.DataObjectBase;

public class DataValidator
{

	/** Minumum allowed value if applicable. */
	public final int min;

	/** Maximum allowed value if applicable. */
	public final int max;

	/** Whether it is a foreign key and maintain integrity. */
	public String foreignKeyClass;

	/** For foreign keys, whether zero indicates null or default. */
	public boolean foreignKeyCanBeZero = false;

	/** For foreign keys, whether it is strong or weak. */
	public boolean foreignKeyIsWeak = false;

	/** Whether to index, create an index. */
	public final boolean shouldIndex;

	/** Amount of the index to use. */
	public final int indexLength;

	public DataValidator(int min, int max)
	{
		this(min, max, false);
	}

	public DataValidator(int min, int max, boolean indexed)
	{
		this(min, max, indexed, 0);
	}

	public DataValidator(int min, int max, int indexLength)
	{
		// Any positive length turns indexing on; zero or negative leaves the field unindexed with
		// that length stored.
		this(min, max, indexLength > 0, indexLength);
	}

	private DataValidator(int min, int max, boolean indexed, int indexCount)
	{
		// Bounds are clamped three short of the int limits, so Integer.MAX_VALUE becomes
		// 2147483644 and Integer.MIN_VALUE becomes -2147483645.
		this.min = Math.max(min, Integer.MIN_VALUE + 3);
		this.max = Math.min(max, Integer.MAX_VALUE - 3);
		this.shouldIndex = indexed;
		this.indexLength = indexCount;
	}

	public DataValidator setForeignKey(Class<? extends DataObjectBase> fkeyClass,
			boolean canBeZero)
	{
		// Only the class name is kept; a null class throws here before either field changes.
		foreignKeyClass = fkeyClass.getName();
		foreignKeyCanBeZero = canBeZero;
		return this;
	}

	public DataValidator weakForeignKey()
	{
		foreignKeyIsWeak = true;
		return this;
	}

	/**
	 * Stays -1 until setSince is called.
	 */
	private int sinceDatabaseVersion = -1;

	public DataValidator setSince(int databaseVersion)
	{
		sinceDatabaseVersion = databaseVersion;
		return this;
	}

	public int getSince()
	{
		return sinceDatabaseVersion;
	}

	/**
	 * Helper method for indexed object IDs.
	 */
	public static DataValidator getIndexedId()
	{
		// Lowest accepted id is -1.
		return new DataValidator(-1, Integer.MAX_VALUE, true);
	}

	/**
	 * Helper method for non-indexed object IDs.
	 */
	public static DataValidator getObjectId()
	{
		return new DataValidator(-1, Integer.MAX_VALUE, false);
	}

}
