/*
 * Builds and sends plain-text UTF-8 mail through JavaMail. createEmailBean checks the subject,
 * body and sender, reads the SMTP host, port, credentials and subject prefix from the engine's
 * globals, and packs them into an EmailBean. sendEmail skips messages with no usable recipient,
 * then calls createMessage. createMessage checks the bean again, builds session properties from
 * timeout defaults, prefixed system properties and the bean's SMTP settings, and returns a message
 * for Transport. The only shared static state is a flag that makes the mailcap registration happen
 * once.
 */
package com.welvitro.ccollab;

import com.google.common.base.Strings;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.util.UtcDateUtils;
import org.apache.commons.lang3.ArrayUtils;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Does the business of mailing a message to several recipients. This class is pretty much for static use only.
 */
public class Mailer extends Authenticator {

    /**
     * The prefix used to inspect system properties and pass the matching settings to the JavaMail api. We remove this
     * prefix before adding them to the JavaMail session properties.
     */

    private static final String OUR_SYSPROP_PREFIX = "smartbear.";

    /**
     * Default maximum connect and read time out value in ms.
     */

    private static final String DEFAULT_TIMEOUT = "5000";

    /**
     * The JavaMail property for SMTP connection timeout.
     */

    private static final String SMTP_CONNECTIONTIMEOUT_PROPERTY = "mail.smtp.connectiontimeout";

    /**
     * The JavaMail property for SMTP timeout.
     */

    private static final String SMTP_TIMEOUT_PROPERTY = "mail.smtp.timeout";

    /**
     * Logging
     */

    private static final Log log = LogFactory.getLog(Mailer.class);

    /**
     * Filter out any bad recipient addresses and return the good ones in a new String array.
     */

    private static String[] filterRecipientArray(final String[] addrArray) {
        // Each input string is parsed strictly and may hold several comma-separated addresses;
        // each one is kept as a bare address without its display name. A string that fails to
        // parse is dropped whole, together with any other addresses in it. The array itself must
        // not be null.
        LinkedList<String> newList = new LinkedList<String>();

        for (String addr : addrArray) {
            try {
                for (InternetAddress ia : InternetAddress.parse(addr, true)) {
                    newList.add(ia.getAddress());
                }
            } catch (AddressException e) {
                // Ignore this address, and don't put it in the new list
                log.debug("Bad address '" + addr + "' found when checking recipient array.");
            }
        }

        return newList.toArray(new String[0]);
    }

    /**
     * Synchronized on the class, so sends from all threads run one at a time. The zero-recipient
     * check uses the filtered To list, and the message is built from the filtered one too.
     */
    public static synchronized void sendEmail(final EmailBean msg) throws MessagingException {
        
        // We must not crash on zero recipients, but ignore that we couldn't
        // send an email anywhere.

        if (msg != null &&
            ArrayUtils.isEmpty(filterRecipientArray(msg.getRecipientAddresses())) &&
            ArrayUtils.isEmpty(msg.getCc()) && ArrayUtils.isEmpty(msg.getBcc())) {

            // Skipping here means a To list whose entries all fail to parse, with no cc or bcc,
            // returns quietly instead of reaching createMessage, which would throw "Empty to, cc
            // and bcc".
            log.debug("Got a zero-recipient message, skipping send.");
            return;
        }

        try {
            Transport.send(createMessage(msg));
        } catch (MessagingException e) {
            log.error("Error sending email: " + e.getMessage());

            String from = StringUtils.defaultIfEmpty(msg.getFromAddress(), "<none>");
            String to = ArrayUtils.isEmpty(msg.getRecipientAddresses()) ? "<none>" : StringUtils.join(msg.getRecipientAddresses(), ",");
            String cc = ArrayUtils.isEmpty(msg.getCc()) ? "<none>" : StringUtils.join(msg.getCc(), ",");
            String bcc = ArrayUtils.isEmpty(msg.getBcc()) ? "<none>" : StringUtils.join(msg.getBcc(), ",");
            String subject = StringUtils.defaultIfEmpty(msg.getSubject(), "<none>");
            String body = StringUtils.defaultIfEmpty(msg.getMessage(), "<none>");

            StringBuilder sb = new StringBuilder();
            sb.append("Mail from: " + from + "\n");
            sb.append("Mail to: " + to + "\n");
            sb.append("Mail cc: " + cc + "\n");
            sb.append("Mail bcc: " + bcc + "\n");
            sb.append("Mail subject: " + subject + "\n");
            // Only bodies longer than 80 characters are cut; a 200-character body logs characters
            // 0 to 79, while a 50-character body is logged whole.
            if (body.length() > 80)
                sb.append("Mail body (first 80 chars): " + body.substring(0, 80) + "\n");
            else
                sb.append("Mail body: " + body);

            log.debug(sb.toString());

            throw new MessagingException(e.getMessage(), e);
        }
    }

