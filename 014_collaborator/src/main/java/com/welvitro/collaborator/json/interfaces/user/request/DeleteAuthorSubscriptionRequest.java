/*
 * Delete variant that reuses AuthorSubscriptionRequest unchanged and adds no members.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public interface DeleteAuthorSubscriptionRequest extends
		AuthorSubscriptionRequest {

}
