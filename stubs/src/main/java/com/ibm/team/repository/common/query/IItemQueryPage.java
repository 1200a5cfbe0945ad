// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.common.query.IItemQueryPage); only the members the project calls.
package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.IItemHandle;
import java.util.List;

public interface IItemQueryPage {
	List<IItemHandle> getItemHandles();
}
