/*
 * Totals the time spent in JDBC calls by routing a connection, and the statements and result sets
 * it hands out, through dynamic proxies. Each wrap call builds a new DatabaseTimer, so all proxies
 * for one connection add their elapsed milliseconds to one shared time field. That total is traced
 * when the connection closes.
 */
package com.welvitro.database;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatabaseTimer
{
	private static final Log LOG = LogFactory.getLog(DatabaseTimer.class);
	
	public static Connection wrap(Connection connection)
	{
		return new DatabaseTimer().time(connection);
	}

	class ConnectionTimer extends ConnectionWrapper
	{
		private ConnectionTimer(Connection inner)
		{
			/**
			 * Add timing to every method.
			 */
			super(timeInvocations(inner, Connection.class));
		}
		
		/**
		 * Each wrap hook puts a timing proxy around the new object first, then lets the superclass
		 * wrap the proxy, so calls made through the returned object are counted.
		 */
		@Override
		protected Statement wrap(Statement statement)
		{
			return super.wrap(timeInvocations(statement, Statement.class));
		};

		@Override
		protected PreparedStatement wrap(PreparedStatement preparedStatement, String sql)
		{
			return super.wrap(timeInvocations(preparedStatement, PreparedStatement.class), sql);
		}

		@Override
		protected CallableStatement wrap(CallableStatement callableStatement, String productCall)
		{
			return super.wrap(timeInvocations(callableStatement, CallableStatement.class), productCall);
		};

		@Override
		protected ResultSet wrap(ResultSet resultSet, Statement statement)
		{
			return super.wrap(timeInvocations(resultSet, ResultSet.class), statement);
		};
		
		@Override
		public void close() throws SQLException
		{
			super.close();
			// The total is logged only at trace level and without zero padding: for example, 61500
			// ms prints as 1 minutes, 1 seconds, 500 milliseconds.
			if (LOG.isTraceEnabled())
				LOG.trace("Spent a total of " + DurationFormatUtils.formatDuration(time, "m' minutes, 's' seconds, 'S' milliseconds'", false) + " accessing the database");
		}
	}

	/**
	 * Milliseconds summed by every TimingInvocationHandler that this timer creates.
	 */
	private long time = 0;

	private DatabaseTimer()
	{
		
	}
	
	private final Connection time(Connection connection)
	{
		return new ConnectionTimer(connection);
	}

	/**
	 * The proxy implements only clazz, so it cannot be cast to the driver's own class or to other
	 * interfaces the target implements.
	 */
	private final<I> I timeInvocations(final I object, Class<I> clazz)
	{
		return (I) Proxy.newProxyInstance(object.getClass().getClassLoader(),
				new Class<?>[] { clazz }, new TimingInvocationHandler(object));
	}
	
	private class TimingInvocationHandler implements InvocationHandler
	{
		private final Object target;

		private TimingInvocationHandler(Object target)
		{
			super();
			this.target = target;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			long startTime = System.currentTimeMillis();
			try
			{
				return method.invoke(target, args);
			}
			catch (InvocationTargetException ite)
			{
				// Rethrows the target's own exception, such as an SQLException, rather than the
				// reflective wrapper, so callers see the same exceptions they would see without
				// timing.
				throw ite.getTargetException();
			}
			finally
			{
				// This runs in finally, so time spent in calls that throw is counted too.
				long endTime = System.currentTimeMillis();
				time += (endTime - startTime);
			}
		}
	}

}
