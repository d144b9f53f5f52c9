/*
 * Provides recent search-query suggestions; the constructor registers AUTHORITY with query-only
 * mode so the base class stores past queries.
 */
package com.peltemex.mgt.internal.providers;

import android.content.SearchRecentSuggestionsProvider;

public class VenueQuerySuggestionsProvider extends
		SearchRecentSuggestionsProvider {
	public static final String AUTHORITY = "com.peltemex.mgt.internal.providers.VenueQuerySuggestionsProvider";
	public static final int MODE = DATABASE_MODE_QUERIES;

	public VenueQuerySuggestionsProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
