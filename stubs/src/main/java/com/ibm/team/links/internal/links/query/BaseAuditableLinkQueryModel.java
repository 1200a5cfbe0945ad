// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel); only the members the project calls.
package com.ibm.team.links.internal.links.query;

import com.ibm.team.repository.common.query.IPredicate;
import com.ibm.team.repository.common.query.IStringField;
import com.ibm.team.repository.common.query.IUUIDArg;
import com.ibm.team.repository.common.query.IUUIDField;

/** The query model of links, which records the conditions that a query puts on them. */
public class BaseAuditableLinkQueryModel {
	public static final class AuditableLinkQueryModel extends BaseAuditableLinkQueryModel {
		public static final AuditableLinkQueryModel ROOT = new AuditableLinkQueryModel();

		private AuditableLinkQueryModel() {
		}
	}

	public IStringField name() {
		return new IStringField() {
			public IPredicate _eq(String value) {
				return new Condition("name = " + value);
			}
		};
	}

	public ReferenceModel targetRef() {
		return new ReferenceModel("targetRef");
	}

	public static final class ReferenceModel {
		private final String path;

		ReferenceModel(String path) {
			this.path = path;
		}

		public ReferenceModel referencedItem() {
			return new ReferenceModel(path + ".referencedItem");
		}

		public IUUIDField itemId() {
			return new IUUIDField() {
				public IPredicate _eq(IUUIDArg arg) {
					// The argument is ignored, so the condition text holds "?" and never the id;
					// the library's real model binds the predicate to its argument.
					return new Condition(path + ".itemId = ?");
				}
			};
		}
	}

	private static final class Condition implements IPredicate {
		private final String text;

		Condition(String text) {
			this.text = text;
		}

		public IPredicate _and(IPredicate other) {
			return new Condition("(" + text + ") and (" + other + ")");
		}

		@Override
		public String toString() {
			return text;
		}
	}
}
