/*
 * Joins the AuthorRequest subscription fields with a login from HasLogin.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

import com.welvitro.collaborator.json.interfaces.subscription.request.AuthorRequest;
import com.welvitro.collaborator.json.interfaces.user.HasLogin;

public interface AuthorSubscriptionRequest extends AuthorRequest, HasLogin {

}
