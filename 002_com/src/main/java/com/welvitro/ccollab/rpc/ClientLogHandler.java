package com.welvitro.ccollab.rpc;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.welvitro.ccollab.datamodel.client.unversioned.debug.AlignedLogRecord;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * Stream handler that collects client-side and server-side log entries in a temporary file. The max number
 * of entries is restricted by {@link #DEFAULT_CLIENT_MAX_ENTRIES} unless overridden by a system property.
 * Entries are NOT grouped by clients, instead all of them are saved to the same file. Entries are buffered
 * and written to the file when the buffer is flushed or exceeds its max size.
 * Entries are sorted by their alignment markers, which link client-side and server-side log records.
 */
public class ClientLogHandler extends StreamHandler implements HttpSessionBindingListener {

    private static final Logger LOGGER = Logger.getLogger(ClientLogHandler.class.getName());

    static final int DEFAULT_CLIENT_MAX_ENTRIES = 160000;

    /* Limit the max number of log records. When the limit is reached stop logging */
    final int maxEntries = NumberUtils.parseInteger(System.getProperty(
        "com.welvitro.web.debug.max.log.entries"), DEFAULT_CLIENT_MAX_ENTRIES);

    /**
     * Set after the first limit warning, so the warning is written to the file only once per
     * handler.
     */
    boolean logWarning = false;

    /**
     * Counts records already written by flush, not those waiting in the buffer. A whole buffer is
     * written at once, so count can overshoot maxEntries. For example, with count at 159,999 and
     * 1,001 buffered records, count becomes 161,000.
     */
    long count = 0L;

    private static final int MAX_BUFFER_SIZE = 1000;

    private static final String CLIENT_PREFIX = "CLIENT.";

    private static final String SERVER_PREFIX = "SERVER.";

    /**
     * Orders records by ascending alignment marker. Collections.sort is stable, so records with
     * equal markers keep their arrival order.
     */
    private static final Comparator<AlignedLogRecord> COMPARATOR = Ordering.natural()
        .onResultOf(new Function<AlignedLogRecord, Integer>() {
            public Integer apply(AlignedLogRecord record) {
                return record.getAlignmentMarker();
            }
        });

    private List<AlignedLogRecord> buffer = Lists.newArrayList();

    private File file;

    private ClientLogHandler(File file, FileOutputStream stream) {
        super(stream, new ClientLogFormatter());
        this.file = file;
    }

    /**
     * Returns the log file.
     */
    public File getFile() {
        return file;
    }

    @Override
    public synchronized void publish(LogRecord record) {
        throw new RuntimeException("Raw publish() not supported - call #publishServer" +
            " or #publishClientAndFlush");
    }

    /**
     * Publishes a server-side log record into the buffer. Unlike the client-side counterpart it doesn't
     * flush afterwards.
     *
     * @param record log record
     * @param alignmentMarker alignment marker to link with the client-side record
     */
    synchronized void publishServer(LogRecord record, int alignmentMarker) {
        // Renames the caller's record in place; a null logger name becomes "SERVER.null".
        record.setLoggerName(SERVER_PREFIX + record.getLoggerName());
        internalPublish(new AlignedLogRecord(record, alignmentMarker));
    }

    /**
     * Publishes client-side log records in batch mode. It sorts all records by alignment markers and
     * flushes to the underlying stream at the end.
     *
     * @param alignedRecords list of aligned log records to log on the server
     */
    synchronized void publishClientAndFlush(List<AlignedLogRecord> alignedRecords) {
        // Checked before any renaming, so once the limit is passed the batch is dropped untouched.
        if (count > maxEntries) {
            logWarning();
            return;
        }
        for (AlignedLogRecord alignedRecord : alignedRecords) {
            alignedRecord.getRecord().setLoggerName(CLIENT_PREFIX + alignedRecord.getRecord()
                .getLoggerName());
            internalPublish(alignedRecord);
        }
        // Sorting covers only the current buffer, so server records buffered since the last flush
        // are interleaved with this batch. Records from different flushes are never reordered.
        flush();
    }

    private synchronized void internalPublish(AlignedLogRecord record) {
        if (count >= maxEntries) {
            logWarning();
            return;
        }
        buffer.add(record);
        // The warning fires once, when the buffer reaches 1000 entries. The forced flush happens
        // on the 1001st entry, and it splits the ordering.
        if (buffer.size() == MAX_BUFFER_SIZE) {
            LOGGER.warning("Buffer overflow forced flush - log messages may appear out of order");
        }
        if (buffer.size() > MAX_BUFFER_SIZE) {
            flush();
        }
    }

    private synchronized void logWarning() {
        if (!logWarning) {
            String warningMsg = "Log exceeded maximum number of entries: " + maxEntries + ", Stop logging!";
            // Log a message that count has been exceeded.
            LOGGER.warning(warningMsg);
            // Write the warning to the log file.
            LogRecord rec1 = new LogRecord(Level.WARNING, warningMsg);
            // The marker has no effect here because this record goes straight to the stream
            // without sorting. Records still pending in the buffer are discarded below.
            AlignedLogRecord record = new AlignedLogRecord(rec1, 1);
            super.publish(record.getRecord());
            // Do not log anything else
            buffer.clear();
            // Flush.
            super.flush();

            logWarning = true;
        }
    }

    @Override
    public synchronized void flush() {
        // Once count reaches maxEntries, nothing more is written, sorted or cleared.
        if (count < maxEntries) {
            Collections.sort(buffer, COMPARATOR);
            int bufferSize = buffer.size();
            count += bufferSize;
            for (AlignedLogRecord alignedRecord : buffer) {
                super.publish(alignedRecord.getRecord());
            }
            buffer.clear();
            super.flush();
            LOGGER.finer("Flushed " + bufferSize + " log entries");
        }
    }

    public void valueBound(HttpSessionBindingEvent event) {
        LOGGER.fine("Client log handler bound to session: " + event.getSession().getId());
    }

    public void valueUnbound(HttpSessionBindingEvent event) {
        LOGGER.fine("Client log handler unbound from session: " + event.getSession().getId());
        close();
    }

    @Override
    protected void finalize() throws Throwable {
        // typically this should never be called since #valueUnbound(HttpSessionBindingEvent) cleans
        // the object
        cleanup();
        super.finalize();
    }

    @Override
    public synchronized void close() throws SecurityException {
        super.close();
        // Resets the count before cleanup deletes the file; the underlying stream is already
        // closed by super.close().
        count = 0;
        cleanup();
    }

    private synchronized void cleanup() {
        buffer.clear();
        // delete the file
        if (file != null && file.exists() && !FileUtils.deleteQuietly(file)) {
            LOGGER.info("Could not delete client log file '" + file + "'");
        } else {
            file = null; // ready for gc
        }
    }

    public static ClientLogHandler create() {
        ClientLogHandler handler;
        try {
            File file = PathUtils.createTempFile("client", "log");
            // JVM will be able to delete the file.
            // #valueUnbound(HttpSessionBindingEvent) will delete the file manually, if possible.
            file.deleteOnExit();
            handler = new ClientLogHandler(file, new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The handler accepts every level, so any filtering has to happen at the loggers.
        handler.setLevel(Level.ALL);
        return handler;
    }

    private static String getEmitter(LogRecord record) {
        // The source class name is preferred; otherwise the logger name, with its CLIENT. or
        // SERVER. prefix, is used.
        if (!Strings.isNullOrEmpty(record.getSourceClassName())) {
            return record.getSourceClassName();
        }
        return record.getLoggerName();
    }

    private static class ClientLogFormatter extends Formatter {

        /**
         * Timestamps are formatted in the JVM's default time zone, without an offset.
         */
        private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance(
            "yyyy-MM-dd'T'HH:mm:ss.SSS");

        /**
         * This Date is shared and mutated on every call, so it relies on the handler's
         * synchronized methods to serialize formatting.
         */
        private final Date date = new Date();

        @Override
        public String format(LogRecord record) {
            // Produces two lines per record, for example "2000-01-02T03:04:05.006 com.x.Y" and
            // then "WARNING: text". A stack trace follows when one is attached.
            StringBuilder builder = new StringBuilder();
            date.setTime(record.getMillis());
            builder.append(DATE_FORMAT.format(date));
            builder.append(' ');
            builder.append(getEmitter(record));
            builder.append(SystemUtils.LINE_SEPARATOR);
            String message = formatMessage(record);
            builder.append(record.getLevel().getName()).append(": ");
            builder.append(message);
            builder.append(SystemUtils.LINE_SEPARATOR);
            if (record.getThrown() != null) {
                builder.append(Throwables.getStackTraceAsString(record.getThrown()));
            }
            return builder.toString();
        }
    }

}
