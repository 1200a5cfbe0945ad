/*
 * Report that lists users, with the user table as base under the alias usr and the column set from
 * UserDbColumnSingletons for the given engine.
 */
package com.welvitro.ccollab.dynreport.impl.user;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.dynreport.AbstractDynReport;
import com.welvitro.ccollab.dynreport.IDbColumn;

import java.util.List;

/**
 * The dynamic report that lists users.
 */
public class UserListReport extends AbstractDynReport {

	@Override
	protected String getBaseTable() {
		return "user";
	}

	@Override
	protected String getBaseAlias() {
		return DbTableBaseUser.SINGLETON.getAlias();
	}

	@Override
	protected List<IDbColumn> getAllColumns(Engine engine) {
		return UserDbColumnSingletons.getAllColumns(engine);
	}
}
