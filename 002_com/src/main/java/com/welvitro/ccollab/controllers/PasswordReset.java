/*
 * Lets a user reset a forgotten password by entering only a login name, without being logged in.
 * doInit builds a one-field form; doPageLoad, on a valid submission, finds the user, sets a random
 * GUID as the new password, saves it and emails it together with the requester's IP address. All
 * of this works only when isCollaboratorAuthentication() is true; otherwise doPageLoad reports an
 * error and print draws no form. Results are shown through appendError or appendMessage, either on
 * this page or on a Home controller returned for users who are already logged in.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.EmailBean;
import com.welvitro.ccollab.Mailer;
import com.welvitro.ccollab.Menubar;
import com.welvitro.ccollab.datamodel.CollabConfig;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.HtmlPageController;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputText;
import com.welvitro.util.Hashing;

import java.io.IOException;
import java.text.MessageFormat;

import javax.mail.MessagingException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class PasswordReset extends HtmlPageController {
    /**
     * MessageFormat template where {0} is the product name, {1} the new password and {2} the
     * request's remote address. It has no apostrophes, which MessageFormat would treat as quote
     * characters if one were added.
     */
    private static final String PASSWORD_RESET_EMAIL =
            "You (or someone purporting to be you) requested your {0} password be reset.  Your new password is: \n\t{1}\n\n" +
                    "You are advised to login to {0} and reset your password to a more memorable password on your User Preferences page.\n\n" +
                    "If you did not request a password change, your system administrator may be able to help you.  The password reset request " +
                    "came from the following IP address: {2}";

    /**
     * Both fields are built in doInit and read later by doPageLoad and print, so doInit must run
     * first.
     */
    private Form passwordResetForm;
    private InputText userLoginInput;

    public PasswordReset() {
    }

    public void doInit() throws CollabException {
        super.doInit();

        passwordResetForm = new Form("passwordReset");
        passwordResetForm.setDefaultInputWidth(60);
        passwordResetForm.setSubmitTitle("Reset Password");
        // An empty encoded title and no revert button leave the form as just the username box and
        // the submit button.
        passwordResetForm.setEncodedTitle("");
        passwordResetForm.setHasRevert(false);

        userLoginInput = new InputText();
        userLoginInput.setName("userLogin");
        userLoginInput.setTitle("Username");
        // A minimum length of 1 makes an empty login fail form filling, so doPageLoad receives
        // fillFormSuccessful false and resets nothing.
        userLoginInput.setMinLength(1);

        passwordResetForm.addInput(userLoginInput);

        addForm(passwordResetForm);
    }

    public Controller doPageLoad(boolean fillFormSuccessful) throws CollabException {
        // A redirect from the base class wins over everything this page does.
        Controller redirect = super.doPageLoad(fillFormSuccessful);
        if (redirect != null)
            return redirect;

        // With external authentication, a logged-in user is sent to Home with the error, while an
        // anonymous user stays on this page and sees it.
        if (!CollabConfig.instance.isCollaboratorAuthentication()) {
            if (getCurrentUser() != null) {
                // if already logged in, take them back to their home page
                Controller response = new Home();
                response.appendError("Password reset not available when using LDAP authentication.");
                return response;
            } else {
                // stay on the login page
                appendError("Password reset not available when using LDAP authentication.");
                return null;
            }
        }

        // The reset runs only if the form both filled without validation errors and was the form
        // actually submitted.
        if (fillFormSuccessful && passwordResetForm.wasSubmitted()) {
            String login = userLoginInput.getValue();
            User user = engine.userByLogin(login);
            if (user == null) {
                // The login is echoed back into HTML, so it is escaped first.
                appendError("Could not find user with login: " + StringEscapeUtils.escapeHtml(login));
                return null;
            }
            // This check comes before the password is changed, so an account with no email keeps
            // its old password.
            if (StringUtils.isBlank(user.getEmail())) {
                appendError("Cannot reset your password because your account has no configured email address.  Contact your system administrator for assistance (" +
                        getSysadminInfo() +
                        ").");
                return null;
            }
            SystemGlobals globals = engine.getSystemGlobals();
            // The new password is saved before any mail is sent, so if sending fails the account
            // already has a password the user never received.
            String password = Hashing.getGuid();
            user.setPasswordPlainText(password);
            user.save(true);
            try {
                String remoteAddress = getRequest().getRemoteAddr();
                String message = MessageFormat.format(
                        PASSWORD_RESET_EMAIL,
                        new Object[]{Product.getFeatures().getName(), password, remoteAddress});
                String[] toAddress = new String[]{user.getEmail()};
                EmailBean email = Mailer.createEmailBean(
                        engine,
                        globals.getDefaultFromAddress(),
                        "",
                        toAddress,
                        user.getDisplayName(),
                        null, null,
                        "Password reset request",
                        message);
                Mailer.sendEmail(email);
                String contextPath = getRequest().getContextPath();
                // Whether someone is logged in decides where the confirmation appears: on this
                // page with a link back to the login page at the context root, or on a Home page
                // that is returned.
                boolean authenticated = getCurrentUser() != null;
                if (!authenticated) {
                    appendMessage("Your password has been reset.  You should receive an email soon with the new password.  If you do not, contact your system administrator for assistance (" +
                            getSysadminInfo() +
                            ").  <a href=\"" +
                            contextPath +
                            "/\">Return to login.</a>");
                    return null;
                } else {
                    Home home = new Home();
                    home.appendMessage("Your password has been reset.  You should receive an email soon with the new password.  If you do not, contact your system administrator for assistance (" +
                            getSysadminInfo() +
                            ").");
                    return home;
                }
            } catch (MessagingException me) {
                getLog().error("Could not send password reset email to " + login, me);
                appendError("Your password has been reset, but an error occurred sending you a confirmation email.  " +
                        "Please contact your system administrator for assistance (" +
                        getSysadminInfo() +
                        ").");
                return null;
            }
        }
        return null;
    }

    /**
     * Joins the system user's display name, email and phone, each only if non-blank, with spaces
     * between them. For example, a name "Admin" and a phone "555" with a blank email give "Admin
     * 555". If all three are blank the result is an empty string.
     */
    private String getSysadminInfo() {
        User sysadmin = engine.userGetSystem();
        StringBuilder sysadminInfo = new StringBuilder();
        if (StringUtils.isNotBlank(sysadmin.getDisplayName())) {
            sysadminInfo.append(sysadmin.getDisplayName()).append(" ");
        }
        if (StringUtils.isNotBlank(sysadmin.getEmail())) {
            sysadminInfo.append(sysadmin.getEmail()).append(" ");
        }
        if (StringUtils.isNotBlank(sysadmin.getPhone())) {
            sysadminInfo.append(sysadmin.getPhone());
        }
        return sysadminInfo.toString();
    }

    public String getHelpContextToken() {
        return null;
    }

    public String getPageTitle() {
        return "Password Reset";
    }

    public Menubar getSubMenubar() {
        return null;
    }

    /**
     * The form is drawn only when built-in authentication is on, which matches the check in
     * doPageLoad.
     */
    public void print(HtmlWriter out) throws IOException, CollabException {
        if (CollabConfig.instance.isCollaboratorAuthentication()) {
            passwordResetForm.printAsLongForm(this, out);
        }
    }

    /**
     * Returning false lets people who cannot log in reach this page.
     */
    public boolean requiresLogin() {
        return false;
    }
}
