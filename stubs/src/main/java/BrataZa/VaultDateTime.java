// Stand-in for the SourceGear Vault client library (BrataZa.VaultDateTime); only the members the project calls. No Vault server is reached through it.
package BrataZa;

public class VaultDateTime {
	private final long ticks;

	/** @param ticks 100 nanosecond intervals since 1 January 0001 */
	public VaultDateTime(long ticks) {
		this.ticks = ticks;
	}

	public long get_Ticks() {
		return ticks;
	}

	@Override
	public String toString() {
		return String.valueOf(ticks);
	}
}
