/*
 * Stand-in for the javax.wvcm API (JSR-147, as shipped with the IBM Rational ClearCase CM API),
 * which no public registry serves. Only the members the project calls; no provider is available,
 * so ProviderFactory refuses to create one.
 */
package javax.wvcm;

import java.util.Arrays;
import java.util.List;

/** A property that can be asked for when reading a resource. */
public class PropertyRequestItem {
	private final String name;

	public PropertyRequestItem(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The properties to read in one request. */
	public static class PropertyRequest {
		private final List<PropertyRequestItem> items;

		public PropertyRequest(PropertyRequestItem[] items) {
			this.items = Arrays.asList(items);
		}

		public List<PropertyRequestItem> getItems() {
			return items;
		}
	}
}
