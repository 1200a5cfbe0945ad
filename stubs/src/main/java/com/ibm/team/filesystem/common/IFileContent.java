// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.filesystem.common.IFileContent); only the members the project calls.
package com.ibm.team.filesystem.common;

import com.ibm.team.repository.common.UUID;

public interface IFileContent {
	UUID getHash();
}
