/*
 * Stand-in for the javax.wvcm API (JSR-147, as shipped with the IBM Rational ClearCase CM API),
 * which no public registry serves. Only the members the project calls; no provider is available,
 * so ProviderFactory refuses to create one.
 */
package javax.wvcm;

public final class ProviderFactory {
	private ProviderFactory() {
	}

	/** Supplies credentials when the provider asks for them. */
	public interface Callback {
		interface Authentication {
			String loginName();

			String password();
		}

		Authentication getAuthentication(String realm, int retryCount);
	}

	/**
	 * No provider implementation is present here, so this always fails.
	 */
	public static Provider createProvider(String providerName, Callback callback) throws WvcmException {
		throw new WvcmException("No provider " + providerName + " is available: the ClearCase CM API is not installed",
				WvcmException.ReasonCode.CANNOT_CREATE_PROVIDER);
	}
}
