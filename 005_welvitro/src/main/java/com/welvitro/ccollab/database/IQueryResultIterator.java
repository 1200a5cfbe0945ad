package com.welvitro.ccollab.database;

//Remember to close the iterator when done with it.
public interface IQueryResultIterator
{
    public boolean hasNext();
    /**
     * Each call returns one result row as an array of values.
     */
    public Object[] next();
    public void close();
    public String[] getColumnNames();
}
