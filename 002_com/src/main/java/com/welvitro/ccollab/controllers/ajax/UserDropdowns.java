/*
 * Answers a request with a JSON object listing the participants that match the "q" text,
 * optionally limited to one group, in the form {results: count, users: [{userid, displayname},
 * ...]}. The controller has no forms or page state, so all of its work happens in print.
 */
package com.welvitro.ccollab.controllers.ajax;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.webframework.JsonControllerBase;
import com.welvitro.io.JsonWriter;
import com.welvitro.util.NumberUtils;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class UserDropdowns extends JsonControllerBase {
	@Override
	protected void createForms() {
		// No forms
	}

	@Override
	protected void registerPageState() {
		// Not used
	}

	@Override
	protected void print(JsonWriter json) throws IOException, CollabException {
		// A missing q parameter becomes an empty string, so the engine never receives a null
		// query.
		String query = StringUtils.defaultString(getRequest().getParameter("q"));
		GroupDescription groupFilter = getEngine().loadEngineObjectById(GroupDescription.class,
				NumberUtils.parseInteger(getRequest().getParameter("groupFilter"), 0));
		// Each returned row is read as an Integer id followed by a String display name, and the
		// casts below depend on that layout. At most 10000 rows are requested.
		Object[][] users = getEngine().getParticipantDropdownData(query, groupFilter, 10000);
		json.printObjectStart();
		json.printProperty("results", users.length);
		json.printPropertyKey("users");
		json.printArrayStart();
		for (Object[] user : users) {
			json.printObjectStart();
			json.printProperty("userid", ((Integer) user[0]).intValue());
			json.printProperty("displayname", (String) user[1]);
			json.printObjectEnd();
		}
		json.printArrayEnd();
		json.printObjectEnd();
	}
}
