/*
 * Response contract that holds the binary file patterns in one string rather than in a list.
 */
package com.welvitro.jsonrpc.systemadmin;

public interface BinaryFilePatternsResponse
{
	public String getBinaryFilePatterns();

	public void setBinaryFilePatterns( String binaryFilePatterns );
}
