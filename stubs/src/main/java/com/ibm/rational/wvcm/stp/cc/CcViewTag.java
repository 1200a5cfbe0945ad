/*
 * Stand-in for the IBM Rational ClearCase CM API (com.ibm.rational.wvcm.stp), which no public
 * registry serves. Only the members the project calls.
 */
package com.ibm.rational.wvcm.stp.cc;

public interface CcViewTag {
	enum ViewType {
		DYNAMIC, SNAPSHOT, WEB
	}
}
