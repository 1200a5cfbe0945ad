package com.welvitro.ccollab.report;

import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.database.IDatabaseDialect;

import net.sf.jasperreports.engine.JRException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of a data source that is similar to QueryResultDataSource but skips revealing any data that happens
 * to correspond to reviews whose content is not accessible to the current user. Rows with invalid IDs and rows that
 * repeat the changelist of the last returned row are skipped as well.
 */
public class PermsCheckingQueryResultDataSource extends QueryResultDataSource
{
	private User user;
	private int changelistIDFieldIndex;
	private int reviewIDFieldIndex;
	private IDatabaseDialect dialect;
	/**
	 * Valid rows never carry -1 because such rows are rejected, so the first valid row never
	 * counts as a repeat.
	 */
	private Integer lastChangelistID = -1; // start with a non-sensical value
	private static final Log log = LogFactory.getLog( PermsCheckingQueryResultDataSource.class );


	/**
	 * You can think of this as a QueryResultDataSource, but we make sure to not disclose any data that is associated
	 * with a Review that the user can't access.<br>
	 * <br>
	 * Use this whenever changelist IDs will be listed in the report.
	 */
	public PermsCheckingQueryResultDataSource( IQueryResultStream result,
											   String[] fields,
											   User user,
											   int changelistIDFieldIndex,
											   int reviewIDFieldIndex,
											   IDatabaseDialect dialect )
	{
		super( result, fields );
		this.user = user;
		this.changelistIDFieldIndex = changelistIDFieldIndex;
		this.reviewIDFieldIndex = reviewIDFieldIndex;
		this.dialect = dialect;
	}


	/**
	 * Advances to the next row with non-null ids other than -1, a changelist different from the
	 * last returned one, and a review the user can access; false once the stream ends.
	 */
	@Override
	public boolean next() throws JRException
	{
		boolean hasNext = super.next();

		// skip data associated with reviews that the user can't see
		while( hasNext )
		{
			Object[] record = getCurrentRecord();
			Integer changelistID = dialect.convertSqlToInteger( record[changelistIDFieldIndex] );
			Integer reviewID = dialect.convertSqlToInteger( record[reviewIDFieldIndex] );

			// Bad ids are logged and skipped instead of ending the iteration.
			if( changelistID == null || changelistID == -1 || reviewID == null || reviewID == -1 )
			{
				log.error( "Bad changelistID/reviewID values: " + changelistID + "/" + reviewID );
			}
			else if( changelistID.intValue() != lastChangelistID.intValue() )
			{
				// A review that does not load is treated like one the user cannot access.
				Review review = user.getEngine().loadEngineObjectById( Review.class, reviewID );
				if( review != null && review.canAccessContent( user ) )
				{
					// Updated only for a returned row, so a rejected row does not change which
					// changelist counts as a repeat.
					lastChangelistID = changelistID;
					break; // found OK data
				}
			}

			hasNext = super.next(); // skip any type of bad data
		}
		return hasNext;
	}
}
