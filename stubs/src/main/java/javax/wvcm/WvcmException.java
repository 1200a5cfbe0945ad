/*
 * Stand-in for the javax.wvcm API (JSR-147, as shipped with the IBM Rational ClearCase CM API),
 * which no public registry serves. Only the members the project calls; no provider is available,
 * so ProviderFactory refuses to create one.
 */
package javax.wvcm;

public class WvcmException extends Exception {
	private static final long serialVersionUID = 1L;

	public enum ReasonCode {
		CANNOT_CREATE_PROVIDER, UNAUTHORIZED, NOT_FOUND, READ_FAILED
	}

	private final ReasonCode reasonCode;

	public WvcmException(String message, ReasonCode reasonCode) {
		super(message);
		this.reasonCode = reasonCode;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}
}
