// Stand-in for Subclipse API (org.tigris.subversion.subclipse.core.ISVNLocalResource); only the members the project calls.
package org.tigris.subversion.subclipse.core;

public interface ISVNLocalResource extends ISVNResource {
}
