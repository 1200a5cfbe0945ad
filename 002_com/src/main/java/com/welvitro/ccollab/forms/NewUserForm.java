/*
 * A POST form that collects a login of 1 to 32 characters, a full name of at least 2 and an email
 * of at least 5, and creates a user from them. doSubmit asks the engine to create the user by
 * login and treats a null result as a taken name. Otherwise it sets the name and email, saves, can
 * log the new user in, and can redirect to that user's preferences page. On success it always
 * stores a session message about the new account, and it returns null in every case.
 */
package com.welvitro.ccollab.forms;

import com.welvitro.ccollab.controllers.UserPrefs;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputEmail;
import com.welvitro.html.form.InputText;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class NewUserForm
	extends Form
{
	private final InputText newUserLogin;
	private final InputText newUserName;
	private final InputEmail newUserEmail;

	public NewUserForm(String name)
	{
		super(name);

		setSubmitTitle("Create User");
		setMethod("POST");
		setHasRevert(false);
		setScrollPreserved(false);

		this.newUserLogin = new InputText();
		this.newUserLogin.setName("newuser_login");
		this.newUserLogin.setTitle("Log-in Username");
		final String subtext = Product.getFeatures().getCreateUserSubtext();
		// The product-specific login hint is attached only when it is non-empty, so the login
		// field may start with no subtext.
		if (!StringUtils.isEmpty(subtext))
			this.newUserLogin.setEncodedSubtext(subtext);

		this.newUserLogin.setMinLength(1);
		this.newUserLogin.setMaxLength(32);
		addInput(this.newUserLogin);

		this.newUserName = new InputText();
		this.newUserName.setName("newuser_fullname");
		this.newUserName.setTitle("Full Name");
		this.newUserName.setMinLength(2);
		addInput(this.newUserName);

		this.newUserEmail = new InputEmail();
		this.newUserEmail.setName("newuser_email");
		this.newUserEmail.setTitle("Email Address");
		this.newUserEmail.setMinLength(5);
		this.newUserEmail.setEncodedSubtext("Used for system notifications.");
		addInput(this.newUserEmail);
	}

	/**
	 * Replaces the login hint only when one is already set; when the constructor attached none,
	 * calling this does nothing.
	 */
	public void overrideLoginEncodedSubtext(String subtext)
	{
		if (!StringUtils.isEmpty(this.newUserLogin.getEncodedSubtext()))
			this.newUserLogin.setEncodedSubtext(subtext);
	}

	public Controller doSubmit(Controller controller, boolean loginOnCreate,
		boolean sendRedirect)
	{
		final String login = this.newUserLogin.getValue();
		final User user = controller.getEngine().userCreate(login);
		// A null from userCreate is read as the login being taken; the error is logged and shown,
		// and nothing else is created or saved.
		if (user == null)
		{
			controller.getLog().warn("Cannot create account.  Username already taken: "
				+ login);
			controller.appendError("Username already taken: " + login);
			return null;
		}

		user.setRealName(this.newUserName.getValue());
		user.setEmail(this.newUserEmail.getValue());
		// The user is saved before logging in and before its id and display name are read for the
		// redirect below.
		user.save(true);

		if (loginOnCreate)
			controller.login(user);

		// The redirect targets the UserPrefs page for the new user id and carries a confirmation
		// message; it is sent only when sendRedirect is true.
		final Controller redirect = new UserPrefs();
		redirect.overridePageStateInteger("userid", user.getId());
		redirect.appendMessage("New user " + user.getDisplayName() + " created.");
		if (sendRedirect)
		{
			try
			{
				// If the redirect throws IOException, the error is logged and a fallback message
				// naming the new login is added to the current controller instead.
				controller.getResponse().sendRedirect(redirect.getUrlToSelf());
			}
			catch (final IOException e)
			{
				controller.getLog().error(
					"unexpected error redirecting user after user-create");
				controller.appendMessage("Username `" + this.newUserLogin.getValue()
					+ "` has been created.<br>Log in using the form below.");
			}
		}

		// This runs whether or not a redirect was sent, and stores the message under the session
		// attribute "ccusermessage".
		controller
			.getRequest()
			.getSession()
			.setAttribute(
				"ccusermessage",
				"Your user account has been created.  You may login with username "
					+ user.getLogin()
					+ " and no password now.  You will want to change your password in the user preferences after logging in.\n");

		return null;
	}
}
