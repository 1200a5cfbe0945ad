package com.welvitro.ccollab.html;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.User;

/**
 * Shows whether a user is logged in now or was active in the past 30 days; nothing otherwise.
 */
public class UserActivityIcon extends Icon {

	public static final IconImage STATE_ICON_USER_LOGGEDIN = IconImage.LOGGED_IN;
	public static final IconImage STATE_ICON_USER_ACTIVE = IconImage.BULLET_SQUARE_GREEN;

	private static final long ACTIVE_PERIOD_MS = 1000L * 60 * 60 * 24 * 30;

	/**
	 * @return the icon of the user's activity, or null if the user was not active in the period
	 */
	public static IconImage getActivityIcon( User user ) {
		if( user.isLoggedIn() )
			return STATE_ICON_USER_LOGGEDIN;

		long idle = user.getIdleTime();
		if( idle >= 0 && idle <= ACTIVE_PERIOD_MS )
			return STATE_ICON_USER_ACTIVE;

		return null;
	}

	private final boolean shown;

	public UserActivityIcon( User user ) {
		super(getActivityIcon(user) == null ? STATE_ICON_USER_ACTIVE : getActivityIcon(user), CollabReusable.getContextPath());
		IconImage icon = getActivityIcon(user);
		shown = icon != null;
		setEncodedTitle(icon == STATE_ICON_USER_LOGGEDIN ? "Logged in Now" : "Active in past 30 days");
	}

	@Override
	public String getHtml() {
		return shown ? super.getHtml() : "";
	}
}
