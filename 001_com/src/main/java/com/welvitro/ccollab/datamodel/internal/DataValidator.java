package com.welvitro.ccollab.datamodel.internal;

import com.welvitro.ccollab.datamodel.DataObjectBase;

/**
 * Range, index, foreign-key and since-version rules for one field. The setters return this so
 * calls can be chained.
 */
public class DataValidator
{
	public final int min;
	public final int max;
	public final int indexLength;
	public String foreignKeyClass;

	public DataValidator( int min, int max )
	{
		this( min, max, false );
	}

	public DataValidator( int min, int max, boolean shouldIndex )
	{
		this( min, max, shouldIndex, 0 );
	}

	public DataValidator( int min, int max, int indexLength )
	{
		// A positive indexLength turns indexing on. Zero or less leaves it off, with no length.
		this( min, max, indexLength > 0, indexLength );
	}

	private DataValidator( int min, int max, boolean shouldIndex, int indexLength )
	{
		// there are some special vlaues we don't be in the max or min to guarantee uniqueness
		this.min = Math.max( min, Integer.MIN_VALUE + 3 );
		// Example: Integer.MAX_VALUE becomes Integer.MAX_VALUE - 3, so the top three and bottom
		// three int values are never inside a range.
		this.max = Math.min( max, Integer.MAX_VALUE - 3 );

		this.shouldIndex = shouldIndex;
		this.indexLength = indexLength;
	}

	public DataValidator setForeignKey( Class< ? extends DataObjectBase > foreignKeyClass, boolean foreignKeyCanBeZero )
	{
		// Only the class name is kept. A null class throws NullPointerException.
		this.foreignKeyClass = foreignKeyClass.getName();
		this.foreignKeyCanBeZero = foreignKeyCanBeZero;

		return this;
	}

	public DataValidator setAlternativeForeignKey( String keyGroup, String... alternativeForeignKeys )
	{
		this.alternativeKeyGroup = keyGroup;
		this.alternativeForeignKeys = alternativeForeignKeys;

		return this;
	}

	/**
	 * Weak foreign keys are intentionally not enforced by the application - that is, the field is
	 * allowed to reference objects that have been deleted.
	 */
	public DataValidator weakForeignKey()
	{
		this.foreignKeyIsWeak = true;
		return this;
	}

	public DataValidator setSince( int databaseVersion )
	{
		this.sinceDatabaseVersion = databaseVersion;
		return this;
	}

	public int getSince()
	{
		return sinceDatabaseVersion;
	}

	public boolean shouldIndex()
	{
		return shouldIndex;
	}

	public boolean isShouldCtxIndex()
	{
		return shouldCtxIndex;
	}

	public void setShouldCtxIndex( boolean shouldCtxIndex )
	{
		this.shouldCtxIndex = shouldCtxIndex;
	}

	public static DataValidator getIndexedId()
	{
		// Ids may be -1 or more. The constructor lowers the max to Integer.MAX_VALUE - 3.
		return new DataValidator( -1, Integer.MAX_VALUE, true );
	}

	/**
	 * Returns a validator for an unindexed object id.
	 */
	public static DataValidator getObjectId()
	{
		return new DataValidator( -1, Integer.MAX_VALUE, false );
	}

	public boolean foreignKeyCanBeZero = false;
	public String alternativeKeyGroup;
	public String[ ] alternativeForeignKeys;
	public boolean foreignKeyIsWeak = false;
	public boolean shouldIndex;

	private boolean shouldCtxIndex;
	/**
	 * -1 means no since-version. DataFieldInfo.isPresentWhen treats any value of 0 or less as
	 * present in every database version.
	 */
	private int sinceDatabaseVersion = -1;
}
