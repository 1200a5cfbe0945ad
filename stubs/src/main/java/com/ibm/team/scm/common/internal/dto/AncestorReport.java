// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.scm.common.internal.dto.AncestorReport); only the members the project calls.
package com.ibm.team.scm.common.internal.dto;

import java.util.List;

public interface AncestorReport {
	List<NameItemPair> getPairs();
}
