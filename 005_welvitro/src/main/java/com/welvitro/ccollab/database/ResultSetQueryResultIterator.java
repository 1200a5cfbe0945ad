/*
 * Reads a JDBC result set row by row for callers of IQueryResultStream. The constructor moves to
 * the first row, read returns the current row as an array of values converted by the dialect and
 * then moves on, and close releases the statement and the result set. finalize calls close when a
 * caller did not. SQL errors become CollaboratorDatabaseException, except during close, where they
 * are only logged.
 */
package com.welvitro.ccollab.database;

import com.welvitro.database.IDatabaseDialect;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A helper class that serves as a reader for a JDBC result set.
 *
 */
public class ResultSetQueryResultIterator implements IQueryResultStream
{
    private static final Log log = LogFactory.getLog(ResultSetQueryResultIterator.class);

    private final ResultSet resultSet;
    private final IDatabaseDialect dialect;
    /**
     * Guards close so the statement and result set are released once.
     */
    private boolean closed = false;
    /**
     * True while the cursor sits on a row that read has not yet returned.
     */
    private boolean hasMore = false;

    /**
     * Both arguments are required. The cursor is advanced here, so hasMore always tells whether a
     * row is waiting. An SQLException at this point is raised as a CollaboratorDatabaseException.
     */
    public ResultSetQueryResultIterator(ResultSet rs, IDatabaseDialect dialect)
    {
        if (rs == null) throw new IllegalArgumentException("Result set is required.");
        if (dialect == null) throw new IllegalArgumentException("Dialect is required.");
        resultSet = rs;
        this.dialect = dialect;

        //Position the cursor on the first row up front.
        try
        {
            hasMore = rs.next();
        }
        catch (SQLException sqle)
        {
            hasMore = false;
            throw new CollaboratorDatabaseException("Could not position the cursor on the first row.", sqle);
        }
    }

    /**
     * Returns null once the rows run out, so callers loop until null; element k of the array is
     * JDBC column k + 1.
     */
    public Object[] read()
    {
        if (!hasMore)
        {
            return null;
        }
        else
        {
            try
            {
                ResultSetMetaData metadata = resultSet.getMetaData();
                Object[] result = new Object[metadata.getColumnCount()];
                for (int k = 0; k < result.length; k++)
                {
                    result[k] = dialect.convertJdbcToSimpleType(resultSet.getObject(k + 1));
                }
                // Advancing after copying keeps hasMore set for the next call; after the last row
                // it turns false.
                hasMore = resultSet.next();
                return result;
            }
            catch (SQLException sqle)
            {
                // Cleared so later calls return null instead of retrying.
                hasMore = false;
                throw new CollaboratorDatabaseException("next() could not retrieve row data.", sqle);
            }
        }
    }

    public void close()
    {
        if (!closed)
        {
            closed = true;
            try
            {
                // The statement is closed first; the finally block still closes the result set if
                // that fails.
                resultSet.getStatement().close();
            }
            catch (SQLException sqle)
            {
                log.warn("Exception occurred closing statement.", sqle);
            }
            finally
            {
                try
                {
                    resultSet.close();
                }
                catch (SQLException sqle)
                {
                    log.warn("Exception occurred closing result set.", sqle);
                }
            }
        }
    }

    public String[] getColumnNames()
    {
        try
        {
            ResultSetMetaData metaData = resultSet.getMetaData();
            String[] result = new String[metaData.getColumnCount()];
            for(int i = 1; i <= result.length; i++)
            {
                // JDBC columns count from 1, the array from 0.
                result[i-1] = metaData.getColumnName(i);
            }
            return result;
        }
        catch (SQLException sqle)
        {
            throw new CollaboratorDatabaseException("Could not retrieve column metadata.", sqle);
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        if (!closed)
        {
            log.warn("API violation: close method was not called.");
            close();
        }
        super.finalize();
    }
}
