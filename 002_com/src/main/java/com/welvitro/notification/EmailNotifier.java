package com.welvitro.notification;

import com.welvitro.ccollab.EmailBean;
import com.welvitro.ccollab.Mailer;
import com.welvitro.ccollab.datamodel.INotifier;
import com.welvitro.ccollab.datamodel.IReviewSettings;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.util.NumberUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final public class EmailNotifier implements INotifier, Runnable {
    private static final Log LOG = LogFactory.getLog(EmailNotifier.class);

    private static final EmailNotifier INSTANCE = new EmailNotifier();

    /**
     * 60 * 60 * 1000 is one hour and 5 * 60 * 1000 is five minutes, in milliseconds. The
     * properties are read once, when the class loads.
     */
    static final long MAX_RETRY_TIMEOUT_MILLIS = NumberUtils.parseLong(System.getProperty("com.welvitro.ccollab.notification.max.retry.timeout"), 60 * 60 * 1000);
    static final long RETRY_INTERVAL_MILLIS = NumberUtils.parseLong(System.getProperty("com.welvitro.ccollab.notification.max.retry.interval"), 5 * 60 * 1000);
    static final int EMAIL_BACKLOG_WARNING_THRESHOLD = 200;
    static final int EMAIL_BACKLOG_THRESHOLD_INTERVAL = 25;
    static final int EMAIL_BACKLOG_SAFE_INDICATOR = 0;
    LinkedList<EmailBean> queue = new LinkedList<EmailBean>();
    private Thread processingThread;
    private boolean running = false;
    int lastLoggedBacklog = 0;
    int totalQueuedMessages = 0;
    int backlogIncreasingWarnings = 0;

    EmailNotifier() {
    }

    public static EmailNotifier getInstance() {
        return INSTANCE;
    }

    public void start() {
        // Locking on the queue keeps two concurrent calls from starting two threads. A thread that
        // has ended can be replaced by a new one.
        synchronized (queue) {
            if (processingThread == null || !processingThread.isAlive()) {
                setRunning(true);
                processingThread = new Thread(this, "Notification-Processor");
                processingThread.start();
            }
        }
    }

    public void shutdown() {
        synchronized (queue) {
            LOG.info("Email notification processing shut down.");
            setRunning(false);
            if (processingThread != null) {
                // The interrupt wakes the thread from queue.wait() or from the retry sleep.
                processingThread.interrupt();
            }
        }
    }

    /**
     * The running flag is guarded by this object's monitor, not by the queue lock.
     */
    private synchronized boolean isRunning() {
        return running;
    }

    private synchronized void setRunning(boolean running) {
        this.running = running;
    }

    //
    // Implementation of INotifier
    //
    public void sendNotification(Notification notification, boolean waitForSend) {
        if (notification.getEngine().getSystemGlobals().isEmailEnabled()) {
            try {
                EmailBean msg = createMessage(notification);

                if (msg != null) {
                    // A waited-for send runs on the caller's thread with no retry. A
                    // MessagingException is logged, not thrown.
                    if (waitForSend) {
                        Mailer.sendEmail(msg);
                    } else {
                        enqueueMessage(msg);
                    }
                }
            } catch (MessagingException me) {
                LOG.warn("Exception occurred sending notification.", me);
            }
        } else {
            if (LOG.isDebugEnabled())
                LOG.debug("Email notification disabled.  Notification not sent to " + notification.getUser() + " '" + notification.getTitle() + "'.");
        }
    }

    /**
     * Return the url heading for notifications, depending on whether the notification is for
     * a review, the home page, or preferences that are not configured.
     *
     * @return String
     */
    private static String getUrlHeading(Notification notification) {
        if (notification.getReview() != null) {
            // This is a normal review notification.
            return (notification.getReview().getPhase() == Phase.PLANNING)
                    ? "Select this link to display the Review Planning screen:"
                    : "Select this link to display or participate in the review:";
        }
        // If there is no review, must be a notification about home page or configure preferences.
        return (notification.isNotConfigured())
                ? "Select this link to configure your preferences:"
                : "Select this link to go to the Collaborator home page:";
    }

    /**
     * Creates an email message from the notification.
     *
     * @param notification
     * @return A ready email message, or null if there is nobody to send it to.
     * @throws MessagingException
     */
    EmailBean createMessage(Notification notification) throws MessagingException {
        if (notification == null)
            return null;

        User creator = notification.getCreator();
        Review review = notification.getReview();

        // Get review settings from the review if we have one, or global otherwise.
        IReviewSettings reviewSettings;
        if (review != null) {
            reviewSettings = review.getReviewSettings();
        } else {
            reviewSettings = notification.getEngine().getSystemGlobals();
        }

        // ---------------------------------------
        // Determine the from address and name, and the to/cc.
        // ---------------------------------------

        ArrayList<String> toAddresses = new ArrayList<String>();
        String toName;

        // A single user wins over a group, and a group wins over the global list.
        if (null != notification.getUser()) {
            //
            // This notification was targeted to a single user.
            //
            toAddresses.add(notification.getUser().getEmail());
            toName = notification.getUser().getDisplayName();
        } else if (null != notification.getGroup()) {
            //
            // This notification was targeted to a group. Send the notification to all members
            // that can take the review, are not assigned to it and are enabled.
            //
            List<User> groupUsers = notification.getEngine().usersCanTakeReviewPool(notification.getGroup());
            if (groupUsers.isEmpty())
                return null;

            // Leaves out the creator, users with blank email and disabled users. When there is a
            // review, users who already have an assignment in it are also left out.
            for (User user : groupUsers) {
                if (user.equals(creator))
                    // Never send a notification back to the creator of the notification.
                    continue;

                if (StringUtils.isBlank(user.getEmail()) || !user.isEnabled()) {
                    // We can't send an email to users with blank addresses
                    // and do not send a notification if the user is not enabled.
                    continue;
                }

                if (null == review)
                    // This is not review-related, so there can be no assignments.
                    toAddresses.add(user.getEmail());
                else if (null == review.getAssignmentForUser(user))
                    // Users that already have an assignment in the review are skipped.
                    toAddresses.add(user.getEmail());
            }

            if (toAddresses.isEmpty()) {
                // Even after purging all the members that should NOT get the notification,
                // there is nobody left to send a notification to.
                return null;
            }

            // We want the emails to go to the group name so that people know the email
            // was intended for that group and not necessarily for them.
            toName = notification.getGroup().getDisplayName();
        } else {
            String globalNotificationEmailList = reviewSettings.getNotificationEmailList();
            if (StringUtils.isBlank(globalNotificationEmailList))
                return null;

            // This is a global notification.  Notifications should only go out if the global notify-on list
            // is not empty, so we'll send the notification to the email addresses listed.
            toAddresses.add(globalNotificationEmailList);
            toName = null;
        }

        if (toAddresses.isEmpty())
            return null;

        String fromAddress = reviewSettings.getDefaultFromAddress();
        String fromName = Product.current.getProductName();

        // The creator's email and name each replace the default only when they are not blank.
        if (reviewSettings.getSendEmailFromUser() && (creator != null)) {
            // Use the creator, if it exists, as the "from", if the review settings have it enabled.
            String creatorEmailAddress = creator.getEmail();
            if (!StringUtils.isBlank(creatorEmailAddress))
                fromAddress = creatorEmailAddress;
            String creatorName = creator.getDisplayName();
            if (!StringUtils.isBlank(creatorName))
                fromName = creatorName;
        }

        // Determine the CC addresses.
        Address[] ccs = null;
        if ((creator != null) && (review != null) && review.getAuthors().contains(creator)) {
            // If the user copy preference is desired and the user was an author of review, make sure a copy
            // gets sent to the user as well (as a CC).
            if (creator.getCopyPreference() == User.CopyType.DESIRED) {
                String emailAddress = creator.getEmail();
                // Skips the CC when the creator is already a To recipient, so the creator gets
                // only one copy.
                if (!StringUtils.isBlank(emailAddress) && !toAddresses.contains(emailAddress)) {
                    ccs = new Address[]{createAddress(creator)};
                }
            }
        }

        // ---------------------------------------
        // Add the subject and stuff to the content.
        // ---------------------------------------

        String subject = notification.getTitle();
        // The body is plain text, then the link heading, then the URL in angle brackets, then the
        // footer.
        String message = notification.getBodyPlainText() + "\n\n" +
                getUrlHeading(notification) + "\n" +
                "<" + notification.getUrl() + ">" + "\n\n" +

                "---\n" +
                "This email is an automatic notification sent by " +
                Product.current.getProductName() + ".";

        return Mailer.createEmailBean(notification.getEngine(), fromAddress, fromName,
                toAddresses.toArray(new String[toAddresses.size()]),
                toName, ccs, null, subject, message);
    }

    private static InternetAddress createAddress(User user) throws MessagingException {
        InternetAddress toAddress;
        try {
            toAddress = new InternetAddress(user.getEmail());
        } catch (AddressException e) {
            // The new exception names the user, not the address parse error.
            throw new MessagingException("Illegal address: \"" + user + "\"");
        }
        String name = user.getDisplayName();
        String login = user.getLogin();
        // If we have a name, use that as the personal name.  Else, use the login if it's not blank.
        if (!StringUtils.isBlank(name)) {
            try {
                toAddress.setPersonal(name.trim());
            } catch (UnsupportedEncodingException e) {
                // Just won't have a name.
            }
        } else if (!StringUtils.isBlank(login)) {
            try {
                toAddress.setPersonal(login.trim());
            } catch (UnsupportedEncodingException e) {
                // Just won't have a name.
            }
        }
        return toAddress;
    }

    /**
     * Adds the given message to the end of the outgoing notification queue.
     *
     * @param message A ready message to be sent.
     */
    void enqueueMessage(EmailBean message) {
        synchronized (queue) {
            queue.addLast(message);
            totalQueuedMessages++;

            // checkQueueSize is not synchronized itself; it relies on the caller holding the queue
            // lock.
            checkQueueSize();

            // Wakes the processing thread waiting in dequeueMessage.
            queue.notifyAll();
        }
    }

    /**
     * This call is allowed to block until there is a message available, or the server is shutting down.
     *
     * @return The next queued message.
     */
    EmailBean dequeueMessage() throws InterruptedException {
        EmailBean result;

        synchronized (queue) {
            // The loop handles spurious wakeups. It also ends the wait once running is cleared.
            while ((queue.size() == 0) && isRunning()) {
                queue.wait();
            }

            result = queue.removeFirst();

            checkQueueSize();
        }

        return result;
    }

    void clearQueue() {
        synchronized (queue) {
            queue.clear();
        }
    }

    /**
     * Analyzes queue size and logs if we are bracing for or recovering from a bad situation.
     */
    void checkQueueSize() {
        // Warnings come at 200, 225, 250 and so on, only when the size differs from the last
        // logged backlog. The safe-zone message comes at 200 - 25 * 3 = 125 or fewer.
        int queueSize = queue.size();

        // Too many messages waiting
        if (queueSize >= EMAIL_BACKLOG_WARNING_THRESHOLD) {
            // Cut down on rate of warnings.
            if ((queueSize % EMAIL_BACKLOG_THRESHOLD_INTERVAL) == 0) {
                if (queueSize > lastLoggedBacklog) {
                    LOG.warn("Email queue backlog is increasing.  Current backlog: " + queueSize + " messages.  Total messages processed or enqueued: " + totalQueuedMessages + " messages.");
                    lastLoggedBacklog = queueSize;
                    backlogIncreasingWarnings++;
                } else if (queueSize < lastLoggedBacklog) {
                    LOG.warn("Email backlog exceeds threshold, but is decreasing.  Current backlog: " + queueSize + " messages.  Total messages processed or enqueued: " + totalQueuedMessages + " messages.");
                    lastLoggedBacklog = queueSize;
                }
            }
        }
        // We were previously concerned about backlogging, but now seems okay.
        else if ((lastLoggedBacklog > 0) &&
                (queueSize <= (EMAIL_BACKLOG_WARNING_THRESHOLD - (EMAIL_BACKLOG_THRESHOLD_INTERVAL * 3)))) {
            LOG.info("Email backlog decreasing into safe zone.  Current backlog: " + queueSize + " messages.  Total messages processed or enqueued: " + totalQueuedMessages + " messages.");
            lastLoggedBacklog = EMAIL_BACKLOG_SAFE_INDICATOR;
        }
    }

    //
    // Implementation of Runnable
    //
    public void run() {
        while (isRunning()) {
            try {
                EmailBean message = dequeueMessage();

                long retryStartTime = 0;
                long timeSpentRetrying = 0;

                boolean retry;
                do {
                    retry = false;
                    try {
                        // SendFailedException is caught before its superclass MessagingException.
                        // It is logged and never retried.
                        Mailer.sendEmail(message);
                    } catch (SendFailedException sfe) {
                        Address[] failedAddresses = sfe.getInvalidAddresses();
                        if (failedAddresses != null)
                            LOG.warn("Could not deliver email to the following invalid address(es): " + StringUtils.join(failedAddresses, ", ") + " : " + sfe.getMessage());
                        failedAddresses = sfe.getValidUnsentAddresses();
                        if (failedAddresses != null)
                            LOG.warn("Could not deliver email to the following address(es): " + StringUtils.join(failedAddresses, ", ") + " : " + sfe.getMessage());
                    } catch (MessagingException me) {
                        Throwable cause = me.getCause();
                        // Only a socket timeout or connect failure is retried.
                        if ((cause instanceof SocketTimeoutException) || (cause instanceof ConnectException)) {
                            // Transient failure of connecting to the mail server.
                            LOG.warn("Exception occurred sending notification. Retrying in " + RETRY_INTERVAL_MILLIS + " milliseconds.", me);
                            // The retry time counts from the first failure of this message.
                            if (retryStartTime == 0) {
                                retryStartTime = System.currentTimeMillis();
                            }
                            // An InterruptedException thrown here is not caught by the sibling
                            // catches. It reaches the outer handler and stops the thread.
                            Thread.sleep(RETRY_INTERVAL_MILLIS);
                            timeSpentRetrying = System.currentTimeMillis() - retryStartTime;

                            retry = true;
                        } else {
                            // We're not going to retry on any other exceptions.
                            LOG.warn("Exception occurred sending notification. No message will be sent.", me);
                        }

                        // Print the stack trace to a string and write it to the log.
                        ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
                        PrintStream errorPrinter = new PrintStream(errorStream);
                        me.printStackTrace(errorPrinter);
                        errorPrinter.flush();
                        LOG.warn(errorStream.toString());
                    } catch (Throwable th) {
                        // We're not going to retry on any other exceptions.
                        LOG.warn("Exception occurred sending notification. No message will be sent.", th);
                    }
                } while (retry && (timeSpentRetrying <= MAX_RETRY_TIMEOUT_MILLIS));

                // Still failing after the retry timeout ran out.
                if (retry && (timeSpentRetrying > MAX_RETRY_TIMEOUT_MILLIS)) {
                    String address;
                    // With several recipients the recipient name is logged. A single entry, such
                    // as the global list, is logged as the address.
                    if (message.getRecipientAddresses().length > 1)
                        address = message.getRecipientName();
                    else
                        address = message.getRecipientAddresses()[0];

                    LOG.warn("Notification could not be delivered to " + address + " within " + timeSpentRetrying / (60 * 1000) + " minutes.");
                    LOG.warn("Mail server is unavailable for notifications. Dropping all currently queued notifications.");

                    // The server is treated as down, so the rest of the queue is dropped instead
                    // of each message waiting out its own hour.
                    clearQueue();
                }
            } catch (InterruptedException ie) {
                // Restore interrupted state...
                LOG.warn("Email notifier thread interrupted.  Exiting.");
                // Restores the interrupt flag and leaves the loop so the thread ends. After that,
                // start() can create a new one.
                Thread.currentThread().interrupt();
                break;
            } catch (Throwable th) {
                // Any other error is logged and the loop goes on, so one bad message does not stop
                // processing.
                LOG.warn("Exception occurred dequeing notification.", th);
            }
        }
    }
}
