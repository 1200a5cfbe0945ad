// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.scm.common.IVersionableHandle); only the members the project calls.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IItemHandle;

public interface IVersionableHandle extends IItemHandle {
}
