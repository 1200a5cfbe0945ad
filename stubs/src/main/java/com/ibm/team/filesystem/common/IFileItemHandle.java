// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.filesystem.common.IFileItemHandle); only the members the project calls.
package com.ibm.team.filesystem.common;

import com.ibm.team.scm.common.IVersionableHandle;

public interface IFileItemHandle extends IVersionableHandle {
}
