/*
 * Admin wizard page that edits the server's email settings and sends a message to every active
 * user. doInit builds two forms whose defaults come from SystemGlobals. After a successful form
 * fill, doAdminPageLoad acts on whichever form was posted: the settings form writes values back to
 * SystemGlobals and can send a test email, and the notify form runs a bulk send. The bulk send
 * groups user addresses into batches of ten. It retries once any addresses the mail layer reports
 * as valid but unsent, then shows the invalid or undelivered addresses as a page error. print
 * renders both forms in order.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.Mailer;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputEmail;
import com.welvitro.html.form.InputHeader;
import com.welvitro.html.form.InputHost;
import com.welvitro.html.form.InputInteger;
import com.welvitro.html.form.InputInternetPort;
import com.welvitro.html.form.InputPassword;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.InputTextArea;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.mail.Address;
import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

public class AdminEmail extends AbstractAdminWizardPage {
	private static final Log log = LogFactory.getLog(AdminEmail.class);

	/**
	 * Settings form. Every input below up to the stalled-review ones is added to it, and
	 * updateEmailSettings reads them back after a submit.
	 */
	private Form form;
	private InputBoolean emailEnabled;
	private InputHost smtpHost;
	private InputInternetPort smtpPort;
	private InputText smtpUserName;
	private InputPassword smtpPassword;
	private InputEmail fromAddress;
	private InputText subjectPrefix;
	private InputEmail supportAddress;
	private InputEmail notificationList;
	private InputBoolean sendEmailFromUser;
	/**
	 * Only triggers a one-off test message after saving; its value is never written to
	 * SystemGlobals.
	 */
	private InputEmail sendTestEmail;
	
	// stalled inspection notifications
	private InputInteger stalledInspectionHours;				// send notice if in review > X hours and not updated
	/**
	 * These three stay null when the edition lacks stalled-review support, because doInit only
	 * creates them inside that feature check; updateEmailSettings tests for null before reading
	 * them.
	 */
	private InputInteger stalledInspectionRepeatHours; 		// send repeat notices every Y hours
	private InputInteger stalledInspectionCheckInterval; 		// check for stalled status every Z minutes

	/**
	 * Second, independent form for the bulk message; doSend reads subject and message straight
	 * from its inputs.
	 */
	private Form notifyForm;
	private InputText subject;
	private InputTextArea message;

	@Override
	public String getPageTitle() {
		return "Email";
	}
	
	@Override
	public IconImage getIcon() {
		return IconImage.EMAIL;
	}

	@Override
	public String getHelpContextToken() {
		return "admin-email";
	}

	/**
	 * Builds both forms each time the page is initialised, taking every default from the current
	 * SystemGlobals so the page shows the saved configuration. The four SMTP inputs become
	 * read-only with replacement help text when the edition cannot configure the SMTP server.
	 */
	@SuppressWarnings("deprecation")
	public void doInit() throws CollabException {
		super.doInit();

		form = new Form();
		form.setName("email");
		form.setSubmitTitle("Save");
		addForm(form);

		form.addInput(new InputHeader("Email Configuration"));

		// The stored flag is shown as a Yes/No choice encoded as "Y"/"N"; updateEmailSettings
		// reads it back with getValueBoolean.
		emailEnabled = new InputBoolean("N", "No", "Y", "Yes");
		emailEnabled.setName("emailEnabled");
		emailEnabled.setTitle("Enable Email Notifications");
		emailEnabled.setEncodedHelpDoc("If enabled, users will have the option to receive " +
			"notifications of review activity via email.");
		emailEnabled.setDefaultValue(engine.getSystemGlobals().isEmailEnabled());
		form.addInput(emailEnabled);

		smtpHost = new InputHost();
		smtpHost.setName("smtp-host");
		smtpHost.setTitle("SMTP Host");
		smtpHost.setEncodedHelpDoc("Address of the SMTP server for sending out-going email.<br>" +
			"Changes to the SMTP host require restarting " + Product.current.getProductName() + ".");
		smtpHost.setDefaultValue(engine.getSystemGlobals().getSmtpHost());
		if (!Product.getFeatures().canConfigureSmtpServer()) {
			smtpHost.setReadOnly(true);
			smtpHost.setEncodedHelpDoc("This cannot be changed in this edition of the server software.");
		}
		form.addInput(smtpHost);
		
		smtpPort = new InputInternetPort();
		smtpPort.setName("smtp-port");
		smtpPort.setTitle("SMTP Port");
		// 25 is also the default argument passed to getIntValue in updateEmailSettings, both for
		// the change check and for the saved port.
		smtpPort.setGeneralDefaultValue(25);
		smtpPort.setEncodedHelpDoc("Port number for the SMTP server for sending out-going email.<br>" +
			"Changes to the SMTP port require a server reboot to take effect.");
		smtpPort.setDefaultValue(engine.getSystemGlobals().getSmtpPort());
		if (!Product.getFeatures().canConfigureSmtpServer()) {
			smtpPort.setReadOnly(true);
			smtpPort.setEncodedHelpDoc("This cannot be changed in this edition of the server software.");
		}
		form.addInput(smtpPort);

		smtpUserName = new InputText();
		smtpUserName.setName("smtp-user-name");
		smtpUserName.setTitle("SMTP UserName");
		smtpUserName.setDefaultValue(engine.getSystemGlobals().getSmtpUserName());
		smtpUserName.setEncodedHelpDoc("User Name for the SMTP server for sending out-going email. " +
			"If this field is left blank, behavior will default to anonymous SMTP.");
		if(!Product.getFeatures().canConfigureSmtpServer()) {
			smtpUserName.setReadOnly(true);
			smtpUserName.setEncodedHelpDoc("This cannot be changed in this edition of the server software.");
		}
		form.addInput(smtpUserName);

		smtpPassword = new InputPassword();
		smtpPassword.setName("password");
		smtpPassword.setTitle("SMTP Password");
		smtpPassword.setDefaultValue(engine.getSystemGlobals().getSmtpPassword());
		// Unlike the other inputs, the current value is set as well as the default, so the field
		// starts filled with the stored password. The change check in updateEmailSettings compares
		// the submitted value against that stored one.
		smtpPassword.setValue(engine.getSystemGlobals().getSmtpPassword());

		smtpPassword.setEncodedHelpDoc("Password for the SMTP server for sending out-going email.");
		if(!Product.getFeatures().canConfigureSmtpServer()) {
			smtpPassword.setReadOnly(true);
			smtpPassword.setEncodedHelpDoc("This cannot be changed in this edition of the server software.");
		}
		form.addInput(smtpPassword);

		sendEmailFromUser = new InputBoolean("N", "Always use the default email address",
				"Y", "Use the user's email address when possible");
		sendEmailFromUser.setName("send-email-from-user");
		sendEmailFromUser.setTitle("Send email as User");
		sendEmailFromUser.setEncodedHelpDoc("Emails sent by " +
				Product.current.getProductName() +
				" can appear to come from specific users or from the default email address above.");
		sendEmailFromUser.setDefaultValue(engine.getSystemGlobals().getSendEmailFromUser());
		form.addInput(sendEmailFromUser);
				
		fromAddress = new InputEmail();
		fromAddress.setName("mail_from");
		fromAddress.setTitle("Default \"From\" Address");
		fromAddress.setEncodedHelpDoc("The default \"from\" email address for all out-going mail.  This has to be a " +
			"real email address on the mail server.  Typically this is the system maintainer's email address.");
		fromAddress.setDefaultValue(engine.getSystemGlobals().getDefaultFromAddress());
		form.addInput(fromAddress);

		subjectPrefix = new InputText();
		subjectPrefix.setName("subject_prefix");
		subjectPrefix.setTitle("Subject Prefix");
		subjectPrefix.setEncodedHelpDoc("Prefix to prepend to email subject lines to facilitate mail filtering.");
		subjectPrefix.setDefaultValue(engine.getSystemGlobals().getMailSubjectPrefix());
		form.addInput(subjectPrefix);

		notificationList = new InputEmail();
		notificationList.setName("mailing_list");
		notificationList.setTitle("Notification List");
		notificationList.setEncodedHelpDoc("A single email address, usually of an email list, that will receive " +
			"all notification emails.  If blank, no emails will be sent to the list.");
		notificationList.setDefaultValue(engine.getSystemGlobals().getNotificationEmailList());
		form.addInput(notificationList);

		supportAddress = new InputEmail();
		supportAddress.setName("support-email-addr");
		supportAddress.setTitle("Tech Support Address");
		supportAddress.setEncodedHelpDoc("The email address to use for technical support questions, e.g. for the " +
			"link in the page footer.<br>By default this is " + Product.current.getCompanyNormalName() +
			" Customer Support at <tt>" + Product.current.getProductSupportEmail() + "</tt>, but often this really " +
			"should be the system maintainer's email address.");
		supportAddress.setDefaultValue(engine.getSystemGlobals().getSupportEmailAddress());
		form.addInput(supportAddress);

		// Has no default, so it starts empty and a test email goes out only when an address is
		// typed in for that particular save.
		sendTestEmail = new InputEmail();
		sendTestEmail.setName("send_test_email");
		sendTestEmail.setTitle("Test Email Address");
		sendTestEmail.setEncodedHelpDoc("If set, send a test email to this address.");
		form.addInput(sendTestEmail);

		// Minimums differ per field: the threshold allows 0, which the help text describes as
		// disabling the notices; the repeat needs at least 1 hour; the check interval needs at
		// least 10 minutes. Blank is refused for all three.
		if (Product.getFeatures().supportsStalledReviewNotifications()) {
			form.addInput(new InputHeader("Automatic Periodic Notification"));

			stalledInspectionHours = new InputInteger();
			stalledInspectionHours.setName("stalled-inspection-hours");
			stalledInspectionHours.setTitle("Stalled Review Threshold");
			stalledInspectionHours.setEncodedSubtext("When a review is in progress and a reviewer hasn't marked the " +
				"review complete <i>and</i> hasn't made a comment in this number of hours, send a special " +
				"notification to that reviewer. To disable stalled review notifications, set this value to zero (0).");
			stalledInspectionHours.setBlankAllowed(false);
			stalledInspectionHours.setDefaultValue(engine.getSystemGlobals().getStalledInspectionHours());
			stalledInspectionHours.setMinValue(0);
			stalledInspectionHours.setMaxValue(1000000);
			stalledInspectionHours.setUnits("hours");
			form.addInput(stalledInspectionHours);

			stalledInspectionRepeatHours = new InputInteger();
			stalledInspectionRepeatHours.setName("stalled-inspection-repeat-hours");
			stalledInspectionRepeatHours.setTitle("Stalled Review Alert Repeat");
			stalledInspectionRepeatHours.setEncodedSubtext("If a reviewer is stalling a review (see above), repeat " +
				"the notification this often (in hours) if the review continues to be stalled.");
			stalledInspectionRepeatHours.setBlankAllowed(false);
			stalledInspectionRepeatHours.setDefaultValue(engine.getSystemGlobals().getStalledInspectionRepeatHours());
			stalledInspectionRepeatHours.setMinValue(1);
			stalledInspectionRepeatHours.setMaxValue(1000000);
			stalledInspectionRepeatHours.setUnits("hours");
			form.addInput(stalledInspectionRepeatHours);

			stalledInspectionCheckInterval = new InputInteger();
			stalledInspectionCheckInterval.setName("stalled-inspection-check");
			stalledInspectionCheckInterval.setTitle("Stalled Review Check Interval");
			stalledInspectionCheckInterval.setEncodedSubtext("The system will check for reviews being stalled at this " +
				"regular interval. Too short of an interval could result in performance issues.");
			stalledInspectionCheckInterval.setBlankAllowed(false);
			stalledInspectionCheckInterval.setDefaultValue(engine.getSystemGlobals().getStalledInspectionCheckInterval());
			stalledInspectionCheckInterval.setMinValue(10);
			stalledInspectionCheckInterval.setMaxValue(1000000);
			stalledInspectionCheckInterval.setUnits("minutes");
			form.addInput(stalledInspectionCheckInterval);
		}

		// Revert is turned off, so this form only offers the Send action.
		notifyForm = new Form();
		notifyForm.setName("notify");
		notifyForm.setSubmitTitle("Send");
		notifyForm.setHasRevert(false);
		notifyForm.setDefaultInputWidth(60);
		addForm(notifyForm);
		
		InputHeader header = new InputHeader("Email All Users");
		header.setEncodedSubtext("Use this form to send an email to all users who have configured their email settings.  " +
				"Users who have not configured their email address in User Preferences will not receive an email.");
		notifyForm.addInput(header);
		
		subject = new InputText();
		subject.setTitle("Subject");
		subject.setName("subject");
		subject.setMaxLength(256);
		notifyForm.addInput(subject);
		
		message = new InputTextArea();
		message.setTitle("Message");
		message.setName("message");
		message.setNumRows(10);
		message.setMaxLength(65536);
		notifyForm.addInput(message);
	}
	
	/**
	 * Does nothing unless the fill succeeded. The settings form is checked first, so the bulk send
	 * runs only when the settings form was not the one submitted. Returns null in every case.
	 */
	protected Controller doAdminPageLoad(boolean fillFormSuccessful) throws CollabAdminChangeException {
		if (fillFormSuccessful) {
			if (form.wasSubmitted()) {
				updateEmailSettings();
			} else if (notifyForm.wasSubmitted()) {
				sendEmailToAll();
			}
		}
		return null;
	}
	
	/**
	 * Writes the non-SMTP settings unconditionally, the stalled-review values only when their
	 * inputs exist, and the SMTP values only when something changed. It then persists everything
	 * with saveAll before trying the test email, so a failed test send does not undo the save.
	 */
	private void updateEmailSettings() {
		SystemGlobals systemGlobals = engine.getSystemGlobals();
		systemGlobals.setEmailEnabled(emailEnabled.getValueBoolean());
		systemGlobals.setDefaultFromAddress(fromAddress.getValue());
		systemGlobals.setMailSubjectPrefix(subjectPrefix.getValue());
		systemGlobals.setSupportEmailAddress(supportAddress.getValue());
		systemGlobals.setSendEmailFromUser(sendEmailFromUser.getValueBoolean());
		systemGlobals.setNotificationEmailList(notificationList.getValue());

		// the stalled review inputs only exist when the edition supports them
		if (stalledInspectionHours != null && stalledInspectionHours.getValue() != null) {
			systemGlobals.setStalledInspectionHours(stalledInspectionHours.getIntValue(0));
		}
		if (stalledInspectionRepeatHours != null && stalledInspectionRepeatHours.getValue() != null) {
			systemGlobals.setStalledInspectionRepeatHours(stalledInspectionRepeatHours.getIntValue(0));
		}
		if (stalledInspectionCheckInterval != null && stalledInspectionCheckInterval.getValue() != null) {
			systemGlobals.setStalledInspectionCheckInterval(stalledInspectionCheckInterval.getIntValue(0));
		}
		// The SMTP block runs only if the edition allows SMTP changes and at least one of host,
		// port, user name or password differs from the stored value. For example, changing only
		// the port from 25 to 587 rewrites all four settings and adds the restart warning.
		// Re-saving identical values adds no warning.
		if (Product.getFeatures().canConfigureSmtpServer() && 
			(!systemGlobals.getSmtpHost().equals(smtpHost.getValue())
			|| smtpPort.getIntValue(25)!= systemGlobals.getSmtpPort()
			|| !systemGlobals.getSmtpUserName().equals(smtpUserName.getValue())
			|| !systemGlobals.getSmtpPassword().equals(smtpPassword.getValue()))) {
			
			systemGlobals.setSmtpHost(smtpHost.getValue());
			systemGlobals.setSmtpPort(smtpPort.getIntValue(25));			
			systemGlobals.setSmtpUserName(smtpUserName.getValue());
			systemGlobals.setSmtpPassword(smtpPassword.getValue());
			appendWarning(Product.current.getProductName() + " must be restarted for SMTP settings to take effect.");
		}
		engine.saveAll();
		// A null or empty test address skips the send entirely.
		if (sendTestEmail.getValue() != null && sendTestEmail.getValue().length() > 0) {
			try {
				User me = getCurrentUser();
				String fromEmail, fromName;
				// Sender choice: with send-as-user on, the user's own email is used if it is not
				// blank, otherwise the default From address, and the name is the user's display
				// name. With it off, the default From address is paired with the product name. A
				// user with a blank email and send-as-user on therefore sends from the default
				// address under their own display name.
				if(systemGlobals.getSendEmailFromUser()) {
					if(StringUtils.isNotBlank(me.getEmail())) {
						fromEmail = me.getEmail();
					} else {
						fromEmail = systemGlobals.getDefaultFromAddress();
					}
					fromName = me.getDisplayName();
				} else {
					fromEmail = systemGlobals.getDefaultFromAddress();
					fromName = Product.current.getProductName();
				}
				Mailer.sendEmail(Mailer.createEmailBean(engine,
									fromEmail,
									fromName,
									new String[]{sendTestEmail.getValue()},
									null, null, null,
									Product.current.getProductName() + " Test Email",
									"This is a test email.  If you are reading this, email is properly configured."));
				log.info("Test email send by " + me.getLogin());
			} catch (MessagingException e) {
				appendError("Error sending email: " + e.getMessage());
			}
		}
		
	}
	
	/**
	 * Collects addresses of active users, skipping any for whom Mailer returns no address, and
	 * sends whenever ten have built up, clearing the batch each time. For example, 23 active users
	 * with addresses give batches of 10, 10 and 3, with the last one sent after the loop. Inactive
	 * users are neither added nor counted.
	 */
	private void sendEmailToAll() {
		List<User> users = engine.usersFind(Integer.MAX_VALUE);
		int threshold = 10;
		java.util.ArrayList<Address> emailAddresses = new java.util.ArrayList<Address>(threshold);
		java.util.ArrayList<Address> successfulAddresses = new java.util.ArrayList<Address>();
		java.util.ArrayList<Address> unsuccessfulAddresses = new java.util.ArrayList<Address>();
		java.util.ArrayList<Address> invalidAddresses = new java.util.ArrayList<Address>();
		for (User user : users) {
			if (user.isActive()) {
				Address address = Mailer.addressForUser(user);
				if (address != null) {
					emailAddresses.add(address);
				}
				
				if (emailAddresses.size() >= threshold) {
					sendEmails(emailAddresses, successfulAddresses, unsuccessfulAddresses, invalidAddresses);
					emailAddresses.clear();
				}
			}
		}
		
		// Sends the leftover partial batch; without this, the final group of fewer than ten would
		// never be mailed.
		if (emailAddresses.size() > 0) {
			sendEmails(emailAddresses, successfulAddresses, unsuccessfulAddresses, invalidAddresses);
		}
		
		// An error is reported only if some addresses were invalid or still undelivered after the
		// retry. The page message joins them with <br> and HTML-encodes them, while the info log
		// joins them raw with ", ".
		if (!unsuccessfulAddresses.isEmpty() || !invalidAddresses.isEmpty()) {
			StringBuilder errorMessage = new java.lang.StringBuilder(1000);
			errorMessage.append("Some emails could not be delivered.  ");
			if (!invalidAddresses.isEmpty()) {
				errorMessage.append("<br>The following addresses are invalid: <br>");
				appendAddresses(errorMessage, invalidAddresses, "<br>", true);
				if (getLog().isInfoEnabled()) {
					StringBuilder logMessage = new java.lang.StringBuilder(100);
					logMessage.append("Could not deliver mail to invalid addresses: ");
					appendAddresses(logMessage, invalidAddresses, ", ", false);
					getLog().info(logMessage);
				}
			}
			if (!unsuccessfulAddresses.isEmpty()) {
				errorMessage.append("<br>The following addresses could not be delivered: <br>");
				appendAddresses(errorMessage, unsuccessfulAddresses, "<br>", true);
				if (getLog().isInfoEnabled()) {
					StringBuilder logMessage = new java.lang.StringBuilder(100);
					logMessage.append("Could not deliver mail to the following addresses: ");
					appendAddresses(logMessage, unsuccessfulAddresses, ", ", false);
					getLog().info(logMessage);
				}
			}
			appendError(errorMessage.toString());
		}
	}

	/**
	 * Writes joinString between items but not before the first, using emitComma as the "not first"
	 * flag. For example, [a, b] with ", " gives "a, b". With encode set, each address goes through
	 * ESAPI's HTML encoder because the result is shown in the page.
	 */
	private void appendAddresses(StringBuilder errorMessage, ArrayList<Address> addresses, String joinString, boolean encode) {
		boolean emitComma = false;
		for (Address a : addresses) {
			if (emitComma) errorMessage.append(joinString);
			if (encode) {
				errorMessage.append(ESAPI.encoder().encodeForHTML(a.toString()));
			} else {
				errorMessage.append(a.toString());
			}
			emitComma = true;
		}
	}

	/**
	 * Two-stage send. The first attempt records valid-but-unsent addresses in a local list instead
	 * of the caller's unsuccessful list, and only those are tried once more. Whatever the second
	 * attempt still reports as unsent becomes unsuccessful, so each address gets at most two
	 * attempts. Invalid addresses from either attempt go straight to invalidAddresses.
	 */
	private void sendEmails(java.util.ArrayList<Address> emailAddresses,
			java.util.ArrayList<Address> successfulAddresses,
			java.util.ArrayList<Address> unsuccessfulAddresses,
			java.util.ArrayList<Address> invalidAddresses) {
		java.util.ArrayList<Address> unsent = new java.util.ArrayList<Address>();
		sendAndRecord(emailAddresses, successfulAddresses, unsent, invalidAddresses);
		if (!unsent.isEmpty()) {
			sendAndRecord(unsent, successfulAddresses, unsuccessfulAddresses, invalidAddresses);
		}
	}

	/**
	 * A null or empty collection is a no-op. SendFailedException is caught before its superclass
	 * MessagingException so the per-address results can be sorted; each array may be null and is
	 * checked. Any other MessagingException only adds a page error and puts the batch in none of
	 * the lists. A send that throws nothing adds nothing to successfulAddresses.
	 */
	private void sendAndRecord(Collection<Address> addresses, Collection<Address> successfulAddresses, Collection<Address> unsuccessfulAddresses, Collection<Address> invalidAddresses) {
		if (addresses == null || addresses.isEmpty())
			return;
		
		try {
			doSend(addresses);
		} catch (javax.mail.SendFailedException sfe) {
			Address[] validSentAddresses = sfe.getValidSentAddresses();
			if (validSentAddresses != null) {
				successfulAddresses.addAll(java.util.Arrays.asList(validSentAddresses));
			}
							
			Address[] invAddresses = sfe.getInvalidAddresses();
			if (invAddresses != null) {
				invalidAddresses.addAll(java.util.Arrays.asList(invAddresses));
			}
							
			Address[] unsentAddresses = sfe.getValidUnsentAddresses();
			if (unsentAddresses != null) {
				unsuccessfulAddresses.addAll(java.util.Arrays.asList(unsentAddresses));
			}
		} catch (javax.mail.MessagingException me) {
			appendError("Error sending email: " + me.getMessage());
		}
	}

	/**
	 * Sends one message for the whole batch. It comes from the default From address under the
	 * product name plus " Administrator ", with an empty recipient-string array, an empty Address
	 * array, and the batch passed as the last address argument. Subject and body come from
	 * notifyForm's current values.
	 */
	private void doSend(Collection<Address> emailAddresses) throws MessagingException {
		Mailer.sendEmail(Mailer.createEmailBean(engine, engine.getSystemGlobals().getDefaultFromAddress(),
				Product.current.getProductName() + " Administrator ",
				new String[0],
				"",
				new Address[0],
				emailAddresses.toArray(new Address[emailAddresses.size()]),
				subject.getValue(),
				message.getValue()));		
	}
	
	/**
	 * Settings form first, then the bulk-mail form, both in long layout.
	 */
	protected void print(Wizard wizard, HtmlWriter out) throws IOException, CollabException {
		form.printAsLongForm(this, out);
		notifyForm.printAsLongForm(this, out);
	}
}
