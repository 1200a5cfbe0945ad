/*
 * Gives empty bodies to five IDataPackageVisitor callbacks, so a subclass overrides only the ones
 * it needs and ignores the others.
 */
package com.welvitro.ccollab.datamodel.manager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class DataPackageVisitorAdapter implements IDataPackageVisitor
{

	@Override
	public void visitEntry( String path, long size, InputStream in, IProgressMonitor monitor )
			throws IOException
	{
	}

	@Override
	public void visitLargeObject( String path, InputStream in ) throws IOException
	{
	}

	@Override
	public void visitTableStart( String tableName )
	{
	}

	/**
	 * rowData is a raw Map, so this adapter puts no key or value types on row data.
	 */
	@Override
	public void visitTableDataRow( String tableName, Map rowData )
	{
	}

	@Override
	public void visitTableEnd( String tableName )
	{
	}

}
