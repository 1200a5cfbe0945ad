package com.welvitro.scm.impl.accurev;

/**
 * An AccuRev version number, "stream/version" such as "12/3": the number of the stream that made
 * the version and the version's number in that stream.
 */
public class AccuRevVersionNumber {
    private final int streamId;
    private final int versionId;

    public AccuRevVersionNumber(String version) {
        int slash = version == null ? -1 : version.indexOf('/');
        if (slash < 0) {
            throw new IllegalArgumentException("Not an AccuRev version number: " + version);
        }
        this.streamId = Integer.parseInt(version.substring(0, slash).trim());
        this.versionId = Integer.parseInt(version.substring(slash + 1).trim());
    }

    public int getStreamId() {
        return streamId;
    }

    public int getVersionId() {
        return versionId;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AccuRevVersionNumber && ((AccuRevVersionNumber) obj).streamId == streamId
            && ((AccuRevVersionNumber) obj).versionId == versionId;
    }

    @Override
    public int hashCode() {
        return streamId * 31 + versionId;
    }

    @Override
    public String toString() {
        return streamId + "/" + versionId;
    }
}
