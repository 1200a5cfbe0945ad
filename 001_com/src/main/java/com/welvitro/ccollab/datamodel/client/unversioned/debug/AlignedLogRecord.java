/*
 * Pairs a java.util.logging LogRecord with an integer marker so that both travel together as one
 * GWT RPC value; there are no setters, so both stay as the public constructor set them.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.debug;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.logging.LogRecord;

/**
 * Simple wrapper around a log record together with an alignment marker.
 */
public class AlignedLogRecord implements IsSerializable {

    private LogRecord record;

    private int alignmentMarker;

    public AlignedLogRecord(LogRecord record, int alignmentMarker) {
        this.record = record;
        this.alignmentMarker = alignmentMarker;
    }

    /**
     * GWT RPC needs a no-argument constructor to deserialize the object; it leaves the record null
     * and the marker zero.
     */
    private AlignedLogRecord() {}

    public LogRecord getRecord() {
        return record;
    }

    public int getAlignmentMarker() {
        return alignmentMarker;
    }
}