    public static EmailBean createEmailBean(final Engine engine,
                                            final String fromAddress,
                                            final String fromName,
                                            final String[] recipientAddress,
                                            final String recipientName,
                                            final Address[] cc,
                                            final Address[] bcc,
                                            final String subject,
                                            final String message) throws MessagingException {
        // The checks run in this order: subject, body, sender, SMTP host, port. The first one that
        // fails throws MessagingException, and the sender only needs to contain an '@'. Recipients
        // are stored as given; filtering happens when the message is built.
        EmailBean bean = new EmailBean();

        if (StringUtils.isBlank(subject)) {
            throw new MessagingException("Empty subject line");
        }

        if (StringUtils.isBlank(message)) {
            throw new MessagingException("Empty message body");
        }

        if (fromAddress == null || fromAddress.indexOf('@') < 0) {
            throw new MessagingException("Invalid from address: " + fromAddress);
        }

        // getSmtpHost must not return null here, since length() is called on the result; an empty
        // host is the unconfigured case.
        String smtpHost = engine.getSystemGlobals().getSmtpHost();
        if(smtpHost.length() == 0) {
            throw new MessagingException("No SMTP host has been configured");
        }

        String smtpPort = String.valueOf(engine.getSystemGlobals().getSmtpPort());
        if(smtpPort.length() == 0) {
            throw new MessagingException("No SMTP port has been configured");
        }

        bean.setSmtpHost(smtpHost);
        bean.setSmtpPort(smtpPort);
        bean.setSmtpUserName(engine.getSystemGlobals().getSmtpUserName());
        bean.setSmtpPassword(engine.getSystemGlobals().getSmtpPassword());

        // The prefix is joined to the subject with one space, so prefix "[Review]" and subject
        // "Done" give "[Review] Done"; an empty prefix leaves a leading space.
        String subjectPrefix = engine.getSystemGlobals().getMailSubjectPrefix();
        bean.setSubject(subjectPrefix + " " + subject);

        bean.setMessage(message);

        bean.setFromAddress(fromAddress);
        bean.setFromName(fromName);
        bean.setRecipientAddress(recipientAddress);
        bean.setRecipientName(recipientName);

        bean.setCc(cc);
        bean.setBcc(bcc);

        return bean;
    }

