// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.links.common.factory.IReferenceFactory); only the members the project calls.
package com.ibm.team.links.common.factory;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.repository.common.IItemHandle;
import java.net.URI;

public interface IReferenceFactory {
	IReferenceFactory INSTANCE = new IReferenceFactory() {
		public IItemReference createReferenceToItem(final IItemHandle item) {
			return new IItemReference() {
				public IItemHandle getReferencedItem() {
					return item;
				}

				public boolean isItemReference() {
					return true;
				}

				public Object resolve() {
					return item;
				}

				public String getExtraInfo() {
					return null;
				}

				public ILink getLink() {
					return null;
				}
			};
		}

		public IURIReference createReferenceFromURI(final URI uri, final String comment, final String extraInfo) {
			return new IURIReference() {
				public URI getURI() {
					return uri;
				}

				public boolean isItemReference() {
					return false;
				}

				public Object resolve() {
					return uri;
				}

				public String getExtraInfo() {
					return extraInfo;
				}

				public ILink getLink() {
					return null;
				}

				@Override
				public String toString() {
					return comment;
				}
			};
		}
	};

	IItemReference createReferenceToItem(IItemHandle item);

	IURIReference createReferenceFromURI(URI uri, String comment, String extraInfo);
}
