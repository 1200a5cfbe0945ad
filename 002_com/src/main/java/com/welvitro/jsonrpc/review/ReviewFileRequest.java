package com.welvitro.jsonrpc.review;

/** Used to request a ReviewFile object on a review by id of the file and review. */
public interface ReviewFileRequest extends ReviewSummaryRequest
{
	/** The id of the file of which to return the ReviewFile for. */
	Integer getVersionId();
	/**
	 * Combined with the inherited review id, this selects a single file.
	 */
	void setVersionId( Integer value );
}
