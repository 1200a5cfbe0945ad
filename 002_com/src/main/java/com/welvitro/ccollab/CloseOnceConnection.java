package com.welvitro.ccollab;

import com.welvitro.database.ConnectionWrapper;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A connection from the container's pool that passes only its first close() on, so a connection
 * closed twice is not handed back to the pool twice.
 */
public class CloseOnceConnection extends ConnectionWrapper
{
	private boolean closed = false;

	public CloseOnceConnection(Connection inner)
	{
		super(inner);
	}

	@Override
	public synchronized void close() throws SQLException
	{
		if (!closed)
		{
			closed = true;
			super.close();
		}
	}
}
