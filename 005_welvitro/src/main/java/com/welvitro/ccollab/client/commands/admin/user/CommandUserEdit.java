/*
 * Applies optional profile changes to a user. Each field left null is skipped, and each field that
 * was given is written to the User along with a progress message. The boolean constructor also
 * lets it serve as the base for the create command. validate rejects a blank new login, and
 * throwIfRequireAdmin limits non-administrators to changing their own name, password, email and
 * phone.
 */
package com.welvitro.ccollab.client.commands.admin.user;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.CollabClientMustBeAdminException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.User;

import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class CommandUserEdit extends AbstractUserCommand {
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandUserEdit.class, "edit", "Edit an existing User",
																					"Edit the information of an existing user.  You must be an Administrator"
																							+ " to disable users or edit the information of another user.", Collections.emptySet());

	private String password;
	private String fullName;
	private String email;
	private String phoneNumber;
	private String newLogin;
	/**
	 * Boolean objects rather than primitives, so null can mean "not given" and the user's current
	 * value is kept.
	 */
	private Boolean enabled;
	private Boolean admin;

	public CommandUserEdit() {
		super(false);
	}

	/**
	 * Lets a subclass turn on creation; the no-argument constructor edits an existing user.
	 */
	public CommandUserEdit(boolean create) {
		super(create);
	}

	@ValidateBean.Optional
	@ValidateBean.Description("Password")
	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	@ValidateBean.Optional
	@ValidateBean.Description("Full name (enclose value in quotes if full name includes spaces)")
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getFullName() {
		return fullName;
	}

	@ValidateBean.Optional
	@ValidateBean.Description("Email address")
	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	@ValidateBean.Optional
	@ValidateBean.Description("Phone number")
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	@ValidateBean.Optional
	@ValidateBean.Description("New login / username for the user")
	public void setNewLogin(String newLogin) {
		this.newLogin = newLogin;
	}

	public String getNewLogin() {
		return newLogin;
	}

	@ValidateBean.Optional
	@ValidateBean.BooleanStyle(ValidateBean.BooleanStyleType.VALUE)
	@ValidateBean.Description("Enablement status (y/n/yes/no/true/false/on/off)")
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	@ValidateBean.Optional
	@ValidateBean.BooleanStyle(ValidateBean.BooleanStyleType.VALUE)
	@ValidateBean.Description("Administrator status (y/n/yes/no/true/false/on/off)")
	public void setAdmin(Boolean admin) {
		this.admin = admin;
	}

	public Boolean getAdmin() {
		return admin;
	}

	public void validate() throws ValidateBean.ValidationException {
		super.validate();

		// Null means the option was not given. An empty or whitespace-only value is rejected here,
		// before execution, instead of reaching setLogin.
		if (newLogin != null && StringUtils.isBlank(newLogin)) {
			throw new ValidateBean.ValidationException("New login / username must not be blank");
		}
	}

	@Override
	protected void execute(User user, IProgressMonitor monitor) throws CollabClientException {
		if (fullName != null) {
			user.setRealName(fullName);
			monitor.subTask(getSetMessage(user, "Full Name", fullName));
		}

		if (password != null) {
			user.setPasswordPlainText(password);
			// The message shows one asterisk per password character, so "abc" appears as "***".
			monitor.subTask(getSetMessage(user, "Password", StringUtils.repeat("*", password.length())));
		}

		if (email != null) {
			user.setEmail(email);
			monitor.subTask(getSetMessage(user, "Email Address", email));
		}

		if (phoneNumber != null) {
			user.setPhone(phoneNumber);
			monitor.subTask(getSetMessage(user, "Phone Number", phoneNumber));
		}

		if (enabled != null) {
			// When the requested state equals the current one, only a notice is posted and the
			// setter is not called; the admin flag below works the same way.
			if (enabled.equals(user.isActive())) {
				monitor.subTask("User '" + user.getLogin() + "' is already " + (enabled ? "enabled" : "disabled"));
			}
			else {
				user.setActive(enabled);
				monitor.subTask(getSetMessage(user, "Enablement Status", enabled ? "enabled" : "disabled"));
			}
		}

		if (admin != null) {
			if (admin.equals(user.isAdministrator())) {
				monitor.subTask("User '" + user.getLogin() + "' is already " + (admin ? "" : "not ") + "an Administrator");
			}
			else {
				user.setIsAdministrator(admin);
				monitor.subTask(getSetMessage(user, "Administrator Status", admin.toString()));
			}
		}

		// The login is changed last, so every earlier message names the user by the old login.
		if (newLogin != null) {
			String oldLogin = user.getLogin();
			// setLogin reports failure by returning false, which becomes an input error. Because
			// the base class saves only after this method returns, none of the changes above are
			// saved in that case.
			if (!user.setLogin(newLogin)) {
				throw new CollabClientInvalidInputException("Could not set login name of User '" + user.getLogin() + "' to '" + newLogin + "'");
			}
			monitor.subTask("Changed login of User '" + oldLogin + "' to '" + newLogin + "'");
		}
	}

	private String getSetMessage(User user, String setting, String value) {
		// An empty or null value switches the wording to "cleared" and drops the value part, so an
		// empty email gives "cleared Email Address of User 'bob' ".
		return (StringUtils.isEmpty(value) ? "cleared " : "set ") + setting + " of User '" + user.getLogin() + "' " + (StringUtils.isEmpty(value) ? "" : " to '" + value + "'");
	}

	@Override
	protected void throwIfRequireAdmin() throws CollabClientMustBeAdminException {
		// Runs only for non-administrators. Editing another user fails first. On one's own
		// account, a change to admin status, enablement or login each fails, while name, password,
		// email and phone changes pass.
		if (!userRef.resolvesTo(getCurrentUser())) {
			throw new CollabClientMustBeAdminException("Cannot edit another user");
		}
		else if (admin != null) {
			throw new CollabClientMustBeAdminException("Cannot change administrator status");
		}
		else if (enabled != null) {
			throw new CollabClientMustBeAdminException("Cannot change enablement status");
		}
		else if (newLogin != null) {
			throw new CollabClientMustBeAdminException("Cannot change login name");
		}
	}
}
