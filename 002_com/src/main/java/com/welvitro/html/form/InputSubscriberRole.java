/*
 * Select of the two subscriber roles, submitted by role id. getRole turns the chosen item, or the
 * default one, into a Role loaded from the engine.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;

/**
 * Choice of the role a subscriber is given in the reviews the subscription adds them to.
 */
public class InputSubscriberRole extends InputSelect<InputSubscriberRole.Roles>
{
	public enum Roles implements IDropDownItem
	{
		REVIEWER( Role.REVIEWER_ID, "Reviewer" ),
		OBSERVER( Role.OBSERVER_ID, "Observer" );

		private final int roleId;
		private final String displayName;

		Roles( int roleId, String displayName )
		{
			this.roleId = roleId;
			this.displayName = displayName;
		}

		public String getValue()
		{
			// Submitted as the role id in decimal.
			return String.valueOf( roleId );
		}

		public String getDisplayName()
		{
			return displayName;
		}

		public String getHelpText()
		{
			return null;
		}

		public int getRoleId()
		{
			return roleId;
		}

		public static Roles getEnumerationByRoleId( int roleId )
		{
			for ( Roles role : values() )
			{
				if ( role.roleId == roleId )
				{
					return role;
				}
			}
			// An id that is not one of the two roles throws rather than returning null.
			throw new IllegalArgumentException( "No subscriber role with id " + roleId );
		}
	}

	public InputSubscriberRole()
	{
		addItems( Roles.values() );
	}

	/**
	 * @return the role chosen, or null if none is
	 */
	public Role getRole( Engine engine )
	{
		Roles chosen = getValueItem();
		if ( chosen == null )
		{
			// With nothing submitted, the default item stands in for the choice.
			chosen = getDefaultValueItem();
		}
		// The Role object is loaded from the engine by id on each call.
		return chosen == null ? null : engine.loadRoleById( chosen.getRoleId() );
	}
}
