/*
 * Holds five string settings, also given as a list, and is comparable with others of its type.
 */
package com.welvitro.scm;

import java.util.List;

public interface IScmConnectionParameters extends Comparable<IScmConnectionParameters>  {
	String getConfigA();
	String getConfigB();
	String getConfigC();
	String getConfigD();
	String getConfigE();

	List<String> asList();
}
