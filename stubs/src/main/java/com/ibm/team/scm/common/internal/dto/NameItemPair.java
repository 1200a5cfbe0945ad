// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.scm.common.internal.dto.NameItemPair); only the members the project calls.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.dto.INameItemPair;

public interface NameItemPair extends INameItemPair {
}
