// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.links.common.internal.LinkQueryPage); only the members the project calls.
package com.ibm.team.links.common.internal;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.ILinkQueryPage;
import java.util.ArrayList;
import java.util.Collection;

/** A page of links that holds all its links. */
public class LinkQueryPage implements ILinkQueryPage {
	private final Collection<ILink> contents;

	public LinkQueryPage(Collection<ILink> contents) {
		this.contents = contents;
	}

	public Collection<ILink> getLinks() {
		return contents;
	}

	public ILinkCollection getAllLinksFromHereOn() {
		class Links extends ArrayList<ILink> implements ILinkCollection {
			Links(Collection<ILink> links) {
				super(links);
			}
		}
		return new Links(contents);
	}
}