    public static Message createMessage(final EmailBean bean) throws MessagingException {
        // Registers the text/plain content handler before any MimeMessage content is set; after
        // the first call this returns at once.
        fixMailcap();

        // Repeats the checks of createEmailBean, so a bean built some other way is still rejected
        // when its subject, body or sender is missing.
        String subject = bean.getSubject();
        if (StringUtils.isBlank(subject)) {
            throw new MessagingException("Empty subject line");
        }
        
        String message = bean.getMessage();
        if (StringUtils.isBlank(message)) {
            throw new MessagingException("Empty message body");
        }
        
        String fromAddress = bean.getFromAddress();
        if (fromAddress == null || fromAddress.indexOf('@') < 0) {
            throw new MessagingException("Invalid from address: " + fromAddress);
        }
        
        // create some properties and get the default Session
        Properties sessionProps = new Properties();

        // Default timeouts
        sessionProps.put(SMTP_CONNECTIONTIMEOUT_PROPERTY, DEFAULT_TIMEOUT);
        // Both timeouts default to 5000 ms. They are put before the loop below, so a prefixed
        // system property with the same key can override them.
        sessionProps.put(SMTP_TIMEOUT_PROPERTY, DEFAULT_TIMEOUT);

        // Put our smartbear.* system properties in so that the user may add any property available in the javadocs
        // for JavaMail.
        for (Map.Entry<Object, Object> entry : (System.getProperties().entrySet())) {
            // The cast expects every system property key to be a String. The prefix is stripped,
            // so the prefix plus "mail.smtp.timeout" sets "mail.smtp.timeout". Host, port,
            // sendpartial and the auth settings are put after this loop, so prefixed properties
            // cannot override them.
            String key = (String) entry.getKey();
            if (key.startsWith(OUR_SYSPROP_PREFIX))
                sessionProps.put(key.substring(OUR_SYSPROP_PREFIX.length()), entry.getValue());
        }

        // Put our other, non-prefixed properties
        sessionProps.put("mail.smtp.host", bean.getSmtpHost());
        sessionProps.put("mail.smtp.port", bean.getSmtpPort());
        // sendpartial lets the transport deliver to the addresses the server accepts even when it
        // rejects others.
        sessionProps.put("mail.smtp.sendpartial", Boolean.TRUE);

        final String username = bean.getSmtpUserName();
        final String password = bean.getSmtpPassword();
        
        Session session;

        // With no user name, the session has no authenticator. With a user name, SMTP auth and
        // STARTTLS are switched on, and the anonymous authenticator returns the captured user name
        // and password.
        if (Strings.isNullOrEmpty(username)) {
            session = Session.getInstance(sessionProps);
        } else {
            sessionProps.put("mail.smtp.auth", "true");
            sessionProps.put("mail.smtp.starttls.enable", "true");
            session = Session.getInstance(sessionProps, new javax.mail.Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password);
                }
            });
        }

        // create a message
        Message msg = new MimeMessage(session);

        // The subject is MIME-encoded so non-ASCII text survives in the header.
        msg.setSubject(encodeForHeader(bean.getSubject()));
        msg.setSentDate(UtcDateUtils.UTC());

        // Inside a "text/plain", we will declare the charset to support multilingual outbound
        msg.setContent(message, "text/plain;charset=\"UTF-8\"");

        msg.setFrom(createAddress(bean.getFromAddress(), bean.getFromName()));

        // A null To list stays null instead of being filtered. If cc and bcc are also empty, the
        // check below throws rather than building a message with no recipients.
        String[] toAddresses = bean.getRecipientAddresses() == null ? null : filterRecipientArray(bean.getRecipientAddresses());
        Address[] cc = bean.getCc();
        Address[] bcc = bean.getBcc();

        if (ArrayUtils.isEmpty(toAddresses) &&
            ArrayUtils.isEmpty(cc) && ArrayUtils.isEmpty(bcc)) {
            throw new MessagingException("Empty to, cc and bcc message?!");
        }
        
        // Every To address gets the same recipient name as its display name, and blank entries are
        // skipped.
        if (!ArrayUtils.isEmpty(toAddresses)) {
            for(String address:toAddresses) {
                if (StringUtils.isNotBlank(address)) {
                    msg.addRecipient(Message.RecipientType.TO, createAddress(address, bean.getRecipientName()));
                }
            }
        }
        // Cc and bcc addresses are added as given, without going through filterRecipientArray.
        if (!ArrayUtils.isEmpty(cc)) {
            msg.addRecipients(Message.RecipientType.CC, cc);
        }
        if (!ArrayUtils.isEmpty(bcc)) {
            msg.addRecipients(Message.RecipientType.BCC, bcc);
        }

        return msg;
    }
    
    /**
     * A parse failure becomes a MessagingException that quotes the address. A non-blank name is
     * trimmed and set as the UTF-8 personal part; an encoding failure there is ignored, leaving
     * the address without a name.
     */
    private static InternetAddress createAddress(final String email, final String name) throws MessagingException {
        InternetAddress toAddress;
        try {
            toAddress = new InternetAddress(email);
        } catch (AddressException e) {
            throw new MessagingException("Illegal address: \"" + email + "\"");
        }
        
        if (!StringUtils.isBlank(name)) {
            try {
                toAddress.setPersonal(name.trim(), "UTF-8");
            } catch (UnsupportedEncodingException e) {}
        }
        return toAddress;
    }

    /**
     * The mailcapIsFixed guard runs under the class lock, so the default command map is replaced
     * once per class loader. If a NullPointerException occurs while building it, the error is
     * logged and the flag is still set, so the attempt is not repeated.
     */
    private static synchronized void fixMailcap() {
        if (mailcapIsFixed)
            return;

        // Register a handler for content type "text/plain" in the default command map.

        try {
            MailcapCommandMap mc = new MailcapCommandMap();
            mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
            CommandMap.setDefaultCommandMap(mc);
        } catch (NullPointerException npe) {
            log.error("Error parsing mailcap file .mailcap in " + System.getProperty("user.home") +
                  ".  Check that this file conforms to the mailcap specification (RFC 1524).");
        }

        mailcapIsFixed = true;
    }

    /**
     * Written only by fixMailcap, under the same class lock that reads it.
     */
    private static boolean mailcapIsFixed = false;

    /**
     * Returns null for a blank email or an address that fails to parse, so callers must handle
     * null. The user's display name becomes the personal part.
     */
    public static Address addressForUser(User user) {
        String email = user.getEmail();

        if (StringUtils.isBlank(email))
            return null;

        String personal = user.getDisplayName();

        try {
            return createAddress(email, personal);
        } catch (MessagingException me) {
            log.warn("Could not create email for user "+user.toString(), me);
            return null;
        }
    }

    /**
     * encodeText leaves pure ASCII text unchanged. If UTF-8 is reported unsupported, the raw
     * string is returned instead.
     */
    public static String encodeForHeader(String unencoded) {
        try {
            return MimeUtility.encodeText(unencoded, "UTF-8", null);
        } catch (UnsupportedEncodingException uee) {
            return unencoded;
        }
    }
}
