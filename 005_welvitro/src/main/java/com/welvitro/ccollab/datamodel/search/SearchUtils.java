/*
 * Returns a new array of the five standard search providers on every call, with reviews first and
 * comments last.
 */
package com.welvitro.ccollab.datamodel.search;

public final class SearchUtils {
	public static ISearchProvider[] getStandardSearchProviders() {
		return new ISearchProvider[] { new SearchReviewText(), new SearchChangelists(), new SearchFiles(), new SearchDefects(), new SearchComments() };
	}
}
