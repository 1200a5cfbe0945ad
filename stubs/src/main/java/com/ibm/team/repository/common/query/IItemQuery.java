// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.common.query.IItemQuery); only the members the project calls.
package com.ibm.team.repository.common.query;

public interface IItemQuery {
	IItemQueryFactory FACTORY = new IItemQueryFactory();

	IItemQuery filter(IPredicate predicate);

	IUUIDArg newUUIDArg();

	/** Builds queries over a query model. */
	final class IItemQueryFactory {
		public IItemQuery newInstance(final Object queryModel) {
			return new IItemQuery() {
				private IPredicate filter;

				public IItemQuery filter(IPredicate predicate) {
					this.filter = predicate;
					return this;
				}

				public IUUIDArg newUUIDArg() {
					return new IUUIDArg() {
					};
				}
			};
		}
	}
}
