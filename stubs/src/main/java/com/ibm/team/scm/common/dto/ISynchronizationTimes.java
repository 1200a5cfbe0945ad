// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.scm.common.dto.ISynchronizationTimes); only the members the project calls.
package com.ibm.team.scm.common.dto;

public interface ISynchronizationTimes {
}
