/*
 * Holds the stored fields of a login ticket: a generated uid, the username, the creation time and
 * a time to live in seconds, which LoginTicket reads when deciding expiry. initialize fills in a
 * fresh record, getValidators registers a validator keyed by field name for each of the four
 * fields, and QueryCriteria collects field-name-to-value pairs for lookups by username or uid.
 */
package com.welvitro.ccollab.datamodel;

import com.google.common.collect.Maps;
import com.welvitro.ccollab.datamodel.annotation.LooseConsistency;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.util.Hashing;
import com.welvitro.util.UtcDateUtils;

import java.util.Date;
import java.util.Map;

final class LoginTicketData extends DataObjectBase<LoginTicket, LoginTicketData>
{
	private static final int INITIAL_DATABASE_VERSION = 613;
	/**
	 * Zero is the default, and LoginTicket.isExpired treats zero as never expiring and a negative
	 * value as already expired.
	 */
	private static final int DEFAULT_TTL_SECONDS = 0;

	public Date creationInstant = Engine.MIN_DATABASE_DATE;
	public String uid = "";
	public String username = "";
	@LooseConsistency
	public Integer timeToLiveSeconds = DEFAULT_TTL_SECONDS;

	public LoginTicketData()
	{
	}

	public void initialize(String username)
	{
		initialize(username, DEFAULT_TTL_SECONDS);
	}

	public void initialize(String username, int timeToLiveSeconds)
	{
		// Each call creates a new uid and stamps the current UTC time, so calling initialize again
		// turns the record into a different ticket.
		uid = Hashing.getGuid();
		setUsername( username );
		setTimeToLiveSeconds( timeToLiveSeconds );
		creationInstant = UtcDateUtils.UTC();
	}

	LoginTicketData setUsername(String username)
	{
		this.username = username;
		return this;
	}

	LoginTicketData setTimeToLiveSeconds(int timeToLiveSeconds)
	{
		this.timeToLiveSeconds = timeToLiveSeconds;
		return this;
	}

	@Override
	public void getValidators(Map<String, DataValidator> validators)
	{
		super.getValidators(validators);
		// The map keys must match the public field names, and each validator applies from
		// INITIAL_DATABASE_VERSION onward.
		validators.put( "uid", new DataValidator( 0, 32, 8 ).setSince( INITIAL_DATABASE_VERSION ) );
		validators.put( "username", new DataValidator( 2, 64 ).setSince( INITIAL_DATABASE_VERSION ) );
		validators.put( "creationInstant", new DataValidator( 0, Integer.MAX_VALUE ).setSince( INITIAL_DATABASE_VERSION ) );
		validators.put( "timeToLiveSeconds", new DataValidator( -1, Integer.MAX_VALUE ).setSince( INITIAL_DATABASE_VERSION ) );
	}

	static QueryCriteria newQueryCriteria()
	{
		return new QueryCriteria();
	}

	static class QueryCriteria
	{
		Map<String, Object> criteria = Maps.newHashMap();

		/**
		 * The constructor is private, so instances come only from newQueryCriteria.
		 */
		private QueryCriteria()
		{
		}

		QueryCriteria setUsername(String username)
		{
			// Setting the same field twice keeps only the last value, since put replaces the
			// earlier entry.
			criteria.put("username", username);
			return this;
		}

		QueryCriteria setUid(String uid)
		{
			criteria.put("uid", uid);
			return this;
		}

		Map<String, Object> build()
		{
			// This returns the builder's own map rather than a copy, so later setter calls on this
			// criteria still change it.
			return criteria;
		}

	}

}
