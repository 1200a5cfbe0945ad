// Stand-in for Subclipse API (org.tigris.subversion.subclipse.core.ISVNRemoteResource); only the members the project calls.
package org.tigris.subversion.subclipse.core;

public interface ISVNRemoteResource extends ISVNResource {
}
