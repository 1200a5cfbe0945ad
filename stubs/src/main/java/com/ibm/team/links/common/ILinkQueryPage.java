// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.links.common.ILinkQueryPage); only the members the project calls.
package com.ibm.team.links.common;

import java.util.Collection;

public interface ILinkQueryPage {
	Collection<ILink> getLinks();

	ILinkCollection getAllLinksFromHereOn();
}
