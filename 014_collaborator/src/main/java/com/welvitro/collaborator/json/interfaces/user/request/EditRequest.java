/*
 * Holds everything CreateRequest carries, including the password, plus a separate new-login
 * string.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

	public interface EditRequest extends CreateRequest {

		String getNewLogin();

		void setNewLogin(String newLogin);

	}
