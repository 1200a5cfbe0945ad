// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.foundation.common.text.XMLString); only the members the project calls.
package com.ibm.team.foundation.common.text;

public interface XMLString {
	String getPlainText();
}
