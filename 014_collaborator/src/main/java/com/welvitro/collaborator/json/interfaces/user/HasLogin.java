/*
 * Mixin that exposes a login string and is extended by the subscription and user lookup requests.
 */
package com.welvitro.collaborator.json.interfaces.user;

	public interface HasLogin {

		String getLogin();

		void setLogin(String login);

	}
