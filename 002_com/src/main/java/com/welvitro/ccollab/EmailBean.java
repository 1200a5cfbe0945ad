/*
 * Carries everything needed to send one message: the SMTP host, port and login, the sender, the
 * subject and body, the recipients and the copy lists. It only holds values, with plain getters
 * and setters and no defaults, so every field is null until set and nothing is checked here.
 */
package com.welvitro.ccollab;

import javax.mail.Address;

/**
 * One e-mail message to send, with the SMTP settings to send it through.
 */
public class EmailBean {

    private String smtpHost;
    /**
     * Kept as text exactly as given; nothing here parses or range-checks it.
     */
    private String smtpPort;
    private String smtpUserName;
    private String smtpPassword;
    private String subject;
    private String message;
    private String fromAddress;
    private String fromName;
    /**
     * Several recipient addresses are held as plain strings but only one recipient name, while cc
     * and bcc are already Address objects.
     */
    private String[] recipientAddress;
    private String recipientName;
    private Address[] cc;
    private Address[] bcc;

    public String getSmtpHost() {
        return smtpHost;
    }

    public void setSmtpHost(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    public String getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(String smtpPort) {
        this.smtpPort = smtpPort;
    }

    public String getSmtpUserName() {
        return smtpUserName;
    }

    public void setSmtpUserName(String smtpUserName) {
        this.smtpUserName = smtpUserName;
    }

    public String getSmtpPassword() {
        return smtpPassword;
    }

    public void setSmtpPassword(String smtpPassword) {
        this.smtpPassword = smtpPassword;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    /**
     * Returns the stored array itself, so changing its elements changes this bean.
     */
    public String[] getRecipientAddresses() {
        return recipientAddress;
    }

    /**
     * Stores the caller's array without copying; the matching getter is named
     * getRecipientAddresses.
     */
    public void setRecipientAddress(String[] recipientAddress) {
        this.recipientAddress = recipientAddress;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public Address[] getCc() {
        return cc;
    }

    public void setCc(Address[] cc) {
        this.cc = cc;
    }

    public Address[] getBcc() {
        return bcc;
    }

    public void setBcc(Address[] bcc) {
        this.bcc = bcc;
    }
}
