/*
 * User creation request made of every UserInfo accessor plus a password string.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;

	public interface CreateRequest extends UserInfo {

		String getPassword();

		void setPassword(String password);

	}
