// Stand-in for Subclipse API (org.tigris.subversion.subclipse.core.ISVNResource); only the members the project calls.
package org.tigris.subversion.subclipse.core;

public interface ISVNResource {
	ISVNRepositoryLocation getRepository();
}
