/*
 * Offers a combo-box filter whose choices are the engine's possible review participants, each
 * shown as display name plus login and matched by login. The selected choice becomes an SQL
 * equality test on the column's field, and getUser and getHumanReadableValue read the user back
 * from the selected choice.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.database.IDatabaseDialect;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DbFilterUser extends AbstractDbFilterChoices {
	class UserChoice extends AbstractFilterChoice {
		public User user;

		public UserChoice(User item) {
			this.user = item;
		}

		public String getDisplayName() {
			return user.getDisplayName() + " (" + user.getLogin() + ")";
		}

		public String getValue() {
			return user.getLogin();
		}

		/**
		 * Builds "field = 'login'" through the dialect, so the filtered column must hold logins,
		 * not user ids; the field SQL comes from the enclosing filter.
		 */
		public String getSql(IDatabaseDialect dialect, Engine engine) {
            String sqlField = DbFilterUser.this.getFieldSql(dialect, engine);
            String sqlValue = dialect.getStringConstant(getValue());
            return dialect.getStringComparisonExpression(sqlField, "=", sqlValue);
		}

	}

	public DbFilterUser(IDbColumn column) {
		super(column);
	}

	@Override
	protected boolean useComboBox() {
		return true;
	}

	@Override
	public String getTitle() {
		String title = super.getTitle();
		// Removes every occurrence, so a title such as "Author Login" becomes "Author".
		title = StringUtils.remove(title, " Login");
		return title;
	}

	@Override
	public String getHumanReadableValue(Engine engine) {
		User user = getUser(engine);
		// Falls back when nothing is selected or the selection is not a user choice.
		if (user == null)
			return super.getHumanReadableValue(engine);
		return user.getDisplayName() + " (" + user.getLogin() + ")";
	}

	@Override
	protected List<? extends AbstractFilterChoice> getDropDownItems(Engine engine) {
		List<User> users = engine.usersPossibleReviewParticipants(null);
		ArrayList<UserChoice> choices = new ArrayList<UserChoice>(users.size());
		for (User user : users) {
			choices.add(new UserChoice(user));
		}
		return choices;
	}

	public User getUser(Engine engine) {
		AbstractFilterChoice choice = getSelectedChoice();
		if (choice instanceof UserChoice)
			return ((UserChoice) choice).user;
		return null;
	}
}
