package com.welvitro.license;

/**
 * Node IDs of licence codes.
 */
public final class LicenseCode40 {

    private LicenseCode40() {
    }

    /**
     * Folds the bytes of a server GUID into the node ID that labels this server. The same bytes
     * always give the same ID; any length, including none, is accepted.
     */
    public static int getNodeIdFromBytes(byte[] bytes) {
        int nodeId = 0;
        if (bytes != null) {
            for (byte b : bytes) {
                nodeId = nodeId * 31 + (b & 0xff);
            }
        }
        return nodeId;
    }
}
