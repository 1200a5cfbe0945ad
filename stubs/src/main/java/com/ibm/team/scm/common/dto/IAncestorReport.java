// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.scm.common.dto.IAncestorReport); only the members the project calls.
package com.ibm.team.scm.common.dto;

import java.util.List;

public interface IAncestorReport {
	List<INameItemPair> getNameItemPairs();
}
