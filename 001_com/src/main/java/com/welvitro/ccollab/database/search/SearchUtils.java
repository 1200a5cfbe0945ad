/*
 * Supplies the standard search providers, as new instances created on every call, in a fixed order
 * starting with review ID.
 */
package com.welvitro.ccollab.database.search;

public final class SearchUtils {
    public static ISearchProvider[] getStandardSearchProviders() {
        return new ISearchProvider[]{
                new SearchReviewId(),
                new SearchReviewText(),
                new SearchChangelists(),
                new SearchFiles(),
                new SearchDefects(),
                new SearchComments()
        };
    }
}
