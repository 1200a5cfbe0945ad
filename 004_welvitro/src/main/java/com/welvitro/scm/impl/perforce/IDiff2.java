/*
 * Exposes a previous and a current full revision string as a pair.
 */
package com.welvitro.scm.impl.perforce;

interface IDiff2 {
	String getFullPreviousRevision();

	String getFullCurrentRevision();
}
