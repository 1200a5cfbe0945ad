package com.welvitro.ccollab.datamodel;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;

/**
 * Administers the information contained in LoginTicketData.
 *
 */
@SuppressWarnings("squid:UndocumentedApi")
public final class LoginTicket extends EngineObjectBase<LoginTicket, LoginTicketData>
{
	public LoginTicket(Engine engine, LoginTicketData data)
	{
		super( engine, data );
	}

    /**
     * Getter of the uid.
     *
     * @return Uid value.
     */
	public String getUid()
	{
		return data.uid;
	}

    /**
     * Getter of the username.
     *
     * @return Username value.
     */
	public String getUsername()
	{
		return data.username;
	}

    /**
     * Returns whether the ticket has expired.
     *
     * @return True if the ticket has expired, False otherwise.
     */
	public boolean isExpired()
	{
		if( 0 > data.timeToLiveSeconds )
		{
			// negative time to live means it has immediately expired.
			return true;
		}
		else if( 0 == data.timeToLiveSeconds )
		{
			// zero time to live means it never expires.
			return false;
		}
		else
		{
			// For example, a ticket created at 10:00:00 with a TTL of 90 expires at 10:01:30. Only
			// an expiration strictly before now counts as expired, so at exactly that instant the
			// ticket is still valid.
			Date expiration = DateUtils.addSeconds( data.creationInstant, data.timeToLiveSeconds );
			Date now = new Date();
			return expiration.before( now );
		}
	}

    /**
     * Sets time to live, using seconds.
     *
     * @param seconds The desired number of seconds of time to live.
     */
	public void setTimeToLiveSeconds(int seconds)
	{
		data.timeToLiveSeconds = seconds;
	}
}
