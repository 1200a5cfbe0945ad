package com.welvitro.ccollab.datamodel.manager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Convenience implementation of {@link IDataPackageVisitor}. All the methods have no-op
 * implementations so that clients can simply override whatever they need.
 */
public abstract class DataPackageVisitorAdapter implements IDataPackageVisitor
{
	/**
	 * Leaves contents unread. An overriding visitor decides whether to consume the stream.
	 */
	@Override
	public void visitEntry( String fullPath, long uncompressedLength, InputStream contents, IProgressMonitor progress ) throws IOException
	{
	}

	@Override
	public void visitLargeObject( String fullPath, InputStream contents ) throws IOException
	{
	}

	/**
	 * Rows are ignored here, so table data is skipped unless a subclass overrides this.
	 */
	@Override
	public void visitTableDataRow( String tableName, Map row )
	{
	}

	@Override
	public void visitTableEnd( String tableName )
	{
	}

	@Override
	public void visitTableStart( String tableName )
	{
	}
}
