/*
 * Common base for p4 commands run with tagged output, where each info line reads "key value".
 * processChunks walks the chunks in order. It matches each info line against getKeys by prefix and
 * gathers values into a map. When getNewRecordKey appears, the finished map goes to addZtagRecord.
 * Other chunk types go to handleNonInfoChunk, which throws on error output unless a subclass
 * overrides it.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

abstract class PerforceCommandZtagBase extends PerforceCommandBase {
    public static final Log LOG = LogFactory.getLog(PerforceCommandZtagBase.class);

    protected abstract String getNewRecordKey();

    protected abstract Collection<String> getKeys();

    protected abstract void addZtagRecord(Map<String, String> record) throws ScmCommunicationException;

    protected PerforceCommandZtagBase(final CommandLineClientOptions options) {
	super(options);
    }

    /**
     * Default handling for chunks that aren't info output; subclasses may override it to tolerate
     * errors.
     */
    protected void handleNonInfoChunk(CommandChunk chunk) throws ScmCommunicationException {
	// error output aborts the command
	if (chunk.getType() == 2) {
	    throw new ScmCommunicationException(chunk.getData());
	} else {
	    LOG.debug(chunk);
	}
    }

    @Override
    protected final void processChunks(final List<CommandChunk> chunks, final IProgressMonitor monitor)
	    throws ScmCommunicationException, IOException {
	// Final, so subclasses only shape parsing through the three hooks.
	processZtagInfoChunks(chunks, getKeys(), getNewRecordKey(), monitor);
    }

    @Override
    protected boolean useSwitchZtag() {
	return true;
    }

    protected final void processZtagInfoChunks(final List<CommandChunk> chunks, Collection<String> keys,
	    String newRecordKey, final IProgressMonitor monitor) throws ScmCommunicationException {
	Map<String, String> record = new HashMap<String, String>(keys.size());
	// Each chunk counts 100 units: three chunks give 300 in total, reported 100 at a time. The
	// monitor must not be null.
	monitor.beginTask("Process p4 ztag info chunks", chunks.size() * 100);
	for (CommandChunk chunk : chunks) {
	    // info output
	    if (chunk.getType() == 1) {
		final String data = chunk.getData();
		String key = null;
		// The first key in getKeys order that prefixes the line wins, so a key that prefixes
		// another must be listed after it.
		for (final String candidate : keys) {
		    if (data.startsWith(candidate)) {
			key = candidate;
			break;
		    }
		}
		if (key != null) {
		    // A new-record key flushes the pending map. With lines "depotFile //a", "path /p",
		    // "depotFile //b", the first record {depotFile, path} is handed on when "//b" arrives.
		    if (newRecordKey.equals(key)) {
			if (!record.isEmpty() && LOG.isDebugEnabled()) {
			    LOG.debug("Unexpected ignored parts of record: " + record);
			}
			if (!record.isEmpty()) {
			    addZtagRecord(record);
			    record = new HashMap<String, String>(keys.size());
			}
		    }
		    // The value is the text after the key with leading whitespace stripped. A key repeated
		    // within one record overwrites; lines matching no key are dropped.
		    record.put(key, StringUtils.stripStart(data.substring(key.length()), null));
		}
	    } else {
		handleNonInfoChunk(chunk);
	    }
	    monitor.worked(100);
	}
	// Flushes the last record; with no matching info lines, addZtagRecord is never called.
	if (!record.isEmpty()) {
	    addZtagRecord(record);
	}
	monitor.done();
    }
}
