// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.process.common.IProjectAreaHandle); only the members the project calls.
package com.ibm.team.process.common;

import com.ibm.team.repository.common.IItemHandle;

public interface IProjectAreaHandle extends IItemHandle {
}
