/*
 * Chooses a user's icon and its title text from two flags, with inactive taking precedence over
 * administrator. For example, an inactive administrator gets the disabled icon and the title
 * "Disabled".
 */
package com.welvitro.ccollab.html;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.User;

public class UserTypeIcon extends Icon {

	public static final IconImage STATE_ICON_USER_DISABLED = IconImage.USER_DISABLED;
	public static final IconImage STATE_ICON_USER_ADMIN = IconImage.USER_ADMIN;
	public static final IconImage STATE_ICON_USER_NORMAL = IconImage.USER;

	/**
	 * The static form lets callers get the image without building an icon. It uses the same
	 * precedence as getUserIconText.
	 */
	public static IconImage getUserIcon( User user ) {
		if( !user.isActive() )
			return STATE_ICON_USER_DISABLED;

		if( user.isAdministrator() )
			return STATE_ICON_USER_ADMIN;

		return STATE_ICON_USER_NORMAL;
	}

	public UserTypeIcon( User user ) {
		super(getUserIcon(user), CollabReusable.getContextPath());
		setEncodedTitle(getUserIconText(user));
	}

	public final String getUserIconText(User user) {
		if( !user.isActive() )
			return "Disabled";
		else if( user.isAdministrator() )
			return "Administrator";
		else
			return "Regular User";
	}

}
