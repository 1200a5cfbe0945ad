package com.welvitro.database;

import java.sql.Connection;

/**
 * The wrapper every database connection of a DatabaseConnection goes through, so that the
 * statements and result sets it hands out pass through the wrap methods of ConnectionWrapper.
 */
public class InstrumentedConnectionWrapper extends ConnectionWrapper
{
	public InstrumentedConnectionWrapper( Connection inner )
	{
		super( inner );
	}
}
