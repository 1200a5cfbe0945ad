package com.welvitro.jsonrpc.review;

import com.welvitro.jsonrpc.user.ClientBuildRequest;

/** Requests the review templates for a client build (ClientBuildRequest) and a review. */ 
public interface ReviewTemplateRequest 
	extends ClientBuildRequest, HasReviewId
{
}
