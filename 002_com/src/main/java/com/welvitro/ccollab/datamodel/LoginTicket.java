package com.welvitro.ccollab.datamodel;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;

public final class LoginTicket extends EngineObjectBase<LoginTicket, LoginTicketData>
{
	public LoginTicket(Engine engine, LoginTicketData data)
	{
		super(engine, data);
	}

	public String getUid()
	{
		return data.uid;
	}

	public String getUsername()
	{
		return data.username;
	}

	/**
	 * Tickets with a negative time-to-live are always deemed "expired" and cannot be used.
	 * @return true if the ticket is expired
	 */
	public boolean isExpired()
	{
		// A negative TTL always counts as expired.
		if (data.timeToLiveSeconds < 0) {
			return true;
		}
		
		int timeToExpireSecs = getEngine().getSystemGlobals().getLoginTicketTtlSeconds();
		Date now = new Date();
		return isExpired(now, timeToExpireSecs) || isExpired(now, data.timeToLiveSeconds);
	}

	private boolean isExpired(Date now, int timeToExpireSecs)
	{
		// Zero means no time limit.
		if (timeToExpireSecs == 0) return false;

		Date expiration = DateUtils.addSeconds(data.creationInstant, timeToExpireSecs);
		return expiration.before(now);
	}
	
	/**
	 * Modifies the time-to-live for the ticket, in seconds.
	 * @param seconds The number of seconds during which the ticket will be active.
	 */
	public void setTimeToLiveSeconds(int seconds)
	{
		data.timeToLiveSeconds = seconds;
	}
}
