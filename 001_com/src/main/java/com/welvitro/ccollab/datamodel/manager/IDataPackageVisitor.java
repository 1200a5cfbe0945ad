package com.welvitro.ccollab.datamodel.manager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An interface which a client can implement to process the contents of a data package.
 */
public interface IDataPackageVisitor
{
   /**
    * This is called for each entry of data package.
    * The entries may come in any order and may contain table info or content
    * or large object data
    */
   public void visitEntry(String name, long size, InputStream is, IProgressMonitor progressMonitor) throws IOException;


   /**
    * This is called before any rows from a table are supplied.
    */
   public void visitTableStart(String table);
   
   /**
    * This is called after all rows from a table have been supplied
    */
   public void visitTableEnd(String table);
   
   /**
    * This is called for every row of every table
    */
   public void visitTableDataRow(String table, Map data);
   
   /**
    * This is called of every large object in the data package
    */
   public void visitLargeObject(String id, InputStream is) throws IOException;
}
