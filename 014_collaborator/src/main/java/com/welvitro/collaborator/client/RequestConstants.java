package com.welvitro.collaborator.client;

/**
 * The class with common for client constants
 */
public class RequestConstants {
    /**
     * The name of a header field for build number
     */
    public static final String BUILD_HEADER = "X-Smart-Bear-Build";

    /**
     * The name of a header field for client GUID
     */
    public static final String CLIENT_GUID_HEADER = "X-Smart-Bear-Client-GUID";
}
