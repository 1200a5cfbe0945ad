/*
 * Holds the binary file patterns as one string, not a list, with a get and a set.
 */
package com.welvitro.collaborator.json.interfaces.systemadmin.response;

public interface BinaryFilePatternsResponse {

    String getBinaryFilePatterns();

    void setBinaryFilePatterns(String binaryFilePatterns);

}
