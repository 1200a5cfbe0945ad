/*
 * Flat response that merges the success and error fields with one review's id and completion flag.
 */
package com.welvitro.collaborator.json.interfaces.triggers.response;

public interface TFSTriggerReviewsByIdResponse extends
		TriggerBaseResponse, ReviewResponse {

}
