package com.welvitro.ccollab.database;

import com.welvitro.streams.ITypedInputStream;

public interface IQueryResultStream extends ITypedInputStream<Object[]>
{
	/**
	 * Retrieves the next row of data as a list of objects. Do not modify this array.
	 */
	public abstract Object[] read();

	/**
	 * Closes the underlying stream, after which time, the caller can no longer read rows.
	 */
	public abstract void close();

	/**
	 * Names the columns of the Object[] rows that read() returns.
	 */
	public abstract String[] getColumnNames();

}
